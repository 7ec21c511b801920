/*
 * Stand-in for the URL utilities of the larger program, handing on to android.webkit.URLUtil and
 * android.util.Patterns.
 */
package com.tencent.common.utils;

import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

public class UrlUtils {
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url);
    }

    public static boolean isHttpsUrl(String url) {
        return URLUtil.isHttpsUrl(url);
    }

    /**
     * True for an IP address, or for a URL whose host is one.
     */
    public static boolean isIpUrl(String url) {
        if (url == null) {
            return false;
        }
        String host = url.contains("://") ? Uri.parse(url).getHost() : url;
        return host != null && Patterns.IP_ADDRESS.matcher(host).matches();
    }
}
