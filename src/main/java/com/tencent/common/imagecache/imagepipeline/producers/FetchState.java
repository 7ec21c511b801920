package com.tencent.common.imagecache.imagepipeline.producers;

import android.net.Uri;

import com.tencent.common.imagecache.imagepipeline.memory.PooledByteBuffer;
import com.tencent.common.imagecache.imagepipeline.request.ImageRequest;
import com.tencent.common.imagecache.support.CloseableReference;

/**
 * The state of one network fetch: its consumer and its producer context.
 */
public class FetchState {
    private final Consumer<CloseableReference<PooledByteBuffer>> mConsumer;
    private final ProducerContext mContext;

    public FetchState(Consumer<CloseableReference<PooledByteBuffer>> consumer, ProducerContext context) {
        mConsumer = consumer;
        mContext = context;
    }

    public Consumer<CloseableReference<PooledByteBuffer>> getConsumer() {
        return mConsumer;
    }

    public ProducerContext getContext() {
        return mContext;
    }

    /**
     * The request's source Uri, or its URL string for a request made from one.
     */
    public Uri getUri() {
        ImageRequest request = mContext.getImageRequest();
        return request.getSourceUri() != null ? request.getSourceUri() : Uri.parse(request.getSourceUrl());
    }
}
