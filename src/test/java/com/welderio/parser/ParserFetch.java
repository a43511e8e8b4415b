package com.welderio.parser;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import rx.Subscriber;

/**
 * Fetches a url through ParserManager as the parse sheet does and waits (10 s at most) for what its
 * subscriber gets: the result JSON, an error, or null when nothing came.
 */
final class ParserFetch {

    private ParserFetch() {
    }

    static Object fetch(String url) throws InterruptedException {
        final Object[] out = new Object[1];
        ParserManager.getInstance().fetch(url, new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                out[0] = e;
            }

            @Override
            public void onNext(JSONObject result) {
                out[0] = result;
            }
        });
        for (int i = 0; i < 200 && out[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return out[0];
    }
}
