/*
 * Contract for a download task that can be started, paused or cancelled and reports events to one
 * listener.
 */
package com.welderio.callback;

public interface Downloader {

    zlc.season.rxdownload.entity.DownloadEvent getStatus();

    void start();
    void pause();
    void cancel();

    void setListener(StatusCallback listener);
}
