package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN (see GoogleAnalytics): logs each hit, with the screen name set last, as
 * "hit {&cd=..., &t=...}" under the tag "GoogleAnalytics".
 */
public class Tracker {
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
