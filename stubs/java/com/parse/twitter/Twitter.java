package com.parse.twitter;

/**
 * STAND-IN (see com.parse.ParseTwitterUtils): the Twitter account signed in, never one here.
 */
public class Twitter {

    /** @return The signed-in user's screen name, null while no one is signed in. */
    public String getScreenName() {
        return null;
    }
}
