package com.tencent.common.imagecache.imagepipeline.producers;

import com.tencent.common.imagecache.imagepipeline.request.ImageRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * One image request on its way through the producers, and whether it was cancelled.
 */
public class ProducerContext {
    private final ImageRequest mImageRequest;
    private final List<ProducerContextCallbacks> mCallbacks = new ArrayList<>();
    private boolean mIsCancelled;

    public ProducerContext(ImageRequest imageRequest) {
        mImageRequest = imageRequest;
    }

    public ImageRequest getImageRequest() {
        return mImageRequest;
    }

    /**
     * Callbacks added after the cancel are told at once.
     */
    public void addCallbacks(ProducerContextCallbacks callbacks) {
        boolean cancelled;
        synchronized (this) {
            mCallbacks.add(callbacks);
            cancelled = mIsCancelled;
        }
        if (cancelled) {
            callbacks.onCancellationRequested();
        }
    }

    /**
     * Tells the callbacks, the first time only.
     */
    public void cancel() {
        List<ProducerContextCallbacks> callbacks;
        synchronized (this) {
            if (mIsCancelled) {
                return;
            }
            mIsCancelled = true;
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (ProducerContextCallbacks c : callbacks) {
            c.onCancellationRequested();
        }
    }
}
