/*
 * Implements the download manager by splitting work between two collaborators. The DB policy
 * creates, stores and looks up tasks, while a scheduler built in the constructor from the same
 * config and policy runs start, pause, resume, restart and remove. Overloads that take an id or
 * URL look the task up through the DB policy and do nothing if none is found, then delegate to the
 * task-based overload. Listener registration goes straight to the config's callback dispatcher.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadInfo;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.DownloadTaskListener;
import com.tencent.mtt.browser.download.engine.IDownloadDBPolicy;
import com.tencent.mtt.browser.download.engine.IDownloadManager;
import com.tencent.mtt.browser.download.engine.IDownloadUIInterceptor;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.RemovePolicy;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;

import java.util.List;

public class DownloadManagerImp implements IDownloadManager {

    private final IDownloadDBPolicy dbPolicy;

    private final DownloadTaskScheduler scheduler;
    private final IDownloadConfig config;

    public DownloadManagerImp(IDownloadConfig config, IDownloadDBPolicy policy) {
        this.config = config;
        this.dbPolicy = policy;
        this.scheduler = new DownloadScheduler(config, policy);
    }


    /**
     * Asks the DB policy for a task with flag true, where createDownloadTask passes false, and
     * hands it to the scheduler at once.
     */
    private DownloadTask createAndStartTask(DownloadInfo downloadInfo) {

        DownloadTask newTask = this.dbPolicy.newDownloadTask(downloadInfo, true);

        scheduler.startTask(newTask);

        return newTask;
    }


    @Override
    public void addDownloadTaskListener(DownloadTaskListener downloadTaskListener) {
        config.getCallbackDispatcher().registerTaskListener(downloadTaskListener);
    }


    @Override
    public void addDownloadTaskListener(String url, DownloadTaskListener downloadTaskListener) {
        config.getCallbackDispatcher().registerTaskListener(url, downloadTaskListener);
    }

    @Override
    public DownloadTask createDownloadTask(DownloadInfo downloadInfo) {
        // Only creates the task; nothing is scheduled here, so the caller must start it
        // separately, for example through startDownloadTask(DownloadTask).
        return this.dbPolicy.newDownloadTask(downloadInfo, false);
    }

    @Override
    public void destroy() {
        this.scheduler.destroy();
    }

    @Override
    public IDownloadDBPolicy getDownloadDbPolicy() {
        return this.dbPolicy;
    }

    @Override
    public String getDownloadDebugInfo() {
        return this.scheduler.dumpState();
    }

    @Override
    public DownloadTask getDownloadTaskByTaskId(int taskId) {
        return dbPolicy.getDownloadTask(taskId);
    }

    @Override
    public DownloadTask getDownloadTaskByUrl(String url) {
        return this.dbPolicy.getDownloadTask(url);
    }

    @Override
    public boolean isDownloadTaskDownloading(String url) {
        DownloadTask downloadTask = getDownloadTaskByUrl(url);
        // False for an unknown URL; otherwise true only when the stored status equals 2, so any
        // other status counts as not downloading.
        return downloadTask != null && downloadTask.getDownloadStatus() == 2;
    }

    @Override
    public void pauseDownloadTask(int taskId, PauseReason pauseReason) {
        DownloadTask task = dbPolicy.getDownloadTask(taskId);

        if (task != null) {
            pauseDownloadTask(task, pauseReason);
        }
    }


    @Override
    public void pauseDownloadTask(DownloadTask task, PauseReason pauseReason) {
        // All three pause overloads end here; this null check turns direct null input into a
        // no-op.
        if (task != null) {
            scheduler.pauseTask(task, pauseReason);
        }
    }


    @Override
    public void pauseDownloadTask(String url, PauseReason pauseReason) {
        DownloadTask task = dbPolicy.getDownloadTask(url);

        if (task != null) {
            pauseDownloadTask(task, pauseReason);
        }
    }

    @Override
    public void removeDownloadTask(int taskId, RemovePolicy removePolicy) {
        // The status update is issued before the lookup and even when no task with this id is
        // found; only a found task goes on to the scheduler for removal.
        dbPolicy.syncUpdateDownloadTaskStatus(taskId, 7);

        DownloadTask downloadTask = dbPolicy.getDownloadTask(taskId);
        if (downloadTask != null) {
            removeDownloadTask(downloadTask, removePolicy);
        }
    }

    @Override
    public void removeDownloadTask(DownloadTask task, RemovePolicy removePolicy) {
        scheduler.removeTask(task, removePolicy);
    }

    @Override
    public void removeDownloadTask(String url, RemovePolicy removePolicy) {

        DownloadTask task = dbPolicy.getDownloadTask(url);

        if (task != null) {
            removeDownloadTask(task, removePolicy);
        }
    }

    @Override
    public void removeDownloadTaskListener(DownloadTaskListener downloadTaskListener) {
        config.getCallbackDispatcher().unRegisterTaskListener(downloadTaskListener);
    }


    @Override
    public void restartDownloadTask(DownloadTask task) {
        if (task != null) {
            scheduler.restartTask(task);
        }
    }

    @Override
    public void resumeDownloadTask(int taskId) {
        DownloadTask task = dbPolicy.getDownloadTask(taskId);

        if (task != null) {
            resumeDownloadTask(task);
        }
    }


    @Override
    public void resumeDownloadTask(DownloadTask task) {
        scheduler.resumeTask(task);
    }

    /**
     * 设置下载框UI逻辑回调，覆盖默认实现
     */
    @Override
    public void setDownloadUIInterceptor(IDownloadUIInterceptor downloadUIInterceptor) {
        scheduler.setUIInterceptor(downloadUIInterceptor);
    }


    @Override
    public DownloadTask startDownloadTask(DownloadInfo info) {
        // A null info returns null without touching the DB policy or scheduler.
        if (info == null) {
            return null;
        }

        return createAndStartTask(info);
    }


    @Override
    public void startDownloadTask(DownloadTask task) {
        // The DB insert is issued before scheduling, so the policy has been given the task by the
        // time the scheduler sees it.
        dbPolicy.insertToDb(task);
        // Start task
        scheduler.startTask(task);
    }


    /**
     * 用于批量任务下载
     */
    @Override
    public void startDownloadTaskBatch(List<DownloadTask> tasks) {
        // The whole list goes to the DB policy in one call and then to the scheduler in one call,
        // keeping the insert-then-schedule order of the single-task form.
        dbPolicy.insertToDb(tasks);
        scheduler.startTasks(tasks);
    }

}
