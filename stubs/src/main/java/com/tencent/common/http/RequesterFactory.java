/*
 * Stand-in for the http requester module of the larger program: hands out requests and
 * requesters, all of them backed by java.net.HttpURLConnection.
 */
package com.tencent.common.http;

public class RequesterFactory {
    public static MttRequestBase getMttRequestBase() {
        return new MttRequestBase();
    }

    /**
     * Type 1 asks for the program's alternative network stack; the stand-in has only one.
     */
    public static Requester getRequester(int type) {
        return new Requester();
    }
}
