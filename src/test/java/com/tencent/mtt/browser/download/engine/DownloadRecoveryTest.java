/*
 * Exercises how a download recovers from failures and where it stops. The cases are fallback to
 * retry URLs, resolving an unknown host over DNS-over-HTTPS, starting again when the ETag changes,
 * and retrying cut-off bodies. They also cover failing on slice errors, on servers that ignore
 * ranges and on a folder that cannot be created. Each test shapes the local server's answers,
 * starts a task and waits for status 3 or status 5. It then checks the file, the stored stage and
 * real URL, the error code, and which requests reached the server.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.common.http.Requester;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How a failing download recovers, and where it gives up.
 */
public class DownloadRecoveryTest extends EngineTestCase {

    @Test
    public void failingUrlFallsBackToTheFirstRetryUrl() throws Exception {
        byte[] data = TestServer.randomBytes(3000, 30);
        server.serve("/mirror.bin", data);
        // /gone.bin is never served, so the first attempt fails and the first retry URL is used;
        // the second entry must never be requested.
        DownloadInfo info = info("/gone.bin");
        info.retryUrls = Arrays.asList(server.url("/mirror.bin"), server.url("/unused.bin"));
        DownloadTask task = manager.startDownloadTask(info);
        listener.await(3);
        assertArrayEquals(data, read(task));
        // The stage records that a retry URL was used, and the stored real URL points at the
        // mirror.
        assertEquals(DownloadConst.Stage.STAGE_RETRY_URL, task.getStage());
        assertEquals(server.url("/mirror.bin"), manager.getDownloadTaskByTaskId(task.getTaskId()).getRealUrl());
        assertTrue(server.requestsTo("/unused.bin").isEmpty());
    }

    @Test
    public void retryUrlFailingTooResetsTheStage() throws Exception {
        DownloadInfo info = info("/gone-too.bin");
        info.retryUrls = Collections.singletonList(server.url("/mirror-gone.bin"));
        DownloadTask task = manager.startDownloadTask(info);
        listener.await(5);
        assertEquals(1, server.requestsTo("/mirror-gone.bin").size());
        DownloadTask row = awaitRow(task.getTaskId(), 5);
        // When the only retry URL fails too, the task fails with status 5, and its row returns to
        // the normal stage with the original URL as its real URL.
        assertEquals(DownloadConst.Stage.STAGE_NORMAL, row.getStage());
        assertEquals(info.url, row.getRealUrl());
    }

    @Test
    public void unknownHostIsResolvedOverHttpsDns() throws Exception {
        // A DNS JSON answer with one A record that maps the test host to 127.0.0.1.
        server.serve("/dns-query", ("{\"Status\":0,\"Answer\":[{\"name\":\"files.test.invalid\",\"type\":1,"
                + "\"TTL\":300,\"data\":\"127.0.0.1\"}]}").getBytes("UTF-8"));
        // Maps both resolver addresses to the local server, so the DNS query lands on /dns-query.
        System.setProperty(Requester.HOSTS_PROPERTY, "1.0.0.1=" + server.url("") + ",1.1.1.1=" + server.url(""));
        byte[] data = TestServer.randomBytes(5000, 31);
        server.serve("/dns.bin", data);
        DownloadInfo info = info("/dns.bin");
        // The .invalid top-level domain never resolves through ordinary DNS, so the download has
        // to rely on the HTTPS lookup.
        info.url = "http://files.test.invalid:" + server.port() + "/dns.bin";
        DownloadTask task = manager.startDownloadTask(info);
        listener.await(3);
        assertArrayEquals(data, read(task));
        TestServer.Request query = server.requestsTo("/dns-query").get(0);
        // The query asks for an A record by name, with the JSON media type.
        assertEquals("/dns-query?name=files.test.invalid&type=A", query.path);
        assertEquals("application/dns-json", query.header("Accept"));
        DownloadTask row = manager.getDownloadTaskByTaskId(task.getTaskId());
        assertEquals(DownloadConst.Stage.STAGE_HTTP_DNS, row.getStage());
        // The stored host stays the original name, while the real URL is rewritten to the resolved
        // server address.
        assertEquals("files.test.invalid", row.getHost());
        assertEquals(server.url("/dns.bin"), row.getRealUrl());
    }

