/* Stand-in for Twitter Kit, which no registry serves (a sign-in service): only the members the app calls. */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    /** Nothing to set up: the stand-in signs nobody in by itself. */
    public static void initialize(Context context) {
    }
}
