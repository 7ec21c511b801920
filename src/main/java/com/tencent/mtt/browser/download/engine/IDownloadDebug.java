package com.tencent.mtt.browser.download.engine;

public interface IDownloadDebug {
    /**
     * A readable dump of the runners and the pending tasks.
     */
    String getDownloadDebugInfo();
}
