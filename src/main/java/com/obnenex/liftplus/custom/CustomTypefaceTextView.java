package com.obnenex.liftplus.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's condensed font from assets.
 */
public class CustomTypefaceTextView extends TextView {
    private static final String FONT = "fonts/RobotoCondensed-Regular.ttf";
    private static Typeface sTypeface;

    public CustomTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(context));
    }

    /**
     * Loaded once and shared, since every row and label of the app uses it.
     */
    static Typeface getTypeface(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), FONT);
        }
        return sTypeface;
    }
}
