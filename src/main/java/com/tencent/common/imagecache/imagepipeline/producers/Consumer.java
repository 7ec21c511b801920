package com.tencent.common.imagecache.imagepipeline.producers;

/**
 * Receives what a producer makes; the fetch state carries it along.
 */
public interface Consumer<T> {
}
