/*
 * Bitmap pool keyed by a packed width/height int. Each exact size gets its own bucket, and new
 * bitmaps are allocated there when a bucket has none to reuse. The inner PlatformBitmapPool
 * supplies the allocation, freeing, sizing and validity hooks for the generic Pool. Allocation
 * picks a purgeable factory if one was installed, otherwise an API-level-dependent platform path.
 * The outer class exposes get/release by width and height, fallback sizing, trimming and the pixel
 * config, which also sets the bytes-per-pixel used for the byte accounting.
 */
package com.tencent.common.imagecache.imagepipeline.memory;

import android.graphics.Bitmap;
import android.os.Build;

import com.tencent.common.imagecache.ImageHolder;
import com.tencent.common.imagecache.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.tencent.common.imagecache.imagepipeline.core.ImagePipelineFactory;
import com.tencent.common.imagecache.support.CloseableReference;
import com.tencent.common.imagecache.support.MemoryTrimmableRegistry;
import com.tencent.common.utils.bitmap.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

public class GenerticBitmapPool {

    private static final String TAG = "GenerticBitmapPool";

    /**
     * Config used for every bitmap this pool allocates; change it only through setPreferedConfig
     * so mSizePerPixel stays in step.
     */
    Bitmap.Config mPrefferedConfig = Bitmap.Config.ARGB_8888;

    int mSizePerPixel = 4;

    private static final int WIDTH_SHIFT = 16;
    private static final int WIDTH_MASK = 0xFFFF << WIDTH_SHIFT;


    // Packs the width into the high 16 bits and the height into the low 16 bits.
    public static int getTotalSize(int width, int height) {
        // Example: width 100, height 50 gives (100 << 16) | 50 = 6553650. Each dimension keeps
        // only its low 16 bits, so larger values are truncated.
        return ((width << WIDTH_SHIFT) & WIDTH_MASK) | (0xFFFF & height);
    }

    public static int getWidth(int totalSize) {
        return (totalSize & WIDTH_MASK) >> WIDTH_SHIFT;
    }

    public static int getHeight(int totalSize) {
        return 0xFFFF & totalSize;
    }

    public static interface PurgeableBitmapFactory  {
        public Bitmap createBitmap(int w, int h, Bitmap.Config config);

        public boolean pinBitmap(Bitmap bitmap, boolean autoInvalid);

        public void unpinBitmap(Bitmap bitmap);
    }

    /**
     * Pool of ImageHolders whose bucket key is the packed size, and getBucketedSize returns it
     * unchanged. For example, 100x50 and 50x100 land in different buckets.
     */
    class PlatformBitmapPool extends Pool<ImageHolder> {

        private PlatformBitmapFactory mFactory = ImagePipelineFactory.getInstance().mConfig.getPlatformBitmapFactory();

        private PurgeableBitmapFactory mX5Factory;

        /**
         * Holds the owning references of bitmaps made by the Dalvik factory, so free() can close
         * the reference instead of recycling the bitmap directly.
         */
        private Map<ImageHolder, CloseableReference<ImageHolder>> mBitmapToRefMap = new HashMap<ImageHolder, CloseableReference<ImageHolder>>();

        public PlatformBitmapPool(MemoryTrimmableRegistry memoryTrimmableRegistry, PoolParams poolParams) {
            super(memoryTrimmableRegistry, poolParams);
        }

        protected int getSizeInBytes(int size) {
            // Byte cost from the packed size, e.g. 100x50 at ARGB_8888 is 100*50*4 = 20000 bytes.
            return getWidth(size) * getHeight(size) * mSizePerPixel;
        }

        @Override
        protected void free(ImageHolder value) {
            if (null != value) {
                CloseableReference<ImageHolder> ref = mBitmapToRefMap.get(value);
                if (null != ref) {
                    mBitmapToRefMap.remove(value);
                    ref.close();
                } else {
                    // Holders with no tracked reference are recycled only while a purgeable
                    // factory is installed; otherwise they are just dropped.
                    if (null != mX5Factory) {
                        value.recycle();
                    }
                }
            }
        }

