/*
 * Drives a running engine, prepared by the shared test base, through queueing, pause and resume,
 * removal and restart. Each test checks the result against the requests the local test server
 * recorded and the statuses the listener heard. Tests start tasks with info(...) built from a
 * served path and wait on listener statuses. They then read back the stored row or the downloaded
 * file. Slow resources keep tasks running long enough to act on them mid-transfer, and
 * awaitProgress polls the manager's task until bytes have arrived.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.List;

/**
 * Queueing, pause and resume, removal and restart of tasks through the engine.
 */
public class DownloadControlTest extends EngineTestCase {

    /**
     * Polls the manager's copy of the task every 20 ms, up to 300 times (about six seconds), and
     * returns it once its downloaded size passes moreThan. Passing the previous size makes each
     * call wait for fresh bytes instead of returning at once.
     */
    private DownloadTask awaitProgress(int taskId, long moreThan) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            DownloadTask task = manager.getDownloadTaskByTaskId(taskId);
            if (task.getDownloadedSize() > moreThan) {
                return task;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("task " + taskId + " made no progress past " + moreThan);
    }

    @Test
    public void tasksPastTheLimitWaitAndHighOnesStartAtOnce() throws Exception {
        // q2 and q3 are served by this same Resource object, so the later slow(0) speeds up all
        // three transfers at once.
        TestServer.Resource slow = server.serve("/q1.bin", TestServer.randomBytes(200_000, 10)).slow(100);
        server.serve("/q2.bin", slow);
        server.serve("/q3.bin", slow);
        server.serve("/high.bin", TestServer.randomBytes(1000, 11));
        RecordingListener third = new RecordingListener();
        manager.addDownloadTaskListener(server.url("/q3.bin"), third);
        DownloadTask first = manager.startDownloadTask(info("/q1.bin"));
        manager.startDownloadTask(info("/q2.bin"));
        DownloadTask waiting = manager.startDownloadTask(info("/q3.bin"));
        // The third task is expected to report status 20 and wait in the pending queue, which the
        // debug info checks below confirm.
        third.await(20);
        DownloadInfo high = info("/high.bin");
        high.priority = Priority.HIGH;
        RecordingListener highListener = new RecordingListener();
        manager.addDownloadTaskListener(high.url, highListener);
        // The HIGH task does not queue behind the waiting one: it reaches status 3 while the third
        // task has still never reported status 1.
        manager.startDownloadTask(high);
        highListener.await(3);
        assertFalse(third.statuses.contains(1));
        String debugInfo = manager.getDownloadDebugInfo();
        // The debug text is passed as the assertion message, so a failure shows the whole queue
        // dump.
        assertTrue(debugInfo, debugInfo.contains("PENDING_TASK size=[1]")
                && debugInfo.contains("PENDING_TASK [DownloadTask{taskId=" + waiting.getTaskId())
                && debugInfo.contains("RUNNER [DownloadTask{taskId=" + first.getTaskId()));

        slow.slow(0);
        third.await(3);
        // Status 1 must follow status 20 directly: with statuses [0, 20, 1, ...], indexOf(1) is 2
        // and indexOf(20) is 1, so 2 - 1 + 2 = 3.
        assertEquals(3, third.statuses.indexOf(1) - third.statuses.indexOf(20) + 2);
        // The shared listener must hear status 3 four times, once for each of the three queued
        // tasks and once for the HIGH one.
        listener.await(3, 4);
    }

    @Test
    public void pausedByUrlIdAndTaskGoesOnFromItsSlices() throws Exception {
        byte[] data = TestServer.randomBytes(1_600_000, 12);
        TestServer.Resource resource = server.serve("/pause.bin", data).slow(60);
        DownloadInfo info = info("/pause.bin");
        int taskId = manager.startDownloadTask(info).getTaskId();
        // The first pause goes by URL, the second by task id and the third by task object, so all
        // three overloads are exercised, each after progress past the previous size.
        long size = awaitProgress(taskId, 0).getDownloadedSize();
        manager.pauseDownloadTask(info.url, PauseReason.MANUAL);
        listener.await(6);
        assertEquals(PauseReason.MANUAL, listener.pauseReason);
        DownloadTask row = awaitRow(taskId, 6);
        assertEquals(PauseReason.MANUAL, row.getPauseReason());
        // A 1,600,000-byte body is stored as three slices, which the resume reads back.
        assertEquals(3, manager.getDownloadDbPolicy().getDownloadSliceList(taskId).size());

        manager.resumeDownloadTask(taskId);
        size = awaitProgress(taskId, size).getDownloadedSize();
        manager.pauseDownloadTask(taskId, PauseReason.MANUAL);
        listener.await(6, 2);
        manager.resumeDownloadTask(awaitRow(taskId, 6));
        awaitProgress(taskId, size);
        manager.pauseDownloadTask(manager.getDownloadTaskByTaskId(taskId), PauseReason.MANUAL);
        listener.await(6, 3);
        // Removing the delay before the last resume lets the remaining slices finish quickly.
        resource.slow(0);
        manager.resumeDownloadTask(awaitRow(taskId, 6));
        listener.await(3);
        assertArrayEquals(data, read(manager.getDownloadTaskByTaskId(taskId)));
        // Only the first request goes out without a Range header; each later one asks for
        // bytes=..., and more than three requests means the resumes continued ranges instead of
        // fetching the whole body again.
        List<TestServer.Request> requests = server.requestsTo("/pause.bin");
        assertNull(requests.get(0).header("Range"));
        for (TestServer.Request request : requests.subList(1, requests.size())) {
            assertTrue(request.header("Range").startsWith("bytes="));
        }
        assertTrue(requests.size() > 3);
    }

