package com.tencent.common.imagecache.imagepipeline.common;

/**
 * The priority of an image request.
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH
}
