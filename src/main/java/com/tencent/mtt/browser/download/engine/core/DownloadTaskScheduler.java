/*
 * The scheduling contract used inside the core. A task can be started alone or in a list, paused
 * with a reason, resumed, removed under a RemovePolicy or restarted. destroy ends the scheduler,
 * and setUIInterceptor hands in the host's mobile-network dialogs. Being package-private, it is
 * implemented and called only within this package.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.IDownloadUIInterceptor;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.RemovePolicy;

import java.util.List;

/**
 * Starts, queues, pauses and removes the tasks that the manager hands it.
 */
interface DownloadTaskScheduler {
    void startTask(DownloadTask task);

    void startTasks(List<DownloadTask> tasks);

    void pauseTask(DownloadTask task, PauseReason reason);

    void resumeTask(DownloadTask task);

    void removeTask(DownloadTask task, RemovePolicy policy);

    void restartTask(DownloadTask task);

    void destroy();

    void setUIInterceptor(IDownloadUIInterceptor interceptor);

    String dumpState();
}
