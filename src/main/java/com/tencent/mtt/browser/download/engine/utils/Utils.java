/*
 * Static helpers for the download engine. They build task ids and temporary file names, and format
 * SQL IN clauses, file-state reports and retry URL lists. Others parse response headers such as
 * Content-Length, Content-Type and Accept-Ranges, convert string maps to and from a JSON array,
 * and rewrite a URL's host. Most of them return null, an empty string or -1 on empty or bad input
 * instead of throwing; removeTaskFile is the only method that declares Exception. now is the clock
 * that DownloadRunPath uses for its timestamps.
 */
package com.tencent.mtt.browser.download.engine.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.browser.download.engine.DownloadConst;
import com.tencent.mtt.browser.download.engine.DownloadTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Hashes the string's bytes, taken in the platform default charset, and returns 32 lower-case
     * hex digits. Null input or any digest failure gives null.
     */
    private static String md5Hex(String url)
    {
        String md5Hex = null;

        if (url != null)
        {
            try
            {
                byte[] bytes = url.getBytes();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(bytes);
                byte[] digest = md5.digest();
                md5Hex = bytesToHex(digest);

            }
            catch (Exception e)
            {
                md5Hex = null;
            }
        }

        return md5Hex;
    }

    private static String bytesToHex(byte[] buf)
    {
        String ret = null;

        if (buf != null && buf.length > 0)
        {
            StringBuilder builder = new StringBuilder(buf.length * 2);

            for (int i = 0; i < buf.length; i++)
            {
                // Bytes below 0x10 get a leading zero, so every byte gives two digits. The & 0xff
                // turns a negative byte positive, so -1 becomes ff rather than -1.
                if ((buf[i] & 0xff) < 0x10)
                    builder.append("0");

                builder.append(Long.toString(buf[i] & 0xff, 16));
            }

            ret = builder.toString();
        }

        return ret;
    }

    /**
     * Returns fieldName IN (...) with the ids in the set's iteration order, for example state IN
     * (3,7). A null or empty set gives null rather than an empty clause, and fieldName is inserted
     * as given.
     */
    public static String createSqlIntType(String fieldName, Set<Integer> idSet)
    {
        String intType = null;

        if (idSet != null && !idSet.isEmpty())
        {
            StringBuilder builder = new StringBuilder();

            builder.append(fieldName).append(" IN (");

            final int count = idSet.size();
            Integer[] ids = new Integer[count];
            idSet.toArray(ids);

            for (int i = 0; i < count; i++)
            {
                Integer id = ids[i];

                if (id != null)
                {
                    builder.append(id);

                    if (i != (count - 1))
                    {
                        builder.append(",");
                    }
                }
            }

            builder.append(")");

            intType = builder.toString();
        }

        return intType;
    }

    /**
     * True only when every bit of flag is set in state: state 0b0110 with flag 0b0100 is true, but
     * with flag 0b0101 it is false. A flag of 0 is always true.
     */
    public static boolean extFlag(long state, long flag)
    {
        return (state & flag) == flag;
    }

    public static boolean flag(int state, int flag)
    {
        // Same bit test as extFlag, for int values.
        return (state & flag) == flag;
    }

    /**
     * url可以为空，如果url为空返回UUID + "_" + appType
     *
     * @param url
     * @return
     */
    public static String genTaskUniqueId(String url, int appType)
    {
        final StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(url))
        {
            builder.append(Utils.md5Hex(url)).append("_");
        }

        // The random UUID makes each call return a new id, even for the same URL; ids for the same
        // URL share only the MD5 prefix. If hashing fails, the prefix is the text null.
        builder.append(UUID.randomUUID().toString()).append("_").append(appType);

        return builder.toString();
    }

    /**
     * Produces a short report such as p:/data/x.tmp,ex:true,rw:true,r:true,free:1048576. Each
     * probe has its own try, so an exception puts its message in that slot and the remaining
     * probes still run. A null file gives IS_NULL.
     */
    public static StringBuilder generateFileReportString(File file)
    {
        StringBuilder builder = new StringBuilder();

        if (file == null)
        {
            builder.append("IS_NULL");
        }
        else
        {
            builder.append("p:").append(file.getAbsoluteFile()).append(",");

            boolean exists = false;

            try
            {
                builder.append("ex:");
                exists = file.exists();
                builder.append(exists);
            }
            catch (Exception e)
            {
                builder.append(e.getMessage());
            }

            builder.append(",");

            try
            {
                builder.append("rw:");
                builder.append(file.canWrite());
            }
            catch (Exception e)
            {
                builder.append(e.getMessage());
            }

            builder.append(",");

            try
            {
                builder.append("r:");
                builder.append(file.canRead());
            }
            catch (Exception e)
            {
                builder.append(e.getMessage());
            }

            // StatFs.getAvailableBytes 需要 API 18 及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && exists)
            {
                try
                {
                    StatFs statFs = new StatFs(file.getAbsolutePath());
                    builder.append(",free:").append(statFs.getAvailableBytes());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    builder.append(",free:").append(e.getMessage());
                }
            }
        }

        return builder;
    }

    /**
     * 用于下载时生成临时文件名
     * 不能使用此文件名作为任务的唯一标识
     *
     * @param fileName
     * @return
     */
    public static String generateTmpFileName(String fileName)
    {
        // An empty name is replaced with a random UUID, so the temporary name is never just the
        // prefix plus the suffix.
        return DownloadConst.DL_FILE_PREFIX
                + (TextUtils.isEmpty(fileName) ? UUID.randomUUID().toString() : fileName)
                + DownloadConst.DL_FILE_SUFFIX;
    }

    /**
     * Returns null for an empty or unparsable URL; parse errors are only printed.
     */
    public static String getHost(String url)
    {
        String host = null;

        if (TextUtils.isEmpty(url) == false)
        {
            try
            {
                host = new URL(url).getHost();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        return host;
    }

    /**
     * Finds the current process name by matching this process id in the list of running processes.
     * A null context, a null list or no match gives null.
     */
    public static String getProcessName(Context context)
    {
        if (context == null)
        {
            return null;
        }

        int pid = android.os.Process.myPid();

        String processName = null;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();

        if (runningApps != null)
        {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningApps)
            {
                if (procInfo.pid == pid)
                {
                    processName = procInfo.processName;
                    break;
                }
            }
        }

        return processName;
    }

    /**
     * Matches exactly the word bytes in any case, so Bytes is true while none, or bytes with
     * padding around it, is false.
     */
    public static boolean isAcceptRange(String acceptRanges)
    {
        if (TextUtils.isEmpty(acceptRanges))
        {
            return false;
        }
        else
        {
            return "bytes".equals(acceptRanges.toLowerCase());
        }
    }

    /**
     * Covers 300, 301, 302, 303, 307 and 308; 304 is not among them.
     */
    public static boolean isRedirect(int code)
    {
        return (code == 301
                || code == 302
                || code == 303
                || code == 300
                || code == 307
                || code == 308);
    }

    /**
     * Reads the format that map2JsonString writes: an array of objects with keys k and v. Entries
     * with an empty key are dropped, and a later duplicate key replaces an earlier one. Any JSON
     * error returns null rather than a partial map, because map is assigned only after the loop
     * ends.
     */
    public static Map<String, String> jsonString2Map(String value)
    {
        Map<String, String> map = null;

        if (!TextUtils.isEmpty(value))
        {
            try
            {
                JSONArray array = new JSONArray(value);

                final int length = array.length();

                Map<String, String> parsed = new HashMap<String, String>();

                for (int i = 0; i < length; i++)
                {
                    JSONObject object = array.getJSONObject(i);

                    if (object == null)
                    {
                        continue;
                    }

                    String k = object.optString("k");
                    String v = object.optString("v");

                    if (!TextUtils.isEmpty(k))
                    {
                        parsed.put(k, v);
                    }
                }

                map = parsed;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Writes each entry as an object with keys k and v inside one array. A null value leaves out
     * v, which jsonString2Map reads back as an empty string. A null or empty map gives an empty
     * string, not [].
     */
    public static String map2JsonString(Map<String, String> map)
    {
        String json = "";

        if (map != null && !map.isEmpty())
        {
            JSONArray array = new JSONArray();

            Set<Map.Entry<String, String>> set = map.entrySet();

            try
            {
                for (Map.Entry<String, String> entry : set)
                {
                    JSONObject object = new JSONObject();

                    object.put("k", entry.getKey());
                    object.put("v", entry.getValue());

                    array.put(object);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            json = array.toString();
        }

        return json;
    }

    /**
     * 合并的URL使用";"作为分割符
     *
     * @param urlArray
     * @return
     */
    public static String mixRetryUrl(List<String> urlArray)
    {
        String result = "";

        if (urlArray != null && !urlArray.isEmpty())
        {
            StringBuilder builder = new StringBuilder();

            for (String u : urlArray)
            {
                builder.append(u);
                builder.append(";");
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * 当前时间（毫秒）
     *
     * @return long
     */
    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static String nullCheck(String str)
    {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * Returns -1 for a header that is missing or not a plain number; a value with spaces around
     * it, such as " 100", also fails parsing and gives -1.
     */
    public static long parseContentLength(String contentLength)
    {
        long contentLengthVal = -1;

        if (!TextUtils.isEmpty(contentLength))
        {
            try
            {
                contentLengthVal = Long.parseLong(contentLength);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

        }

        return contentLengthVal;
    }

    /**
     * Takes the first ';'-separated piece that contains a slash, so "text/html; charset=utf-8"
     * gives text/html and "ffd8ff; image/jpeg" gives image/jpeg. A value with no slash gives null,
     * and the result keeps its original case.
     */
    public static String parseMimeType(String contentType)
    {
        String mimeType = null;

        if (!TextUtils.isEmpty(contentType))
        {
            contentType = contentType.trim();

            // like this : ffd8ff; image/jpeg
            if (contentType.contains(";"))
            {
                String[] contentTypeArray = contentType.split(";");

                for (String s : contentTypeArray)
                {
                    s = s.trim();

                    if (s.contains("/"))
                    {
                        mimeType = s.trim();
                        break;
                    }
                }
            }
            else if (contentType.contains("/"))
            {
                mimeType = contentType;
            }
        }

        return mimeType;
    }

    /**
     * Deletes the temporary file, the final file and its hidden companion named "." + file name +
     * ".png.icon" from the task folder, without checking whether each delete succeeded. Nothing is
     * removed when the folder path is empty, and the icon is tried only when a file name is set.
     */
    public static void removeTaskFile(DownloadTask task) throws Exception
    {
        String storageDir = task.getFileFolderPath();

        if (TextUtils.isEmpty(storageDir) == false)
        {
            File storage = new File(storageDir);

            String tmpFileName = task.getTempFileName();

            if (TextUtils.isEmpty(tmpFileName) == false)
            {
                new File(storage, tmpFileName).delete();
            }

            String fileName = task.getFileName();

            if (TextUtils.isEmpty(fileName) == false)
            {
                new File(storage, fileName).delete();

                new File(task.getFileFolderPath(), "." + task.getFileName() + ".png.icon").delete();
            }
        }
    }

    /**
     * 替换URL的Host部分
     *
     * @param originalUrl
     * @param newHost
     * @return
     */
    public static String replaceHost(String originalUrl, String newHost)
    {
        String newUrl = null;

        try
        {
            URI uri = new URI(originalUrl);

            URI newUri = new URI(uri.getScheme(), uri.getUserInfo(), newHost, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());

            newUrl = newUri.toURL().toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return newUrl;
    }

    /**
     * split drops trailing empty pieces, so the output of mixRetryUrl splits back into its URLs.
     * Only pieces that UrlUtils accepts as http or https URLs are kept. An empty value, or one
     * made only of separators, gives null; any other value gives a list, which is empty when no
     * piece passes.
     */
    public static List<String> splitRetryUrl(String value)
    {
        List<String> array = null;

        if (!TextUtils.isEmpty(value))
        {
            String[] strArray = value.split(";");

            if (strArray.length >= 1)
            {
                array = new ArrayList<String>();

                for (String u : strArray)
                {
                    if (UrlUtils.isHttpUrl(u) || UrlUtils.isHttpsUrl(u))
                    {
                        array.add(u);
                    }
                }
            }
        }

        return array;
    }


}
