/*
 * Runs on an executor thread and reports through three callbacks that must be set before run. run
 * repeats download until it yields a result or the worker is ended. download follows redirects and
 * checks the answer, and writeBody copies the stream into the file writer while moving the slice's
 * left edge, so a retried request asks only for the bytes still missing. stopWorker and
 * destroyWorker come from other threads: they set volatile flags that every loop checks, cut a
 * retry sleep short and release the open connection.
 */
package com.tencent.mtt.browser.download.engine.core;

import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.DetectResult;
import com.tencent.mtt.browser.download.engine.DownloadConst;
import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.DownloadErrorUtils;
import com.tencent.mtt.browser.download.engine.utils.DownloadRunPath;
import com.tencent.mtt.browser.download.engine.utils.Utils;
import com.tencent.mtt.browser.download.engine.writer.IDownloadFileWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the HTTP work of one slice. A detect worker sends the task's first request, hands the
 * answer to the runner and goes on with the slice it gets back, or with the whole body when the
 * file can't be resumed. A slice worker asks for its range only. Redirects are followed by hand;
 * exceptions are retried up to the config's retry times.
 */
public class DownloadWorker implements IDownloadWorker {
    private static final String TAG = "QB_DOWN::DownloadWorker";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Shared by every worker in the process, so ids are distinct and start at 1; the callbacks use
     * them to tell workers apart.
     */
    private static final AtomicInteger WORKER_ID = new AtomicInteger();

    private final int workerId = WORKER_ID.incrementAndGet();
    private final String url;
    private final DownloadTask task;
    private final IDownloadConfig config;
    private final IDownloadFileWriter fileWriter;
    private final DownloadRunPath runPath = new DownloadRunPath();
    private final Object sleepLock = new Object();
    /**
     * Its left edge moves as bytes land, and the detect callback may replace it. Null means the
     * whole body is fetched without a Range header.
     */
    private DownloadSlice slice;
    /**
     * Cleared after the first good answer, so a retry sends an ordinary request for the slice that
     * detect returned.
     */
    private boolean isDetect;
    private IDownloadDetectCallback detectCallback;
    private IDownloadProgressCallback progressCallback;
    private IDownloadResultCallback resultCallback;
    /**
     * Set from another thread by stopWorker; the worker then ends with a pause result carrying it,
     * unless the download had already finished.
     */
    private volatile PauseReason stopReason;
    private volatile boolean destroyed;
    private volatile IDownloadConnection connection;
    private long startTime;
    /**
     * Counts every byte written over all attempts, rewrites included; only the summary reads it.
     */
    private long writtenBytes;
    /**
     * Bytes of the current whole-body attempt, taken back from progress if that body has to be
     * fetched again.
     */
    private long bodyBytes;

    public DownloadWorker(String url, DownloadTask task, IDownloadConfig config, IDownloadFileWriter fileWriter,
                          DownloadSlice slice, boolean isDetect) {
        this.url = url;
        this.task = task;
        this.config = config;
        this.fileWriter = fileWriter;
        this.slice = slice;
        this.isDetect = isDetect;
    }

    @Override
    public void run() {
        startTime = Utils.now();
        runPath.markStart().path("run", false, workerId, isDetect, slice);
        DownloadResult result = null;
        int tryTimes = 0;
        // download returns null when it stops without an outcome, so the loop tries again unless
        // the worker has ended.
        while (result == null && !isEnded()) {
            try {
                result = download();
            } catch (Exception e) {
                int errCode = DownloadErrorUtils.exp2ErrorCode(e);
                runPath.path("err", true, errCode);
                DLogger.w(TAG, "WORKER_ID=[" + workerId + "] try=[" + tryTimes + "] error=[" + errCode + "] " + e);
                // An exception caused by a stop or destroy, such as one from a released
                // connection, is not counted as a failure.
                if (isEnded()) {
                    break;
                }
                // Other errors are retried. With getMaxRetryTimes() of 3, tryTimes becomes 1, 2
                // and 3 after the first three failures, and the fourth failure fails the task:
                // four attempts in all.
                if (e instanceof DownloadException || tryTimes >= config.getMaxRetryTimes()) {
                    result = new DownloadResult(5, new DownloadErrorDetail(errCode, e.getMessage()));
                } else {
                    tryTimes++;
                    // The config picks the wait for each attempt number; stopWorker or
                    // destroyWorker cuts it short.
                    sleep(config.getRetrySleepTime(tryTimes));
                }
            } finally {
                // Runs after every attempt, whether it succeeded, failed or was ended, so no
                // connection outlives it.
                releaseConnection();
            }
        }
        if (destroyed) {
            return;
        }
        // A stop wins over a failure or an unfinished run, but a completed download stays
        // completed.
        if (stopReason != null && (result == null || result.status != 3)) {
            result = new DownloadResult(6, stopReason);
        }
        runPath.path("end", true, result.status);
        resultCallback.onDownloadResult(workerId, result);
    }

