package com.tencent.mtt.browser.download.engine;

/**
 * Receives the exceptions that the engine reports; handed in through IDownloadConfig.
 */
public interface IReporter {
    void doReportException(String tag, Throwable throwable);
}
