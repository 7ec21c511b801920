package com.tencent.mtt.browser.download.engine.writer;

import com.tencent.mtt.browser.download.engine.core.DownloadException;

import java.io.File;

/**
 * Writes a task's bytes into its temporary file, at the offsets of the workers that share it,
 * and gives the file its final name.
 */
public interface IDownloadFileWriter {
    /**
     * Opens the temporary file, keeping what it already holds.
     */
    void setTempFilePath(File file) throws DownloadException;

    /**
     * Gives the file its full size.
     */
    void seek(long total) throws DownloadException;

    void write(long position, byte[] buffer, int length) throws DownloadException;

    void close() throws DownloadException;

    void renameFile(String fullPath) throws DownloadException;
}
