package com.welderio.callback;

import rx.Subscriber;

/**
 * Parses the page at a url for one site and emits the result as a JSON string to the subscriber.
 */
public interface SiteParser{
    void parse(String url, Subscriber<String> subscriber);
}
