package com.google.android.gms.analytics;

import android.content.Context;

/**
 * STAND-IN for Google Analytics, which is not served and has no server here. Its trackers write
 * each hit to the log under the tag "GoogleAnalytics" instead of sending it.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * @param configResId The tracker's configuration XML.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
