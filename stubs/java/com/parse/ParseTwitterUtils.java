package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

/**
 * STAND-IN for Parse's Twitter utilities: the served one signs in through Twitter's own hosts,
 * which can't be reached here. Log-in answers that this sign-in is not available.
 */
public class ParseTwitterUtils {
    private static final Twitter sTwitter = new Twitter();

    public static void initialize(String consumerKey, String consumerSecret) {
    }

    public static void logIn(Context context, LogInCallback callback) {
        callback.done(null, new ParseException(ParseException.OTHER_CAUSE,
                "Twitter sign-in is not available here"));
    }

    public static Twitter getTwitter() {
        return sTwitter;
    }
}
