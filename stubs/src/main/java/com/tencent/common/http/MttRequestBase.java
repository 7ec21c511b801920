/*
 * Stand-in for the http requester module of the larger program: one request's URL, method,
 * headers, body, timeouts and hooks, as Requester sends it.
 */
package com.tencent.common.http;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

public class MttRequestBase {
    public static final byte REQUEST_METHOD_GET = 0;
    public static final byte REQUEST_METHOD_POST = 1;
    public static final byte REQUEST_METHOD_HEAD = 2;

    public interface IRequestInterceptor {
        void onHeaderIntercept(MttRequestBase request, Map<String, String> headers);
    }

    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    private byte method = REQUEST_METHOD_GET;
    private byte requestType;
    private String postData;
    private int connectTimeout;
    private int readTimeout;
    private HostnameVerifier hostVerifier;
    private IRequestInterceptor requestInterceptor;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(byte method) {
        this.method = method;
    }

    public byte getMethod() {
        return method;
    }

    public void setRequestType(byte requestType) {
        this.requestType = requestType;
    }

    public byte getRequestType() {
        return requestType;
    }

    public void addHeader(String field, String value) {
        headers.put(field, value);
    }

    public void removeHeader(String field) {
        headers.remove(field);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setCookie(String cookie) {
        addHeader("Cookie", cookie);
    }

    public void setReferer(String referer) {
        addHeader("Referer", referer);
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getPostData() {
        return postData;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setHostVerifier(HostnameVerifier hostVerifier) {
        this.hostVerifier = hostVerifier;
    }

    public HostnameVerifier getHostVerifier() {
        return hostVerifier;
    }

    public void setRequestInterceptor(IRequestInterceptor requestInterceptor) {
        this.requestInterceptor = requestInterceptor;
    }

    public IRequestInterceptor getRequestInterceptor() {
        return requestInterceptor;
    }
}
