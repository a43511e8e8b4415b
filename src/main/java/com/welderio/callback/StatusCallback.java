/*
 * Delivers a download's URL together with its latest download event.
 */
package com.welderio.callback;

public interface StatusCallback {
    void onStatus(String url, zlc.season.rxdownload.entity.DownloadEvent status);
}
