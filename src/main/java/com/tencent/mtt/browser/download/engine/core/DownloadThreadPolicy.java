package com.tencent.mtt.browser.download.engine.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The default executor: a thread for each running worker, reused once it is done.
 */
public class DownloadThreadPolicy {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private static final IDownloadExecutor EXECUTOR = new IDownloadExecutor() {
        @Override
        public void execute(IDownloadWorker worker) {
            POOL.execute(worker);
        }
    };

    public static IDownloadExecutor getDownloadExecutor() {
        return EXECUTOR;
    }
}
