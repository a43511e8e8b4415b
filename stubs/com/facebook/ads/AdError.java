/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad service that cannot be
 * reached here. Plain stand-in that never fills: a load answers with a "No fill" error, posted on
 * the main looper like a network answer; nothing is ever loaded or shown.
 * AdError: the error a load reports.
 */
package com.facebook.ads;

public class AdError {
    static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
