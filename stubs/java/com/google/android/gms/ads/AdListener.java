package com.google.android.gms.ads;

/**
 * STAND-IN (see AdView): told when an ad loads or fails to load.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
