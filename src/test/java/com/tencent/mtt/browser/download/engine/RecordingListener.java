/*
 * Turns each engine callback into a number in statuses (0 created, 1 started, 2 progress, 3
 * completed, 5 failed, 6 paused, 7 removed, 10 restarted, 20 waiting) and keeps the latest error,
 * pause reason and completed size. hear and await lock the listener, so a test thread waiting in
 * await wakes each time a callback adds a status.
 */
package com.tencent.mtt.browser.download.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Records the statuses it hears, with the error, pause reason and completed file size of the last
 * ones.
 */
public class RecordingListener implements DownloadTaskListener {
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();
    public volatile DownloadErrorDetail error;
    public volatile PauseReason pauseReason;
    public volatile long fileSizeWhenCompleted;

    private synchronized void hear(int status) {
        statuses.add(status);
        notifyAll();
    }

    /**
     * Waits until the status was heard count times.
     */
    public synchronized void await(int status, int count) throws InterruptedException {
        // Allows 30 seconds in all; wait can return early, so the loop recounts and works out the
        // time left again each round.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (count(status) < count) {
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            // Checked before waiting because wait(0) would wait with no limit.
            if (left <= 0) {
                throw new AssertionError("status " + status + " not heard " + count + " times: " + statuses);
            }
            wait(left);
        }
    }

    public void await(int status) throws InterruptedException {
        await(status, 1);
    }

    /**
     * Counts the whole history of every task this listener heard, so earlier events of the same
     * status count toward await.
     */
    public int count(int status) {
        int count = 0;
        for (int s : statuses) {
            if (s == status) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onTaskCreated(DownloadTask task) {
        hear(0);
    }

    @Override
    public void onTaskStarted(DownloadTask task) {
        hear(1);
    }

    @Override
    public void onTaskProgress(DownloadTask task) {
        hear(2);
    }

    @Override
    public void onTaskCompleted(DownloadTask task) {
        // Read as the completion callback arrives.
        fileSizeWhenCompleted = task.getFileSize();
        hear(3);
    }

    @Override
    public void onTaskFailed(DownloadTask task, DownloadErrorDetail error) {
        this.error = error;
        hear(5);
    }

    @Override
    public void onTaskPaused(DownloadTask task, PauseReason reason) {
        pauseReason = reason;
        hear(6);
    }

    @Override
    public void onTaskRemoved(DownloadTask task) {
        hear(7);
    }

    @Override
    public void onTaskRestarted(DownloadTask task) {
        hear(10);
    }

    @Override
    public void onTaskWaiting(DownloadTask task) {
        hear(20);
    }
}
