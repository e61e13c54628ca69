package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * STAND-IN for the Google Mobile Ads banner, which is not served. There is no ad network here, so
 * loadAd fetches nothing and no ad ever loads; the listener hears only what the ads SDK would tell
 * it, through getAdListener.
 */
public class AdView extends View {
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
