package com.tencent.common.imagecache.imagepipeline.memory;

/**
 * The encoded bytes of an image, as a fetch's consumer receives them.
 */
public interface PooledByteBuffer {
}
