/*
 * Creates a heap bitmap of the given size and config, wraps it in an ImageHolder, and hands it out
 * as a CloseableReference whose releaser recycles the bitmap when the reference is closed.
 */
package com.tencent.common.imagecache.imagepipeline.bitmaps;

import android.graphics.Bitmap;

import com.tencent.common.imagecache.ImageHolder;
import com.tencent.common.imagecache.support.CloseableReference;
import com.tencent.common.imagecache.support.ResourceReleaser;

/**
 * Makes bitmaps on the Java heap; closing the reference recycles the bitmap.
 */
public class DalvikBitmapFactory {
    /**
     * One stateless releaser is shared by every reference this factory makes.
     */
    private static final ResourceReleaser<ImageHolder> RECYCLER = new ResourceReleaser<ImageHolder>() {
        @Override
        public void release(ImageHolder value) {
            value.recycle();
        }
    };

    public CloseableReference<ImageHolder> createBitmap(int width, int height, Bitmap.Config config) {
        ImageHolder holder = new ImageHolder();
        holder.setBitmap(Bitmap.createBitmap(width, height, config));
        return CloseableReference.of(holder, RECYCLER);
    }
}
