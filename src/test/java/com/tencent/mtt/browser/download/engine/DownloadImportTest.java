/*
 * Writes an older download database named download_db before the engine starts for the first time.
 * The tests then check that startup imports its rows and slices, resumes unfinished tasks and
 * hands out ids after the imported ones. The old task table orders its columns differently and has
 * an extra legacy column, so the import has to match columns by name. Task 9 holds status 3 and
 * one slice at an unreachable host; task 7 holds status 2 and points at the local server.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.browser.download.engine.db.DownloadSliceTable;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/**
 * The engine's first start on a device that holds an older download database.
 */
public class DownloadImportTest extends EngineTestCase {
    /**
     * Served for task 7 and compared with the file that task ends with.
     */
    private static final byte[] DATA = TestServer.randomBytes(20_000, 50);

    @Override
    public void startEngine() throws Exception {
        // The old database is written only before the first engine start; once the engine is
        // initialised, later starts skip this step.
        if (!DownloaderEngine.isInited()) {
            server = new TestServer();
            server.serve("/old.bin", DATA);
            Context context = RuntimeEnvironment.getApplication();
            File file = context.getDatabasePath("download_db");
            // The databases folder may not exist yet, so it is created before the file is opened.
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // The old task table has its columns in another order, and one the new one lacks.
            old.execSQL("CREATE TABLE download_task (status INTEGER, legacy TEXT, url TEXT, "
                    + "id INTEGER PRIMARY KEY, file_name TEXT, folder_path TEXT, tmp_file_name TEXT, real_url TEXT)");
            DownloadSliceTable.createTable(old);
            String folder = new File(context.getFilesDir(), "old").getPath();
            old.insert("download_task", null, row(7, 2, server.url("/old.bin"), "old.bin", folder));
            old.insert("download_task", null, row(9, 3, "http://old.test/done.bin", "done.bin", folder));
            ContentValues slice = new ContentValues();
            slice.put("task_id", 9);
            slice.put("index_id", 0);
            slice.put("range_left", 0);
            slice.put("range_right", 10);
            old.insert(DownloadSliceTable.TABLE_NAME, null, slice);
            old.close();
        }
        super.startEngine();
    }

    private static ContentValues row(int id, int status, String url, String fileName, String folder) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("status", status);
        values.put("legacy", "x");
        values.put("url", url);
        values.put("real_url", url);
        values.put("file_name", fileName);
        values.put("folder_path", folder);
        // Temporary name in the same shape as the engine's: old.bin becomes .old.bin.qbdltmp.
        values.put("tmp_file_name", "." + fileName + ".qbdltmp");
        return values;
    }

    @Test
    public void initTakesTheRegisteredConfigAndTellsTheLifecycle() throws Exception {
        assertTrue(DownloaderEngine.getDownloadConfig() instanceof TestDownloadConfig);
        // Polls up to 100 times at 20 ms for both lifecycle events, then requires exactly started
        // followed by finished.
        for (int i = 0; i < 100 && TestDownloadConfig.lifecycleEvents.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("started", "finished"), TestDownloadConfig.lifecycleEvents);
    }

    @Test
    public void olderRowsAreCopiedAndUnfinishedTasksStartAgain() throws Exception {
        DownloadTask done = manager.getDownloadTaskByTaskId(9);
        assertEquals("http://old.test/done.bin", done.getUrl());
        assertEquals(3, done.getDownloadStatus());
        assertEquals(1, manager.getDownloadDbPolicy().getDownloadSliceList(9).size());
        // Task 7 was unfinished, so startup runs it again until status 3, and its file must match
        // DATA.
        DownloadTask unfinished = awaitRow(7, 3);
        assertArrayEquals(DATA, read(unfinished));
        // New ids continue after the highest imported id: 9 was the largest, so the next task gets
        // 10.
        assertEquals(10, manager.createDownloadTask(info("/new.bin")).getTaskId());
    }
}
