/*
 * Carries an error code beside the message; DownloadWorker doesn't retry this exception but fails
 * the attempt at once.
 */
package com.tencent.mtt.browser.download.engine.core;

/**
 * A failure with one of DownloadConst.ErrCode.
 */
public class DownloadException extends Exception {
    private final int errorCode;

    public DownloadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