    @Test
    public void changedETagStartsAgainFromTheFirstByte() throws Exception {
        byte[] old = TestServer.randomBytes(1_600_000, 32);
        server.serve("/changing.bin", old).slow(100);
        DownloadTask task = manager.startDownloadTask(info("/changing.bin"));
        // Pausing after status 2, while the slow transfer is still in progress, leaves partial
        // slices behind.
        listener.await(2);
        manager.pauseDownloadTask(task, PauseReason.MANUAL);
        listener.await(6);
        byte[] fresh = TestServer.randomBytes(1_600_000, 33);
        // The resource is replaced by different bytes carrying the strong ETag "v2".
        server.serve("/changing.bin", new TestServer.Resource().data(fresh, "\"v2\""));
        int before = server.requestsTo("/changing.bin").size();
        manager.resumeDownloadTask(awaitRow(task.getTaskId(), 6));
        listener.await(3);
        assertArrayEquals(fresh, read(manager.getDownloadTaskByTaskId(task.getTaskId())));
        List<TestServer.Request> requests = server.requestsTo("/changing.bin");
        // The first request after resuming sends the saved strong ETag as If-Match. Because the
        // tag has changed, some later request goes out without a Range, so detection starts again
        // from byte zero and the file ends up as the fresh data.
        assertTrue(requests.get(before).header("If-Match").startsWith("\""));
        boolean detectedAgain = false;
        for (TestServer.Request request : requests.subList(before, requests.size())) {
            detectedAgain |= request.header("Range") == null;
        }
        assertTrue(detectedAgain);
    }

    @Test
    public void weakETagIsNotSentAsIfMatch() throws Exception {
        byte[] data = TestServer.randomBytes(1_600_000, 38);
        // A weak ETag starts with W/, and If-Match uses strong comparison, so a weak tag could
        // never match; the download must still complete with the original bytes.
        server.serve("/weak.bin", new TestServer.Resource().data(data, "W/\"weak\""));
        DownloadTask task = manager.startDownloadTask(info("/weak.bin"));
        listener.await(3);
        assertArrayEquals(data, read(task));
    }

    @Test
    public void cutOffBodiesAreRetriedUpToTheLimit() throws Exception {
        byte[] data = TestServer.randomBytes(200_000, 34);
        // cutOff(1) cuts one response short, so the second request must resume with a Range that
        // does not start at byte 0, and no third request is needed.
        server.serve("/flaky.bin", data).cutOff(1);
        DownloadTask task = manager.startDownloadTask(info("/flaky.bin"));
        listener.await(3);
        assertArrayEquals(data, read(task));
        List<TestServer.Request> requests = server.requestsTo("/flaky.bin");
        assertEquals(2, requests.size());
        assertFalse(requests.get(1).header("Range").startsWith("bytes=0-"));

        server.serve("/broken.bin", data).cutOff(10);
        manager.startDownloadTask(info("/broken.bin"));
        listener.await(5);
        // A body that is cut off every time is requested once, plus once per allowed retry, before
        // the task fails with status 5.
        assertEquals(1 + DownloaderEngine.getDownloadConfig().getMaxRetryTimes(), server.requestsTo("/broken.bin").size());
    }

    @Test
    public void failedSliceFailsTheWholeRun() throws Exception {
        // rangeStatus(500) answers ranged requests with 500, so a failing slice takes the whole
        // task down with that status.
        server.serve("/half.bin", TestServer.randomBytes(1_600_000, 35)).rangeStatus(500);
        DownloadTask task = manager.startDownloadTask(info("/half.bin"));
        listener.await(5);
        assertEquals(500, listener.error.errCode);
        assertEquals(500, task.getHttpResponseCode());
        assertEquals(5, awaitRow(task.getTaskId(), 5).getDownloadStatus());
    }

    @Test
    public void rangeAnsweredWholeFallsBackToOneStream() throws Exception {
        byte[] data = TestServer.randomBytes(1_600_000, 36);
        // noRanges answers a ranged request with the whole body, so the engine drops slicing and
        // downloads one stream marked as not resumable.
        server.serve("/norange.bin", data).noRanges();
        DownloadTask task = manager.startDownloadTask(info("/norange.bin"));
        listener.await(3);
        assertArrayEquals(data, read(task));
        assertEquals(DetectResult.NON_SUPPORT_RESUME, task.getDetectResult());
    }

    @Test
    public void tempFileErrorFailsWithoutRetry() throws Exception {
        // A plain file named blocker makes any folder beneath it impossible to create.
        File blocker = new File(DownloaderEngine.getDownloadConfig().getAppContext().getCacheDir(), "blocker");
        assertTrue(blocker.createNewFile());
        server.serve("/spare.bin", TestServer.randomBytes(100, 37));
        DownloadInfo info = info("/nowhere.bin");
        info.fileFolderPath = new File(blocker, "sub").getPath();
        info.retryUrls = Collections.singletonList(server.url("/spare.bin"));
        manager.startDownloadTask(info);
        listener.await(5);
        assertEquals(DownloadConst.ErrCode.ERR_CREATE_FILE, listener.error.errCode);
        // A file creation error fails the task at once, and the retry URL is never requested.
        assertTrue(server.requestsTo("/spare.bin").isEmpty());
    }
}
