/*
 * Stand-in for the thread pools of the larger program: one shared pool for picture tasks.
 */
package com.tencent.common.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrowserExecutorSupplier {
    private static final BrowserExecutorSupplier INSTANCE = new BrowserExecutorSupplier();

    private final ExecutorService pictureTaskExecutor = Executors.newCachedThreadPool();

    public static BrowserExecutorSupplier getInstance() {
        return INSTANCE;
    }

    public ExecutorService getPictureTasktExecutor() {
        return pictureTaskExecutor;
    }
}
