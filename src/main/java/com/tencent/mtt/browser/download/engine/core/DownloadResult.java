/*
 * Pairs a status with the detail that explains it. Only the field that matches the constructor is
 * set and the others stay null. DownloadCallbackDispatcher then falls back to the task's own error
 * or pause reason when it has no result.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.PauseReason;

/**
 * How a worker or a runner ended: 3 done, 5 failed with an error, 6 paused with a reason.
 */
public class DownloadResult {
    public final int status;
    public final DownloadErrorDetail error;
    public final PauseReason cancelReason;

    public DownloadResult(int status) {
        this(status, null, null);
    }

    public DownloadResult(int status, DownloadErrorDetail error) {
        this(status, error, null);
    }

    public DownloadResult(int status, PauseReason cancelReason) {
        this(status, null, cancelReason);
    }

    /**
     * All fields are final, so a result can be handed between threads and callbacks without being
     * changed.
     */
    private DownloadResult(int status, DownloadErrorDetail error, PauseReason cancelReason) {
        this.status = status;
        this.error = error;
        this.cancelReason = cancelReason;
    }

    @Override
    public String toString() {
        return "DownloadResult{status=" + status + ", error=" + error + ", cancelReason=" + cancelReason + "}";
    }
}
