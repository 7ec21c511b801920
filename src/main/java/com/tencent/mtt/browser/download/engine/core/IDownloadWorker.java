package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;

/**
 * Downloads one slice of a task, or detects the file with the first request.
 */
public interface IDownloadWorker extends Runnable {
    interface IDownloadDetectCallback {
        /**
         * Takes the first answer; returns the slice that the detecting worker goes on to
         * download from it, or null.
         */
        DownloadSlice onDownloadDetectResult(IDownloadWorker worker, IDownloadConnection.IResponse response, String url);
    }

    interface IDownloadProgressCallback {
        void onDownloadProgressChanged(int workerId, long deltaSize);

        void onDownloadSliceUpdate(int workerId, DownloadSlice slice);
    }

    interface IDownloadResultCallback {
        /**
         * The worker's last word, unless it was destroyed.
         */
        void onDownloadResult(int workerId, DownloadResult result);

        /**
         * A ranged request was not answered with its range.
         */
        void onTryDownloadSliceError(IDownloadWorker worker, DownloadErrorDetail error);
    }

    int getWorkerId();

    void setDownloadDetectCallback(IDownloadDetectCallback callback);

    void setDownloadProgressCallback(IDownloadProgressCallback callback);

    void setDownloadResultCallback(IDownloadResultCallback callback);

    /**
     * Ends the worker with a pause result.
     */
    void stopWorker(PauseReason reason);

    /**
     * Ends the worker without a result.
     */
    void destroyWorker();

    String getWorkerRunPath();

    String getSummary();
}
