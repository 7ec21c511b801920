/*
 * The engine's storage contract. It builds tasks from DownloadInfo and can save them. It looks
 * tasks up by id, by URL, by URL with POST data, by package name, or by directory and file name,
 * and it returns lists by state or visibility. Changes go in one column at a time, as a set of
 * ContentValues, or as a status. Slices are kept per task id beside the task rows, and
 * ICursorQuery lets a caller read any table into its own type through queryDataListFromDB.
 */
package com.tencent.mtt.browser.download.engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;

import java.util.List;

/**
 * The engine's storage of tasks and slices.
 */
public interface IDownloadDBPolicy {
    /**
     * The type of the value that commitChange writes.
     */
    enum ColumnType {
        INT,
        LONG,
        STRING
    }

    /**
     * A query over one table whose rows the cursor maps to results.
     */
    interface ICursorQuery<T> {
        String getTableName();

        /**
         * Null: every column.
         */
        String[] getCursorColumns();

        String getQuerySelection();

        String[] getQuerySelectionArg();

        String getOrderBy();

        /**
         * False leaves the row out.
         */
        boolean onCursorItemFilter(Cursor cursor);

        /**
         * Called for each row that onCursorItemFilter kept, to make one element of the list that
         * queryDataListFromDB returns.
         */
        T onCursorItemResult(Cursor cursor);
    }

    SQLiteDatabase getDatabase();

    /**
     * With saveToDB false the task is built but not written.
     */
    DownloadTask newDownloadTask(DownloadInfo info, boolean saveToDB);

    List<DownloadTask> newDownloadTaskList(List<DownloadInfo> infoList);

    void insertToDb(DownloadTask task);

    void insertToDb(List<DownloadTask> taskList);

    DownloadTask getDownloadTask(int taskId);

    DownloadTask getDownloadTask(String url);

    DownloadTask getDownloadTask(String url, String postData);

    DownloadTask getApkDownloadTask(String pkgName);

    DownloadTask getNotCompletedDownloadTask(String url);

    DownloadTask getDownloadedTask(String url);

    DownloadTask getDownloadedTask(String directory, String fileName);

    DownloadTask getPreDownloadTask(String location);

    List<DownloadTask> getAllDownloadList();

    List<DownloadTask> getAllDownloadList(boolean isHidden);

    List<DownloadTask> getDownloadedList();

    List<DownloadTask> getAllVideoDownloadList();

    List<DownloadTask> getNotCompletedTaskList();

    List<DownloadTask> getAllPreDownloadTask();

    List<DownloadTask> queryAllDownloadingTaskList();

    List<DownloadTask> queryAllNonFinishedAndNonManualPausedTaskList();

    List<DownloadTask> queryDownloadList(String selection, String[] args);

    int queryDownloadTaskListCount(String selection, String[] selectionArgs);

    <T> List<T> queryDataListFromDB(ICursorQuery<T> query);

    void beginBatchUpdate();

    void endBatchUpdate();

    /**
     * Writes one column of a task's row, on the database thread when async.
     */
    void commitChange(int taskId, ColumnType type, String column, Object value, boolean async);

    /**
     * Writes several columns at once, keyed by column name, where commitChange writes only one.
     */
    void updateDownloadTask(int taskId, ContentValues values);

    /**
     * Takes the status as a plain int, the same codes that the listeners' callbacks are keyed by.
     */
    void syncUpdateDownloadTaskStatus(int taskId, int status);

    int removeDownloadTaskRecord(int taskId);

    List<DownloadSlice> getDownloadSliceList(int taskId);

    void saveDownloadSlice(int taskId, List<DownloadSlice> slices);

    void updateDownloadSlice(int taskId, DownloadSlice slice);

    void removeDownloadSlice(int taskId, DownloadSlice slice);

    void clearDownloadSliceList(int taskId);
}
