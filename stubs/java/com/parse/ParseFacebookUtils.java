package com.parse;

import android.app.Activity;

import com.facebook.Session;

/**
 * STAND-IN for Parse's Facebook utilities: the served versions lack these members, and Facebook
 * sign-in can't be reached here. Log-in answers that this sign-in is not available.
 */
public class ParseFacebookUtils {

    public static void initialize(String appId) {
    }

    public static void logIn(Activity activity, LogInCallback callback) {
        callback.done(null, new ParseException(ParseException.OTHER_CAUSE,
                "Facebook sign-in is not available here"));
    }

    /** No Facebook session is ever opened here. */
    public static Session getSession() {
        return null;
    }
}
