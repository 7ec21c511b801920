package com.tencent.mtt.browser.download.engine.slice;

import java.util.List;

/**
 * Splits a file into slices and keeps them, so that a download goes on where it stopped.
 */
public interface IDownloadSliceStore {
    List<DownloadSlice> getDownloadSlice(int taskId);

    /**
     * Contiguous slices covering [left, total), in a list that the caller may change.
     */
    List<DownloadSlice> slice(int taskId, long left, long total);

    void saveDownloadSlice(int taskId, List<DownloadSlice> slices);

    void updateSlice(int taskId, DownloadSlice slice);

    void clearSlice(int taskId);
}
