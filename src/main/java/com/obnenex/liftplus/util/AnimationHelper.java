package com.obnenex.liftplus.util;

import android.content.Context;
import android.view.View;

/**
 * Class for helpful animation methods. The methods here use the system's short animation time.
 */
public class AnimationHelper {
    /**
     * Scales the view uniformly to the given factor, e.g. 1.0 restores its normal size.
     */
    public static void scale(Context context, View view, float scale) {
        long duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // animate() returns the same animator for a view, so scaleX and scaleY run together with
        // one duration.
        view.animate().setDuration(duration).scaleX(scale);
        view.animate().setDuration(duration).scaleY(scale);
    }
}
