package com.tencent.mtt.browser.download.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Maps tasks to and from database rows, and builds new tasks.
 */
public interface IDownloadTaskPolicy {
    DownloadTask cursor2DownloadTask(Cursor cursor);

    ContentValues downloadTask2ContentValue(DownloadTask task);

    DownloadTask downloadInfo2DownloadTask(Context appCtx, DownloadInfo downloadInfo, int downloadId);
}
