/*
 * Stand-in for the context holder of the larger program: the host sets the application context
 * once, and the library reads it.
 */
package com.tencent.mtt;

import android.content.Context;

public class ContextHolder {
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
