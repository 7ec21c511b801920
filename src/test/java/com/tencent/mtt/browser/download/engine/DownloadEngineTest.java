/*
 * Checks the engine end to end against a local test server. It covers the startup path a host
 * uses, ranged slice downloads, bodies without a length, file naming, redirects, URL escaping,
 * HTTP errors, created and batched tasks, URL-scoped listeners, request headers and teardown. The
 * overridden startEngine does its extra work only while the engine is not yet initialised, before
 * the shared base setup runs, and leaves a static listener that the first test inspects. Each test
 * serves data, starts tasks with info(...), waits on listener statuses, and compares the
 * downloaded file and the server's recorded requests.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.browser.download.engine.db.DownloadDBStore;
import com.tencent.mtt.browser.download.engine.utils.DLMttFileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Downloads through the engine as the host starts it, against a server on this machine.
 */
public class DownloadEngineTest extends EngineTestCase {
    /**
     * Static because the extra init runs only while DownloaderEngine.isInited() is false, so later
     * test instances still see the listener from that start.
     */
    private static RecordingListener startedAtInit;

    /**
     * The first start also starts a task right after init, as a host does, while it holds the
     * store's lock, so that the engine cannot read the saved rows in between. The tests' own
     * listener comes after that task is done.
     */
    @Override
    public void startEngine() throws Exception {
        // Only the first start does this setup; once the engine is initialised, only the base
        // setup runs.
        if (!DownloaderEngine.isInited()) {
            server = new TestServer();
            server.serve("/at-init.bin", TestServer.randomBytes(20_000, 9));
            startedAtInit = new RecordingListener();
            ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
            setNetwork(ConnectivityManager.TYPE_WIFI);
            // The store is initialised explicitly so that its instance exists to lock before init
            // runs.
            Object store = DownloadDBStore.initAndGetInstance(RuntimeEnvironment.getApplication(),
                    new DownloadTaskPolicyImpl(), new TestDownloadConfig());
            synchronized (store) {
                DownloaderEngine.init();
                DownloaderEngine.getDownloadManager().addDownloadTaskListener(server.url("/at-init.bin"), startedAtInit);
                DownloaderEngine.getDownloadManager().startDownloadTask(info("/at-init.bin"));
            }
            // Blocks until the at-init task reports status 3, so no test begins while it is still
            // running.
            startedAtInit.await(3);
        }
        super.startEngine();
    }

    @Test
    public void taskStartedRightAfterInitRunsOnce() throws Exception {
        // Polls up to 200 times at 20 ms (about four seconds) until the debug dump shows no
        // runners, giving a second run of the at-init task time to report.
        for (int i = 0; i < 200 && !manager.getDownloadDebugInfo().contains("RUNNER size=[0]"); i++) {
            Thread.sleep(20);
        }
        // Status 1 and status 3 each heard exactly once means the task ran once, not once from the
        // start call and again from the saved rows.
        assertEquals(startedAtInit.statuses.toString(), 1, startedAtInit.count(1));
        assertEquals(startedAtInit.statuses.toString(), 1, startedAtInit.count(3));
    }

