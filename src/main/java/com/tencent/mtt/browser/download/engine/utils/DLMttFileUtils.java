package com.tencent.mtt.browser.download.engine.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloads go when the caller names no folder.
 */
public class DLMttFileUtils {
    /**
     * The app's external download folder, or a folder in its private files when there is no
     * external storage. Every file name goes to the same folder.
     */
    public static String getDownloadFilePath(Context context, String fileName) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        return folder.getAbsolutePath();
    }
}
