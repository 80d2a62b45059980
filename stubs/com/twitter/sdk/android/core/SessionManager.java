/* Stand-in for Twitter Kit, which no registry serves (a sign-in service): only the members the app calls. */
package com.twitter.sdk.android.core;

/** Holds the signed-in session; none exists until a caller sets one. */
public class SessionManager<T> {

    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
