package com.tencent.mtt.browser.download.engine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.browser.download.engine.utils.DLogger;

import java.io.File;

/**
 * The download database of an earlier version, read once when the new one is created.
 */
public class DownloadOldDBStore {
    public static final String DB_NAME = "download_db";

    private final Context context;
    private SQLiteDatabase database;

    public DownloadOldDBStore(Context context) {
        this.context = context;
    }

    /**
     * Null when the device has no older database or it can't be opened.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            File file = context.getDatabasePath(DB_NAME);
            if (file.exists()) {
                try {
                    database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                } catch (Exception e) {
                    DLogger.e("QB_DOWN::DownOldDBStore", "open old database failed", e);
                }
            }
        }
        return database;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
