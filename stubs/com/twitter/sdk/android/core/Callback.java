/* Stand-in for Twitter Kit, which no registry serves (a sign-in service): only the members the app calls. */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
