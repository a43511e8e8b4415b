package com.welderio.callback;

/**
 * Controls a download and announces readiness through the ReadyCallback given to setCallback.
 */
public interface DownloadController {
    void release();

    void stop();

    void setCallback(ReadyCallback callback);

    void startTask();

    int getStatusCode();

    void setRunning(boolean running);
}
