package com.google.android.gms.ads;

/**
 * STAND-IN (see AdView): a request for an ad.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
