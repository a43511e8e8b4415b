/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad service that cannot be
 * reached here. Plain stand-in that never fills: a load answers with a "No fill" error, posted on
 * the main looper like a network answer; nothing is ever loaded or shown.
 * AdChoicesView: an empty view, as there is no loaded ad whose choices it could show.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
