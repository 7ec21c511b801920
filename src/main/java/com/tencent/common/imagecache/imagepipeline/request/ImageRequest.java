/*
 * Holds the parameters of one image load. It records where the image comes from: a Uri, a plain
 * URL string, a source file Uri or a bitmap supplier callback. It also records where the image may
 * be written, plus options such as requested size, priority, permitted cache level and format
 * flags. The factory methods return null for null or empty input rather than building a request.
 * Callers fill in options through the setters. Only the reached level and the lazily built source
 * and target File objects are guarded by the instance lock; the other fields are unsynchronized.
 */
package com.tencent.common.imagecache.imagepipeline.request;

import android.net.Uri;

import com.tencent.common.imagecache.imagepipeline.common.Priority;
import com.tencent.common.imagecache.imagepipeline.producers.SpareBitmapSupplierCallback;

import java.io.File;

public class ImageRequest {
    String mCacheKey;
    File mSourceFile;
    File mTargetFile;
    Uri mSourceUri = null;
    Uri mTargetFileUri = null;
    Uri mSourceFileUri = null;
    String mUrl;

    SpareBitmapSupplierCallback mSupplier = null;
    /**
     * 请求优先级
     */
    Priority mRequestPriority = Priority.HIGH;
    /**
     * Starts at FULL_FETCH, the smallest level value, and is replaced by setRequestLevel.
     */
    RequestLevel mLowestPermittedRequestLevel = RequestLevel.FULL_FETCH;
    /**
     * 是否能够缓存到磁盘
     */
    boolean mIsDiskCacheEnabled = true;
    boolean mRequestUseDnsParse = false;
    /**
     * Null until setReachedLevel is called. Its accessors lock the instance, so readers on other
     * threads see the latest value.
     */
    RequestLevel mReachedLevel;
    int mFromType = 0;
    private int mRequestedWidth = 0;
    private int mRequestedHeight = 0;
    /**
     * Stays -1 until setFileType assigns a type.
     */
    private int mFileType = -1;
    private boolean mJPEGLowQualityModeEnabled = false;
    private boolean mGifEnabled = false;
    ImageType mImageType = ImageType.DEFAULT;

    public ImageRequest(Uri sourceUri) {
        mSourceUri = sourceUri;
    }

    public ImageRequest(SpareBitmapSupplierCallback supplier) {
        mSupplier = supplier;
    }

    public ImageRequest(String url) {
        mUrl = url;
    }

    public static ImageRequest fromUri(Uri uri) {
        return uri == null ? null : new ImageRequest(uri);
    }

    /**
     * A null or empty string gives a null Uri, which the overload below turns into a null request.
     * For example, fromUri("") returns null, so callers must check the result.
     */
    public static ImageRequest fromUri(String uriString) {
        Uri uri = (uriString == null || uriString.length() == 0)
                ? null
                : Uri.parse(uriString);
        return fromUri(uri);
    }

    /**
     * Unlike fromUri, the string is stored as is without parsing. Null or empty input returns
     * null.
     */
    public static ImageRequest fromUrlString(String url) {
        ImageRequest request = null;
        if (url != null && url.length() != 0) {
            request = new ImageRequest(url);
        }
        return request;
    }

    /**
     * Returns the key passed to setCacheKey, or null if none was set.
     */
    public String getCacheKye() {
        return mCacheKey;
    }

    public int getFileType() {
        return mFileType;
    }

    public int getFromType() {
        return mFromType;
    }

    public ImageType getImageType() {
        return mImageType;
    }

    public RequestLevel getLowestPermittedRequestLevel() {
        return mLowestPermittedRequestLevel;
    }

    public Priority getPriority() {
        return mRequestPriority;
    }

    public synchronized RequestLevel getReachedLevel() {
        return mReachedLevel;
    }

    public boolean getRequestUseDnsParse() {
        return mRequestUseDnsParse;
    }

    public int getRequestedHeight() {
        return mRequestedHeight;
    }

    public int getRequestedWidth() {
        return mRequestedWidth;
    }

