/*
 * Stand-in for the http requester module of the larger program: status, headers and body of the
 * answer to one request.
 */
package com.tencent.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class MttResponse {
    private final HttpURLConnection connection;
    private final Integer statusCode;

    MttResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.statusCode = connection.getResponseCode();
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public String getLocation() {
        return connection.getHeaderField("Location");
    }

    public Map<String, List<String>> getRspHeaderMaps() {
        return connection.getHeaderFields();
    }

    /**
     * The body of an error answer comes from the error stream; null when there is none.
     */
    public MttInputStream getInputStream() throws IOException {
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return in == null ? null : new MttInputStream(in);
    }
}
