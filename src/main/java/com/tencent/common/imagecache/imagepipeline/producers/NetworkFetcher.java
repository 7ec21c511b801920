package com.tencent.common.imagecache.imagepipeline.producers;

import com.tencent.common.imagecache.imagepipeline.memory.PooledByteBuffer;
import com.tencent.common.imagecache.support.CloseableReference;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the bytes of an image from the network.
 */
public abstract class NetworkFetcher<F extends FetchState> {
    public interface Callback {
        /**
         * @param totalLength the body's length, -1 when unknown
         */
        void onResponse(InputStream response, int totalLength) throws IOException;

        void onFailure(Throwable throwable);

        void onCancellation();
    }

    public abstract F createFetchState(Consumer<CloseableReference<PooledByteBuffer>> consumer, ProducerContext context);

    public abstract void fetch(F fetchState, Callback callback);
}