    /**
     * Builds the File from the path of mSourceFileUri on first call and caches it.
     * setSourceFileUri must run first, or this throws NullPointerException. Changing the Uri
     * afterwards does not refresh the cached File.
     */
    public synchronized File getSourceFile() {
        if (mSourceFile == null) {
            mSourceFile = new File(mSourceFileUri.getPath());
        }
        return mSourceFile;
    }

    public Uri getSourceFileUri() {
        return mSourceFileUri;
    }

    public Uri getSourceUri() {
        return mSourceUri;
    }

    public String getSourceUrl() {
        return mUrl;
    }

    public SpareBitmapSupplierCallback getSupplier() {
        return mSupplier;
    }

    /**
     * Same lazy caching as getSourceFile, based on mTargetFileUri. setTargetUri must be called
     * before this.
     */
    public synchronized File getTargetFile() {
        if (mTargetFile == null) {
            mTargetFile = new File(mTargetFileUri.getPath());
        }
        return mTargetFile;
    }

    public Uri getTargetUri() {
        return mTargetFileUri;
    }

    public boolean isDiskCacheEnabled() {
        return mIsDiskCacheEnabled;
    }

    public boolean isGifEnabled() {
        return mGifEnabled;
    }

    public boolean isJPEGLowQualityModeEnabled() {
        return mJPEGLowQualityModeEnabled;
    }

    public void setCacheKey(String key) {
        this.mCacheKey = key;
    }

    public void setFileType(int type) {
        this.mFileType = type;
    }

    public void setFromType(int type) {
        this.mFromType = type;
    }

    public void setGifEnabled(boolean enabled) {
        this.mGifEnabled = enabled;
    }

    public void setImageType(ImageType imageType) {
        this.mImageType = imageType;
    }

    public void setJPEGLowQualityModeEnabled(boolean enabled) {
        this.mJPEGLowQualityModeEnabled = enabled;
    }

    public synchronized void setReachedLevel(RequestLevel level) {
        mReachedLevel = level;
    }

    public void setRequestLevel(RequestLevel requestLevel) {
        mLowestPermittedRequestLevel = requestLevel;
    }

    public void setRequestUseDnsParse(boolean useDns) {
        this.mRequestUseDnsParse = useDns;
    }

    public void setRequestedHeight(int height) {
        this.mRequestedHeight = height;
    }

    public void setRequestedWidth(int width) {
        this.mRequestedWidth = width;
    }

    public void setSourceFileUri(Uri uri) {
        mSourceFileUri = uri;
    }

    public void setSupplier(SpareBitmapSupplierCallback cb) {
        this.mSupplier = cb;
    }

    public void setTargetUri(Uri uri) {
        mTargetFileUri = uri;
    }

    @Override
    public String toString() {
        // The source Uri is appended only when set. Requests built from a URL string or a supplier
        // print only the default object text.
        return super.toString() + (mSourceUri == null ? "" : mSourceUri);
    }

    public enum ImageType {
        THUMBNAIL,
        DEFAULT
    }


    /**
     * Values run from 1 for a full fetch up to 4 for the bitmap memory cache. getMax compares
     * these numbers.
     */
    public enum RequestLevel {
        FULL_FETCH(0x01),

        DISK_CACHE(0x02),

        ENCODED_MEMORY_CACHE(0x03),

        BITMAP_MEMORY_CACHE(0x04);

        int mValue;

        RequestLevel(int value) {
            mValue = value;
        }

        /**
         * Returns the level with the larger value. For example, getMax(DISK_CACHE,
         * BITMAP_MEMORY_CACHE) compares 2 with 4 and returns BITMAP_MEMORY_CACHE. A null argument
         * throws NullPointerException.
         */
        public static RequestLevel getMax(RequestLevel requestLevel1, RequestLevel requestLevel2) {
            return requestLevel1.getValue() > requestLevel2.getValue() ? requestLevel1 : requestLevel2;
        }

        public int getValue() {
            return mValue;
        }
    }


}
