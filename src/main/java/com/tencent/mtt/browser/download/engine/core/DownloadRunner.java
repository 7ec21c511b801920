/*
 * Runs one download task by spreading it over workers that each fetch a slice into one shared file
 * writer, then folds their outcomes into a single task status. The constructor prepares the temp
 * file and creates workers without running them, and start() submits them to the configured
 * executor. A detect worker's response sets the file name, size and resume support, and may split
 * the range so that more workers join. Workers report detection, progress, slice updates and
 * results back to this runner. When the last worker is gone, the merged result leads to a rename
 * and completion, a pause, or a failure path that may restart the workers with HTTP DNS, a retry
 * URL or a fresh start after an ETag change.
 */
package com.tencent.mtt.browser.download.engine.core;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.browser.download.engine.DetectResult;
import com.tencent.mtt.browser.download.engine.DownloadConst;
import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;
import com.tencent.mtt.browser.download.engine.dns.DnsResult;
import com.tencent.mtt.browser.download.engine.dns.IDnsRequest;
import com.tencent.mtt.browser.download.engine.dns.IDnsRequestManager;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.network.NetworkType;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.slice.IDownloadSliceStore;
import com.tencent.mtt.browser.download.engine.utils.DLMttFileUtils;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.DownloadSpeedCalculator;
import com.tencent.mtt.browser.download.engine.utils.Utils;
import com.tencent.mtt.browser.download.engine.writer.DownloadSyncFileWriter;
import com.tencent.mtt.browser.download.engine.writer.IDownloadFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunner implements IDownloadRunner, IDownloadWorker.IDownloadDetectCallback,
        IDownloadWorker.IDownloadProgressCallback, IDownloadWorker.IDownloadResultCallback {
    private static final String TAG = "QB_DOWN::DownloadRunner";
    private final IDownloadConfig config;
    private final DownloadTask task;
    private final IDownloadCallbackDispatcher callbackDispatcher;
    /**
     * 本轮下载的任务片段
     */
    private final List<DownloadSlice> slices = new ArrayList<>();
    /**
     * Live workers keyed by worker id. Worker callbacks put and remove entries from other threads,
     * so every access holds this map's lock.
     */
    private final SparseArray<IDownloadWorker> workers = new SparseArray<>();
    private final int taskId;
    /**
     * Gathers each finished worker's run path, plus the stage on final success or failure, and is
     * then copied onto the task.
     */
    private final StringBuilder runPath = new StringBuilder();
    private final DownloadRunnerSummary.Builder summaryBuilder = new DownloadRunnerSummary.Builder();
    /**
     * Results of workers that have ended in the current round. They are merged only once the
     * workers map is empty.
     */
    private final List<DownloadResult> results = new ArrayList<>();
    private final DownloadSpeedCalculator speedCalculator = new DownloadSpeedCalculator();
    private final IDownloadFileWriter fileWriter;
    private Callback callback;
    /**
     * Running byte total across all workers. initWorkers reseeds it from the task, and each
     * progress delta is added atomically because many workers report at once.
     */
    private AtomicLong downloadedSize = new AtomicLong();
    private IDownloadSliceStore sliceStore;
    private long startTime = 0;
    /**
     * Time of the last progress notification, in elapsedRealtime milliseconds. It starts at 0.
     */
    private long lastProgressTime;
    /**
     * Network type captured when workers were last created. If the network differs when a failure
     * arrives, the failure is reported as a no-network pause instead.
     */
    private NetworkType networkType;

    DownloadRunner(DownloadTask task, List<DownloadSlice> sliceList, IDownloadConfig config,
                   IDownloadSliceStore sliceStore) throws DownloadException {
        this.task = task;
        this.taskId = task.getTaskId();
        this.config = config;
        this.callbackDispatcher = config.getCallbackDispatcher();
        fileWriter = new DownloadSyncFileWriter(taskId);
        this.sliceStore = sliceStore;
        DLogger.d(TAG, "create DownloadRunner sliceList=[" + sliceList + "], " + task.dump());
        try {
            prepareTempFile();
        } catch (DownloadException ex) {
            handleRunnerError(DownloadConst.ErrCode.ERR_CREATE_FILE, ex.getMessage());
            throw ex;
        }
        // Stored slices from an earlier run let the workers resume. With none, initWorkers falls
        // back to a detect worker.
        if (sliceList != null && !sliceList.isEmpty()) {
            slices.addAll(sliceList);
        }
        summaryBuilder.task(task);
        startTime = SystemClock.elapsedRealtime();
        runPath.setLength(0);
        // Workers are created but not executed here; start() runs them later.
        initWorkers(false);
    }

    /**
     * Each result adds a weight by status: 1 for status 3, 10 for status 6, 100 for status 5 and
     * 1000 for any other. Example: results with status 3 and status 6 give 11, which is under 100
     * and not equal to size 2, so the last pause result is returned. Results with status 3 and
     * status 5 give 101, so the last status-5 result found in the loop is returned.
     */
    private DownloadResult mergeResults(List<DownloadResult> results) {
        DownloadResult downloadResult = null;
        if (results.isEmpty()) {
            downloadResult = new DownloadResult(5,
                    new DownloadErrorDetail(DownloadConst.ErrCode.ERR_RUNNER_ERR, "Download Result List is NUll"));
        } else {
            int accumulator = 0;
            int base = 1;
            int size = results.size();
            // 最后一个暂停结果
            DownloadResult pauseResult = null;
            for (DownloadResult result : results) {
                if (result.status == 3) {
                    accumulator += base;
                } else if (result.status == 6) {
                    accumulator += base * 10;
                    pauseResult = result;
                } else if (result.status == 5) {
                    accumulator += base * 100;
                    downloadResult = result;
                } else {
                    accumulator += base * 1000;
                }
            }
            // Any unrecognised status makes the whole merge a runner error, whatever the other
            // results are.
            if ((accumulator / 1000) >= 1) {
                downloadResult = new DownloadResult(5,
                        new DownloadErrorDetail(DownloadConst.ErrCode.ERR_RUNNER_ERR, "Unknown Worker Result"));
            } else if ((accumulator / 100) < 1) {
                // A total equal to the result count means every result was status 3, so the last
                // one stands for the whole task.
                if (accumulator == size * base) {
                    downloadResult = results.get(size - 1);
                } else {
                    downloadResult = pauseResult;
                }
            }

            // Reached when no branch picked a result, for example when pause weights alone sum to
            // 100 or more. The total and size are put in the message.
            if (downloadResult == null) {
                downloadResult = new DownloadResult(5,
                        new DownloadErrorDetail(DownloadConst.ErrCode.ERR_RUNNER_ERR, "MC cal value:" + accumulator + ", size:" + size));
            }
        }
        return downloadResult;
    }

    /**
     * With an empty folder path nothing is created and no exception is thrown, so callers treat it
     * as success. The folder path is filled in later by detection. The result of mkdirs is not
     * checked, so a folder that could not be made shows up only through setTempFilePath.
     */
    private void prepareTempFile() throws DownloadException {
        String tempFileName = task.getTempFileName();
        String fileFolderPath = task.getFileFolderPath();
        if (!TextUtils.isEmpty(fileFolderPath)) {
            File fileFolder = new File(fileFolderPath);
            fileFolder.mkdirs();
            File tempFile = new File(fileFolder, tempFileName);
            try {
                fileWriter.setTempFilePath(tempFile);
            } catch (DownloadException e) {
                DLogger.e(TAG, "ERR [ensureFileWriter] taskId=[" + taskId + "]", e);
                throw e;
            }
        }
    }

    /**
     * The callback runs before the task's status, error and pause reason are updated, so inside it
     * the task still shows its previous status. The dispatcher is told last, after all task fields
     * are set. Status 3 is routed as ok, 6 as pause and 5 as failure.
     */
    private void notifyStatus(int downloadStatus, DownloadResult result) {
        if (callback != null) {
            if (downloadStatus == 3) {
                callback.onRunnerOk(this, task);
            } else if (downloadStatus == 6) {
                callback.onRunnerPause(this, task, (result == null) ? null : result.cancelReason);
            } else if (downloadStatus == 5) {
                callback.onRunnerFailed(this, task, (result == null) ? null : result.error);
            }
        }
        // These three statuses end the run, so the speed drops to 0. Only ok and failure record
        // the run path.
        if (downloadStatus == 6 || downloadStatus == 3 || downloadStatus == 5) {
            speedCalculator.reset();
            task.setSpeed(0);
            if (downloadStatus == 5 || downloadStatus == 3) {
                runPath.append("stage=[").append(task.getStage()).append("]");
                task.setRunPath(runPath.toString());
            }
        }
        if (downloadStatus == 5) {
            task.setError((result != null) ? result.error : null);
        }
        task.setDownloadStatus(downloadStatus);
        if (result != null && downloadStatus == 6) {
            task.setPauseReason(result.cancelReason);
        }
        callbackDispatcher.dispatchStatusChange(downloadStatus, task, result);
    }

    private void handleRunnerError(int errCode, String errMsg) {
        DLogger.d(TAG, "handleRunnerError with: errCode=[" + errCode + "], msg=[" + errMsg + "], TASK_ID=[" + taskId + "]");
        DownloadErrorDetail error = new DownloadErrorDetail(errCode, errMsg);
        final DownloadResult result = new DownloadResult(5, error);
        // The callback hears of the failure through notifyStatus, unless handleFailure starts a
        // retry.
        handleFailure(result);
    }

    /**
     * Recovery is tried by error code: ERR_UNKNOWN_HOST tries HTTP DNS, 412 restarts after an ETag
     * change, ERR_CREATE_FILE (temp-file error) is never retried, and anything else tries the next
     * retry URL. If recovery starts new workers the status is not changed here.
     */
    private void handleFailure(DownloadResult result) {
        // Any recovery that returns true has already restarted workers with startNow, so the
        // failed status is skipped.
        boolean handled = false;
        if (result != null && result.error != null) {
            int errCode = result.error.errCode;
            if (errCode == DownloadConst.ErrCode.ERR_UNKNOWN_HOST) {
                handled = tryHttpDns();
            } else if (errCode == 412) {
                handled = handleEtagChange();
            } else if (errCode != DownloadConst.ErrCode.ERR_CREATE_FILE) {
                // 临时文件错误不再重试，直接返回Failed
                handled = tryRetryUrl();
            }
        }
        if (!handled) {
            int stage = task.getStage();
            // The retry URL and HTTP DNS stages are one-shot fallbacks. On final failure the task
            // returns to the normal stage and the original URL, so the next start begins fresh.
            if (stage == DownloadConst.Stage.STAGE_HTTP_DNS ||
                    stage == DownloadConst.Stage.STAGE_RETRY_URL) {
                resetStage();
            }
            if (result != null) {
                // Codes below ERR_BASE_CODE are taken as HTTP status codes and recorded on the
                // task; a missing error uses ERR_OTHER, which is not recorded.
                int errCode = (result.error != null) ? result.error.errCode : DownloadConst.ErrCode.ERR_OTHER;
                if (errCode < DownloadConst.ErrCode.ERR_BASE_CODE) {
                    task.setHttpResponseCode(errCode);
                }
            }
            notifyStatus(5, result);
        }
    }

    /**
     * Visits run while holding the workers lock, so worker callbacks on other threads that put or
     * remove entries wait until the loop ends. Null entries are skipped.
     */
    private void forEachWorker(WorkerVisitor visitor) {
        synchronized (workers) {
            final int count = workers.size();
            if (visitor != null && count > 0) {
                for (int i = 0; i < count; i++) {
                    final IDownloadWorker worker = workers.valueAt(i);
                    if (worker != null) {
                        visitor.visit(worker);
                    }
                }
            }
        }
    }

    /**
     * Makes this runner the receiver of all three worker callback kinds. Every worker must be
     * bound before it is executed.
     */
    private void bindWorker(IDownloadWorker worker) {
        worker.setDownloadDetectCallback(this);
        worker.setDownloadProgressCallback(this);
        worker.setDownloadResultCallback(this);
    }

    /**
     * Each slice gets its own non-detect worker on the task's current real URL, sharing the one
     * file writer.
     */
    private void initWorkerList(List<DownloadSlice> sliceList, boolean startNow) {
        DLogger.d(TAG, "initWorkerList() called with: sliceList=[" + sliceList + "], startNow=[" + startNow + "], TASK_ID=[" + taskId + "]");
        for (DownloadSlice slice : sliceList) {
            IDownloadWorker worker = new DownloadWorker(task.getRealUrl(), task, config, fileWriter, slice, false);
            bindWorker(worker);
            synchronized(workers) {
                workers.put(worker.getWorkerId(), worker);
            }

            if (startNow) {
                config.getDownloadExecutor().execute(worker);
            }
        }

    }

    /**
     * Exactly one of three setups is chosen: a detect worker, a single whole-file worker when
     * resuming is unsupported, or one worker per slice. startNow is false only from the
     * constructor; the recovery paths pass true because start() will not be called again.
     */
    private void initWorkers(final boolean startNow) {
        final DetectResult detectResult = task.getDetectResult();
        IDownloadWorker worker;
        networkType = config.getNetworkPolicy().getNetworkType();
        // A detect worker is used when nothing has been detected yet or no slices remain. Any
        // stale detection and stored slices are dropped so the detect response can re-slice the
        // file, and the downloaded size starts again from 0.
        if (detectResult == DetectResult.NONE || slices.isEmpty()) {
            DLogger.d(TAG, "init Detect worker TASK_ID=[" + taskId + "]");
            slices.clear();
            task.setDownloadedSize(0L);
            // The stored slices are cleared only when an earlier detection existed. With NONE
            // there is nothing stale to drop.
            if (detectResult != DetectResult.NONE) {
                task.setDetectResult(DetectResult.NONE);
                sliceStore.clearSlice(taskId);
            }
            worker = new DownloadWorker(task.getRealUrl(), task, config, fileWriter, null, true);
            bindWorker(worker);
            synchronized (workers) {
                workers.put(worker.getWorkerId(), worker);
            }
            if (startNow) {
                config.getDownloadExecutor().execute(worker);
            }
        } else {
            // Without resume support the file is fetched again from byte 0 by one worker with no
            // slice.
            if (detectResult == DetectResult.NON_SUPPORT_RESUME) {
                task.setDownloadedSize(0L);
                worker = new DownloadWorker(task.getRealUrl(), task, config, fileWriter, null, false);
                bindWorker(worker);
                synchronized (workers) {
                    workers.put(worker.getWorkerId(), worker);
                }
                if (startNow) {
                    config.getDownloadExecutor().execute(worker);
                }
            } else {
                initWorkerList(slices, startNow);
            }
        }
        // Done after the branches so the counter matches the reset or resumed size the task now
        // holds.
        downloadedSize.set(task.getDownloadedSize());
    }

    /**
     * Wraps prepareTempFile so the recovery paths can give up with false instead of throwing. It
     * returns true when the folder path is empty.
     */
    private boolean tryEnsureFileWriter() {
        boolean result = false;
        try {
            prepareTempFile();
            result = true;
        } catch (DownloadException e) {
            // ignored
        }
        return result;
    }

    /**
     * Stops every worker, then empties both the workers map and the pending results, so nothing
     * from the old round is merged later.
     */
    private void destroyAllWorkers() {
        forEachWorker(new WorkerVisitor() {
            @Override
            public void visit(IDownloadWorker worker) {
                worker.destroyWorker();
            }
        });
        synchronized (workers) {
            workers.clear();
        }
        synchronized (results) {
            results.clear();
        }
    }

    /**
     * Cost is in milliseconds, so avgSpeed is bytes per millisecond using integer division.
     * Example: 5,000,000 bytes in 2,000 ms gives 2,500. A cost of 0 leaves avgSpeed unset.
     */
    private void reportSummary() {
        long costTime = SystemClock.elapsedRealtime() - startTime;
        summaryBuilder.costTime(costTime);
        if (costTime > 0) {
            summaryBuilder.avgSpeed(task.getDownloadedSize() / costTime);
        }
        DownloadRunnerSummary summary = summaryBuilder.build();
        summary.dumpSummary();
    }

    private boolean tryRetryUrl() {
        boolean result = false;
        int stage = task.getStage();
        // In the retry URL stage one is already in use, so only one retry is made. It applies only
        // while nothing has been downloaded and the first retry URL differs from both the current
        // and the original URL.
        if (stage == DownloadConst.Stage.STAGE_RETRY_URL) {
            return result;
        }
        List<String> urls = task.getRetryUrls();
        if (urls != null && !urls.isEmpty() && task.getDownloadedSize() == 0) {
            String url = urls.get(0);
            if (!TextUtils.isEmpty(url) && !url.equals(task.getRealUrl()) && !url.equals(task.getUrl())) {
                if (!tryEnsureFileWriter()) {
                    return result;
                }
                // The real URL is switched before initWorkers, because every new worker reads
                // task.getRealUrl(). Detection is reset so a fresh detect worker re-sizes the file
                // from the new URL.
                task.setRealUrl(url);
                sliceStore.clearSlice(taskId);
                task.setDetectResult(DetectResult.NONE);
                task.setStage(DownloadConst.Stage.STAGE_RETRY_URL);
                DLogger.d(TAG, "[RETRY_URL] TASK_ID=[" + taskId + "], url=[" + url + "]");
                initWorkers(true);
                result = true;
                return result;
            }
            return result;
        }
        return result;
    }

    /**
     * The stored ETag no longer matches, so progress, ETag and slices are discarded and the
     * download restarts from the original URL with new detection. It returns false only when the
     * temp file cannot be prepared.
     */
    private boolean handleEtagChange() {
        boolean result = true;
        DLogger.d(TAG, "[ETAG_CHANGE] TASK_ID=[" + taskId + "]");
        if (!tryEnsureFileWriter()) {
            result = false;
        } else {
            task.setDownloadedSize(0L);
            task.setETag("");
            sliceStore.clearSlice(taskId);
            task.setRealUrl(task.getUrl());
            task.setDetectResult(DetectResult.NONE);
            initWorkers(true);
        }
        return result;
    }

    /**
     * Clears the HTTP DNS host override and returns to the original URL, undoing what tryHttpDns
     * and tryRetryUrl change.
     */
    private void resetStage() {
        task.setHost("");
        task.setRealUrl(task.getUrl());
        task.setStage(DownloadConst.Stage.STAGE_NORMAL);
        DLogger.d(TAG, "resetStage TASK_ID=[" + taskId + "]");
    }

    private boolean tryHttpDns() {
        boolean result = false;
        DLogger.d(TAG, "tryUseHttpDNS TASK_ID=[" + taskId + "]");
        // In the HTTP DNS stage it has already been used, so a second DNS failure is not retried.
        // Every missing piece (host, manager, request, result, ip, rewritten URL) falls through to
        // false.
        if (task.getStage() == DownloadConst.Stage.STAGE_HTTP_DNS) {
            return result;
        }
        String url = task.getRealUrl();
        if (!TextUtils.isEmpty(url)) {
            String host = Utils.getHost(url);
            if (!TextUtils.isEmpty(host)) {
                IDnsRequestManager dnsRequestManager = config.getDnsRequestManager();
                if (dnsRequestManager != null) {
                    IDnsRequest dnsRequest = dnsRequestManager.createDnsRequest(host);
                    if (dnsRequest != null) {
                        DnsResult dnsResult = dnsRequest.startResolve();
                        if (dnsResult != null && dnsResult.ok) {
                            String ip = dnsResult.dnsResult;
                            if (!TextUtils.isEmpty(ip)) {
                                String finalUrl = Utils.replaceHost(url, ip);
                                if (!TextUtils.isEmpty(finalUrl)) {
                                    if (!tryEnsureFileWriter()) {
                                        return result;
                                    }
                                    // The original host name is kept on the task because the real
                                    // URL now names an IP address.
                                    task.setHost(dnsResult.hostName);
                                    task.setRealUrl(finalUrl);
                                    task.setStage(DownloadConst.Stage.STAGE_HTTP_DNS);
                                    // Slices and size from the old address are dropped, because
                                    // the new detect worker starts over from 0.
                                    sliceStore.clearSlice(taskId);
                                    task.setDownloadedSize(0L);
                                    task.setDetectResult(DetectResult.NONE);
                                    DLogger.d(TAG, "[HTTP_DNS] TASK_ID=[" + taskId + "], host=[" + host + "], ip=[" + ip + "], finalUrl=[" + finalUrl + "]");
                                    initWorkers(true);
                                    result = true;
                                    return result;
                                }
                                return result;
                            }
                            return result;
                        }
                        return result;
                    }
                    return result;
                }
                return result;
            }
            return result;
        }
        return result;
    }

    /**
     * Close errors are only printed, so merging and status reporting still go on after a failed
     * close.
     */
    private void closeFileWriter() {
        try {
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        DLogger.d(TAG, "destroy() called TASK_ID=[" + taskId + "]");
        callback = null;
        forEachWorker(new WorkerVisitor() {
            @Override
            public void visit(IDownloadWorker worker) {
                worker.destroyWorker();
            }
        });
    }

    @Override
    public DownloadTask getDownloadTask() {
        return task;
    }

    @Override
    public DownloadSlice onDownloadDetectResult(IDownloadWorker worker, IDownloadConnection.IResponse response, String url) {
        DownloadSlice detectSlice = null;
        DLogger.d(TAG, "onDownloadDetectResult() called with: worker=[" + worker.getWorkerId() + "], TASK_ID=[" + taskId + "], downloadUrl=[" + url + "]");
        if (response != null) {
            long totalSize = Utils.parseContentLength(response.getResponseHeader("Content-Length"));
            // The file name, and the folder if needed, are only known once response headers
            // arrive, so the temp file is prepared here rather than in the constructor.
            if (TextUtils.isEmpty(task.getFileName())) {
                String fileName = UrlUtils.guessFileName(url, response.getResponseHeader("Content-Disposition"), Utils.parseMimeType(response.getResponseHeader("Content-Type")));
                task.setFileName(fileName);
                if (TextUtils.isEmpty(task.getFileFolderPath())) {
                    task.setFileFolderPath(DLMttFileUtils.getDownloadFilePath(config.getAppContext(), fileName));
                }
                try {
                    prepareTempFile();
                } catch (Exception e) {
                    handleRunnerError(DownloadConst.ErrCode.ERR_CREATE_FILE, e.getMessage());
                    // The detect worker is destroyed, so the failure reported by handleRunnerError
                    // is the only outcome of this attempt.
                    worker.destroyWorker();
                    return detectSlice;
                }
            }
            String etag = response.getResponseHeader("ETag");
            if (!TextUtils.isEmpty(etag)) {
                task.setETag(etag);
            }
            // A Content-Length of -1 means the total size is unknown, so the worker keeps its
            // single stream with no slice and no file size is set.
            if (totalSize == -1) {
                task.setDetectResult(DetectResult.NON_SUPPORT_RESUME);
            } else {
                task.setFileSize(totalSize);
                try {
                    fileWriter.seek(totalSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    handleRunnerError(DownloadConst.ErrCode.ERR_CREATE_FILE, e.getMessage());
                    worker.destroyWorker();
                    return detectSlice;
                }
                task.setDetectResult(DetectResult.SUPPORT_RESUME);
                // The store splits 0 to totalSize into slices. All of them are kept in slices and
                // saved before the first is handed back, so a later restart can resume every part.
                List<DownloadSlice> sliceList = sliceStore.slice(taskId, 0L, totalSize);
                if (sliceList.size() >= 1) {
                    // Once the response URL has been detected, it becomes the real URL that the
                    // extra workers created just below will use.
                    if(!TextUtils.isEmpty(url)){
                        task.setRealUrl(url);
                    }
                    slices.addAll(sliceList);
                    sliceStore.saveDownloadSlice(taskId, sliceList);
                    detectSlice = sliceList.remove(0);
                    if (!sliceList.isEmpty()){
                        initWorkerList(sliceList, true);
                    }
                }
            }
        }
        return detectSlice;
    }

    @Override
    public void onDownloadProgressChanged(int workerId, long deltaSize) {
        // Each delta is added atomically and mirrored to the task on every call. Only status 2
        // notifications are throttled, to one per more than 300 ms.
        long size = downloadedSize.addAndGet(deltaSize);
        task.setDownloadedSize(size, true);
        speedCalculator.downloading(deltaSize);
        task.setSpeed(speedCalculator.getSpeed());
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastProgressTime > 300) {
            notifyStatus(2, null);
            lastProgressTime = currentTime;
        }
    }

    @Override
    public void onDownloadResult(int workerId, DownloadResult result) {
        List<DownloadResult> resultList;
        DLogger.d(TAG, "onDownloadResult() called with: TASK_ID=[" + taskId + "], WORKER_ID=[" + workerId + "], result=[" + result + "], size=[" + downloadedSize.get() + "]");
        if (result != null) {
            synchronized (results) {
                results.add(result);
            }
        }
        synchronized (workers) {
            IDownloadWorker worker = workers.get(workerId);
            if (worker != null) {
                worker.destroyWorker();
                runPath.append("[").append(worker.getWorkerRunPath()).append("]").append("\n");
                workers.remove(workerId);
                summaryBuilder.addDownloadWorkerSummary(worker.getSummary());
            }
            if (workers.size() != 0) {
                return;
            }
        }
        // The writer is closed before the rename, and before any retry reopens it through
        // prepareTempFile.
        closeFileWriter();
        synchronized (results) {
            // A copy is merged so a late callback adding to results cannot change the list
            // mid-merge. Results are cleared here, before a retry can start new workers, so their
            // results begin from an empty list.
            resultList = new ArrayList<>(results);
            results.clear();
        }
        DownloadResult mergedResult = mergeResults(resultList);
        if (mergedResult.status == 3) {
            try {
                // A rename failure turns the success into a failure with the exception's code. It
                // does not go through handleFailure, so no retry is tried.
                fileWriter.renameFile(task.getFullFilePath());
                task.setDoneTime(System.currentTimeMillis());
                // When no Content-Length was known (size <= 0), the downloaded byte count becomes
                // the file size before completion is told.
                if (task.getFileSize() <= 0) {
                    task.setFileSize(task.getDownloadedSize());
                }
                notifyStatus(3, null);
                reportSummary();
            } catch (DownloadException e) {
                e.printStackTrace();
                DLogger.e(TAG, "Err rename error:", e);
                notifyStatus(5, new DownloadResult(5, new DownloadErrorDetail(e.getErrorCode(), e.getMessage())));
            }
        } else if (mergedResult.status == 6) {
            notifyStatus(6, mergedResult);
        } else if (mergedResult.status == 5) {
            // 网络未变化时计入下载失败，否则按无网络暂停
            NetworkType nt = config.getNetworkPolicy().getNetworkType();
            // Example: workers created on one network type that fail after a switch to another are
            // paused with NO_NETWORK, not failed and not retried. handleFailure runs only when the
            // network is present and unchanged.
            if (nt == NetworkType.NO_NETWORK || networkType != nt) {
                notifyStatus(6, new DownloadResult(6, PauseReason.NO_NETWORK));
            } else {
                handleFailure(mergedResult);
            }
        }
    }

    private void clearResults() {
        synchronized (results) {
            results.clear();
        }
    }

    @Override
    public void onDownloadSliceUpdate(int workerId, DownloadSlice slice) {
        sliceStore.updateSlice(taskId, slice);
    }

    @Override
    public void onTryDownloadSliceError(IDownloadWorker worker, DownloadErrorDetail error) {
        DLogger.w(TAG, "[SLICE_ERROR] " + error);
        //销毁所有worker
        destroyAllWorkers();
        clearResults();
        sliceStore.clearSlice(taskId);
        task.setDetectResult(DetectResult.NON_SUPPORT_RESUME);
        initWorkers(true);
    }

    @Override
    public void pause(final PauseReason pauseReason) {
        DLogger.d(TAG, "pause() called TASK_ID=[" + taskId + "], pauseReason=[" + pauseReason + "]");
        forEachWorker(new WorkerVisitor() {
            @Override
            public void visit(IDownloadWorker worker) {
                worker.stopWorker(pauseReason);
            }
        });
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        DLogger.d(TAG, "start() called TASK_ID=[" + taskId + "]");
        task.setPauseReason(PauseReason.NONE);
        notifyStatus(1, null);
        final IDownloadExecutor executor = config.getDownloadExecutor();
        if (executor != null) {
            forEachWorker(new WorkerVisitor() {
                @Override
                public void visit(IDownloadWorker worker) {
                    executor.execute(worker);
                }
            });
        }
    }

    private interface WorkerVisitor {
        void visit(IDownloadWorker worker);
    }

}
