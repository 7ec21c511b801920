package com.tencent.mtt.browser.download.engine.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The slice table: the byte ranges [range_left, range_right) of a task still to download. The
 * store reads its columns by position.
 */
public class DownloadSliceTable {
    public static final String TABLE_NAME = "download_slice";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "task_id INTEGER, "
                + "index_id INTEGER, "
                + "range_left INTEGER, "
                + "range_right INTEGER)");
    }
}
