/*
 * Builds a one-line text trace of a download by appending values to one StringBuilder through
 * chained path calls. markStart records a start time. The path overloads, when appendTime is set,
 * add the milliseconds elapsed since that time in parentheses, while now adds the current
 * wall-clock time. getRunPath hands out the live builder itself, so appends made later show up in
 * it.
 */
package com.tencent.mtt.browser.download.engine.utils;

/**
 * 记录文件下载情况日志
 *
 */
public class DownloadRunPath
{
    private final StringBuilder buffer = new StringBuilder();

    /**
     * Stays 0 until markStart is called, so an elapsed value taken before that equals the current
     * epoch time in milliseconds.
     */
    private long startTime;

    private DownloadRunPath appendElapsed()
    {
        buffer.append("(").append(elapsedSinceStart()).append(")");

        return this;
    }

    private long elapsedSinceStart()
    {
        return (Utils.now() - startTime);
    }

    public final StringBuilder getRunPath()
    {
        return buffer;
    }

    public DownloadRunPath markStart()
    {
        startTime = Utils.now();

        return this;
    }

    public DownloadRunPath now()
    {
        buffer.append("(").append(Utils.now()).append(")");

        return this;
    }

    public DownloadRunPath path(Object object)
    {
        return path(object, false);
    }

    /**
     * For example, path("conn", true) called 250 ms after markStart appends conn(250).
     */
    public DownloadRunPath path(Object object, boolean appendTime)
    {
        buffer.append(object);

        return appendTime ? appendElapsed() : this;
    }

    public DownloadRunPath path(String string)
    {
        return path(string, false);
    }

    public DownloadRunPath path(String string, boolean appendTime)
    {
        buffer.append(string);

        return appendTime ? appendElapsed() : this;
    }

    /**
     * Writes title(elapsed,p1,p2), with the elapsed part only when appendTime is set. For example,
     * path("retry", true, 2, "503") called 1500 ms after markStart appends retry(1500,2,503). With
     * no parameters the elapsed value is still followed by a comma, giving retry(1500,).
     */
    public DownloadRunPath path(String title, boolean appendTime, Object... parameters)
    {
        buffer.append(title);
        buffer.append("(");

        if (appendTime)
        {
            buffer.append(elapsedSinceStart()).append(",");
        }

        int length = parameters.length;

        for (int i = 0; i < length; i++)
        {
            Object parameter = parameters[i];

            buffer.append(parameter);

            if (i != length - 1)
            {
                buffer.append(",");
            }
        }

        buffer.append(")");

        return this;
    }

    public DownloadRunPath path(int i)
    {
        return path(i, false);
    }

    public DownloadRunPath path(int i, boolean appendTime)
    {
        buffer.append(i);

        return appendTime ? appendElapsed() : this;
    }

    public DownloadRunPath path(long l)
    {
        return path(l, false);
    }

    public DownloadRunPath path(long l, boolean appendTime)
    {
        buffer.append(l);

        return appendTime ? appendElapsed() : this;
    }
}
