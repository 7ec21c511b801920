/*
 * Runs the download engine and the image fetcher end to end under Robolectric. It sets the app
 * context and initializes the engine with the default config. It then registers one listener that
 * prints every task event and starts one task per URL. A latch sized to the URL count is counted
 * down by each completion, each failure and each skipped empty entry; the method waits on it for
 * up to ten minutes before fetching the optional image. fetchImage reads the image response into
 * memory, decodes only its bounds, takes a bitmap of those dimensions from a pool, and waits up to
 * a minute for its one callback.
 */
package com.tencent.mtt.browser.download.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.common.imagecache.PictureFetcherBase;
import com.tencent.common.imagecache.imagepipeline.memory.GenerticBitmapPool;
import com.tencent.common.imagecache.imagepipeline.memory.PoolParams;
import com.tencent.common.imagecache.imagepipeline.producers.NetworkFetcher;
import com.tencent.common.imagecache.imagepipeline.producers.ProducerContext;
import com.tencent.common.imagecache.imagepipeline.request.ImageRequest;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadInfo;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.DownloadTaskListener;
import com.tencent.mtt.browser.download.engine.DownloaderEngine;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.config.DefaultDownloadConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, with Robolectric as its host: downloads the URLs of the system property
 * example.urls (comma separated) into example.dir, and fetches the image of example.image.
 * It asserts nothing; README.md has the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        // The app context must be set before init, because init is handed
        // ContextHolder.getAppContext() and reads it from there.
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // The library's own config, not the tests' extension that the test class path registers.
        DownloaderEngine.init(new DefaultDownloadConfig(ContextHolder.getAppContext()));
        // With the property unset, splitting the empty string gives one empty entry, so the latch
        // starts at 1 and the loop counts it down at once. An input of "a,b" gives two tasks and a
        // count of 2.
        String[] urls = System.getProperty("example.urls", "").split(",");
        // The default folder is resolved against the working directory, so every task gets an
        // absolute fileFolderPath.
        String folder = new File(System.getProperty("example.dir", "target/example")).getAbsolutePath();
        // One count per entry of urls, empty ones included. Only completion, failure and skipping
        // count down; paused, removed or waiting events leave the count as it is.
        final CountDownLatch left = new CountDownLatch(urls.length);
        // The listener is added before any task is started, so it is in place for the first task's
        // events.
        DownloaderEngine.getDownloadManager().addDownloadTaskListener(new DownloadTaskListener() {
            private void print(DownloadTask task, String status) {
                System.out.println("[" + status + "] " + task.getUrl());
            }

            @Override
            public void onTaskCreated(DownloadTask task) {
                print(task, "created");
            }

            @Override
            public void onTaskStarted(DownloadTask task) {
                print(task, "started");
            }

            @Override
            public void onTaskProgress(DownloadTask task) {
                print(task, "downloading " + task.getDownloadedSize() + " bytes");
            }

            @Override
            public void onTaskCompleted(DownloadTask task) {
                print(task, "done");
                // Prints the size of the file on disk at the task's full path, which may differ
                // from the last progress value.
                System.out.println(task.getFullFilePath() + " " + new File(task.getFullFilePath()).length() + " bytes");
                // Counts down once for each finished task.
                left.countDown();
            }

            @Override
            public void onTaskFailed(DownloadTask task, DownloadErrorDetail error) {
                print(task, "failed " + error);
                // A failed task counts down too, so a failure does not hold the wait until its
                // timeout.
                left.countDown();
            }

            @Override
            public void onTaskPaused(DownloadTask task, PauseReason reason) {
                print(task, "paused " + reason);
            }

            @Override
            public void onTaskRemoved(DownloadTask task) {
                print(task, "removed");
            }

            @Override
            public void onTaskRestarted(DownloadTask task) {
                print(task, "restarted");
            }

            @Override
            public void onTaskWaiting(DownloadTask task) {
                print(task, "waiting");
            }
        });
        for (String url : urls) {
            // An empty entry comes from the unset property or from consecutive commas such as
            // a,,b. It takes its count down here because no task will ever do it.
            if (url.isEmpty()) {
                left.countDown();
                continue;
            }
            DownloadInfo info = new DownloadInfo();
            info.url = url;
            info.fileFolderPath = folder;
            DownloaderEngine.getDownloadManager().startDownloadTask(info);
        }
        // The result of await is not checked: after ten minutes the image step runs even if
        // downloads are still going.
        left.await(10, TimeUnit.MINUTES);

        // The image is fetched only after the download wait has ended, and only when example.image
        // is set.
        String image = System.getProperty("example.image");
        if (image != null) {
            fetchImage(image);
        }
    }

    /**
     * Blocks the caller until one of the three callbacks fires or a minute passes, whichever comes
     * first.
     */
    private static void fetchImage(String url) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        PictureFetcherBase fetcher = new PictureFetcherBase();
        ProducerContext context = new ProducerContext(ImageRequest.fromUri(url));
        // The fetch state is made with a null consumer; only the callback below receives the body.
        fetcher.fetch(fetcher.createFetchState(null, context), new NetworkFetcher.Callback() {
            @Override
            public void onResponse(InputStream response, int totalLength) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads the whole body into memory, whatever totalLength reports, including -1
                    // for unknown.
                    response.transferTo(out);
                    byte[] bytes = out.toByteArray();
                    System.out.println(url + ": " + bytes.length + " bytes");
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeByteArray fills only outWidth and
                    // outHeight and allocates no pixels; the bitmap itself comes from the pool
                    // below.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // 16 << 20 is 16,777,216 bytes, the cap on free bytes the pool may keep. A new
                    // pool is made for each response, so nothing is reused across calls.
                    GenerticBitmapPool pool = new GenerticBitmapPool(null, new PoolParams(16 << 20));
                    Bitmap bitmap = pool.get(bounds.outWidth, bounds.outHeight);
                    System.out.println("pooled bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                            + ", " + bitmap.getByteCount() + " bytes");
                } catch (Exception e) {
                    // Any failure in reading, decoding or pooling is printed instead of thrown, so
                    // control still reaches the countdown below.
                    System.out.println(url + ": " + e);
                }
                // Sits after the try/catch, so it is reached on success and on a caught exception
                // alike.
                done.countDown();
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println(url + " failed: " + throwable);
                done.countDown();
            }

            @Override
            public void onCancellation() {
                // A cancellation ends the wait without printing anything.
                done.countDown();
            }
        });
        // A callback that never fires costs at most one minute.
        done.await(1, TimeUnit.MINUTES);
    }
}
