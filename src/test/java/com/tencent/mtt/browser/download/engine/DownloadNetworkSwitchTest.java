/*
 * Switches the simulated connection between none, Wi-Fi and mobile while slow downloads run. It
 * checks which tasks pause, with what reason, and when they start again. A UI interceptor set at
 * the start records the mobile confirmation callback and counts auto-pause tips, so the test can
 * answer the dialog itself. startSlow puts each task in progress before a switch.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The engine follows connectivity broadcasts. Robolectric drops the receivers of a test when it
 * ends, so the switches run in one test.
 */
public class DownloadNetworkSwitchTest extends EngineTestCase {
    /**
     * Holds the callback from the latest mobile confirmation dialog so the test can answer it.
     */
    private final AtomicReference<IDownloadUIInterceptor.OnResultCallback> dialog = new AtomicReference<>();
    private final AtomicInteger tips = new AtomicInteger();

    /**
     * Serves data slowly, starts a task with the given network policy and returns once its URL
     * listener hears status 2, so the task is mid-transfer when the network changes.
     */
    private RecordingListener startSlow(String path, NetworkPolicy policy, byte[] data) throws Exception {
        server.serve(path, data).slow(150);
        DownloadInfo info = info(path);
        info.networkPolicy = policy;
        RecordingListener urlListener = new RecordingListener();
        manager.addDownloadTaskListener(info.url, urlListener);
        manager.startDownloadTask(info);
        urlListener.await(2);
        return urlListener;
    }

    @Test
    public void tasksPauseAndResumeAsTheNetworkSwitches() throws Exception {
        manager.setDownloadUIInterceptor(new IDownloadUIInterceptor() {
            @Override
            public void showMobileNetworkConfirmDialog(OnResultCallback callback) {
                dialog.set(callback);
            }

            @Override
            public void showAutoPausedDownloadTaskTips() {
                tips.incrementAndGet();
            }
        });

        // No network pauses the running task; Wi-Fi starts it again.
        byte[] data = TestServer.randomBytes(400_000, 20);
        RecordingListener task = startSlow("/net.bin", NetworkPolicy.WIFI, data);
        setNetwork(-1);
        task.await(6);
        assertEquals(PauseReason.NO_NETWORK, task.pauseReason);
        // Serving the path again without slow() lets the resumed download finish quickly.
        server.serve("/net.bin", data);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        task.await(3);
        assertArrayEquals(data, read(manager.getDownloadTaskByUrl(server.url("/net.bin"))));

        // Mobile pauses the WIFI task and asks; ALL_NETWORK goes on. OK queues the WIFI task again.
        byte[] wifiData = TestServer.randomBytes(400_000, 21);
        byte[] allData = TestServer.randomBytes(400_000, 22);
        RecordingListener wifi = startSlow("/wifi.bin", NetworkPolicy.WIFI, wifiData);
        RecordingListener all = startSlow("/all.bin", NetworkPolicy.ALL_NETWORK, allData);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        wifi.await(6);
        assertEquals(PauseReason.AUTO_PAUSE, wifi.pauseReason);
        server.serve("/wifi.bin", wifiData);
        server.serve("/all.bin", allData);
        all.await(3);
        // The WIFI task has not completed while the ALL_NETWORK one has, so mobile held back only
        // the WIFI task.
        assertFalse(wifi.statuses.contains(3));
        assertNotNull(dialog.get());
        // Answering OK, with null as the second argument, lets the WIFI task continue on mobile.
        dialog.get().onResult(IDownloadUIInterceptor.OnResultCallback.Result.OK, null);
        wifi.await(3);
        assertArrayEquals(wifiData, read(manager.getDownloadTaskByUrl(server.url("/wifi.bin"))));
        assertArrayEquals(allData, read(manager.getDownloadTaskByUrl(server.url("/all.bin"))));
        // The dialog was shown in place of the tips, so no tips appeared.
        assertEquals(0, tips.get());

        // With only ONLY_WIFI tasks to pause, mobile shows the tips instead.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        RecordingListener onlyWifi = startSlow("/only.bin", NetworkPolicy.ONLY_WIFI, TestServer.randomBytes(400_000, 23));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        onlyWifi.await(6);
        assertEquals(PauseReason.AUTO_PAUSE, onlyWifi.pauseReason);
        // Tips may arrive after the pause status, so this polls for up to two seconds.
        for (int i = 0; i < 100 && tips.get() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, tips.get());

        // Back on Wi-Fi the paused task starts again, and a task still running gets no second runner.
        byte[] runningData = TestServer.randomBytes(400_000, 24);
        RecordingListener running = startSlow("/running.bin", NetworkPolicy.ALL_NETWORK, runningData);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        onlyWifi.await(3);
        running.await(3);
        // Status 1 heard only once means the Wi-Fi switch started no second runner for a task that
        // was already running.
        assertEquals(1, running.count(1));
        assertArrayEquals(runningData, read(manager.getDownloadTaskByUrl(server.url("/running.bin"))));
    }
}
