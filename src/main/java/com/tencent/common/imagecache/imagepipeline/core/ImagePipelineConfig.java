package com.tencent.common.imagecache.imagepipeline.core;

import com.tencent.common.imagecache.imagepipeline.bitmaps.PlatformBitmapFactory;

/**
 * The parts that the image pipeline is built from.
 */
public class ImagePipelineConfig {
    private final PlatformBitmapFactory mPlatformBitmapFactory = new PlatformBitmapFactory();

    public PlatformBitmapFactory getPlatformBitmapFactory() {
        return mPlatformBitmapFactory;
    }
}
