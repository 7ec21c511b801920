/*
 * Declares the operations that code outside the engine performs on the download manager: listener
 * registration, creating and starting tasks, lookups, pause, resume, restart, removal and
 * shutdown. Lookup, pause and remove come in overloads keyed by URL, numeric task id or task
 * object. DownloaderEngine creates the instance during init and returns it from
 * getDownloadManager.
 */
package com.tencent.mtt.browser.download.engine;

import java.util.List;

/**
 *         外部调用使用的接口
 */
public interface IDownloadManager extends IDownloadDebug {

    void addDownloadTaskListener(DownloadTaskListener taskListener);
    void addDownloadTaskListener(String taskTag, DownloadTaskListener taskListener);
    void removeDownloadTaskListener(DownloadTaskListener taskListener);

    /**
     * The returned task's {@link DownloadTask#detectResult} may be checked by the
     * caller, and {@link #removeDownloadTask(int, RemovePolicy)} used to drop it.
     */
    DownloadTask createDownloadTask(DownloadInfo downloadInfo);

    /**
     * Unlike the create method above, these take a request or an existing task and start it. The
     * batch form takes a list of tasks.
     */
    DownloadTask startDownloadTask(DownloadInfo downloadInfo);
    void startDownloadTask(DownloadTask task);
    void startDownloadTaskBatch(List<DownloadTask> tasks);

    boolean isDownloadTaskDownloading(String url);

    void removeDownloadTask(String url, RemovePolicy policy);
    void removeDownloadTask(int taskId, RemovePolicy policy);
    void removeDownloadTask(DownloadTask task, RemovePolicy policy);

    DownloadTask getDownloadTaskByUrl(String url);
    DownloadTask getDownloadTaskByTaskId(int id);
    IDownloadDBPolicy getDownloadDbPolicy();

    void pauseDownloadTask(String url, PauseReason reason);
    void pauseDownloadTask(int taskId, PauseReason reason);
    void pauseDownloadTask(DownloadTask task, PauseReason reason);

    /**
     * DownloaderEngine.destroy calls this, and only after the engine has been initialized.
     */
    void destroy();

    void resumeDownloadTask(int taskId);
    void resumeDownloadTask(DownloadTask task);

    void restartDownloadTask(DownloadTask task);

    void setDownloadUIInterceptor(IDownloadUIInterceptor uiInterceptor);
}
