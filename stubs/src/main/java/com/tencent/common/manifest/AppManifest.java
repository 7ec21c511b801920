/*
 * Stand-in for the extension registry of the larger program: implementations are registered as
 * java.util.ServiceLoader services (META-INF/services/<interface name>).
 */
package com.tencent.common.manifest;

import java.util.Iterator;
import java.util.ServiceLoader;

public class AppManifest {
    private static final AppManifest INSTANCE = new AppManifest();

    public static AppManifest getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the first registered implementation of the interface, or null when none is
     * registered. The stand-in has no filters, so the second argument is not read.
     */
    public <T> T queryExtension(Class<T> type, Object filter) {
        Iterator<T> iterator = ServiceLoader.load(type).iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}
