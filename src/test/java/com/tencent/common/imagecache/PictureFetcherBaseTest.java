package com.tencent.common.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.tencent.common.imagecache.imagepipeline.producers.NetworkFetcher;
import com.tencent.common.imagecache.imagepipeline.producers.ProducerContext;
import com.tencent.common.imagecache.imagepipeline.request.ImageRequest;
import com.tencent.mtt.browser.download.engine.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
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
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger cancellations = new AtomicInteger();
        volatile byte[] bytes;
        volatile int length;
        volatile Throwable failure;

        @Override
        public void onResponse(InputStream response, int totalLength) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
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
        assertTrue(callback.done.await(10, TimeUnit.SECONDS));
        return callback;
    }

    @Test
    public void fetchHandsTheBodyToTheCallback() throws Exception {
        byte[] image = TestServer.randomBytes(5000, 60);
        server.serve("/image.png", image);
        RecordingCallback callback = fetch(new ProducerContext(ImageRequest.fromUri(server.url("/image.png"))));
        assertArrayEquals(image, callback.bytes);
        assertEquals(-1, callback.length);
        assertEquals("close", server.requestsTo("/image.png").get(0).header("Connection"));
    }

    @Test
    public void notFoundFailsWithItsStatus() throws Exception {
        RecordingCallback callback = fetch(new ProducerContext(ImageRequest.fromUrlString(server.url("/none.png"))));
        PictureFetcherBase.PictureException failure = (PictureFetcherBase.PictureException) callback.failure;
        assertEquals(404, failure.mStatusCode);
    }

    @Test
    public void cancelledContextCancelsOnce() throws Exception {
        server.serve("/slow.png", TestServer.randomBytes(100_000, 61)).slow(200);
        ProducerContext context = new ProducerContext(ImageRequest.fromUri(Uri.parse(server.url("/slow.png"))));
        context.cancel();
        RecordingCallback callback = fetch(context);
        context.cancel();
        assertEquals(1, callback.cancellations.get());
        assertNull(callback.bytes);
    }

    @Test
    public void requestsComeFromUrisAndUrlStrings() {
        Uri uri = Uri.parse("http://images.test/a.png");
        assertSame(uri, ImageRequest.fromUri(uri).getSourceUri());
        assertEquals(uri, ImageRequest.fromUri("http://images.test/a.png").getSourceUri());
        assertNull(ImageRequest.fromUri(""));
        assertNull(ImageRequest.fromUrlString(""));
        assertEquals("http://images.test/b.png", ImageRequest.fromUrlString("http://images.test/b.png").getSourceUrl());
        assertEquals(ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE, ImageRequest.RequestLevel.getMax(
                ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE, ImageRequest.RequestLevel.DISK_CACHE));
        assertEquals(ImageRequest.RequestLevel.DISK_CACHE, ImageRequest.RequestLevel.getMax(
                ImageRequest.RequestLevel.FULL_FETCH, ImageRequest.RequestLevel.DISK_CACHE));
    }
}
