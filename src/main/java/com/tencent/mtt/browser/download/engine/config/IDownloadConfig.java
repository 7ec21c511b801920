/*
 * Declares the contract the download engine reads its settings and collaborators from: timeouts,
 * retry and redirect limits, concurrency, caching, DNS, networking, reporting, callbacks and task
 * conversion. DownloadManagerImp registers listeners through its callback dispatcher and passes it
 * to the scheduler it builds, while DefaultDownloadConfig is one implementation.
 */
package com.tencent.mtt.browser.download.engine.config;

import android.content.Context;

import com.tencent.common.manifest.annotation.Extension;
import com.tencent.mtt.browser.download.engine.IDownloadEngineLifecycle;
import com.tencent.mtt.browser.download.engine.IDownloadTaskConverter;
import com.tencent.mtt.browser.download.engine.IReporter;
import com.tencent.mtt.browser.download.engine.cache.IDownloadCache;
import com.tencent.mtt.browser.download.engine.core.IDownloadCallbackDispatcher;
import com.tencent.mtt.browser.download.engine.core.IDownloadExecutor;
import com.tencent.mtt.browser.download.engine.dns.IDnsRequestManager;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.network.IDownloadNetworkPolicy;

@Extension
public interface IDownloadConfig {

    Context getAppContext();

    IDownloadCallbackDispatcher getCallbackDispatcher();

    //  网络配置

    int getConnectTimeout();

    IDnsRequestManager getDnsRequestManager();

    //  缓存管理器
    IDownloadCache getDownloadCache();

    IDownloadExecutor getDownloadExecutor();

    IDownloadNetworkPolicy getNetworkPolicy();

    IDownloadEngineLifecycle getEngineLifecycle();

    //  下载策略配置
    int getMaxDownloadCountMeanwhile();

    int getMaxRedirectTimes();

    int getMaxRetryTimes();

    int getReadTimeout();

    IReporter getReporter();

    IDownloadConnection.IRequestInterceptor getRequestInterceptor();

    /**
     * Takes the 1-based try count and returns the wait before that retry; the default
     * implementation uses a fallback value for counts outside its table.
     */
    long getRetrySleepTime(int currentTryTimes);

    // 获取DownloadTask到DownloadInfo之间转换的接口
    IDownloadTaskConverter getTaskConverter();

    IDownloadConnection newConnect(String origin);

    /**
     * The only setter in the contract; every other member is a read.
     */
    void setEngineLifecycle(IDownloadEngineLifecycle lifecycle);
}
