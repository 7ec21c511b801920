/*
 * Holds the mutable state of one download, mirrored to its database row. Each setter of a stored
 * column updates the field and then passes the column name and new value to the engine's DB
 * policy, when one is set. Runtime-only state, such as error, HTTP code, speed, run path and
 * remove policy, lives in volatile fields that no setter commits. fullFilePath is recomputed from
 * folder and name whenever either of their setters runs. Identity is the task id alone, used by
 * both equals and hashCode.
 */
package com.tencent.mtt.browser.download.engine;

import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.core.IDownloadRunner;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * One download and its row in the task table. The setters of stored columns write the change
 * through to the row, so a task read back from the database is where the running one was.
 */
public class DownloadTask {
    /**
     * The fields are package-private; writing one directly, unlike calling its setter, does not
     * update the row.
     */
    int taskId;
    String uniqueId;
    String url;
    String realUrl;
    String tempFileName;
    String fileName;
    String fileFolderPath;
    String fullFilePath;
    long fileSize;
    /**
     * Volatile, so reads from other threads see the latest write without locking.
     */
    volatile long downloadedSize;
    volatile int downloadStatus;
    long createTime;
    long doneTime;
    long costTime;
    /**
     * NONE means the first answer has not been examined yet.
     */
    DetectResult detectResult = DetectResult.NONE;
    int businessId;
    String downloadSource;
    String referer;
    String cookie;
    PauseReason pauseReason = PauseReason.NONE;
    boolean hidden;
    Priority priority = Priority.NORMAL;
    String annotation;
    String annotationExt;
    String packageName;
    boolean postMethod;
    String postData;
    int taskType;
    String eTag;
    List<String> retryUrls;
    String iconUrl;
    String host;
    String fileMd5;
    boolean autoInstall;
    int installStatus;
    OptBitset newFlag;
    String reportString;
    NetworkPolicy networkPolicy = NetworkPolicy.ALL_NETWORK;
    int stage;
    String channel;
    String channelPkgName;
    int flag;
    long extFlag;
    int percent;
    Map<String, String> extMap;
    int fromWhere;
    boolean hasChooserDlg;
    boolean hasToast;
    boolean needNotification;

    /**
     * These fields have no commit call; their values live only in this object.
     */
    private volatile RemovePolicy removePolicy = RemovePolicy.DELETE_TASK_ONLY;
    private volatile DownloadErrorDetail error;
    private volatile int httpResponseCode;
    private volatile String runPath;
    private volatile long speed;
    private IDownloadRunner downloadRunner;

    /**
     * When no DB policy is registered, the change stays in memory only. The async flag is passed
     * straight through to the policy.
     */
    private void commit(IDownloadDBPolicy.ColumnType type, String column, Object value, boolean async) {
        IDownloadDBPolicy dbPolicy = DownloaderEngine.getDbPolicy();
        if (dbPolicy != null) {
            dbPolicy.commitChange(taskId, type, column, value, async);
        }
    }

