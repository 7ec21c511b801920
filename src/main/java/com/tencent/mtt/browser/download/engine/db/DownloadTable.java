/*
 * Creates the task table with its column list and defaults; DownloadScheduler.copyAll copies rows
 * into it by column name rather than by position. Because the statement uses IF NOT EXISTS,
 * calling createTable again is harmless. A table that already exists keeps its old columns,
 * though, so a column added here only appears in a database created afresh.
 */
package com.tencent.mtt.browser.download.engine.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The task table. DownloadTaskPolicyImpl.cursor2DownloadTask reads its columns by position, so
 * they stand in that order.
 */
public class DownloadTable {
    public static final String TABLE_NAME = "download_task";

    public static void createTable(SQLiteDatabase db) {
        // id is declared INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so an insert
        // without an id gets one assigned. The numeric columns default to 0 except priority, which
        // defaults to 1, and the text columns default to null.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY, "
                + "unique_id TEXT, "
                + "url TEXT, "
                + "real_url TEXT, "
                + "tmp_file_name TEXT, "
                + "file_name TEXT, "
                + "folder_path TEXT, "
                + "file_size INTEGER DEFAULT 0, "
                + "download_size INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT 0, "
                + "create_time INTEGER DEFAULT 0, "
                + "done_time INTEGER DEFAULT 0, "
                + "cost_time INTEGER DEFAULT 0, "
                + "detect_result INTEGER DEFAULT 0, "
                + "business_id INTEGER DEFAULT 0, "
                + "download_source TEXT, "
                + "referer TEXT, "
                + "cookie TEXT, "
                + "pause_reason INTEGER DEFAULT 0, "
                + "hidden_task INTEGER DEFAULT 0, "
                + "priority INTEGER DEFAULT 1, "
                + "annotation TEXT, "
                + "annotation_ext TEXT, "
                + "pkg_name TEXT, "
                + "post_method INTEGER DEFAULT 0, "
                + "post_data TEXT, "
                + "retry_url_list TEXT, "
                + "icon_url TEXT, "
                + "host TEXT, "
                + "file_md5 TEXT, "
                + "auto_install INTEGER DEFAULT 0, "
                + "install_status INTEGER DEFAULT 0, "
                + "flag TEXT, "
                + "report_string TEXT, "
                + "network_policy INTEGER DEFAULT 0, "
                + "stage INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 0, "
                + "etag TEXT, "
                + "channel TEXT, "
                + "channel_pkg_name TEXT, "
                + "old_flag INTEGER DEFAULT 0, "
                + "old_ext_flag INTEGER DEFAULT 0, "
                + "percent INTEGER DEFAULT 0, "
                + "ext_map TEXT)");
    }
}
