/*
 * Splits a download into byte-range slices and keeps them through the database policy. Every
 * method except slice only forwards to IDownloadDBPolicy with the same task id.
 */
package com.tencent.mtt.browser.download.engine.slice;

import com.tencent.mtt.browser.download.engine.IDownloadDBPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps slices in the database: a file is split into at most MAX_SLICE_COUNT slices of at least
 * MIN_SLICE_SIZE bytes each, but for the last one.
 */
public class DownloadSliceStore implements IDownloadSliceStore {
    static final int MAX_SLICE_COUNT = 3;
    static final long MIN_SLICE_SIZE = 512 * 1024;

    private final IDownloadDBPolicy dbPolicy;

    public DownloadSliceStore(IDownloadDBPolicy dbPolicy) {
        this.dbPolicy = dbPolicy;
    }

    @Override
    public List<DownloadSlice> getDownloadSlice(int taskId) {
        return dbPolicy.getDownloadSliceList(taskId);
    }

    @Override
    public List<DownloadSlice> slice(int taskId, long left, long total) {
        List<DownloadSlice> slices = new ArrayList<>();
        long length = total - left;
        if (length <= 0) {
            return slices;
        }
        // count is length divided by MIN_SLICE_SIZE, held between 1 and MAX_SLICE_COUNT. For
        // example, 1,300,000 bytes gives 2 slices of 650,000, 10 MB gives 3, and 100 bytes gives
        // 1.
        int count = (int) Math.max(1, Math.min(MAX_SLICE_COUNT, length / MIN_SLICE_SIZE));
        long size = length / count;
        for (int i = 0; i < count; i++) {
            long start = left + i * size;
            // The last slice ends at total, so it takes the remainder of length / count. For
            // 2,000,000 bytes: count 3, size 666,666, slices [0, 666666), [666666, 1333332) and
            // [1333332, 2000000), the last holding 666,668 bytes.
            slices.add(new DownloadSlice(taskId, i, start, i == count - 1 ? total : start + size));
        }
        return slices;
    }

    @Override
    public void saveDownloadSlice(int taskId, List<DownloadSlice> slices) {
        dbPolicy.saveDownloadSlice(taskId, slices);
    }

    @Override
    public void updateSlice(int taskId, DownloadSlice slice) {
        dbPolicy.updateDownloadSlice(taskId, slice);
    }

    @Override
    public void clearSlice(int taskId) {
        dbPolicy.clearDownloadSliceList(taskId);
    }
}
