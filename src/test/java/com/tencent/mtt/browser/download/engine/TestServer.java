package com.tencent.mtt.browser.download.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves byte arrays with ranges and ETags, sends
 * redirects and errors, and records every request.
 */
public class TestServer {
    /**
     * One request as the server saw it.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            // Keeps the query as well, which requestsTo's prefix match also covers.
            path = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /**
         * HttpExchange headers store names with only the first letter upper case, which is why
         * sendData asks for "If-match"; only the first value is returned.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /**
     * What a path answers.
     */
    public static class Resource {
        byte[] data;
        String etag;
        boolean noLength;
        boolean noRanges;
        String disposition;
        String redirect;
        /**
         * 0 means range requests are answered normally.
         */
        int rangeStatus;
        /**
         * Milliseconds to wait after each chunk of the body.
         */
        volatile long delayPerChunk;
        /**
         * This many answers end after half their body.
         */
        volatile int cutOffTimes;

        public Resource data(byte[] data, String etag) {
            this.data = data;
            this.etag = etag;
            return this;
        }

        public Resource noLength() {
            noLength = true;
            return this;
        }

        public Resource noRanges() {
            noRanges = true;
            return this;
        }

        public Resource disposition(String disposition) {
            this.disposition = disposition;
            return this;
        }

        public Resource redirect(String location) {
            redirect = location;
            return this;
        }

        /**
         * Answers range requests with this status.
         */
        public Resource rangeStatus(int status) {
            rangeStatus = status;
            return this;
        }

        public Resource slow(long delayPerChunk) {
            this.delayPerChunk = delayPerChunk;
            return this;
        }

        public Resource cutOff(int times) {
            cutOffTimes = times;
            return this;
        }
    }

    /**
     * Body is written in 16 KiB chunks, with one delay after each: a 40 KiB body goes out as 16,
     * 16 and 8 KiB with three delays.
     */
    private static final int CHUNK = 16 * 1024;

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; port() reads the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static byte[] randomBytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public Resource serve(String path, Resource resource) {
        resources.put(path, resource);
        return resource;
    }

    public Resource serve(String path, byte[] data) {
        // A strong quoted tag from the path's hash and the length, so the same path and length
        // give the same tag even with other bytes.
        return serve(path, new Resource().data(data, "\"" + path.hashCode() + "-" + data.length + "\""));
    }

    public List<Request> requestsTo(String path) {
        List<Request> list = new CopyOnWriteArrayList<>();
        for (Request request : requests) {
            // A prefix match: "/a" also matches "/ab" and "/a?x".
            if (request.path.startsWith(path)) {
                list.add(request);
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        Request request = new Request(exchange, body.toString("UTF-8"));
        requests.add(request);
        // getPath drops the query, so "/x.bin?v=1" is answered by "/x.bin".
        Resource resource = resources.get(exchange.getRequestURI().getPath());
        try {
            if (resource == null) {
                // A length of -1 sends no body.
                send(exchange, 404, -1);
            } else if (resource.redirect != null) {
                exchange.getResponseHeaders().set("Location", resource.redirect);
                send(exchange, 302, -1);
            } else {
                sendData(exchange, request, resource);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, long length) throws IOException {
        exchange.sendResponseHeaders(status, length);
    }

    private void sendData(HttpExchange exchange, Request request, Resource resource) throws IOException {
        byte[] data = resource.data;
        String range = request.header("Range");
        String ifMatch = request.header("If-match");
        if (resource.etag != null) {
            exchange.getResponseHeaders().set("ETag", resource.etag);
        }
        if (resource.disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", resource.disposition);
        }
        int start = 0;
        int end = data.length;
        int status = 200;
        // With noRanges the Range header is ignored and the whole body goes out as 200.
        if (range != null && !resource.noRanges) {
            // If-Match compares strongly: a weak tag matches nothing.
            boolean matches = ifMatch == null || ifMatch.equals(resource.etag) && !ifMatch.startsWith("W/");
            if (!matches || resource.rangeStatus != 0) {
                // A set rangeStatus wins even when the tag matches; a mismatch alone gives 412.
                send(exchange, resource.rangeStatus != 0 ? resource.rangeStatus : 412, -1);
                return;
            }
            // Parses only "bytes=start-end" with both numbers; the end is inclusive, so
            // "bytes=100-199" of 1000 bytes gives start 100, end 200 and Content-Range "bytes
            // 100-199/1000".
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0]);
            end = Integer.parseInt(bounds[1]) + 1;
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + data.length);
        }
        // Each answer uses up one cut-off: with 2, the first two answers are cut.
        boolean cutOff = resource.cutOffTimes > 0;
        if (cutOff) {
            resource.cutOffTimes--;
        }
        // A length of 0 makes HttpServer send the body chunked without Content-Length.
        exchange.sendResponseHeaders(status, resource.noLength ? 0 : end - start);
        // A cut answer stops halfway: range 100..200 ends at 150.
        int last = cutOff ? start + (end - start) / 2 : end;
        OutputStream out = exchange.getResponseBody();
        for (int pos = start; pos < last; pos += CHUNK) {
            out.write(data, pos, Math.min(CHUNK, last - pos));
            out.flush();
            if (resource.delayPerChunk > 0) {
                try {
                    Thread.sleep(resource.delayPerChunk);
                } catch (InterruptedException e) {
                    // Interruption stops writing; handle still closes the exchange.
                    return;
                }
            }
        }
        if (cutOff) {
            // Throwing makes handle close the exchange with the body incomplete.
            throw new IOException("cut off");
        }
    }
}
