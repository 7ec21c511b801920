package com.tencent.common.imagecache.support;

/**
 * Where pools would register to be trimmed when memory runs low; the pools of this library are
 * trimmed by their owners.
 */
public interface MemoryTrimmableRegistry {
}
