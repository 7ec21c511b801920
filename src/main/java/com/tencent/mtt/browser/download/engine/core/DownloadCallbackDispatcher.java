/*
 * Keeps the engine's listeners and turns each status change into the matching callback. A
 * singleton reached through getInstance holds a global list and a map from URL to that URL's own
 * list. dispatchStatusChange runs on the caller's thread: it calls every global listener, then
 * each listener registered for the task's URL, and dispatch picks the callback by status code.
 * Both kinds of list are copy-on-write, so registering or unregistering during a callback doesn't
 * disturb the loop in progress.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.DownloadTaskListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the listeners on the thread that dispatches: global ones first, then those of the task's
 * URL.
 */
public class DownloadCallbackDispatcher implements IDownloadCallbackDispatcher {
    private static final DownloadCallbackDispatcher INSTANCE = new DownloadCallbackDispatcher();

    /**
     * Duplicates are kept, so a listener added twice is called twice for each status.
     */
    private final List<DownloadTaskListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the exact URL string given at registration; dispatch looks it up with
     * task.getUrl(), so these listeners hear a task only when the two strings are equal.
     */
    private final Map<String, List<DownloadTaskListener>> urlListeners = new ConcurrentHashMap<>();

    public static DownloadCallbackDispatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public void registerTaskListener(DownloadTaskListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void registerTaskListener(String url, DownloadTaskListener listener) {
        List<DownloadTaskListener> list = urlListeners.get(url);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            urlListeners.put(url, list);
        }
        list.add(listener);
    }

    @Override
    public void unRegisterTaskListener(DownloadTaskListener listener) {
        // Removes one occurrence from the global list and one from every URL list; a URL list left
        // empty stays in the map.
        listeners.remove(listener);
        for (List<DownloadTaskListener> list : urlListeners.values()) {
            list.remove(listener);
        }
    }

    @Override
    public void dispatchStatusChange(int status, DownloadTask task, DownloadResult result) {
        for (DownloadTaskListener listener : listeners) {
            dispatch(listener, status, task, result);
        }
        // A listener registered both globally and for this URL is called twice.
        List<DownloadTaskListener> list = urlListeners.get(task.getUrl());
        if (list != null) {
            for (DownloadTaskListener listener : list) {
                dispatch(listener, status, task, result);
            }
        }
    }

    private void dispatch(DownloadTaskListener listener, int status, DownloadTask task, DownloadResult result) {
        switch (status) {
            case 0:
                listener.onTaskCreated(task);
                break;
            case 1:
                listener.onTaskStarted(task);
                break;
            case 2:
                listener.onTaskProgress(task);
                break;
            case 3:
                listener.onTaskCompleted(task);
                break;
            case 5:
                // Prefers the error carried by the result; when the result is null, the task's
                // stored error is reported.
                listener.onTaskFailed(task, result != null ? result.error : task.getError());
                break;
            case 6:
                // Likewise, the result's reason wins and the task's stored pause reason is the
                // fallback.
                listener.onTaskPaused(task, result != null ? result.cancelReason : task.getPauseReason());
                break;
            case 7:
                listener.onTaskRemoved(task);
                break;
            case 10:
                listener.onTaskRestarted(task);
                break;
            case 20:
                listener.onTaskWaiting(task);
                break;
            // A code with no callback, such as 4, is ignored.
            default:
                break;
        }
    }
}
