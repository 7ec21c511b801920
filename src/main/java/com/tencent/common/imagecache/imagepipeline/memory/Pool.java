/*
 * A size-bucketed object pool. Subclasses define how values are allocated, freed, sized and
 * validated, while get and release move values between callers and per-bucket free lists. The
 * counts and bytes of used and free values are kept under the pool's own lock, but alloc and free
 * run outside it. The free lists are capped by PoolParams.maxFreeBytes, and trimToNothing empties
 * them.
 */
package com.tencent.common.imagecache.imagepipeline.memory;

import com.tencent.common.imagecache.support.MemoryTrimmableRegistry;
import com.tencent.common.imagecache.support.ResourceReleaser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps released values in buckets by size and hands them out again for the same bucket; values
 * that would take the free ones past PoolParams.maxFreeBytes are freed instead.
 */
public abstract class Pool<V> implements ResourceReleaser<V> {
    private final PoolParams mPoolParams;
    private final Map<Integer, LinkedList<V>> mBuckets = new HashMap<>();
    private int mUsedCount;
    private int mUsedBytes;
    private int mFreeCount;
    private int mFreeBytes;

    /**
     * The registry argument is ignored here; only the params are kept.
     */
    public Pool(MemoryTrimmableRegistry memoryTrimmableRegistry, PoolParams poolParams) {
        mPoolParams = poolParams;
    }

    protected abstract V alloc(int bucketedSize);

    protected abstract void free(V value);

    protected abstract int getBucketedSize(int requestSize);

    protected abstract int getBucketedSizeForValue(V value);

    protected abstract int getSizeInBytes(int bucketedSize);

    protected abstract boolean isValueValied(V value);

    /**
     * A free value of the size's bucket, or a new one; null when none could be made.
     */
    public V get(int size) {
        int bucketedSize = getBucketedSize(size);
        // Bytes come from the bucketed size, not the requested one, so get and release count the
        // same amount for one value.
        int bytes = getSizeInBytes(bucketedSize);
        synchronized (this) {
            LinkedList<V> bucket = mBuckets.get(bucketedSize);
            // An invalid value taken from the bucket is dropped from it, its bytes leave the free
            // count, and the loop tries the next one.
            while (bucket != null && !bucket.isEmpty()) {
                V value = bucket.removeFirst();
                mFreeCount--;
                mFreeBytes -= bytes;
                if (isValueValied(value)) {
                    mUsedCount++;
                    mUsedBytes += bytes;
                    return value;
                }
            }
        }
        // Allocation runs outside the lock, so a slow alloc does not block other callers; a null
        // result is not counted as used.
        V value = alloc(bucketedSize);
        if (value != null) {
            synchronized (this) {
                mUsedCount++;
                mUsedBytes += bytes;
            }
        }
        return value;
    }

    @Override
    public void release(V value) {
        int bucketedSize = getBucketedSizeForValue(value);
        int bytes = getSizeInBytes(bucketedSize);
        synchronized (this) {
            // The guard keeps the used count from going negative when more values are released
            // than were handed out.
            if (mUsedCount > 0) {
                mUsedCount--;
                mUsedBytes = Math.max(0, mUsedBytes - bytes);
            }
            // For example, with maxFreeBytes 100 and 80 bytes already free, a 30-byte value is
            // freed rather than kept, since 80 + 30 > 100.
            if (isValueValied(value) && mFreeBytes + bytes <= mPoolParams.maxFreeBytes) {
                LinkedList<V> bucket = mBuckets.get(bucketedSize);
                if (bucket == null) {
                    bucket = new LinkedList<>();
                    mBuckets.put(bucketedSize, bucket);
                }
                bucket.addLast(value);
                mFreeCount++;
                mFreeBytes += bytes;
                return;
            }
        }
        // free runs only after the lock is released.
        free(value);
    }

    /**
     * True when the size's bucket holds a free value.
     */
    public synchronized boolean hasBucket(int size) {
        LinkedList<V> bucket = mBuckets.get(getBucketedSize(size));
        return bucket != null && !bucket.isEmpty();
    }

    /**
     * Frees every free value.
     */
    public void trimToNothing() {
        // Values are collected and the counters zeroed under the lock, then freed after it, so
        // free never runs while the pool is held.
        LinkedList<V> values = new LinkedList<>();
        synchronized (this) {
            for (LinkedList<V> bucket : mBuckets.values()) {
                values.addAll(bucket);
            }
            mBuckets.clear();
            mFreeCount = 0;
            mFreeBytes = 0;
        }
        for (V value : values) {
            free(value);
        }
    }

    public synchronized String getStats() {
        return "used=" + mUsedCount + "(" + mUsedBytes + "B), free=" + mFreeCount + "(" + mFreeBytes + "B)";
    }
}
