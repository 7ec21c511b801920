/*
 * Registers the default download config with three changes for tests: each lifecycle callback
 * appends its name to a static list, retries sleep a fixed 50 ms, and every request gets an
 * X-Intercepted header that tests can check through TestServer's recorded requests.
 */
package com.tencent.mtt.browser.download.engine;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.browser.download.engine.config.DefaultDownloadConfig;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IDownloadConfig extension that the tests register: the default config with short retry
 * sleeps, a lifecycle that records its events, and an interceptor that marks each request.
 */
public class TestDownloadConfig extends DefaultDownloadConfig {
    /**
     * Static, so events from every config instance pile up in one list.
     */
    public static final List<String> lifecycleEvents = new CopyOnWriteArrayList<>();

    public TestDownloadConfig() {
        super(ContextHolder.getAppContext());
        setEngineLifecycle(new IDownloadEngineLifecycle() {
            @Override
            public void onEngineInitStarted() {
                lifecycleEvents.add("started");
            }

            @Override
            public void onEngineInitFinished() {
                lifecycleEvents.add("finished");
            }

            @Override
            public void onEngineDestroyed() {
                lifecycleEvents.add("destroyed");
            }
        });
    }

    @Override
    public long getRetrySleepTime(int currentTryCount) {
        // Fixed whatever the try count, so retries in tests take little time.
        return 50;
    }

    @Override
    public IDownloadConnection.IRequestInterceptor getRequestInterceptor() {
        return new IDownloadConnection.IRequestInterceptor() {
            @Override
            public void onHeaderIntercept(IDownloadConnection connection) {
                connection.addHeader("X-Intercepted", "yes");
            }
        };
    }
}
