package com.tencent.mtt.browser.download.engine.cache;

/**
 * The default, empty cache.
 */
public class DownloadCache implements IDownloadCache {
}
