/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, AdMob): an ad service that
 * cannot be reached here. Plain stand-in that never fills: a load answers onAdFailedToLoad with
 * ERROR_CODE_NO_FILL, posted on the main looper like a network answer; nothing is ever shown.
 * AdListener: the callbacks an app overrides; only the failure is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
