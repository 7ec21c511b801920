/*
 * Stand-in for the picture task of the larger program: GETs one picture through the requester
 * stand-in and hands a 2xx body to onResponse.
 */
package com.tencent.mtt.base.task;

import com.tencent.common.http.MttRequestBase;
import com.tencent.common.http.MttResponse;
import com.tencent.common.http.Requester;
import com.tencent.common.http.RequesterFactory;

import java.io.InputStream;

public class PictureTask extends Task {
    /**
     * The error code of a task that failed without an HTTP answer.
     */
    public static final int ERROR_EXCEPTION = -1;

    public Throwable mThrowable;
    public int mErrorCode;
    public Integer mStatusCode;

    private final MttRequestBase mRequest = RequesterFactory.getMttRequestBase();

    /**
     * @param noCache asks caches on the way not to answer for the server
     * @param referer sent as the Referer header when not null
     * @param requestType the requester's type of request
     */
    public PictureTask(String url, TaskObserver observer, boolean noCache, String referer, byte requestType) {
        super(observer);
        mRequest.setUrl(url);
        mRequest.setRequestType(requestType);
        if (noCache) {
            mRequest.addHeader("Cache-Control", "no-cache");
        }
        if (referer != null) {
            mRequest.setReferer(referer);
        }
        mObserver.onTaskCreated(this);
    }

    public void setConnectionClose() {
        mRequest.addHeader("Connection", "close");
    }

    /**
     * Receives the body of a 2xx answer; true when it was taken.
     */
    protected boolean onResponse(InputStream inputStream) throws Exception {
        return true;
    }

    @Override
    public void run() {
        mObserver.onTaskStarted(this);
        Requester requester = RequesterFactory.getRequester(0);
        try {
            MttResponse response = requester.execute(mRequest);
            mStatusCode = response.getStatusCode();
            if (mStatusCode >= 200 && mStatusCode < 300) {
                try (InputStream in = response.getInputStream()) {
                    if (onResponse(in)) {
                        mObserver.onTaskCompleted(this);
                        return;
                    }
                }
            }
            // An HTTP failure has its status as its error code.
            mErrorCode = mStatusCode;
        } catch (Throwable e) {
            mThrowable = e;
            mErrorCode = ERROR_EXCEPTION;
        } finally {
            requester.close();
        }
        mObserver.onTaskFailed(this);
    }
}
