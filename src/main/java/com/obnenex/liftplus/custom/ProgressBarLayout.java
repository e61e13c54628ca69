package com.obnenex.liftplus.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A thin indeterminate progress bar across the top of the content, shown only while running. The
 * colour scheme's colours take turns, one for each time it starts running.
 */
public class ProgressBarLayout extends FrameLayout {
    private final ProgressBar mProgressBar;
    private int[] mColors = new int[0];
    private int mNextColor;

    public ProgressBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    /**
     * @param colorResIds Colour resource ids, used in turn.
     */
    public void setColorScheme(int... colorResIds) {
        mColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            mColors[i] = getResources().getColor(colorResIds[i]);
        }
    }

    public void setRunning(boolean running) {
        if (running && getVisibility() != VISIBLE && mColors.length > 0) {
            mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(mColors[mNextColor]));
            mNextColor = (mNextColor + 1) % mColors.length;
        }
        setVisibility(running ? VISIBLE : GONE);
    }
}
