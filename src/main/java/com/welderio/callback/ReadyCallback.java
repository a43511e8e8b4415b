package com.welderio.callback;

/**
 * Notification with no arguments, registered through DownloadController.setCallback.
 */
public interface ReadyCallback {
    void onReady();
}
