/*
 * Wraps one HTTP download request behind IDownloadConnection: the constructor builds the
 * MttRequestBase and chooses the Requester that will send it. The header, cookie, method, post
 * data and referer setters write into the request, while the timeout setters and cookie saving act
 * on the requester. Any setting made after execute has no effect on that call. execute sends the
 * request and adapts the MttResponse into an IResponse whose methods read straight through to it.
 * release closes the requester and clears the request interceptor.
 */
package com.tencent.mtt.browser.download.engine.network;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.common.http.MttRequestBase;
import com.tencent.common.http.MttResponse;
import com.tencent.common.http.Requester;
import com.tencent.common.http.RequesterFactory;
import com.tencent.mtt.browser.download.engine.utils.DLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class DownloadConnection implements IDownloadConnection
{
    private final MttRequestBase request;
    private final Requester requester;
    /**
     * Holds the URL exactly as it was passed in. The encoded form built in the constructor goes
     * only into request, so getUrl returns the unencoded original.
     */
    private final String url;

    /**
     * The constructor parameter shadows the field, so the reassignment of url below changes only
     * the local copy. Any exception inside the try leaves the flag as it stood. For example, a URL
     * that new URL cannot parse gets requester 0 and keeps its raw form in the request.
     */
    public DownloadConnection(String url)
    {
        this.url = url;
        request = RequesterFactory.getMttRequestBase();
        request.setRequestType((byte) 104);
        request.setUrl(url);

        boolean invalidHostUsingNative = false;

        try
        {
            String host = new URL(url).getHost();

            if (!TextUtils.isEmpty(host))
            {
                // hosts containing both '_' and ' ' use the alternative requester
                invalidHostUsingNative = (host.contains("_") && host.contains(" "));
            }

            // When the URL contains a space, the whole URL is encoded and ':', '/', '?', '&', '='
            // and '%' are restored; for example, "a b?x=%41" becomes "a%20b?x=%41". The local url
            // is reassigned here, so the API 19 check below sees the encoded form.
            if (!TextUtils.isEmpty(url) && url.contains(" "))
            {
                // '%' is restored last, so an escape that the URL already held comes back as it was.
                url = URLEncoder.encode(url, "utf-8").replaceAll("\\+", "%20").replaceAll("%3A", ":").replaceAll("%2F", "/")
                        .replaceAll("%3F", "?").replaceAll("%26", "&").replaceAll("%3D", "=").replaceAll("%25", "%");

                // Replaces the raw URL set earlier, so the request goes out with the encoded form.
                request.setUrl(url);
            }

            // on API 19, non-https URLs also use the alternative requester
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !url.startsWith("https")) {
                invalidHostUsingNative = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Chosen once here. execute, both timeout setters, setCookie and release all act on this
        // same requester.
        requester = RequesterFactory
                .getRequester(invalidHostUsingNative ? 1 : 0);
    }

    @Override
    public void addHeader(String field, String newValue)
    {
        request.addHeader(field, newValue);
    }

    @Override
    public IResponse execute() throws Exception
    {
        DLogger.d("QB_DOWN::DownConn", "connection [EXECUTE]");

        // Returns null when the requester gives back no response, so callers must handle a null
        // IResponse as well as thrown exceptions.
        final MttResponse response = requester.execute(request);

        if (response == null)
        {
            return null;
        }

        // The anonymous IResponse keeps the MttResponse and reads each value from it only when
        // asked.
        return new IResponse()
        {
            @Override
            public InputStream getInputStream() throws IOException
            {
                return response.getInputStream();
            }

            @Override
            public String getRedirectLocation()
            {
                return response.getLocation();
            }

            @Override
            public int getResponseCode()
            {
                return response.getStatusCode();
            }

            @Override
            public String getResponseHeader(String name)
            {
                return response.getHeaderField(name);
            }

            @Override
            public Map<String, List<String>> getResponseHeaders()
            {
                return response.getRspHeaderMaps();
            }
        };
    }

    @Override
    public Map<String, String> getRequestHeaders()
    {
        return request.getHeaders();
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public void release()
    {
        // Closes the requester first, then detaches the interceptor so the request no longer
        // points to the wrapper built in setRequestInterceptor.
        requester.close();

        request.setRequestInterceptor(null);

        DLogger.d("QB_DOWN::DownConn", "connection [CLOSE]");
    }

    @Override
    public void removeHeader(String field)
    {
        request.removeHeader(field);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis)
    {
        requester.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setCookie(String cookie)
    {
        // The switch below stays off on the shared requester for the rest of this connection;
        // nothing in this class turns it back on.
        request.setCookie(cookie);

        // 设置自定义cookie时，不自动保存本地cookie
        requester.setCookieEnable(false);
    }

    @Override
    public void setPostData(String postData)
    {
        request.setPostData(postData);
    }

    @Override
    public void setReadTimeout(int timeoutMillis)
    {
        requester.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setReferer(String referer)
    {
        request.setReferer(referer);
    }

    @Override
    public void setRequestInterceptor(final IRequestInterceptor interceptor)
    {
        // A null interceptor is ignored, so any interceptor set earlier stays in place; only
        // release clears it.
        if (interceptor != null)
        {
            request.setRequestInterceptor(new MttRequestBase.IRequestInterceptor()
            {
                @Override
                public void onHeaderIntercept(MttRequestBase mttRequestBase, Map<String, String> map)
                {
                    // The header map from the request is not passed on; the callback gets this
                    // connection instead.
                    interceptor.onHeaderIntercept(DownloadConnection.this);
                }
            });
        }
    }

    @Override
    public boolean setRequestMethod(String method)
    {
        boolean result = true;

        if ("GET".equals(method))
        {
            request.setMethod(MttRequestBase.REQUEST_METHOD_GET);
        }
        else if ("POST".equals(method))
        {
            request.setMethod(MttRequestBase.REQUEST_METHOD_POST);
        }
        else if ("HEAD".equals(method))
        {
            request.setMethod(MttRequestBase.REQUEST_METHOD_HEAD);
        }
        else
        {
            result = false;
        }

        return result;
    }
}
