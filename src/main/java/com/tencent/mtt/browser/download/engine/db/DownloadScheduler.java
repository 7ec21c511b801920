/*
 * Copies the task and slice tables of an older download database into a new one, row by row.
 * copyAll walks the two table names and hands each to copyTable. copyTable learns the new table's
 * columns, then reads every old row and inserts only the columns the new table knows, keeping each
 * value's SQLite storage class.
 */
package com.tencent.mtt.browser.download.engine.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.browser.download.engine.utils.DLogger;

import java.util.Arrays;
import java.util.List;

/**
 * Moves the rows of an older download database into the new one.
 */
public class DownloadScheduler {
    private static final String TAG = "QB_DOWN::DBCopy";

    /**
     * Copies the rows of the task and slice tables that the old database holds, column by name;
     * columns the new tables don't have are left out. Does nothing when from is null.
     */
    public static void copyAll(SQLiteDatabase from, SQLiteDatabase to) {
        if (from == null) {
            return;
        }
        // Each table has its own try, so an exception in the task table still lets the slice table
        // be copied. Rows inserted before a failure stay in the new table.
        for (String table : new String[]{DownloadTable.TABLE_NAME, DownloadSliceTable.TABLE_NAME}) {
            try {
                copyTable(from, to, table);
            } catch (Exception e) {
                DLogger.e(TAG, "copy table [" + table + "] failed", e);
            }
        }
    }

    private static void copyTable(SQLiteDatabase from, SQLiteDatabase to, String table) {
        List<String> columns;
        // The limit "0" returns no rows but still reports the column names, so the new table's
        // schema is read without scanning it.
        try (Cursor c = to.query(table, null, null, null, null, null, null, "0")) {
            columns = Arrays.asList(c.getColumnNames());
        }
        int copied = 0;
        try (Cursor c = from.query(table, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    if (!columns.contains(column)) {
                        continue;
                    }
                    // Integers are read as long so that values beyond int range survive. The
                    // default branch covers FIELD_TYPE_STRING.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(column, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(column, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(column, c.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            values.putNull(column);
                            break;
                        default:
                            values.put(column, c.getString(i));
                    }
                }
                to.insert(table, null, values);
                copied++;
            }
        }
        DLogger.d(TAG, "copied [" + copied + "] rows of [" + table + "]");
    }
}
