/*
 * Robolectric tests for PictureFetcherBase against a local TestServer, which starts once for the
 * class and stops after it. Each test fetches through the fetch helper, which gives a fresh
 * fetcher a RecordingCallback and waits on its latch. Any one of the three callbacks releases the
 * latch, and the test then reads whichever outcome arrived.
 */
package com.tencent.common.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.tencent.common.imagecache.imagepipeline.producers.NetworkFetcher;
import com.tencent.common.imagecache.imagepipeline.producers.ProducerContext;
import com.tencent.common.imagecache.imagepipeline.request.ImageRequest;
import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.base.task.PictureTask;
import com.tencent.mtt.browser.download.engine.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PictureFetcherBaseTest {
    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Records what the fetcher tells.
     */
    private static class RecordingCallback implements NetworkFetcher.Callback {
        /**
         * The latch counts only the first outcome. Cancellations are counted separately, so a
         * second onCancellation after the latch has opened still shows.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger cancellations = new AtomicInteger();
        /**
         * These fields are volatile because whichever thread the fetcher calls back on writes
         * them, and the test thread reads them.
         */
        volatile byte[] bytes;
        volatile int length;
        volatile Throwable failure;

        @Override
        public void onResponse(InputStream response, int totalLength) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The whole body is read before countDown, so bytes are complete when the test
                // wakes. If reading throws, the latch stays closed and the helper's 10-second wait
                // fails.
                response.transferTo(out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            bytes = out.toByteArray();
            length = totalLength;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable throwable) {
            failure = throwable;
            done.countDown();
        }

        @Override
        public void onCancellation() {
            cancellations.incrementAndGet();
            done.countDown();
        }
    }

    private static RecordingCallback fetch(ProducerContext context) throws Exception {
        PictureFetcherBase fetcher = new PictureFetcherBase();
        RecordingCallback callback = new RecordingCallback();
        fetcher.fetch(fetcher.createFetchState(null, context), callback);
        // A fetch that never reports an outcome fails the test here instead of hanging it.
        assertTrue(callback.done.await(10, TimeUnit.SECONDS));
        return callback;
    }

    @Test
    public void fetchHandsTheBodyToTheCallback() throws Exception {
        byte[] image = TestServer.randomBytes(5000, 60);
        server.serve("/image.png", image);
        RecordingCallback callback = fetch(new ProducerContext(ImageRequest.fromUri(server.url("/image.png"))));
        assertArrayEquals(image, callback.bytes);
        // The callback gets -1 as the total length even though the body size is known. The first
        // request the server recorded carried "Connection: close".
        assertEquals(-1, callback.length);
        assertEquals("close", server.requestsTo("/image.png").get(0).header("Connection"));
    }

    @Test
    public void notFoundFailsWithItsStatus() throws Exception {
        RecordingCallback callback = fetch(new ProducerContext(ImageRequest.fromUrlString(server.url("/none.png"))));
        PictureFetcherBase.PictureException failure = (PictureFetcherBase.PictureException) callback.failure;
        assertEquals(404, failure.mStatusCode);
        assertEquals(404, failure.mErrNo);

        PictureFetcherBase.PictureException refused = (PictureFetcherBase.PictureException) fetch(
                new ProducerContext(ImageRequest.fromUrlString("http://127.0.0.1:1/none.png"))).failure;
        // A failed connection has no HTTP status, so mStatusCode is 0 and mErrNo carries
        // PictureTask.ERROR_EXCEPTION. A 404 answer puts 404 in both fields.
        assertEquals(0, refused.mStatusCode);
        assertEquals(PictureTask.ERROR_EXCEPTION, refused.mErrNo);
    }

    @Test
    public void cancelTellsOnceAndOnlyAFetchNotDone() throws Exception {
        server.serve("/slow.png", TestServer.randomBytes(100_000, 61)).slow(200);
        ProducerContext context = new ProducerContext(ImageRequest.fromUri(Uri.parse(server.url("/slow.png"))));
        // Cancelling before the fetch still yields exactly one onCancellation and no body. The
        // second cancel, after the fetch, adds none.
        context.cancel();
        RecordingCallback callback = fetch(context);
        context.cancel();
        assertEquals(1, callback.cancellations.get());
        assertNull(callback.bytes);

        server.serve("/quick.png", TestServer.randomBytes(100, 62));
        ProducerContext doneContext = new ProducerContext(ImageRequest.fromUri(server.url("/quick.png")));
        RecordingCallback done = fetch(doneContext);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BrowserExecutorSupplier.getInstance().getPictureTasktExecutor();
        // Polls up to 1000 times at 10 ms for the picture pool to go idle, so the cancel below
        // comes after the fetch's task has finished. A finished fetch must report no cancellation.
        for (int i = 0; i < 1000 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(10);
        }
        doneContext.cancel();
        assertEquals(0, done.cancellations.get());
    }

    @Test
    public void emptyStringsGiveNoRequestAndTheHigherLevelWins() {
        assertNull(ImageRequest.fromUri(""));
        assertNull(ImageRequest.fromUrlString(""));
        // These assertions fix getMax's order: BITMAP_MEMORY_CACHE wins over DISK_CACHE, and
        // DISK_CACHE wins over FULL_FETCH. Empty strings give no request from either factory.
        assertEquals(ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE, ImageRequest.RequestLevel.getMax(
                ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE, ImageRequest.RequestLevel.DISK_CACHE));
        assertEquals(ImageRequest.RequestLevel.DISK_CACHE, ImageRequest.RequestLevel.getMax(
                ImageRequest.RequestLevel.FULL_FETCH, ImageRequest.RequestLevel.DISK_CACHE));
    }
}
