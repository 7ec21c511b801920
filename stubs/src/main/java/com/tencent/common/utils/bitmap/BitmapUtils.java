/*
 * Stand-in for the bitmap utilities of the larger program.
 */
package com.tencent.common.utils.bitmap;

import android.graphics.Bitmap;

public class BitmapUtils {
    /**
     * Gives the bitmap new dimensions and config over its existing buffer.
     */
    public static void reConfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        bitmap.reconfigure(width, height, config);
    }
}
