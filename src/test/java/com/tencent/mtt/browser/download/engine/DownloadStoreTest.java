/*
 * Checks the engine's task store through the manager and IDownloadDBPolicy: how task ids are
 * handed out, that every column a task writes reads back the same, how slices are saved and
 * updated, and which statuses each query returns. Each test adds rows to one shared database and
 * never removes them, so assertions compare only the ids of the test's own tasks, filtered by
 * ids(...). The save helpers create a row with newDownloadTask and then set its status, and the
 * later lookups by id find these rows.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * The task model and its SQLite store, through the engine.
 */
public class DownloadStoreTest extends EngineTestCase {
    /**
     * Static so it outlives each test instance: it holds the row count taken once, before any test
     * of the class has added its own rows.
     */
    private static Integer rowsAtStart;
    private IDownloadDBPolicy db;

    @Before
    public void countRows() {
        db = manager.getDownloadDbPolicy();
        // Only the first run records the count, since later tests would also see rows left by
        // earlier ones.
        if (rowsAtStart == null) {
            rowsAtStart = db.getAllDownloadList().size();
        }
    }

    private DownloadTask save(String url, int status) {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.fileName = url.substring(url.lastIndexOf('/') + 1);
        return saveInfo(info, status);
    }

    private DownloadTask saveInfo(DownloadInfo info, int status) {
        DownloadTask task = db.newDownloadTask(info, true);
        // The status is set after the row exists, and the tests expect the change to reach the
        // stored row.
        task.setDownloadStatus(status);
        return task;
    }

    /**
     * Keeps the ids of the tasks in tasks that equal one of mine, so rows from other tests drop
     * out; e.g. a list [other, done, video] with mine {done, video} gives {done's id, video's id}.
     * The TreeSet makes the comparison ignore order and duplicates.
     */
    private static Set<Integer> ids(Iterable<DownloadTask> tasks, DownloadTask... mine) {
        Set<Integer> ids = new TreeSet<>();
        for (DownloadTask task : tasks) {
            for (DownloadTask m : mine) {
                if (m.equals(task)) {
                    ids.add(task.getTaskId());
                }
            }
        }
        return ids;
    }

    /**
     * Gives the expected side of a comparison: the ids of exactly the given tasks.
     */
    private static Set<Integer> ids(DownloadTask... tasks) {
        return ids(Arrays.asList(tasks), tasks);
    }

    @Test
    public void storeIsTheFileNewDownloadWithNothingImported() {
        Context context = DownloaderEngine.getDownloadConfig().getAppContext();
        assertTrue(context.getDatabasePath("new_download").exists());
        assertFalse(context.getDatabasePath("download_db").exists());
        // rowsAtStart was taken before the first test added rows, so this holds whichever test
        // runs first.
        assertEquals(0, (int) rowsAtStart);
    }

    @Test
    public void newTasksTakeTheNextIdAndEveryColumnRoundTrips() throws Exception {
        DownloadInfo info = new DownloadInfo();
        info.url = "http://store.test/full.apk";
        info.fileName = "full.apk";
        info.fileFolderPath = "/sdcard/dl";
        // A size beyond int range checks that the column keeps a full long.
        info.fileSize = 123456789012L;
        info.businessId = 3;
        info.downloadSource = "src";
        info.referer = "http://store.test/";
        info.cookie = "a=b";
        info.isPostMethod = true;
        info.postData = "x=y";
        info.extFlag = 6L;
        info.newFlag = OptBitset.from("5");
        info.priority = Priority.LOW;
        info.networkPolicy = NetworkPolicy.WIFI;
        info.annotation = "note";
        info.annotationExt = "ext";
        info.pkgName = "com.example.full";
        info.retryUrls = Arrays.asList("http://mirror.test/1", "https://mirror.test/2");
        info.reportString = "report";
        info.type = DownloadConst.TaskType.TYPE_VIDEO;
        info.channel = "channel";
        info.channelPkgName = "com.example.channel";
        info.iconUrl = "http://store.test/icon.png";
        info.extMap = new HashMap<>(Collections.singletonMap("k", "v"));

        DownloadTask created = manager.createDownloadTask(info);
        // createDownloadTask gives a task with an id but writes no row.
        assertNull(manager.getDownloadTaskByTaskId(created.getTaskId()));
        DownloadTask saved = db.newDownloadTask(info, true);
        // The created but unsaved task still used up an id: if created gets 7, saved gets 8 and
        // the started task below gets 9.
        assertEquals(created.getTaskId() + 1, saved.getTaskId());
        DownloadTaskPolicyImpl policy = new DownloadTaskPolicyImpl();
        // Comparing the content values of the in-memory task with those read back checks every
        // column the policy writes.
        assertEquals(policy.downloadTask2ContentValue(saved),
                policy.downloadTask2ContentValue(manager.getDownloadTaskByTaskId(saved.getTaskId())));

        server.serve("/started.bin", TestServer.randomBytes(10, 40));
        DownloadTask started = manager.startDownloadTask(info("/started.bin"));
        assertEquals(saved.getTaskId() + 1, started.getTaskId());
        assertNotNull(manager.getDownloadTaskByTaskId(started.getTaskId()));
        // Waits for completion so the download is finished before the next test starts.
        listener.await(3);
    }

