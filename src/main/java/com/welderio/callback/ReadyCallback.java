package com.welderio.callback;

/**
 * Notification with no arguments that a media scan or sync has finished.
 */
public interface ReadyCallback {
    void onReady();
}
