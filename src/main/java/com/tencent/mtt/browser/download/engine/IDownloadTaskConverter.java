package com.tencent.mtt.browser.download.engine;

/**
 * Lets the host turn a task read from the database into a task of its own kind, by task type.
 */
public interface IDownloadTaskConverter {
    DownloadTask convertDownloadTask(int type, DownloadTask task);
}
