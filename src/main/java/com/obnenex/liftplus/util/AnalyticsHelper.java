package com.obnenex.liftplus.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obnenex.liftplus.R;

/**
 * Wrapper class for Google Analytics.
 */
public class AnalyticsHelper {
    /**
     * Set only by init(); getInstance() returns null until init() has run.
     */
    private static AnalyticsHelper mInstance;

    private final Tracker mTracker;
    private final Context mContext;


    private AnalyticsHelper(Context context) {
        mContext = context;

        // Create a tracker from the analytics configuration XML.
        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
    }

    /**
     * Initializes the analytics options and loads configuration XML file.
     *
     * @param context Context
     */
    public static void init(Context context) {
        // Later calls are ignored, so the first context and tracker stay in use.
        if (null == mInstance) {
            mInstance = new AnalyticsHelper(context);
        }
    }

    /**
     * @return The singleton analytics instance.
     */
    public synchronized static AnalyticsHelper getInstance() {
        return mInstance;
    }

    /**
     * Google Analytics method to report the name of a visible screen. Only reports when analytics
     * is enabled in resources.
     *
     * @param screenName Name of the screen to report.
     */
    public void trackScreen(String screenName) {
        // The flag is read from resources on each call; when false, screens are never sent.
        if (mContext.getResources().getBoolean(R.bool.enable_analytics)) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Google Analytics method to report an event (e.g. user touches a specific button).
     *
     * @param category Event category
     * @param action   Name of the event
     */
    public void trackEvent(String category, String action) {
        if (mContext.getResources().getBoolean(R.bool.enable_analytics)) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
    }
}
