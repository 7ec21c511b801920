/*
 * Holds the figures of one task run for logging. A Builder gathers the task, the elapsed time, the
 * average speed and one text line per worker. build freezes them into a summary, and dumpSummary
 * writes it as a single debug log line.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.utils.DLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * What one run of a task took: time, average speed and its workers' summaries.
 */
public class DownloadRunnerSummary {
    private final DownloadTask task;
    private final long costTime;
    private final long avgSpeed;
    private final List<String> workerSummaries;

    private DownloadRunnerSummary(Builder builder) {
        task = builder.task;
        costTime = builder.costTime;
        avgSpeed = builder.avgSpeed;
        // Copied, so lines added to the builder after build don't show up in this summary.
        workerSummaries = new ArrayList<>(builder.workerSummaries);
    }

    public void dumpSummary() {
        DLogger.d("QB_DOWN::RunnerSummary", "task=[" + task + "], costTime=[" + costTime
                + "ms], avgSpeed=[" + avgSpeed + "B/ms], workers=" + workerSummaries);
    }

    public static class Builder {
        private DownloadTask task;
        private long costTime;
        private long avgSpeed;
        private final List<String> workerSummaries = new ArrayList<>();

        public Builder task(DownloadTask task) {
            this.task = task;
            return this;
        }

        public Builder costTime(long costTime) {
            this.costTime = costTime;
            return this;
        }

        /**
         * Bytes a millisecond.
         */
        public Builder avgSpeed(long avgSpeed) {
            // Taken as given, not computed here: for example 1,048,576 bytes over 512 ms is 2048.
            this.avgSpeed = avgSpeed;
            return this;
        }

        /**
         * Synchronized, as build is, so workers finishing on different threads can add their lines
         * without losing one.
         */
        public synchronized Builder addDownloadWorkerSummary(String summary) {
            workerSummaries.add(summary);
            return this;
        }

        public synchronized DownloadRunnerSummary build() {
            return new DownloadRunnerSummary(this);
        }
    }
}
