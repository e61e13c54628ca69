package com.belrafen.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * STAND-IN for the Belrafen measurement client, which is not served and has no server here. It
 * writes each activity start and stop to the log under the tag "BelrafenClient" instead of
 * measuring it.
 */
public class BelrafenClient {

    public static void activityStart(Context context, String apiKey, String userId,
                                     Map<String, String> properties) {
        Log.i("BelrafenClient", "activityStart " + context.getClass().getSimpleName());
    }

    public static void activityStop() {
        Log.i("BelrafenClient", "activityStop");
    }
}