    /**
     * Null when the worker was stopped or destroyed on the way.
     */
    private DownloadResult download() throws Exception {
        String current = url;
        int redirectTimes = 0;
        while (true) {
            IDownloadConnection.IResponse response = openConnection(current).execute();
            if (response == null) {
                throw new DownloadException(DownloadConst.ErrCode.ERR_NO_RSP, "no response from [" + current + "]");
            }
            int code = response.getResponseCode();
            runPath.path("rsp", true, code);
            if (Utils.isRedirect(code)) {
                // Pre-increment: with a limit of 5, five redirects are followed and the sixth
                // fails the task. It returns a result rather than throwing, so it is not retried.
                if (++redirectTimes > config.getMaxRedirectTimes()) {
                    return new DownloadResult(5, new DownloadErrorDetail(
                            DownloadConst.ErrCode.ERR_TOO_MANY_REDIRECTED, "more than " + config.getMaxRedirectTimes() + " redirects"));
                }
                // Resolves the Location against the current URL, so a relative path such as /file
                // keeps the current host.
                current = new URL(new URL(current), response.getRedirectLocation()).toString();
                releaseConnection();
                continue;
            }
            // The HTTP status itself becomes the error code. It is returned, not thrown, so a 4xx
            // or 5xx is never retried.
            if (code >= 400) {
                return new DownloadResult(5, new DownloadErrorDetail(code, "HTTP " + code + " from [" + current + "]"));
            }
            if (isDetect) {
                // The runner gets the first good answer and the final URL, and returns the slice
                // this worker should write from the same response.
                slice = detectCallback.onDownloadDetectResult(this, response, current);
                isDetect = false;
                if (destroyed) {
                    return null;
                }
                // No slice while resuming is supported means there is nothing for this worker to
                // write, so it reports done. With NON_SUPPORT_RESUME it falls through and writes
                // the whole body from byte 0.
                if (slice == null && task.getDetectResult() != DetectResult.NON_SUPPORT_RESUME) {
                    return new DownloadResult(3);
                }
            } else if (slice != null && code != 206) {
                resultCallback.onTryDownloadSliceError(this, new DownloadErrorDetail(
                        DownloadConst.ErrCode.ERR_NOT_SUPPORT_RANGE, "HTTP " + code + " to a range request"));
                return null;
            }
            return writeBody(response.getInputStream());
        }
    }

    private IDownloadConnection openConnection(String current) throws IOException {
        IDownloadConnection conn = config.newConnect(current);
        // Stored before it is configured, so a stop arriving now can still release it.
        connection = conn;
        conn.setConnectTimeout(config.getConnectTimeout());
        conn.setReadTimeout(config.getReadTimeout());
        if (!TextUtils.isEmpty(task.getReferer())) {
            conn.setReferer(task.getReferer());
        }
        if (!TextUtils.isEmpty(task.getCookie())) {
            conn.setCookie(task.getCookie());
        }
        if (task.isPostMethod()) {
            conn.setRequestMethod("POST");
            conn.setPostData(task.getPostData());
        }
        // A slice asks only for [left, right): left 4096 and right 8192 send bytes=4096-8191.
        if (slice != null) {
            // The right edge is exclusive, the header's last byte inclusive.
            conn.addHeader("Range", "bytes=" + slice.getRangeLeft() + "-" + (slice.getRangeRight() - 1));
            // If-Match compares strongly, so a weak tag would never match.
            if (!TextUtils.isEmpty(task.getETag()) && !task.getETag().startsWith("W/")) {
                conn.addHeader("If-Match", task.getETag());
            }
        }
        conn.setRequestInterceptor(config.getRequestInterceptor());
        // A stop that came while the request was being built ends the attempt here; run catches
        // the exception and sees isEnded.
        if (isEnded()) {
            throw new IOException("worker ended");
        }
        return conn;
    }

