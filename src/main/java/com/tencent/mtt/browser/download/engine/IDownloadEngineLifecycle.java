package com.tencent.mtt.browser.download.engine;

/**
 * Told by the engine when its init starts and finishes and when it is destroyed; handed in
 * through IDownloadConfig.
 */
public interface IDownloadEngineLifecycle {
    void onEngineInitStarted();

    void onEngineInitFinished();

    void onEngineDestroyed();
}
