/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad service that cannot be
 * reached here. Plain stand-in that never fills: a load answers with a "No fill" error, posted on
 * the main looper like a network answer; nothing is ever loaded or shown.
 * InterstitialAd: loadAd reports the error to the listener; isAdLoaded is false; show shows
 * nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Nothing is loaded, so nothing is shown.
     */
    public boolean show() {
        return false;
    }
}
