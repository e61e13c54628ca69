package com.obnenex.liftplus.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A ToggleButton in the app's condensed font from assets.
 */
public class CustomTypefaceToggleButton extends ToggleButton {

    public CustomTypefaceToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(CustomTypefaceTextView.getTypeface(context));
    }
}
