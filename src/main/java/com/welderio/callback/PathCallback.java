package com.welderio.callback;

import rx.Subscriber;

/**
 * Called with a path and the String subscriber the implementer may emit to.
 */
public interface PathCallback{
    void onPath(String path, Subscriber<String> subscriber);
}
