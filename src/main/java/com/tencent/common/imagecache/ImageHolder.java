/*
 * Wraps a single, possibly null, bitmap so that a releaser can recycle it; recycle does nothing
 * while no bitmap is set.
 */
package com.tencent.common.imagecache;

import android.graphics.Bitmap;

/**
 * Holds one bitmap of the pool.
 */
public class ImageHolder {
    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }
}
