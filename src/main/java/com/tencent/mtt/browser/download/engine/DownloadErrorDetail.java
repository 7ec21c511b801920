package com.tencent.mtt.browser.download.engine;

/**
 * Why a download failed: an HTTP status below 1000, or one of DownloadConst.ErrCode.
 */
public class DownloadErrorDetail {
    public final int errCode;
    public final String msg;

    public DownloadErrorDetail(int errCode, String msg) {
        this.errCode = errCode;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "DownloadErrorDetail{errCode=" + errCode + ", msg=" + msg + "}";
    }
}