    @Test
    public void changesAndSlicesReachTheRow() throws Exception {
        DownloadTask task = save("http://store.test/changes.bin", 2);
        task.setFileSize(1000L);
        task.setDownloadedSize(400L);
        task.setDetectResult(DetectResult.SUPPORT_RESUME);
        task.setRealUrl("http://cdn.store.test/changes.bin");
        task.setETag("\"e1\"");
        task.setStage(DownloadConst.Stage.STAGE_HTTP_DNS);
        task.setPauseReason(PauseReason.MANUAL);
        // Status 6 is the number RecordingListener uses for paused.
        task.setDownloadStatus(6);
        DownloadTaskPolicyImpl policy = new DownloadTaskPolicyImpl();
        assertEquals(policy.downloadTask2ContentValue(task),
                policy.downloadTask2ContentValue(manager.getDownloadTaskByTaskId(task.getTaskId())));
        task.setDownloadedSize(500L, true);
        // The row is expected to catch up with this setDownloadedSize call only later, so the test
        // polls for up to 100 × 20 ms.
        for (int i = 0; i < 100 && manager.getDownloadTaskByTaskId(task.getTaskId()).getDownloadedSize() != 500; i++) {
            Thread.sleep(20);
        }
        assertEquals(500, manager.getDownloadTaskByTaskId(task.getTaskId()).getDownloadedSize());

        int id = task.getTaskId();
        // Slice 1 ends past int range, checking that the range columns keep longs.
        db.saveDownloadSlice(id, Arrays.asList(new DownloadSlice(id, 0, 0, 500), new DownloadSlice(id, 1, 500, 5_000_000_000L)));
        db.updateDownloadSlice(id, new DownloadSlice(id, 1, 700, 5_000_000_000L));
        assertEquals(700, db.getDownloadSliceList(id).get(1).getRangeLeft());
        assertEquals(5_000_000_000L, db.getDownloadSliceList(id).get(1).getRangeRight());
        // After slice 0 is updated to the empty range 500..500, the test expects one slice left.
        db.updateDownloadSlice(id, new DownloadSlice(id, 0, 500, 500));
        assertEquals(1, db.getDownloadSliceList(id).size());
        db.clearDownloadSliceList(id);
        assertTrue(db.getDownloadSliceList(id).isEmpty());
    }

    @Test
    public void lookupsAndQueriesFilterByStatus() {
        // Statuses as RecordingListener numbers them: done 3 (completed), hidden 0, video 2, pre 6
        // (paused), apk 5 (failed), removed 7.
        DownloadTask done = save("http://store.test/done.bin", 3);
        DownloadInfo hiddenInfo = new DownloadInfo();
        hiddenInfo.url = "http://store.test/hidden.bin";
        hiddenInfo.isHiddenTask = true;
        DownloadTask hidden = saveInfo(hiddenInfo, 0);
        DownloadInfo videoInfo = new DownloadInfo();
        videoInfo.url = "http://store.test/video.mp4";
        videoInfo.type = DownloadConst.TaskType.TYPE_VIDEO;
        DownloadTask video = saveInfo(videoInfo, 2);
        DownloadInfo preInfo = new DownloadInfo();
        preInfo.url = "http://store.test/pre.bin";
        preInfo.annotation = DownloadConst.PREDOWNLOAD_ANNOTATION;
        preInfo.annotationExt = "_home_";
        DownloadTask pre = saveInfo(preInfo, 6);
        DownloadInfo apkInfo = new DownloadInfo();
        apkInfo.url = "http://store.test/app.apk";
        apkInfo.pkgName = "com.example.app";
        DownloadTask apk = saveInfo(apkInfo, 5);
        DownloadTask removed = save("http://store.test/removed.bin", 7);
        DownloadTask[] all = {done, hidden, video, pre, apk, removed};

        assertEquals(done, manager.getDownloadTaskByUrl(done.getUrl()));
        assertEquals(video, manager.getDownloadTaskByTaskId(video.getTaskId()));
        assertTrue(manager.isDownloadTaskDownloading(video.getUrl()));
        assertFalse(manager.isDownloadTaskDownloading(done.getUrl()));
        assertFalse(manager.isDownloadTaskDownloading("http://store.test/unknown"));
        // The removed task, status 7, is left out of the full list.
        assertEquals(ids(done, hidden, video, pre, apk), ids(db.getAllDownloadList(), all));
        // true lists only hidden tasks and false only the visible ones.
        assertEquals(ids(hidden), ids(db.getAllDownloadList(true), all));
        assertEquals(ids(done, video, pre, apk), ids(db.getAllDownloadList(false), all));
        assertEquals(ids(done), ids(db.getDownloadedList(), all));
        assertEquals(done, db.getDownloadedTask(done.getUrl()));
        assertEquals(done, db.getDownloadedTask(done.getFileFolderPath(), done.getFileName()));
        assertEquals(ids(video), ids(db.getAllVideoDownloadList(), all));
        // The key "home" finds the task whose annotationExt is "_home_".
        assertEquals(pre, db.getPreDownloadTask("home"));
        assertEquals(ids(pre), ids(db.getAllPreDownloadTask(), all));
        assertEquals(apk, db.getApkDownloadTask("com.example.app"));
        // Everything but completed and removed: statuses 0, 2, 6 and 5.
        assertEquals(ids(hidden, video, pre, apk), ids(db.getNotCompletedTaskList(), all));
        assertNull(db.getNotCompletedDownloadTask(done.getUrl()));
        assertEquals(video, db.getNotCompletedDownloadTask(video.getUrl()));
        // Only statuses 0 and 2 count as downloading here.
        assertEquals(ids(hidden, video), ids(db.queryAllDownloadingTaskList(), all));
        // pre is paused without a pause reason and is listed; apk's failed status 5 is not.
        assertEquals(ids(hidden, video, pre), ids(db.queryAllNonFinishedAndNonManualPausedTaskList(), all));
        assertEquals(1, db.queryDownloadTaskListCount("pkg_name=?", new String[]{"com.example.app"}));
    }
}