    @Test
    public void downloadsRangedSlicesAtOnceAndRenamesTheFile() throws Exception {
        byte[] data = TestServer.randomBytes(1_600_000, 1);
        server.serve("/slices.bin", data);
        DownloadTask task = manager.startDownloadTask(info("/slices.bin"));
        listener.await(3);
        assertArrayEquals(data, read(task));
        // LinkedHashSet keeps first occurrences in order and collapses repeated progress reports,
        // so the distinct statuses must be exactly 0, 1, 2, 3.
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(new LinkedHashSet<>(listener.statuses)));
        List<String> ranges = new ArrayList<>();
        for (TestServer.Request request : server.requestsTo("/slices.bin")) {
            ranges.add(request.header("Range"));
        }
        assertEquals(3, ranges.size());
        // 1,600,000 bytes are split in three: 1,600,000 / 3 rounds down to 533,333, so the second
        // slice is 533333-1066665 and the last takes the remainder up to byte 1599999, while the
        // first slice's request carries no Range.
        assertTrue(ranges.containsAll(Arrays.asList(null, "bytes=533333-1066665", "bytes=1066666-1599999")));
        assertEquals(3, manager.getDownloadTaskByTaskId(task.getTaskId()).getDownloadStatus());
    }

    @Test
    public void bodyWithoutLengthComesAsOneStream() throws Exception {
        byte[] data = TestServer.randomBytes(300_000, 2);
        // A body without a length is fetched in one request, and the task is marked as not
        // resumable.
        server.serve("/stream.bin", data).noLength();
        DownloadTask task = manager.startDownloadTask(info("/stream.bin"));
        listener.await(3);
        assertArrayEquals(data, read(task));
        assertEquals(1, server.requestsTo("/stream.bin").size());
        assertEquals(DetectResult.NON_SUPPORT_RESUME, task.getDetectResult());
    }

    @Test
    public void nameComesFromDispositionOrUrlIntoTheDefaultFolder() throws Exception {
        byte[] data = TestServer.randomBytes(1000, 3);
        server.serve("/get", data).disposition("attachment; filename=\"report.txt\"");
        server.serve("/files/photo.jpg", data);
        DownloadInfo byDisposition = info("/get");
        // A null fileName makes the engine choose the name: from the Content-Disposition filename
        // for /get, and from the last URL segment for the other.
        byDisposition.fileName = null;
        DownloadInfo byUrl = info("/files/photo.jpg");
        byUrl.fileName = null;
        DownloadTask first = manager.startDownloadTask(byDisposition);
        DownloadTask second = manager.startDownloadTask(byUrl);
        listener.await(3, 2);
        assertEquals("report.txt", first.getFileName());
        assertEquals("photo.jpg", second.getFileName());
        // The folder computed for photo.jpg is expected to hold report.txt too, so both names land
        // in the same default folder.
        String folder = DLMttFileUtils.getDownloadFilePath(RuntimeEnvironment.getApplication(), "photo.jpg");
        assertEquals(folder + "/report.txt", first.getFullFilePath());
        assertArrayEquals(data, read(second));
        assertEquals("photo.jpg", manager.getDownloadTaskByTaskId(second.getTaskId()).getFileName());
    }

    @Test
    public void redirectsAreFollowedUpToTheLimit() throws Exception {
        byte[] data = TestServer.randomBytes(2000, 4);
        server.serve("/target.bin", data);
        // hop2 redirects with a relative path and hop1 with an absolute URL, so both Location
        // forms are followed, and getRealUrl ends at the target.
        server.serve("/hop2", new TestServer.Resource().redirect("/target.bin"));
        server.serve("/hop1", new TestServer.Resource().redirect(server.url("/hop2")));
        server.serve("/loop", new TestServer.Resource().redirect("/loop"));
        DownloadTask task = manager.startDownloadTask(info("/hop1"));
        listener.await(3);
        assertArrayEquals(data, read(task));
        assertEquals(server.url("/target.bin"), task.getRealUrl());

        manager.startDownloadTask(info("/loop"));
        listener.await(5);
        assertEquals(DownloadConst.ErrCode.ERR_TOO_MANY_REDIRECTED, listener.error.errCode);
        // A self-redirect is requested once, plus once per allowed redirect, before the error; a
        // limit of N gives N + 1 requests.
        assertEquals(1 + DownloaderEngine.getDownloadConfig().getMaxRedirectTimes(), server.requestsTo("/loop").size());
    }

    @Test
    public void urlWithASpaceKeepsItsQueryAndEscapes() throws Exception {
        byte[] data = TestServer.randomBytes(1000, 8);
        server.serve("/a b.bin", data);
        // The space must become %20, while the already escaped %41 and the rest of the query pass
        // through unchanged.
        DownloadInfo info = info("/a b.bin?v=%41&w=1");
        info.fileName = "spaced.bin";
        DownloadTask task = manager.startDownloadTask(info);
        listener.await(3);
        assertArrayEquals(data, read(task));
        assertEquals("/a%20b.bin?v=%41&w=1", server.requestsTo("/a%20b").get(0).path);
    }

    @Test
    public void notFoundFailsWithItsStatus() throws Exception {
        DownloadTask task = manager.startDownloadTask(info("/missing.bin"));
        listener.await(5);
        // The HTTP status itself is reported as the error code and stored on the task, and the row
        // reaches status 5.
        assertEquals(404, listener.error.errCode);
        assertEquals(404, task.getHttpResponseCode());
        assertEquals(5, awaitRow(task.getTaskId(), 5).getDownloadStatus());
    }

    @Test
    public void createdTasksStartAloneOrInABatch() throws Exception {
        byte[] data = TestServer.randomBytes(5000, 5);
        server.serve("/one.bin", data);
        server.serve("/two.bin", data);
        server.serve("/three.bin", data);
        DownloadTask one = manager.createDownloadTask(info("/one.bin"));
        // createDownloadTask only builds the task: the manager cannot look it up by id until it is
        // started.
        assertNull(manager.getDownloadTaskByTaskId(one.getTaskId()));
        manager.startDownloadTask(one);
        // one starts alone, while two and three go through the batch call; all three must reach
        // status 3 and be findable by URL.
        manager.startDownloadTaskBatch(Arrays.asList(manager.createDownloadTask(info("/two.bin")),
                manager.createDownloadTask(info("/three.bin"))));
        listener.await(3, 3);
        for (String url : Arrays.asList("/one.bin", "/two.bin", "/three.bin")) {
            DownloadTask row = manager.getDownloadTaskByUrl(server.url(url));
            assertEquals(3, row.getDownloadStatus());
            assertArrayEquals(data, read(row));
        }
    }

    @Test
    public void urlListenerHearsItsUrlUntilRemoved() throws Exception {
        byte[] data = TestServer.randomBytes(1000, 6);
        server.serve("/mine.bin", data);
        server.serve("/other.bin", data);
        RecordingListener urlListener = new RecordingListener();
        manager.addDownloadTaskListener(server.url("/mine.bin"), urlListener);
        DownloadTask mine = manager.startDownloadTask(info("/mine.bin"));
        manager.startDownloadTask(info("/other.bin"));
        urlListener.await(3);
        listener.await(3, 2);
        // The URL listener heard only mine.bin, exactly once per status, although other.bin ran at
        // the same time.
        assertEquals(Arrays.asList(0, 1, 2, 3), urlListener.statuses);

        manager.removeDownloadTaskListener(urlListener);
        manager.removeDownloadTaskListener(listener);
        int heard = listener.statuses.size();
        RecordingListener after = new RecordingListener();
        manager.addDownloadTaskListener(after);
        // Both listeners were removed before the restart, so neither list grows; only the newly
        // added global listener hears the second run.
        manager.restartDownloadTask(mine);
        after.await(3);
        assertEquals(4, urlListener.statuses.size());
        assertEquals(heard, listener.statuses.size());
    }

    @Test
    public void cookieRefererPostDataAndInterceptorReachTheServer() throws Exception {
        server.serve("/form", TestServer.randomBytes(100, 7));
        DownloadInfo info = info("/form");
        // The cookie, referer and POST body set on the info must reach the server as the matching
        // header, method and body.
        info.cookie = "sid=42";
        info.referer = "http://example.com/page";
        info.isPostMethod = true;
        info.postData = "q=download";
        manager.startDownloadTask(info);
        listener.await(3);
        TestServer.Request request = server.requestsTo("/form").get(0);
        assertEquals("POST", request.method);
        assertEquals("q=download", request.body);
        assertEquals("sid=42", request.header("Cookie"));
        assertEquals("http://example.com/page", request.header("Referer"));
        // X-Intercepted arriving as yes shows that the request passed through a request
        // interceptor before being sent.
        assertEquals("yes", request.header("X-Intercepted"));
    }

    @Test
    public void destroyTellsTheLifecycle() {
        // Destroying the engine must notify the config's lifecycle with a destroyed event.
        DownloaderEngine.destroy();
        assertTrue(TestDownloadConfig.lifecycleEvents.contains("destroyed"));
    }
}
