package com.tencent.mtt.browser.download.engine.slice;

/**
 * One byte range [left, right) of a task's file; the worker that downloads it moves its left
 * edge as bytes arrive.
 */
public class DownloadSlice {
    private final int taskId;
    private final int index;
    private volatile long rangeLeft;
    private final long rangeRight;

    public DownloadSlice(int taskId, int index, long rangeLeft, long rangeRight) {
        this.taskId = taskId;
        this.index = index;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
    }

    public int getIndex() {
        return index;
    }

    public long getRangeLeft() {
        return rangeLeft;
    }

    public void setRangeLeft(long rangeLeft) {
        this.rangeLeft = rangeLeft;
    }

    public long getRangeRight() {
        return rangeRight;
    }

    @Override
    public String toString() {
        return "DownloadSlice{task=" + taskId + ", index=" + index + ", [" + rangeLeft + ", " + rangeRight + ")}";
    }
}
