/*
 * Callback with no arguments that signals a piece of work has completed.
 */
package com.welderio.callback;

public interface DoneCallback {
    void onDone();
}
