package com.tencent.common.imagecache.support;

import java.io.Closeable;

/**
 * A reference to a value that its releaser takes back, once, when the reference is closed.
 */
public class CloseableReference<T> implements Closeable {
    private final T mValue;
    private final ResourceReleaser<T> mReleaser;
    private boolean mIsClosed;

    private CloseableReference(T value, ResourceReleaser<T> releaser) {
        mValue = value;
        mReleaser = releaser;
    }

    /**
     * Null for a null value.
     */
    public static <T> CloseableReference<T> of(T value, ResourceReleaser<T> releaser) {
        return value == null ? null : new CloseableReference<>(value, releaser);
    }

    public synchronized T get() {
        return mIsClosed ? null : mValue;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (mIsClosed) {
                return;
            }
            mIsClosed = true;
        }
        mReleaser.release(mValue);
    }
}
