/*
 * Stand-in for the http requester module of the larger program: sends one MttRequestBase over
 * java.net.HttpURLConnection. Redirects are not followed; the caller follows them.
 *
 * The system property "mtt.http.hosts" points hosts named in the code at this machine: a comma
 * separated list of host=origin, for instance 1.0.0.1=http://127.0.0.1:8053. A request to such a
 * host goes to the origin instead, with the path and query kept.
 */
package com.tencent.common.http;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Requester {
    public static final String HOSTS_PROPERTY = "mtt.http.hosts";

    private static final String[] METHODS = {"GET", "POST", "HEAD"};

    private volatile HttpURLConnection connection;
    private int connectTimeout;
    private int readTimeout;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * The stand-in keeps no cookie store of its own, so there is nothing to turn off: only the
     * request's Cookie header is sent.
     */
    public void setCookieEnable(boolean enable) {
    }

    public MttResponse execute(MttRequestBase request) throws Exception {
        MttRequestBase.IRequestInterceptor interceptor = request.getRequestInterceptor();
        if (interceptor != null) {
            interceptor.onHeaderIntercept(request, request.getHeaders());
        }
        HttpURLConnection conn = (HttpURLConnection) mapHost(new URL(request.getUrl())).openConnection();
        connection = conn;
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(connectTimeout > 0 ? connectTimeout : request.getConnectTimeout());
        conn.setReadTimeout(readTimeout > 0 ? readTimeout : request.getReadTimeout());
        if (conn instanceof HttpsURLConnection && request.getHostVerifier() != null) {
            ((HttpsURLConnection) conn).setHostnameVerifier(request.getHostVerifier());
        }
        conn.setRequestMethod(METHODS[request.getMethod()]);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        String postData = request.getPostData();
        if (request.getMethod() == MttRequestBase.REQUEST_METHOD_POST && postData != null) {
            byte[] body = postData.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return new MttResponse(conn);
    }

    public void close() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static URL mapHost(URL url) throws Exception {
        String hosts = System.getProperty(HOSTS_PROPERTY, "");
        for (String entry : hosts.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(url.getHost())) {
                return new URL(new URL(entry.substring(eq + 1).trim()), url.getFile());
            }
        }
        return url;
    }
}
