/*
 * Turns exceptions into numeric download error codes, and into full stack-trace text for reports.
 * exp2ErrorCode checks exception types first. Only when none of them matches does it search the
 * upper-cased message for errno names and phrases, and the first keyword found decides the code.
 * extraErrorMessage renders a stack trace into one shared static buffer, which is why it is
 * synchronized.
 */
package com.tencent.mtt.browser.download.engine.utils;

import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.DownloadConst.ErrCode;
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
    /**
     * Shared by every extraErrorMessage call and reset at the start of each one. 8192 is only the
     * starting capacity; the stream grows to fit longer traces.
     */
    private static ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);

    /**
     * Maps an exception to a numeric download error code: a DownloadException keeps its own code,
     * known exception types get fixed codes, and anything else gets ERR_OTHER unless its message
     * matches a keyword.
     */
    public static int exp2ErrorCode(Exception e)
    {
        int errorCode = ErrCode.ERR_TIMEOUT;

        // May be null; it is read only in the last branch, after the empty check.
        String exMsg = e.getMessage();

        if (e instanceof DownloadException)
        {
            errorCode = ((DownloadException) e).getErrorCode();
        }
        else if (e instanceof FileNotFoundException)
        {
            errorCode = ErrCode.ERR_FILE_NOT_FOUND;
        }
        else if (e instanceof UnknownHostException)
        {
            errorCode = ErrCode.ERR_UNKNOWN_HOST;
        }
        else if (e instanceof SocketTimeoutException)
        {
            errorCode = ErrCode.ERR_TIMEOUT;
        }
        else if (e instanceof SSLException)
        {
            errorCode = ErrCode.ERR_SSL_EXCEPTION;
        }
        else if (e instanceof ConnectException)
        {
            errorCode = ErrCode.ERR_SERVER_REFUSE;
        }
        else if (e instanceof MalformedURLException)
        {
            errorCode = ErrCode.ERR_NON_HTTP_REQUEST;
        }
        else if (e instanceof ClosedChannelException)
        {
            errorCode = ErrCode.ERR_FILE_CHANNEL_CLOSE;
        }
        else if (e instanceof ProtocolException)
        {
            errorCode = ErrCode.ERR_PROTOCOL_ERR;
        }
        else
        {
            errorCode = ErrCode.ERR_OTHER;

            // For example, an IOException whose message reads "write failed: ENOSPC (No space left
            // on device)" upper-cases to text that contains ENOSPC and maps to ERR_NO_SPACE. The
            // checks run in order, so a message that holds both OFFSET and ENOSPC gives
            // ERR_OFFSET_ERR.
            if (TextUtils.isEmpty(exMsg) == false)
            {
                String tmpMsg = exMsg.toUpperCase();

                if (tmpMsg.contains("OFFSET"))
                {
                    errorCode = ErrCode.ERR_OFFSET_ERR;
                }
                else if (tmpMsg.contains("ENOSPC") || tmpMsg.contains("NO SPACE LEFT"))
                {
                    errorCode = ErrCode.ERR_NO_SPACE;
                }
                else if (tmpMsg.contains("EROFS"))
                {
                    errorCode = ErrCode.ERR_READ_ONLY_SYS;
                }
                else if (tmpMsg.contains("ENOENT"))
                {
                    errorCode = ErrCode.ERR_NO_FILE;
                }
                else if (tmpMsg.contains("EBUSY"))
                {
                    errorCode = ErrCode.ERR_DEVICE_BUSY;
                }
                else if (tmpMsg.contains("EACCES") || tmpMsg.contains("PERMISSION DENIED"))
                {
                    errorCode = ErrCode.ERR_ACCESS_DENY;
                }
                else if (tmpMsg.contains("CONNECTION RESET") || tmpMsg.contains("ECONNRESET"))
                {
                    errorCode = ErrCode.ERR_CONN_RST;
                }
                else if (tmpMsg.contains("ETIMEDOUT"))
                {
                    errorCode = ErrCode.ERR_TIMEOUT;
                }
                else if (tmpMsg.contains("UNEXPECTED STATUS LINE"))
                {
                    errorCode = ErrCode.ERR_NO_STATUS_RET;
                }
            }
        }

        return errorCode;
    }

    /**
     * Prints the full stack trace, causes included, into the shared buffer and returns it decoded
     * with the platform default charset. Being synchronized keeps two threads from resetting and
     * writing the buffer at the same time.
     */
    public synchronized static String extraErrorMessage(Exception e)
    {
        baos.reset();

        PrintStream ps = new PrintStream(baos);

        e.printStackTrace(ps);

        ps.flush();
        // Closing the PrintStream also closes baos, which has no effect on a
        // ByteArrayOutputStream, so the buffer stays usable for later calls.
        ps.close();

        return baos.toString();
    }
}
