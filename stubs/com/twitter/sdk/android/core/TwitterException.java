/* Stand-in for Twitter Kit, which no registry serves (a sign-in service): only the members the app calls. */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
