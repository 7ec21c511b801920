package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.DownloadTaskListener;

/**
 * Tells the registered listeners of each status change.
 */
public interface IDownloadCallbackDispatcher {
    void registerTaskListener(DownloadTaskListener listener);

    /**
     * The listener hears only the tasks of this URL.
     */
    void registerTaskListener(String url, DownloadTaskListener listener);

    void unRegisterTaskListener(DownloadTaskListener listener);

    void dispatchStatusChange(int status, DownloadTask task, DownloadResult result);
}