        @Override
        protected ImageHolder alloc(int totalSize) {
            short reqWidth = (short) getWidth(totalSize);
            short reqHeight = (short) getHeight(totalSize);

            try {
                // The order of paths is purgeable factory first, then the Lollipop-and-up platform
                // path, then the Dalvik factory. Any exception or null reference yields null.
                if (null != mX5Factory) {
                    ImageHolder holder = new ImageHolder();
                    holder.setBitmap(mX5Factory.createBitmap(reqWidth, reqHeight, mPrefferedConfig));

                    return holder;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Allocate a 1 x (w*h) bitmap and reconfigure it to the requested dimensions.
                    Bitmap bmp = Bitmap.createBitmap(1, reqWidth * reqHeight, mPrefferedConfig);
                    BitmapUtils.reConfigureBitmap(bmp, reqWidth, reqHeight, mPrefferedConfig);

                    ImageHolder holder = new ImageHolder();
                    holder.setBitmap(bmp);

                    return holder;
                }

                CloseableReference<ImageHolder> bitmap = mFactory.mDalvikBitmapFactory.createBitmap(reqWidth, reqHeight, mPrefferedConfig);
                if (null != bitmap) {
                    // The holder is keyed to its reference so the matching free() call can close
                    // it.
                    mBitmapToRefMap.put(bitmap.get(), bitmap);

                    return bitmap.get();
                }

                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected int getBucketedSize(int v) {
            return v;
        }

        @Override
        protected int getBucketedSizeForValue(ImageHolder value) {
            // A null value maps to size 0. Otherwise the bitmap's actual dimensions are used, so a
            // released bitmap returns to the bucket of its real size.
            if (null == value) {
                return 0;
            }

            return getTotalSize(value.getBitmap().getWidth(), value.getBitmap().getHeight());
        }

        @Override
        public ImageHolder get(int size) {
            return super.get(size);
        }

        @Override
        protected boolean isValueValied(ImageHolder value) {
            // A holder counts as valid only while its bitmap exists and has not been recycled.
            return value.getBitmap() != null && !value.getBitmap().isRecycled();
        }

        @Override
        public void release(ImageHolder value) {
            super.release(value);
        }

        public void setPurgeableBitmapFactory(PurgeableBitmapFactory factory) {
            mX5Factory = factory;
        }

        public PurgeableBitmapFactory getPurgeableBitmapFactory() {
            return mX5Factory;
        }
    }

    private PlatformBitmapPool mPool;

    public GenerticBitmapPool(MemoryTrimmableRegistry memoryTrimmableRegistry, PoolParams poolParams) {
        mPool = new PlatformBitmapPool(memoryTrimmableRegistry, poolParams);
    }

    public Bitmap.Config getConfig() {
        return mPrefferedConfig;
    }

    public void setPreferedConfig(Bitmap.Config config) {
        mPrefferedConfig = config;
        if (mPrefferedConfig == Bitmap.Config.ARGB_8888) {
            mSizePerPixel = 4;
        } else if (mPrefferedConfig == Bitmap.Config.RGB_565) {
            mSizePerPixel = 2;
        } else {
            throw new IllegalArgumentException("config not supported");
        }
    }

    /**
     * Returns null when the pool yields no holder for the packed w x h size.
     */
    public Bitmap get(int w, int h) {
        Bitmap bmp = null;
        ImageHolder holder = mPool.get(getTotalSize(w, h));
        if (null != holder) {
            bmp = holder.getBitmap();
        }

        return bmp;
    }

    public CloseableReference<ImageHolder> get(int wPreferred, int hPrefered, int wOri, int hOri) {
        // Keeps the preferred size when a bucket for it exists. Otherwise it switches to the
        // original size, provided both dimensions are positive and that bucket exists. Example:
        // preferred 200x100 has no bucket and original 400x200 has one, so a 400x200 bitmap is
        // returned.
        if (mPool.hasBucket(getTotalSize(wPreferred, hPrefered))) {
        } else {
            if (wOri > 0 && hOri > 0) {
                if (mPool.hasBucket(getTotalSize(wOri, hOri))) {
                    wPreferred = wOri;
                    hPrefered = hOri;
                }
            }
        }

        // The pool is given as the releaser, so closing the returned reference hands the holder
        // back to mPool.
        return CloseableReference.of(mPool.get(getTotalSize(wPreferred, hPrefered)), mPool);
    }

    public void release(ImageHolder value) {
        // Null or recycled bitmaps are ignored instead of being put back into the pool.
        if (null != value && null != value.getBitmap() && !value.getBitmap().isRecycled()) {
            mPool.release(value);
        }
    }

    public void release(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            // A raw bitmap is wrapped in a fresh holder before release, so it enters the bucket of
            // its own dimensions.
            ImageHolder value = new ImageHolder();
            value.setBitmap(bitmap);

            mPool.release(value);
        }
    }

    public void trim() {
        // Empties every bucket, freeing each pooled value through free().
        mPool.trimToNothing();
    }


    public PurgeableBitmapFactory getPurgeableBitmapFactory() {
        return mPool.getPurgeableBitmapFactory();
    }

    public String getStats() {
        return mPool.getStats();
    }

    public void setPurgeableBitmapFactory(PurgeableBitmapFactory factory) {
        mPool.setPurgeableBitmapFactory(factory);
    }
}
