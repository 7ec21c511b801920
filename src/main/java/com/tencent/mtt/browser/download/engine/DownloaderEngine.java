/*
 * Static entry point that wires up the download engine once and then hands out its shared parts.
 * init resolves a config, and initEngine builds the database store, callback dispatcher and
 * manager from it, storing all of them in static fields. The getters return those fields, so they
 * yield null until init has run. init, initEngine and destroy are synchronized and check the
 * inited flag, so repeated init calls keep the first config. destroy only shuts down the manager;
 * the stored objects and the inited flag stay as they are.
 */
package com.tencent.mtt.browser.download.engine;

import android.content.Context;

import com.tencent.common.manifest.AppManifest;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.browser.download.engine.config.DefaultDownloadConfig;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;
import com.tencent.mtt.browser.download.engine.core.DownloadManagerImp;
import com.tencent.mtt.browser.download.engine.core.IDownloadCallbackDispatcher;
import com.tencent.mtt.browser.download.engine.db.DownloadDBStore;
import com.tencent.mtt.browser.download.engine.utils.DLogger;

public final class DownloaderEngine {
    private static IDownloadManager downloadManager;
    private static IDownloadCallbackDispatcher callbackDispatcher;
    private static IDownloadDBPolicy dbPolicy;
    private static IDownloadConfig downloadConfig;
    private static final IDownloadTaskPolicy defaultTaskPolicy = new DownloadTaskPolicyImpl();
    /**
     * volatile makes a value written inside the synchronized init visible to threads that read it.
     */
    private static volatile boolean inited = false;

    static IDownloadCallbackDispatcher getCallbackDispatcher() {
        return callbackDispatcher;
    }

    /**
     * Returns at once if already set up. The lifecycle hook fires before anything is built. The
     * database policy is created before the manager because DownloadManagerImp takes it as a
     * constructor argument. inited is set only after every field is assigned.
     */
    private static synchronized void initEngine(Context ctx, IDownloadConfig config) {
        DLogger.d("DownloaderEngine", "init() called with: config = [" + config + "], inited = [" + inited + "]");
        if (inited) {
            return;
        }

        IDownloadEngineLifecycle lifecycle = config.getEngineLifecycle();
        if (lifecycle != null) {
            lifecycle.onEngineInitStarted();
        }

        // The store receives the shared DownloadTaskPolicyImpl, so all row conversion goes through
        // that one instance.
        dbPolicy = DownloadDBStore.initAndGetInstance(ctx, defaultTaskPolicy, config);
        callbackDispatcher = config.getCallbackDispatcher();
        downloadManager = new DownloadManagerImp(config, dbPolicy);
        downloadConfig = config;
        inited = true;

        DLogger.d("DownloaderEngine", "init() called [END]");
    }

    static IDownloadDBPolicy getDbPolicy() {
        return dbPolicy;
    }

    public static synchronized void destroy() {
        if (inited) {
            downloadManager.destroy();
        }
    }

    public static IDownloadConfig getDownloadConfig() {
        return downloadConfig;
    }

    public static IDownloadManager getDownloadManager() {
        return downloadManager;
    }

    public static synchronized void init() {
        init(null);
    }

    public static synchronized void init(IDownloadConfig config) {
        // With no config passed, the app manifest is queried for an IDownloadConfig extension, and
        // DefaultDownloadConfig is used when none is registered. An explicit config skips this
        // lookup.
        Context appCtx = ContextHolder.getAppContext();
        if (config == null) {
            IDownloadConfig extensionConfig = AppManifest.getInstance().queryExtension(IDownloadConfig.class, null);
            DLogger.d("DownloaderEngine", "init() query config = [" + extensionConfig + "]");
            if (extensionConfig == null) {
                config = new DefaultDownloadConfig(appCtx);
            } else {
                config = extensionConfig;
            }
            DLogger.d("DownloaderEngine", "init() final init with config = [" + config + "]");
        }
        initEngine(appCtx, config);
    }

    public static synchronized boolean isInited() {
        return inited;
    }
}
