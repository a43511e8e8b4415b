package com.welderio.parser;

import org.robolectric.shadows.ShadowLooper;

import rx.Subscriber;
import rx.functions.Action2;

/**
 * Fetches a url through ParserManager as the parse sheet does (or through one parser's parse) and
 * waits (10 s at most) for what its subscriber gets: the result, an error, or null when nothing came.
 */
final class ParserFetch {

    private ParserFetch() {
    }

    static Object fetch(String url) throws InterruptedException {
        return fetch(url, ParserManager.getInstance()::fetch);
    }

    static <T> Object fetch(String url, Action2<String, Subscriber<T>> fetcher) throws InterruptedException {
        final Object[] out = new Object[1];
        fetcher.call(url, new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                out[0] = e;
            }

            @Override
            public void onNext(T result) {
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
