/*
 * One runner drives one task: after setCallback, start runs it, pause stops it with a reason and
 * destroy ends it. The Callback reports completion, a pause with its reason, or a failure with its
 * error, each with the runner, so one callback can serve many runners.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.PauseReason;

/**
 * Runs one task with its workers.
 */
public interface IDownloadRunner {
    interface Callback {
        void onRunnerOk(IDownloadRunner runner, DownloadTask task);

        void onRunnerPause(IDownloadRunner runner, DownloadTask task, PauseReason reason);

        void onRunnerFailed(IDownloadRunner runner, DownloadTask task, DownloadErrorDetail error);
    }

    DownloadTask getDownloadTask();

    void setCallback(Callback callback);

    void start();

    void pause(PauseReason reason);

    void destroy();
}
