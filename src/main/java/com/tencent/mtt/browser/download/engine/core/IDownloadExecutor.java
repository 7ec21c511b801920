package com.tencent.mtt.browser.download.engine.core;

/**
 * Runs workers on threads of its own.
 */
public interface IDownloadExecutor {
    void execute(IDownloadWorker worker);
}
