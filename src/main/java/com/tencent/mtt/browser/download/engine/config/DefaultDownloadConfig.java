/*
 * Supplies the download engine's default settings and collaborators: fixed limits and timeouts as
 * literal values, a callback dispatcher and executor fetched from static accessors on every call,
 * and objects built once per instance in the constructor or field initialisers. The DNS request
 * manager is given the same network policy object that getNetworkPolicy returns, so both work from
 * one policy. The engine lifecycle starts null and holds whatever setEngineLifecycle last stored.
 */
package com.tencent.mtt.browser.download.engine.config;

import android.content.Context;

import com.tencent.mtt.browser.download.engine.IDownloadEngineLifecycle;
import com.tencent.mtt.browser.download.engine.IDownloadTaskConverter;
import com.tencent.mtt.browser.download.engine.IReporter;
import com.tencent.mtt.browser.download.engine.cache.DownloadCache;
import com.tencent.mtt.browser.download.engine.cache.IDownloadCache;
import com.tencent.mtt.browser.download.engine.core.DownloadCallbackDispatcher;
import com.tencent.mtt.browser.download.engine.core.DownloadThreadPolicy;
import com.tencent.mtt.browser.download.engine.core.IDownloadCallbackDispatcher;
import com.tencent.mtt.browser.download.engine.core.IDownloadExecutor;
import com.tencent.mtt.browser.download.engine.dns.DnsRequestManager;
import com.tencent.mtt.browser.download.engine.dns.IDnsRequestManager;
import com.tencent.mtt.browser.download.engine.network.DownloadConnection;
import com.tencent.mtt.browser.download.engine.network.DownloadNetworkPolicy;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.network.IDownloadNetworkPolicy;

public class DefaultDownloadConfig implements IDownloadConfig {

    private final Context appContext;
    private final IDnsRequestManager dnsRequestManager;
    private IDownloadEngineLifecycle engineLifecycle;
    /**
     * One cache per config instance, created with the object and returned unchanged by every
     * getDownloadCache call.
     */
    private IDownloadCache downloadCache = new DownloadCache();
    private IDownloadNetworkPolicy networkPolicy;


    /**
     * The network policy must be assigned before the DNS manager is built because it is passed
     * into that manager; swapping these assignments would hand the manager null.
     */
    public DefaultDownloadConfig(Context appContext) {
        this.networkPolicy = new DownloadNetworkPolicy(appContext);
        this.appContext = appContext;
        this.dnsRequestManager = new DnsRequestManager(this.networkPolicy);
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public IDownloadCallbackDispatcher getCallbackDispatcher() {
        return DownloadCallbackDispatcher.getInstance();
    }

    @Override
    public int getConnectTimeout() {
        // 15 * 1000 gives 15000, three times the read timeout of 5000 returned by getReadTimeout.
        return 15 * 1000;
    }

    @Override
    public IDnsRequestManager getDnsRequestManager() {
        return dnsRequestManager;
    }

    @Override
    public IDownloadCache getDownloadCache() {
        return downloadCache;
    }

    @Override
    public IDownloadExecutor getDownloadExecutor() {
        return DownloadThreadPolicy.getDownloadExecutor();
    }

    @Override
    public IDownloadEngineLifecycle getEngineLifecycle() {
        return engineLifecycle;
    }

    @Override
    public int getMaxDownloadCountMeanwhile() {
        return 2;
    }

    @Override
    public int getMaxRedirectTimes() {
        return 8;
    }

    @Override
    public int getMaxRetryTimes() {
        return 2;
    }

    @Override
    public IDownloadNetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }

    @Override
    public int getReadTimeout() {
        return 5 * 1000;
    }

    /**
     * No reporter, request interceptor or task converter is supplied by default: each of these
     * getters returns null, so callers must handle their absence.
     */
    @Override
    public IReporter getReporter() {
        return null;
    }

    @Override
    public IDownloadConnection.IRequestInterceptor getRequestInterceptor() {
        return null;
    }

    /**
     * Retry wait table indexed by try count minus one; its length of 2 matches the value
     * getMaxRetryTimes returns.
     */
    private static final long[] retrySleepTimes = new long[2];

    static {
        retrySleepTimes[0] = 4000;
        retrySleepTimes[1] = 10000;
    }

    @Override
    public long getRetrySleepTime(int currentTryCount) {
        return currentTryCount > 0 && currentTryCount <= retrySleepTimes.length ? retrySleepTimes[
            currentTryCount - 1] : 5000;
    }

    @Override
    public IDownloadTaskConverter getTaskConverter() {
        return null;
    }

    @Override
    public IDownloadConnection newConnect(String origin) {
        return new DownloadConnection(origin);
    }

    @Override
    public void setEngineLifecycle(IDownloadEngineLifecycle engineLifecycle) {
        this.engineLifecycle = engineLifecycle;
    }

}
