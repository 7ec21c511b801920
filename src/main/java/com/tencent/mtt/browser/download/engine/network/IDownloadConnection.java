package com.tencent.mtt.browser.download.engine.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request of a download and its answer.
 */
public interface IDownloadConnection {
    interface IResponse {
        InputStream getInputStream() throws IOException;

        String getRedirectLocation();

        int getResponseCode();

        String getResponseHeader(String name);

        Map<String, List<String>> getResponseHeaders();
    }

    /**
     * Called with the connection just before its request is sent, to change its headers.
     */
    interface IRequestInterceptor {
        void onHeaderIntercept(IDownloadConnection connection);
    }

    void addHeader(String field, String value);

    void removeHeader(String field);

    Map<String, String> getRequestHeaders();

    String getUrl();

    /**
     * Null when there was no answer.
     */
    IResponse execute() throws Exception;

    void release();

    void setConnectTimeout(int timeoutMillis);

    void setReadTimeout(int timeoutMillis);

    void setCookie(String cookie);

    void setReferer(String referer);

    void setPostData(String postData);

    void setRequestInterceptor(IRequestInterceptor interceptor);

    /**
     * GET, POST or HEAD; false for any other.
     */
    boolean setRequestMethod(String method);
}
