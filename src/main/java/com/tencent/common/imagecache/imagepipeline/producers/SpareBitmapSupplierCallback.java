package com.tencent.common.imagecache.imagepipeline.producers;

/**
 * Supplies the bitmap of a request that has no source of its own.
 */
public interface SpareBitmapSupplierCallback {
}
