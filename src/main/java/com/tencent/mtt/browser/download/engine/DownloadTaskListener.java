package com.tencent.mtt.browser.download.engine;

/**
 * Hears the status changes of download tasks, one callback for each status.
 */
public interface DownloadTaskListener {
    /**
     * Status 0: the start was asked for.
     */
    void onTaskCreated(DownloadTask task);

    /**
     * Status 1: a runner started the task.
     */
    void onTaskStarted(DownloadTask task);

    /**
     * Status 2: bytes arrived.
     */
    void onTaskProgress(DownloadTask task);

    /**
     * Status 3: the file stands at its full path.
     */
    void onTaskCompleted(DownloadTask task);

    /**
     * Status 5.
     */
    void onTaskFailed(DownloadTask task, DownloadErrorDetail error);

    /**
     * Status 6.
     */
    void onTaskPaused(DownloadTask task, PauseReason reason);

    /**
     * Status 7: the record is gone.
     */
    void onTaskRemoved(DownloadTask task);

    /**
     * Status 10: the task will download again from byte 0.
     */
    void onTaskRestarted(DownloadTask task);

    /**
     * Status 20: the task waits for a free slot.
     */
    void onTaskWaiting(DownloadTask task);
}
