/*
 * Makes the shadow ActivityManager report this process as com.tencent.mtt:other before the engine
 * starts. The test then checks that a task created through the db policy is found by URL while no
 * new_download database file appears on disk.
 */
package com.tencent.mtt.browser.download.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A process other than com.tencent.mtt keeps its tasks in memory only.
 */
public class DownloadMemoryStoreTest extends EngineTestCase {

    @Override
    public void startEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The entry uses this process's own pid, so the engine sees the :other name for itself.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.tencent.mtt:other", Process.myPid(), null)));
        super.startEngine();
    }

    @Test
    public void otherProcessesKeepTheStoreInMemory() {
        DownloadInfo info = new DownloadInfo();
        info.url = "http://memory.test/a.bin";
        DownloadTask task = manager.getDownloadDbPolicy().newDownloadTask(info, true);
        assertEquals(task, manager.getDownloadTaskByUrl(info.url));
        assertFalse(DownloaderEngine.getDownloadConfig().getAppContext().getDatabasePath("new_download").exists());
    }
}
