package com.tencent.mtt.browser.download.engine.cache;

/**
 * The engine's cache, as IDownloadConfig hands it out; the engine keeps nothing in it yet.
 */
public interface IDownloadCache {
}