    private void updateFullFilePath() {
        // The path is set only when both parts are non-empty; otherwise the previous fullFilePath
        // stays. For example, folder /sdcard/Download and name a.apk give /sdcard/Download/a.apk.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileFolderPath)) {
            fullFilePath = fileFolderPath + "/" + fileName;
        }
    }

    public int getTaskId() {
        return taskId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getUrl() {
        return url;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        // This is the URL actually requested, which clearTask sets back to url.
        this.realUrl = realUrl;
        commit(IDownloadDBPolicy.ColumnType.STRING, "real_url", realUrl, false);
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        updateFullFilePath();
        // The field keeps the argument as passed; only the value written to the row goes through
        // Utils.nullCheck.
        commit(IDownloadDBPolicy.ColumnType.STRING, "file_name", Utils.nullCheck(fileName), false);
    }

    public String getFileFolderPath() {
        return fileFolderPath;
    }

    public void setFileFolderPath(String fileFolderPath) {
        this.fileFolderPath = fileFolderPath;
        updateFullFilePath();
        commit(IDownloadDBPolicy.ColumnType.STRING, "folder_path", fileFolderPath, false);
    }

    public String getFullFilePath() {
        return fullFilePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
        commit(IDownloadDBPolicy.ColumnType.LONG, "file_size", fileSize, false);
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        // The one-argument form always writes synchronously.
        setDownloadedSize(downloadedSize, false);
    }

    /**
     * @param async writes the row on the database thread, for the frequent progress updates
     */
    public void setDownloadedSize(long downloadedSize, boolean async) {
        this.downloadedSize = downloadedSize;
        // Progress callers can pass async = true so that frequent updates do not wait on the row
        // write.
        commit(IDownloadDBPolicy.ColumnType.LONG, "download_size", downloadedSize, async);
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
        commit(IDownloadDBPolicy.ColumnType.INT, "status", downloadStatus, false);
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDoneTime() {
        return doneTime;
    }

    public void setDoneTime(long doneTime) {
        this.doneTime = doneTime;
        commit(IDownloadDBPolicy.ColumnType.LONG, "done_time", doneTime, false);
    }

    public long getCostTime() {
        return costTime;
    }

    public DetectResult getDetectResult() {
        return detectResult;
    }

    public void setDetectResult(DetectResult detectResult) {
        this.detectResult = detectResult;
        // Stored by ordinal, and DetectResult.intToDetectResult reads an unknown number back as
        // NONE. Reordering the enum would change the meaning of rows already stored.
        commit(IDownloadDBPolicy.ColumnType.INT, "detect_result", detectResult.ordinal(), false);
    }

    public int getBusinessId() {
        return businessId;
    }

    public String getDownloadSource() {
        return downloadSource;
    }

    public String getReferer() {
        return referer;
    }

    public String getCookie() {
        return cookie;
    }

    public PauseReason getPauseReason() {
        return pauseReason;
    }

    public void setPauseReason(PauseReason pauseReason) {
        this.pauseReason = pauseReason;
        // Also stored by ordinal, so the order of the PauseReason constants must match the rows
        // already in the table.
        commit(IDownloadDBPolicy.ColumnType.INT, "pause_reason", pauseReason.ordinal(), false);
    }

    public boolean isHidden() {
        return hidden;
    }

    public Priority getDownloadPriority() {
        return priority;
    }

    public String getAnnotation() {
        return annotation;
    }

    public String getAnnotationExt() {
        return annotationExt;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isPostMethod() {
        return postMethod;
    }

    public String getPostData() {
        return postData;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
        commit(IDownloadDBPolicy.ColumnType.STRING, "etag", Utils.nullCheck(eTag), false);
    }

    public List<String> getRetryUrls() {
        return retryUrls;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
        commit(IDownloadDBPolicy.ColumnType.STRING, "host", Utils.nullCheck(host), false);
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public OptBitset getNewFlag() {
        return newFlag;
    }

    public String getReportString() {
        return reportString;
    }

    public NetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
        commit(IDownloadDBPolicy.ColumnType.INT, "stage", stage, false);
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelPkgName() {
        return channelPkgName;
    }

    public int getFlag() {
        return flag;
    }

    public long getExtFlag() {
        return extFlag;
    }

    public int getPercent() {
        return percent;
    }

    public RemovePolicy getRemovePolicy() {
        return removePolicy;
    }

    public void setRemovePolicy(RemovePolicy removePolicy) {
        // This setter has no commit, so the policy lives only in this object.
        this.removePolicy = removePolicy;
    }

    public DownloadErrorDetail getError() {
        return error;
    }

    public void setError(DownloadErrorDetail error) {
        this.error = error;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public String getRunPath() {
        return runPath;
    }

    public void setRunPath(String runPath) {
        this.runPath = runPath;
    }

    /**
     * Bytes a second.
     */
    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * No task carries a runner from an earlier start: the scheduler builds one from the saved
     * slices.
     */
    public IDownloadRunner getDownloadRunner() {
        return downloadRunner;
    }

    /**
     * Puts the task back to a fresh download of its original URL.
     */
    public void clearTask() {
        // Each setter below writes its own column synchronously, one after another, so a reader of
        // the row in between can see a partly reset task.
        setDownloadedSize(0L);
        setDetectResult(DetectResult.NONE);
        setETag("");
        // realUrl goes back to the original url, replacing any other URL set earlier.
        setRealUrl(url);
        setHost("");
        // The empty strings from setETag and setHost drop the stored validator and host, so the
        // next start sees the file as unknown.
        setStage(DownloadConst.Stage.STAGE_NORMAL);
        setPauseReason(PauseReason.NONE);
        setDoneTime(0L);
        // The runtime-only fields are reset directly, since they have no row columns.
        error = null;
        httpResponseCode = 0;
        speed = 0;
        runPath = null;
    }

    /**
     * Deletes the temporary and the final file.
     */
    public void removeTaskFile() {
        try {
            // Any exception is logged and swallowed, so the caller never sees a failure to delete.
            Utils.removeTaskFile(this);
        } catch (Exception e) {
            DLogger.e("QB_DOWN::DownloadTask", "removeTaskFile taskId=[" + taskId + "]", e);
        }
    }

    public String dump() {
        // Unlike toString, this includes the file, size, detection, pause and network state, for
        // logging.
        return "DownloadTask{taskId=" + taskId + ", url=" + url + ", realUrl=" + realUrl
                + ", file=" + fileFolderPath + "/" + fileName + ", tmp=" + tempFileName
                + ", status=" + downloadStatus + ", size=" + downloadedSize + "/" + fileSize
                + ", detect=" + detectResult + ", pause=" + pauseReason + ", priority=" + priority
                + ", network=" + networkPolicy + ", stage=" + stage + ", etag=" + eTag
                + ", retryUrls=" + retryUrls + "}";
    }

    @Override
    public String toString() {
        return "DownloadTask{taskId=" + taskId + ", status=" + downloadStatus + ", url=" + url + "}";
    }

    @Override
    public boolean equals(Object o) {
        // Two tasks are equal when their ids match, even if every other field differs. hashCode
        // returns that same id, so hash-based collections keep to this rule.
        return o instanceof DownloadTask && ((DownloadTask) o).taskId == taskId;
    }

    @Override
    public int hashCode() {
        return taskId;
    }
}
