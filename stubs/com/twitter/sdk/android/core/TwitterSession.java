/* Stand-in for Twitter Kit, which no registry serves (a sign-in service): only the members the app calls. */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;
    private final String email;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName, String email) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
        this.email = email;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /** The account's e-mail address, or null when the account shares none. */
    public String getEmail() {
        return email;
    }
}
