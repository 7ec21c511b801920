/*
 * A process-wide singleton, created eagerly when the class loads, that exposes one shared
 * ImagePipelineConfig through its public field.
 */
package com.tencent.common.imagecache.imagepipeline.core;

/**
 * Holds the process's image pipeline config.
 */
public class ImagePipelineFactory {
    private static final ImagePipelineFactory INSTANCE = new ImagePipelineFactory();

    public final ImagePipelineConfig mConfig = new ImagePipelineConfig();

    public static ImagePipelineFactory getInstance() {
        return INSTANCE;
    }
}
