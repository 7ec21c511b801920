package com.tencent.mtt.browser.download.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.mtt.ContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the engine once for the test class, as the host does, on Wi-Fi, with a listener for each
 * test and a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {
    protected static TestServer server;
    protected IDownloadManager manager;
    protected RecordingListener listener = new RecordingListener();

    @Before
    public void startEngine() throws Exception {
        if (server == null) {
            server = new TestServer();
        }
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        if (!DownloaderEngine.isInited()) {
            setNetwork(ConnectivityManager.TYPE_WIFI);
        }
        // Robolectric's clock stands still; the runner reports progress only as it moves.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        DownloaderEngine.init();
        manager = DownloaderEngine.getDownloadManager();
        manager.addDownloadTaskListener(listener);
    }

    /**
     * Lets the runners of the test go, so the next one starts with free slots.
     */
    @After
    public void removeListener() throws InterruptedException {
        manager.removeDownloadTaskListener(listener);
        for (int i = 0; i < 200 && !manager.getDownloadDebugInfo().contains("RUNNER size=[0]"); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Sets the active network (-1: none) and tells the engine through a connectivity broadcast.
     */
    protected static void setNetwork(int type) {
        Context context = DownloaderEngine.isInited()
                ? DownloaderEngine.getDownloadConfig().getAppContext() : RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DownloadInfo info(String path) {
        DownloadInfo info = new DownloadInfo();
        info.url = server.url(path);
        info.fileName = path.substring(path.lastIndexOf('/') + 1);
        return info;
    }

    protected static byte[] read(DownloadTask task) throws Exception {
        return Files.readAllBytes(Paths.get(task.getFullFilePath()));
    }

    /**
     * Waits until the task's row has the status, or is gone for -1.
     */
    protected DownloadTask awaitRow(int taskId, int status) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            DownloadTask task = manager.getDownloadTaskByTaskId(taskId);
            if (status < 0 ? task == null : task != null && task.getDownloadStatus() == status) {
                return task;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("task " + taskId + " never reached status " + status);
    }
}
