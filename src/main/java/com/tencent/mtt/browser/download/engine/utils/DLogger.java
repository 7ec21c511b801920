/*
 * Static pass-throughs to android.util.Log at debug, warning and error levels; tag and message go
 * through unchanged.
 */
package com.tencent.mtt.browser.download.engine.utils;

import android.util.Log;

/**
 * The engine's log, over android.util.Log.
 */
public class DLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
