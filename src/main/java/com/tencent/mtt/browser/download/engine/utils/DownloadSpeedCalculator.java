package com.tencent.mtt.browser.download.engine.utils;

/**
 * Bytes a second over the last window of at least WINDOW_MS; the workers of a task report to one
 * calculator from their own threads.
 */
public class DownloadSpeedCalculator {
    private static final long WINDOW_MS = 1000;

    private long windowStart = -1;
    private long windowBytes;
    private long speed;

    public synchronized void downloading(long delta) {
        long now = Utils.now();
        if (windowStart < 0) {
            windowStart = now;
        }
        windowBytes += delta;
        long elapsed = now - windowStart;
        if (elapsed >= WINDOW_MS) {
            speed = windowBytes * 1000 / elapsed;
            windowStart = now;
            windowBytes = 0;
        }
    }

    public synchronized long getSpeed() {
        return speed;
    }

    public synchronized void reset() {
        windowStart = -1;
        windowBytes = 0;
        speed = 0;
    }
}