    @Test
    public void pausedStreamWithoutLengthComesAgainWithItsSize() throws Exception {
        byte[] data = TestServer.randomBytes(600_000, 17);
        // noLength serves the body without a length, so the size is known only once the stream
        // ends; the checks below require the resumed task to report the full 600,000 bytes as both
        // its completion size and its downloaded size.
        TestServer.Resource resource = server.serve("/nolength.bin", data).noLength().slow(60);
        int taskId = manager.startDownloadTask(info("/nolength.bin")).getTaskId();
        awaitProgress(taskId, 0);
        manager.pauseDownloadTask(taskId, PauseReason.MANUAL);
        listener.await(6);
        resource.slow(0);
        DownloadTask task = awaitRow(taskId, 6);
        manager.resumeDownloadTask(task);
        listener.await(3);
        assertArrayEquals(data, read(task));
        assertEquals(data.length, listener.fileSizeWhenCompleted);
        assertEquals(data.length, task.getDownloadedSize());
    }

    @Test
    public void removedTasksLoseTheirRowAndTheirFileOnlyWhenAsked() throws Exception {
        server.serve("/keep.bin", TestServer.randomBytes(1000, 13));
        server.serve("/drop.bin", TestServer.randomBytes(1000, 14));
        server.serve("/running.bin", TestServer.randomBytes(600_000, 15)).slow(100);
        DownloadTask keep = manager.startDownloadTask(info("/keep.bin"));
        DownloadTask drop = manager.startDownloadTask(info("/drop.bin"));
        listener.await(3, 2);

        // DELETE_TASK_ONLY, removed by URL, drops the stored row (awaitRow with -1) but leaves the
        // finished file on disk; DELETE_TASK_AND_FILE, removed by id, drops both.
        manager.removeDownloadTask(keep.getUrl(), RemovePolicy.DELETE_TASK_ONLY);
        listener.await(7);
        awaitRow(keep.getTaskId(), -1);
        assertTrue(new File(keep.getFullFilePath()).exists());

        manager.removeDownloadTask(drop.getTaskId(), RemovePolicy.DELETE_TASK_AND_FILE);
        listener.await(7, 2);
        awaitRow(drop.getTaskId(), -1);
        assertFalse(new File(drop.getFullFilePath()).exists());

        DownloadTask running = manager.startDownloadTask(info("/running.bin"));
        awaitProgress(running.getTaskId(), 0);
        // Removing a task mid-transfer first pauses it with PauseReason.REMOVE (status 6) and also
        // deletes its temporary file, not only the final one.
        manager.removeDownloadTask(running, RemovePolicy.DELETE_TASK_AND_FILE);
        listener.await(7, 3);
        listener.await(6);
        assertEquals(PauseReason.REMOVE, listener.pauseReason);
        awaitRow(running.getTaskId(), -1);
        assertFalse(new File(running.getFileFolderPath(), running.getTempFileName()).exists());
    }

    @Test
    public void restartDownloadsAgainFromTheFirstByte() throws Exception {
        byte[] data = TestServer.randomBytes(1_600_000, 16);
        server.serve("/again.bin", data);
        DownloadTask task = manager.startDownloadTask(info("/again.bin"));
        listener.await(3);
        // Number of requests the first run made, so the restart's first request sits at this
        // index.
        int requests = server.requestsTo("/again.bin").size();

        manager.restartDownloadTask(manager.getDownloadTaskByTaskId(task.getTaskId()));
        // A restart reports status 10 before the second run reaches status 3 again.
        listener.await(10);
        listener.await(3, 2);
        List<TestServer.Request> again = server.requestsTo("/again.bin");
        assertNull(again.get(requests).header("Range"));
        // A restart repeats the same requests from byte zero, so the total doubles (for example 3
        // requests become 6) and the first new one carries no Range.
        assertEquals(2 * requests, again.size());
        assertArrayEquals(data, read(task));
    }
}
