/*
 * Converts download tasks between three forms: a database cursor row, a ContentValues set for
 * writing a row, and a new task built from a DownloadInfo request. Reading goes by fixed column
 * index while writing goes by column name, so the query feeding cursor2DownloadTask must list
 * columns in the order the indices assume. Enum-like fields are stored as ints and rebuilt through
 * the intToX helpers. The bitset flag, retry URL list and extra map are each stored as a single
 * string through OptBitset and Utils helpers. downloadInfo2DownloadTask fills a fresh task,
 * applying defaults and flag-bit overrides to what the request asked for.
 */
package com.tencent.mtt.browser.download.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.utils.DLMttFileUtils;
import com.tencent.mtt.browser.download.engine.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DownloadTaskPolicyImpl implements IDownloadTaskPolicy {

    /**
     * Each field is read by column position, index 0 id through 43 ext_map. Moving a column in the
     * query silently shifts values into the wrong fields.
     */
    @Override
    public DownloadTask cursor2DownloadTask(Cursor cursor) {
        DownloadTask task = new DownloadTask();
        task.taskId = cursor.getInt(0); // id
        task.uniqueId = cursor.getString(1); // unique_id
        task.url = cursor.getString(2); // url
        task.realUrl = cursor.getString(3); // real_url
        task.tempFileName = cursor.getString(4); // tmp_file_name
        // File name and folder are applied only when non-empty. fullFilePath is built only when
        // both are present, for example folder "/sdcard/dl" and name "a.apk" give
        // "/sdcard/dl/a.apk". Otherwise these fields keep the defaults DownloadTask gives them.
        String tmp = cursor.getString(5); // file_name
        if (!TextUtils.isEmpty(tmp)) {
            task.fileName = tmp;
            tmp = cursor.getString(6); // folder_path
            if (!TextUtils.isEmpty(tmp)) {
                task.fileFolderPath = tmp;
                task.fullFilePath = task.fileFolderPath + "/" + task.getFileName();
            }
        }
        task.fileSize = cursor.getLong(7); // file_size
        task.downloadedSize = cursor.getLong(8); // download_size
        task.downloadStatus = cursor.getInt(9); // status
        task.createTime = cursor.getLong(10); // create_time
        task.doneTime = cursor.getLong(11); // done_time
        task.costTime = cursor.getLong(12); // cost_time
        task.detectResult = DetectResult.intToDetectResult(cursor.getInt(13)); // detect_result
        task.businessId = cursor.getInt(14); // business_id
        task.downloadSource = cursor.getString(15); // download_source
        task.referer = cursor.getString(16); // referer
        task.cookie = cursor.getString(17); // cookie
        task.pauseReason = PauseReason.intToPauseReason(cursor.getInt(18)); // pause_reason
        // Only the stored value 1 counts as true; 0 or any other value gives false.
        task.hidden = cursor.getInt(19) == 1; // hidden_task
        task.priority = Priority.intToPriority(cursor.getInt(20)); // priority
        task.annotation = cursor.getString(21); // annotation
        task.annotationExt = cursor.getString(22); // annotation_ext
        task.packageName = cursor.getString(23); // pkg_name
        task.postMethod = cursor.getInt(24) == 1; // post_method
        // post_data is read only when post_method is 1, so GET tasks keep postData at its default
        // even if the column holds text.
        if (task.postMethod) {
            task.postData = cursor.getString(25); // post_data
        }
        // Columns 36 and 37 are read ahead of 26 to 35. Because access is by index, this order of
        // reads has no effect.
        task.taskType = cursor.getInt(36); // type
        task.eTag = cursor.getString(37); // etag
        // Column 26 holds the retry URLs joined into one string. A null or empty split result
        // leaves task.retryUrls at its default instead of an empty list.
        List<String> retryUrls = Utils.splitRetryUrl(cursor.getString(26));
        if (retryUrls != null && !retryUrls.isEmpty()) {
            task.retryUrls = retryUrls;
        }
        task.iconUrl = cursor.getString(27); // icon_url
        task.host = cursor.getString(28); // host
        task.fileMd5 = cursor.getString(29); // file_md5
        task.autoInstall = (cursor.getInt(30) == 1); // auto_install
        task.installStatus = cursor.getInt(31); // install_status
        // A flag string that OptBitset cannot turn into a bitset (null result) keeps the task's
        // default newFlag.
        OptBitset flag = OptBitset.from(cursor.getString(32)); // flag
        if (flag != null) {
            task.newFlag = flag;
        }
        task.reportString = cursor.getString(33); // report_string
        task.networkPolicy = NetworkPolicy.intToNetworkPolicy(cursor.getInt(34)); // network_policy
        task.stage = cursor.getInt(35); // stage
        task.channel = cursor.getString(38); // channel
        task.channelPkgName = cursor.getString(39); // channel_pkg_name
        task.flag = cursor.getInt(40); // old_flag
        task.extFlag = cursor.getInt(41); // old_ext_flag
        task.percent = cursor.getInt(42); // percent
        task.extMap = Utils.jsonString2Map(cursor.getString(43)); // ext_map
        return task;
    }

    /**
     * Writes the same fields under column names, passing most strings through Utils.nullCheck
     * first. detect_result, pause_reason and network_policy are stored as enum ordinals, which
     * cursor2DownloadTask turns back through the intToX helpers. Reordering those enum constants
     * would therefore change the meaning of rows already saved.
     */
    @Override
    public ContentValues downloadTask2ContentValue(DownloadTask task) {
        ContentValues values = new ContentValues();
        // The id column is included, so these values carry the row's key along with its data.
        values.put("id", task.getTaskId());
        values.put("unique_id", task.getUniqueId());
        values.put("url", task.getUrl());
        values.put("real_url", task.getRealUrl());
        values.put("tmp_file_name", task.getTempFileName());
        values.put("file_name", Utils.nullCheck(task.getFileName()));
        values.put("folder_path", task.getFileFolderPath());
        values.put("file_size", task.getFileSize());
        values.put("download_size", task.getDownloadedSize());
        values.put("status", task.getDownloadStatus());
        values.put("create_time", task.getCreateTime());
        values.put("done_time", task.getDoneTime());
        values.put("cost_time", task.getCostTime());
        values.put("detect_result", task.getDetectResult().ordinal());
        values.put("business_id", task.getBusinessId());
        values.put("download_source", Utils.nullCheck(task.getDownloadSource()));
        values.put("referer", Utils.nullCheck(task.getReferer()));
        values.put("cookie", Utils.nullCheck(task.getCookie()));
        values.put("pause_reason", task.getPauseReason().ordinal());
        values.put("hidden_task", task.isHidden() ? 1 : 0);
        // Priority is stored through getIndex rather than its ordinal, matching
        // Priority.intToPriority on the read side.
        values.put("priority", task.getDownloadPriority().getIndex());
        values.put("annotation", Utils.nullCheck(task.getAnnotation()));
        values.put("annotation_ext", Utils.nullCheck(task.getAnnotationExt()));
        values.put("pkg_name", Utils.nullCheck(task.getPackageName()));
        values.put("post_method", task.isPostMethod() ? 1 : 0);
        values.put("post_data", Utils.nullCheck(task.getPostData()));
        values.put("retry_url_list",
                Utils.nullCheck(Utils.mixRetryUrl(task.getRetryUrls())));
        values.put("icon_url", Utils.nullCheck(task.getIconUrl()));
        values.put("host", Utils.nullCheck(task.getHost()));
        values.put("file_md5", Utils.nullCheck(task.getFileMd5()));
        values.put("auto_install", task.isAutoInstall() ? 1 : 0);
        values.put("install_status", task.getInstallStatus());
        // When the task has no bitset, the flag column is left out of the values entirely rather
        // than being written as null.
        OptBitset newFlag = task.getNewFlag();
        if (newFlag != null) {
            values.put("flag", newFlag.toString());
        }
        values.put("report_string", Utils.nullCheck(task.getReportString()));
        values.put("network_policy", task.getNetworkPolicy().ordinal());
        values.put("stage", task.getStage());
        values.put("type", task.getTaskType());
        values.put("etag", Utils.nullCheck(task.getETag()));
        values.put("channel", Utils.nullCheck(task.getChannel()));
        values.put("channel_pkg_name", Utils.nullCheck(task.getChannelPkgName()));
        values.put("old_flag", task.getFlag());
        values.put("old_ext_flag", task.getExtFlag());
        values.put("percent", task.getPercent());
        // ext_map is serialized to a JSON string without nullCheck. The reader parses it back with
        // Utils.jsonString2Map.
        values.put("ext_map", Utils.map2JsonString(task.extMap));
        return values;
    }

    /**
     * Builds a new task for a request. Status starts at 0, url and realUrl start equal, and the
     * temp file name is derived from the requested file name.
     */
    @Override
    public DownloadTask downloadInfo2DownloadTask(Context appCtx, DownloadInfo downloadInfo, int downloadId) {
        DownloadTask task = new DownloadTask();
        task.taskId = downloadId;
        // The unique id is derived from both the URL and the assigned id, so the same URL under
        // two ids yields two distinct values.
        task.uniqueId = Utils.genTaskUniqueId(downloadInfo.url, downloadId);
        task.url = downloadInfo.url;
        task.realUrl = downloadInfo.url;
        task.downloadStatus = 0;
        task.fileName = downloadInfo.fileName;
        task.tempFileName = Utils.generateTmpFileName(task.fileName);
        task.fileFolderPath = downloadInfo.fileFolderPath;
        // With no folder given but a file name present, DLMttFileUtils chooses the folder from the
        // file name. The full path is then set only if both parts end up non-empty.
        if (TextUtils.isEmpty(task.fileFolderPath) && !TextUtils.isEmpty(task.fileName)) {
            task.fileFolderPath = DLMttFileUtils.getDownloadFilePath(appCtx, task.fileName);
        }
        if (!TextUtils.isEmpty(task.fileFolderPath) && !TextUtils.isEmpty(task.fileName)) {
            task.fullFilePath = task.fileFolderPath + "/" + task.fileName;
        }
        task.fileSize = downloadInfo.fileSize;
        task.createTime = Utils.now();
        task.businessId = downloadInfo.businessId;
        task.downloadSource = downloadInfo.downloadSource;
        task.referer = downloadInfo.referer;
        task.cookie = downloadInfo.cookie;
        // A task is hidden if the request says so or if bit value 32 is set in the old flag.
        task.hidden = downloadInfo.isHiddenTask || Utils.flag(downloadInfo.flag, 32);
        // Flag bit 4, either plugin marker or a hidden task forces default scheduling, ignoring
        // what the request asked. For example, a hidden request for LOW priority on Wi-Fi only
        // gets HIGH priority on all networks.
        boolean useDefaultParam = Utils.flag(downloadInfo.flag, 4) ||
                downloadInfo.isPluginTask || downloadInfo.isPlugin || task.hidden;
        if (useDefaultParam) {
            task.priority = Priority.HIGH;
        } else {
            task.priority = downloadInfo.priority;
        }
        if (useDefaultParam) {
            task.networkPolicy = NetworkPolicy.ALL_NETWORK;
        } else {
            task.networkPolicy = downloadInfo.networkPolicy;
        }
        // Integer.MIN_VALUE is the sign bit (0x80000000). Because this check runs after the
        // defaults above, a set sign bit forces ONLY_WIFI even for tasks that useDefaultParam put
        // on all networks.
        if (Utils.flag(downloadInfo.flag, Integer.MIN_VALUE)) {
            task.networkPolicy = NetworkPolicy.ONLY_WIFI;
        }
        task.annotation = downloadInfo.annotation;
        task.annotationExt = downloadInfo.annotationExt;
        task.packageName = downloadInfo.pkgName;
        task.postMethod = downloadInfo.isPostMethod;
        task.postData = downloadInfo.postData;
        task.fromWhere = downloadInfo.fromWhere;
        task.hasChooserDlg = downloadInfo.hasChooserDlg;
        // Ext flag bit 2 turns on the toast, just as ext flag bit 4 turns on auto-install below,
        // whatever the request's own booleans say.
        task.hasToast = downloadInfo.hasToast || Utils.extFlag(downloadInfo.extFlag, 2L);
        task.needNotification = downloadInfo.needNotification;
        if (downloadInfo.retryUrls != null && !downloadInfo.retryUrls.isEmpty()) {
            // The retry list is copied, so later changes to the request's list do not reach the
            // task. An empty or null list leaves the task's default in place.
            task.retryUrls = new ArrayList<>(downloadInfo.retryUrls);
        }
        task.autoInstall = downloadInfo.autoInstall || Utils.extFlag(
                downloadInfo.extFlag, 4L);
        task.newFlag = downloadInfo.newFlag;
        task.reportString = downloadInfo.reportString;
        task.taskType = downloadInfo.type;
        task.channel = downloadInfo.channel;
        task.channelPkgName = downloadInfo.channelPkgName;

        task.iconUrl = downloadInfo.iconUrl;
        task.flag = downloadInfo.flag; // old flag
        task.extFlag = downloadInfo.extFlag; // old ext flag
        if (downloadInfo.isPlugin || downloadInfo.isPluginTask) { // mark plugin tasks in the ext flag
            // 0x20 is bit value 32 of the ext flag. OR-ing keeps every bit the request already
            // set.
            task.extFlag |= 0x20L;
        }
        if (downloadInfo.extMap != null && !downloadInfo.extMap.isEmpty()) {
            // The extra map is copied only when non-empty, so the task keeps its default map
            // otherwise.
            task.extMap = new HashMap<>(downloadInfo.extMap);
        }
        return task;
    }
}
