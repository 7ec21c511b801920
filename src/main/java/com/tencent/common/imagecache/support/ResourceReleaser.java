package com.tencent.common.imagecache.support;

/**
 * Takes a value back when the last reference to it is closed.
 */
public interface ResourceReleaser<T> {
    void release(T value);
}
