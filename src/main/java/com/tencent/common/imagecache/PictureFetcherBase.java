/*
 * Fetches an image over the network for the image pipeline by wrapping the request URL in a
 * PictureTask and running it on the shared picture-task executor. The task's response stream goes
 * straight to the pipeline callback. Task failures are turned into a PictureException carrying the
 * throwable, HTTP status and error code. A cancellation hook registered on the producer context
 * cancels the queued or running future and reports the cancellation back through the same
 * callback.
 */
package com.tencent.common.imagecache;

import com.tencent.common.imagecache.imagepipeline.memory.PooledByteBuffer;
import com.tencent.common.imagecache.imagepipeline.producers.Consumer;
import com.tencent.common.imagecache.imagepipeline.producers.FetchState;
import com.tencent.common.imagecache.imagepipeline.producers.NetworkFetcher;
import com.tencent.common.imagecache.imagepipeline.producers.ProducerContext;
import com.tencent.common.imagecache.imagepipeline.producers.ProducerContextCallbacks;
import com.tencent.common.imagecache.support.CloseableReference;
import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.base.task.PictureTask;
import com.tencent.mtt.base.task.Task;
import com.tencent.mtt.base.task.TaskObserver;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PictureFetcherBase extends NetworkFetcher<FetchState> {
    protected static final String TAG = "MttPictureFetcherBase";
    /**
     * Executor shared by all fetches from this instance; each fetch submits exactly one
     * PictureTask to it.
     */
    protected final ExecutorService mExecutorService;

    private static final int NUM_NETWORK_THREADS = 5;

    public PictureFetcherBase() {
        mExecutorService = BrowserExecutorSupplier.getInstance().getPictureTasktExecutor();
    }

    @Override
    public FetchState createFetchState(Consumer<CloseableReference<PooledByteBuffer>> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(final FetchState fetchState, final Callback callback) {
        String url = fetchState.getUri().toString();
        // Of the observer events, only the failure event does any work; success is reported from
        // onResponse instead.
        final PictureTask t = new PictureTask(url, new TaskObserver() {
            @Override
            public void onTaskCompleted(Task task) {

            }

            @Override
            public void onTaskCreated(Task task) {

            }

            @Override
            public void onTaskExtEvent(Task task) {

            }

            @Override
            public void onTaskFailed(Task task) {
                final PictureTask pictureTask = (PictureTask) task;
                // A null status code becomes 0, so a failure before any HTTP response reads as
                // sc:0 in the exception text.
                callback.onFailure(new PictureException(
                        pictureTask.mThrowable,
                        null == pictureTask.mStatusCode ? 0 : pictureTask.mStatusCode,
                        pictureTask.mErrorCode));
            }

            @Override
            public void onTaskProgress(Task task) {

            }

            @Override
            public void onTaskStarted(Task task) {

            }
        }, false, null, (byte) 0) {
            @Override
            protected boolean onResponse(final InputStream inputStream) throws Exception {
                try {
                    // The stream is handed over with -1 as its length, so no content length is
                    // passed on; returning true tells the task the body was consumed.
                    callback.onResponse(inputStream, -1);
                    return true;
                } catch (Exception e) {
                    // Reports a generic failure to the pipeline and still rethrows, so the task's
                    // own error handling runs as well.
                    callback.onFailure(new Throwable("response stream IO exception"));
                    throw e;
                }
            }
        };
        t.setConnectionClose();

        // Submission happens before the cancellation hook is added, so the hook always has a
        // future to cancel.
        final Future future = mExecutorService.submit(t);
        fetchState.getContext().addCallbacks(new ProducerContextCallbacks() {
            public void onCancellationRequested() {
                // cancel(false) does not interrupt a task already running, and it returns false
                // once the task has completed or was cancelled before, so onCancellation fires at
                // most once and never after a finished fetch.
                if (future.cancel(false)) {
                    callback.onCancellation();
                }
            }
        });
    }


    /**
     * Unchecked failure value passed to the fetch callback; the fields are public so callers can
     * read the status and error number directly.
     */
    public static class PictureException extends RuntimeException {
        public Throwable mThrowable;
        public int mStatusCode;
        public int mErrNo;

        public PictureException(Throwable cause, int statusCode, int errNo) {
            mThrowable = cause;
            mStatusCode = statusCode;
            mErrNo = errNo;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("cause:" + (null == mThrowable ? "noCause" : mThrowable.toString()));
            stringBuilder.append(";");

            stringBuilder.append("msg:" + (null == mThrowable ? "noMsg" : mThrowable.getMessage()));
            stringBuilder.append(";");

            stringBuilder.append("stack:");
            if (null != mThrowable) {
                StackTraceElement elements[] = mThrowable.getStackTrace();
                if (null != elements) {
                    for (int n = 0; n < elements.length; n++) {
                        stringBuilder.append("\tat ");
                        stringBuilder.append(elements[n].toString());
                        stringBuilder.append("\n");
                    }
                }
            }
            stringBuilder.append(";");

            stringBuilder.append("errNo:" + mErrNo);
            stringBuilder.append(";");

            stringBuilder.append("sc:" + mStatusCode);


            return stringBuilder.toString();
        }
    }
}
