/*
 * Resolves one domain to an IPv4 address over HTTPS by asking a DNS JSON endpoint that is reached
 * by bare IP, and asks the second endpoint when the first yields nothing. startResolve gets a
 * Requester from the factory if it has none, then calls requestDns once per server URL. requestDns
 * builds the request, checks for HTTP 200, reads the body through readBody and hands it to
 * parseAnswer, which turns the first usable A record into a DnsResult. The requester field is
 * shared by both attempts and by cancelResolve, which closes it when a cancel is asked for.
 * requestDns and parseAnswer report every failure as a null result rather than throwing.
 */
package com.tencent.mtt.browser.download.engine.dns;

import android.text.TextUtils;

import com.tencent.common.http.MttInputStream;
import com.tencent.common.http.MttRequestBase;
import com.tencent.common.http.MttResponse;
import com.tencent.common.http.Requester;
import com.tencent.common.http.RequesterFactory;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.browser.download.engine.network.IDownloadNetworkPolicy;
import com.tencent.mtt.browser.download.engine.utils.DLogger;

import java.io.ByteArrayOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudflareDnsRequest implements IDnsRequest
{
    private final String domain;
    /**
     * Null until the first startResolve, and kept for later resolves of this instance.
     */
    private Requester requester;
    private final IDownloadNetworkPolicy networkPolicy;

    /**
     * Each template gets the domain at %s through String.format; the entry at index 0 is always
     * tried first, and the one at index 1 only after a null result.
     */
    private static final String[] DNS_URLS = {
            "https://1.0.0.1/dns-query?name=%s&type=A",
            "https://1.1.1.1/dns-query?name=%s&type=A"
    };

    CloudflareDnsRequest(String domain, IDownloadNetworkPolicy policy)
    {
        this.domain = domain;
        this.networkPolicy = policy;
    }

    @Override
    public void cancelResolve()
    {
        // A cancel that comes before any resolve finds no requester and does nothing.
        if (requester != null)
        {
            DLogger.d("QB_DOWN::CFDnsREQ", "[CANCEL_RESOLVE] domain=["
                    + domain + "]");

            requester.close();
        }
    }

    @Override
    public DnsResult startResolve()
    {
        if (requester == null)
        {
            requester = RequesterFactory.getRequester(0);
        }

        DLogger.d("QB_DOWN::CFDnsREQ",
                "[START_RESOLVE] domain=[" + domain + "]");

        DnsResult dnsResult = requestDns(DNS_URLS[0], domain, requester);

        // A null here covers a non-200 status, an empty body, a non-zero DNS status, no usable A
        // record and any exception thrown inside requestDns; each of these sends the query to the
        // second server.
        if (dnsResult == null)
        {
            // try other DNS server
            dnsResult = requestDns(DNS_URLS[1], domain, requester);
        }

        DLogger.d("QB_DOWN::CFDnsREQ", "[RESOLVE_RST] result=[" + dnsResult + "]");

        return dnsResult;
    }

    /**
     * Expects the DNS JSON form, with a top-level Status and an Answer array of records holding
     * type, TTL and data. Returns the first record with type 1, a positive TTL and an IP literal
     * in data. For example, an answer list with a record of another type followed by an A record
     * with TTL 300 gives the A record with ttl 300. Malformed JSON or no qualifying record gives
     * null.
     */
    private DnsResult parseAnswer(String str)
    {
        DnsResult result = null;

        try
        {
            JSONObject jsonObject = new JSONObject(str);

            // check Status
            int status = jsonObject.optInt("Status", -1);

            // Status 0 is the DNS no-error code; any other value gives null, and so does a missing
            // field, which defaults to -1.
            if (status != 0)
            {
                return result;
            }

            // parse Answer section
            JSONArray answerArray = jsonObject.optJSONArray("Answer");

            if (answerArray == null || answerArray.length() < 1)
            {
                return result;
            }

            int answerCount = answerArray.length();

            for (int i = 0; i < answerCount; i++)
            {
                // getJSONObject throws JSONException when an element is not an object, and that
                // ends the whole parse with null instead of skipping the element.
                JSONObject eleJSONObject = answerArray.getJSONObject(i);

                if (eleJSONObject == null)
                {
                    continue;
                }

                // check record type
                int recordType = eleJSONObject.optInt("type", -1);

                if (recordType != 1) // only handle A record
                {
                    continue;
                }

                // optInt reads the TTL as an int that is then widened to long; a missing or
                // non-numeric TTL becomes 0, and the check below skips that record.
                long ttl = eleJSONObject.optInt("TTL", 0);

                String recordData = eleJSONObject.optString("data");

                if (ttl > 0 && UrlUtils.isIpUrl(recordData))
                {
                    // The network type is read from the policy at the moment the answer is parsed
                    // and stored together with the address and TTL.
                    return new DnsResult(true, recordData, domain, networkPolicy.getNetworkType(), ttl);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Makes one HTTPS GET to one server, with 3-second connect and read timeouts, and returns the
     * parsed result or null. The requester passed in is closed in the finally block whatever the
     * outcome.
     */
    private DnsResult requestDns(String dnsUrl, String domain,
                                 Requester requester)
    {
        DnsResult result = null;

        String finalURL = String.format(dnsUrl, domain);

        MttRequestBase request = RequesterFactory.getMttRequestBase();

        request.setConnectTimeout(3000);
        request.setReadTimeout(3000);
        // no-store keeps caches from holding the reply, and the Accept type asks for the JSON
        // answer form that parseAnswer reads.
        request.addHeader("Cache-Control", "no-store");
        request.addHeader("Accept", "application/dns-json");
        request.setUrl(finalURL);
        // The servers are reached by bare IP, so the verifier accepts only those two literal
        // hostnames, and only when the certificate also names that address.
        request.setHostVerifier(new HostnameVerifier()
        {

            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return ("1.1.1.1".equalsIgnoreCase(hostname) || "1.0.0.1".equalsIgnoreCase(hostname))
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        DLogger.d("QB_DOWN::CFDnsREQ", "[DNS_RESOLVE] url=[" + finalURL + "]");

        try
        {
            MttResponse response = requester.execute(request);

            if (response != null)
            {
                Integer statusCode = response.getStatusCode();

                DLogger.d("QB_DOWN::CFDnsREQ", "[RESOLVE_SC] statusCode=["
                        + statusCode + "]");

                // getStatusCode returns an Integer, so it is checked for null before it is unboxed
                // for the comparison.
                if (statusCode != null && statusCode == 200)
                {
                    String responseString = readBody(response);

                    DLogger.d("QB_DOWN::CFDnsREQ", "[RESOLVE_RSP] responseString=["
                            + responseString + "]");

                    // isEmpty also catches the null that readBody returns when the response has no
                    // input stream.
                    if (!TextUtils.isEmpty(responseString))
                    {
                        result = parseAnswer(responseString);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            requester.close();
        }

        return result;
    }

    /**
     * Reads the whole body into memory in 4 KB chunks and decodes it as UTF-8, or returns null
     * when there is no input stream. Read errors go back to requestDns, which catches them.
     */
    private String readBody(MttResponse response) throws Exception
    {
        String str = null;

        MttInputStream inputStream = response.getInputStream();

        if (inputStream != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

            byte[] buffer = new byte[4096];
            int size = -1;

            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, size);
            }

            str = baos.toString("utf-8");
        }

        return str;
    }
}
