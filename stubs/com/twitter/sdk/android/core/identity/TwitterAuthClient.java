/* Stand-in for Twitter Kit, which no registry serves (a sign-in service): only the members the app calls. */
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /** Answers with the session's e-mail address, or a failure when it has none. */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        if (session == null || session.getEmail() == null) {
            callback.failure(new TwitterException("No e-mail address for this account"));
        } else {
            callback.success(new Result<>(session.getEmail()));
        }
    }
}
