package com.tencent.common.imagecache.imagepipeline.memory;

/**
 * How much a pool keeps: the free values past maxFreeBytes are freed instead of kept.
 */
public class PoolParams {
    public final int maxFreeBytes;

    public PoolParams(int maxFreeBytes) {
        this.maxFreeBytes = maxFreeBytes;
    }
}
