package com.tencent.mtt.browser.download.engine.utils;

import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.core.DownloadException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

public class DownloadErrorUtils
{
    private static ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);

    /**
     * Maps an exception to a numeric download error code: a DownloadException keeps its own code,
     * known exception types get fixed codes, and anything else gets 2000 unless its message
     * matches a keyword.
     */
    public static int exp2ErrorCode(Exception e)
    {
        // This initial value is always overwritten by one of the branches below.
        int errorCode = 1025;

        String exMsg = e.getMessage();

        // Branch order matters where types overlap; for example, FileNotFoundException is checked
        // before the more general cases.
        if (e instanceof DownloadException)
        {
            DownloadException dlExp = (DownloadException) e;
            errorCode = dlExp.getErrorCode();
        }
        else if (e instanceof FileNotFoundException)
        {
            errorCode = 1044;
        }
        else if (e instanceof UnknownHostException)
        {
            errorCode = 1024;
        }
        else if (e instanceof SocketTimeoutException)
        {
            errorCode = 1025;
        }
        else if (e instanceof SSLException)
        {
            errorCode = 1026;
        }
        else if (e instanceof ConnectException)
        {
            errorCode = 1027;
        }
        else if (e instanceof MalformedURLException)
        {
            errorCode = 1028;
        }
        else if (e instanceof ClosedChannelException)
        {
            errorCode = 1043;
        }
        else if (e instanceof ProtocolException)
        {
            errorCode = 1053;
        }
        else
        {
            errorCode = 2000;

            if (TextUtils.isEmpty(exMsg) == false)
            {
                // The message is upper-cased so the keyword tests ignore case, and the first
                // matching keyword wins, in the order listed.
                String tmpMsg = exMsg.toUpperCase();

                if (tmpMsg.contains("OFFSET"))
                {
                    errorCode = 1029;
                }
                else if (tmpMsg.contains("ENOSPC") || tmpMsg.contains("NO SPACE LEFT"))
                {
                    errorCode = 1030;
                }
                else if (tmpMsg.contains("EROFS"))
                {
                    errorCode = 1032;
                }
                else if (tmpMsg.contains("ENOENT"))
                {
                    errorCode = 1031;
                }
                else if (tmpMsg.contains("EBUSY"))
                {
                    errorCode = 1033;
                }
                else if (tmpMsg.contains("EACCES") || tmpMsg.contains("PERMISSION DENIED"))
                {
                    errorCode = 1034;
                }
                else if (tmpMsg.contains("CONNECTION RESET") || tmpMsg.contains("ECONNRESET"))
                {
                    errorCode = 1035;
                }
                else if (tmpMsg.contains("ETIMEDOUT"))
                {
                    // A timeout seen only in the message text shares the code used for
                    // SocketTimeoutException.
                    errorCode = 1025;
                }
                else if (tmpMsg.contains("UNEXPECTED STATUS LINE"))
                {
                    errorCode = 1036;
                }
            }
        }

        return errorCode;
    }

    /**
     * The static buffer is shared, so the method is synchronized; reset clears the previous trace
     * before this one is written.
     */
    public synchronized static String extraErrorMessage(Exception e)
    {
        baos.reset();

        PrintStream ps = new PrintStream(baos);

        // The full stack trace, including causes, is captured as text using the platform default
        // charset.
        e.printStackTrace(ps);

        ps.flush();
        ps.close();

        return baos.toString();
    }
}
