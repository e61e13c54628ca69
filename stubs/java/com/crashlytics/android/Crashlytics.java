package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for Crashlytics crash reporting, which is not served and has no server here: start
 * only notes in the log that crashes are not reported.
 */
public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting is not available here");
    }
}
