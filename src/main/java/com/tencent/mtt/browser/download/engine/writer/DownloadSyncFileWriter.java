/*
 * Writes a task's downloaded bytes into one temporary file shared by its workers, then moves that
 * file to its final path. setTempFilePath must come first: it opens the file for reading and
 * writing without truncating it, and seek then sets its length. write copies the channel reference
 * under the lock but writes outside it. Its positional writes don't move a shared file pointer, so
 * workers writing different ranges don't wait on each other.
 */
package com.tencent.mtt.browser.download.engine.writer;

import com.tencent.mtt.browser.download.engine.DownloadConst;
import com.tencent.mtt.browser.download.engine.core.DownloadException;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.DownloadErrorUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Positional writes through one FileChannel, which the workers of a task share.
 */
public class DownloadSyncFileWriter implements IDownloadFileWriter {
    private static final String TAG = "QB_DOWN::FileWriter";

    private final int taskId;
    private File tempFile;
    private RandomAccessFile file;
    private FileChannel channel;

    public DownloadSyncFileWriter(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public synchronized void setTempFilePath(File tempFile) throws DownloadException {
        // Closing first releases any file opened before. If that close throws, the new file is not
        // opened.
        close();
        try {
            file = new RandomAccessFile(tempFile, "rw");
            channel = file.getChannel();
            this.tempFile = tempFile;
        } catch (IOException e) {
            throw new DownloadException(DownloadConst.ErrCode.ERR_CREATE_FILE,
                    "open [" + tempFile + "] failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void seek(long total) throws DownloadException {
        try {
            // This sets the file length, growing or cutting the file. Called before
            // setTempFilePath, file is null, and the resulting NullPointerException is reported as
            // ERR_OPEN_TEMP_FILE.
            file.setLength(total);
        } catch (Exception e) {
            throw new DownloadException(DownloadConst.ErrCode.ERR_OPEN_TEMP_FILE,
                    "size [" + tempFile + "] to " + total + " failed: " + e.getMessage());
        }
    }

    @Override
    public void write(long position, byte[] buffer, int length) throws DownloadException {
        FileChannel channel;
        synchronized (this) {
            channel = this.channel;
        }
        if (channel == null) {
            throw new DownloadException(DownloadConst.ErrCode.ERR_CHANNEL_IS_CLOSED, "no temp file open");
        }
        try {
            ByteBuffer src = ByteBuffer.wrap(buffer, 0, length);
            // A positional write may take fewer bytes than asked, so position advances by each
            // count. For example, 8192 bytes written as 4096 and then 4096 land at position and at
            // position + 4096.
            while (src.hasRemaining()) {
                position += channel.write(src, position);
            }
        } catch (IOException e) {
            // A write on a channel that close has shut throws ClosedChannelException, an
            // IOException, and ends up here. A code of ERR_OTHER is reported as
            // ERR_WRITE_OTHER_ERR.
            int code = DownloadErrorUtils.exp2ErrorCode(e);
            throw new DownloadException(code == DownloadConst.ErrCode.ERR_OTHER
                    ? DownloadConst.ErrCode.ERR_WRITE_OTHER_ERR : code, e.getMessage());
        }
    }

    @Override
    public synchronized void close() throws DownloadException {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new DownloadException(DownloadConst.ErrCode.ERR_WRITE_CLOSE_ERR, e.getMessage());
            } finally {
                // These are cleared even when close throws, so a later close does nothing and
                // write reports that no file is open.
                file = null;
                channel = null;
            }
        }
    }

    /**
     * Replaces a file that already stands at the full path.
     */
    @Override
    public synchronized void renameFile(String fullPath) throws DownloadException {
        File target = new File(fullPath);
        // Checks run in order and stop at the first failure: no temp file, an existing target that
        // can't be deleted, then renameTo. The existing target is deleted before the rename is
        // tried.
        if (tempFile == null || (target.exists() && !target.delete()) || !tempFile.renameTo(target)) {
            throw new DownloadException(DownloadConst.ErrCode.ERR_RENAME_FILE,
                    "rename [" + tempFile + "] to [" + fullPath + "] failed");
        }
        DLogger.d(TAG, "renamed TASK_ID=[" + taskId + "] to [" + fullPath + "]");
    }
}