    /**
     * Writes the slice from its left edge, or the whole body from byte 0.
     */
    private DownloadResult writeBody(InputStream in) throws Exception {
        long position = 0;
        long end = -1;
        if (slice != null) {
            position = slice.getRangeLeft();
            end = slice.getRangeRight();
        } else {
            // A whole body that was cut off comes again from byte 0.
            if (bodyBytes > 0) {
                // Takes back the bytes already counted for a cut-off attempt, so they aren't
                // counted twice: 3000 bytes before the cut are reported here as -3000.
                progressCallback.onDownloadProgressChanged(workerId, -bodyBytes);
                bodyBytes = 0;
            }
            fileWriter.seek(0);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        while (!isEnded()) {
            // With no slice, end is -1 and only the buffer bounds a read. In a slice the read is
            // capped at what is left: 100 bytes short of the right edge allows at most 100, so
            // nothing past the edge is written.
            int max = end < 0 ? buffer.length : (int) Math.min(buffer.length, end - position);
            if (max <= 0) {
                break;
            }
            int read = in.read(buffer, 0, max);
            if (read < 0) {
                break;
            }
            fileWriter.write(position, buffer, read);
            position += read;
            writtenBytes += read;
            if (slice != null) {
                // Moving the left edge after each write means a retry's Range header resumes right
                // after the last byte written.
                slice.setRangeLeft(position);
                progressCallback.onDownloadSliceUpdate(workerId, slice);
            } else {
                bodyBytes += read;
            }
            progressCallback.onDownloadProgressChanged(workerId, read);
        }
        // Stopped or destroyed in the middle of the body: no result here, and run turns a stop
        // into a pause.
        if (isEnded()) {
            return null;
        }
        // Only a slice can end early here, since end is -1 for a whole body. The IOException is
        // retried from the slice's new left edge.
        if (position < end) {
            throw new IOException("body ended at " + position + ", before " + end);
        }
        return new DownloadResult(3);
    }

    private boolean isEnded() {
        return destroyed || stopReason != null;
    }

    private void sleep(long millis) {
        synchronized (sleepLock) {
            // Checked under the same lock that wake takes to notify, so a stop landing just before
            // the wait can't be missed.
            if (!isEnded()) {
                try {
                    sleepLock.wait(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the retry then follows at once.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void wake() {
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
        // Releases the connection from the calling thread. Any exception this causes in the
        // working thread is caught in run, which then sees isEnded and stops.
        releaseConnection();
    }

    private void releaseConnection() {
        IDownloadConnection conn = connection;
        // Clears the field before releasing, so the finally in run and a later wake find nothing
        // left to release.
        connection = null;
        if (conn != null) {
            conn.release();
        }
    }

    @Override
    public int getWorkerId() {
        return workerId;
    }

    @Override
    public void setDownloadDetectCallback(IDownloadDetectCallback callback) {
        detectCallback = callback;
    }

    @Override
    public void setDownloadProgressCallback(IDownloadProgressCallback callback) {
        progressCallback = callback;
    }

    @Override
    public void setDownloadResultCallback(IDownloadResultCallback callback) {
        resultCallback = callback;
    }

    @Override
    public void stopWorker(PauseReason reason) {
        // Takes effect at the worker's next check; a worker whose body is already complete still
        // reports done.
        stopReason = reason;
        wake();
    }

    @Override
    public void destroyWorker() {
        destroyed = true;
        // Ends the worker at its next check, with no callback at all.
        wake();
    }

    @Override
    public String getWorkerRunPath() {
        return runPath.getRunPath().toString();
    }

    @Override
    public String getSummary() {
        return "worker=" + workerId + ",slice=" + slice + ",bytes=" + writtenBytes + ",cost=" + (Utils.now() - startTime);
    }
}
