package com.tencent.mtt.browser.download.engine.db;

/**
 * A database failure, as the store reports it to the configured IReporter.
 */
public class DownloadSqlException extends Exception {
    public DownloadSqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
