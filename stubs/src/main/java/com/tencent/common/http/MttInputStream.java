/*
 * Stand-in for the http requester module of the larger program: the body of an answer.
 */
package com.tencent.common.http;

import java.io.FilterInputStream;
import java.io.InputStream;

public class MttInputStream extends FilterInputStream {
    public MttInputStream(InputStream in) {
        super(in);
    }
}
