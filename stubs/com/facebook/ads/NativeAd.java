/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad service that cannot be
 * reached here. Plain stand-in that never fills: a load answers with a "No fill" error, posted on
 * the main looper like a network answer; nothing is ever loaded or shown.
 * NativeAd: loadAd reports the error to the listener. With no ad loaded the content getters
 * answer null and there is no image to display or view to track.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }

    /**
     * Images come only with a loaded ad, which never happens here, so there is nothing to show.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /**
     * An image of a loaded ad; never created, as no ad loads.
     */
    public static class Image {
        private Image() {
        }
    }
}
