package com.tencent.common.imagecache.imagepipeline.producers;

public interface ProducerContextCallbacks {
    /**
     * The request was cancelled.
     */
    void onCancellationRequested();
}
