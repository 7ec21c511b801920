package com.tencent.common.imagecache.imagepipeline.bitmaps;

/**
 * The bitmap factories of the platform.
 */
public class PlatformBitmapFactory {
    public final DalvikBitmapFactory mDalvikBitmapFactory = new DalvikBitmapFactory();
}
