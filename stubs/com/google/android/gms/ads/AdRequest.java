/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, AdMob): an ad service that
 * cannot be reached here. Plain stand-in that never fills: a load answers onAdFailedToLoad with
 * ERROR_CODE_NO_FILL, posted on the main looper like a network answer; nothing is ever shown.
 * AdRequest: what a load asks for; built with AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
