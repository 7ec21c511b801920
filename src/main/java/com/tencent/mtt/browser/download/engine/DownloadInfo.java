package com.tencent.mtt.browser.download.engine;

import java.util.List;
import java.util.Map;

/**
 * What a caller asks to download; DownloadTaskPolicyImpl turns it into a DownloadTask.
 */
public class DownloadInfo {
    public String url;
    /**
     * Empty: the name comes from the answer's Content-Disposition or from the URL.
     */
    public String fileName;
    /**
     * Empty: the default download folder.
     */
    public String fileFolderPath;
    public long fileSize;
    public int businessId;
    public String downloadSource;
    public String referer;
    public String cookie;
    public boolean isPostMethod;
    public String postData;
    public boolean isHiddenTask;
    public boolean isPluginTask;
    public boolean isPlugin;
    /**
     * Old-style option bits: 4 forces HIGH and ALL_NETWORK, 32 hides the task, the sign bit means
     * ONLY_WIFI.
     */
    public int flag;
    /**
     * Old-style extra bits: 2 asks for a toast, 4 for auto install.
     */
    public long extFlag;
    public OptBitset newFlag;
    public Priority priority = Priority.NORMAL;
    public NetworkPolicy networkPolicy = NetworkPolicy.ALL_NETWORK;
    public String annotation;
    public String annotationExt;
    public String pkgName;
    public int fromWhere;
    public boolean hasChooserDlg;
    public boolean hasToast;
    public boolean needNotification;
    public boolean autoInstall;
    /**
     * The first one is tried when the URL fails before any byte has arrived.
     */
    public List<String> retryUrls;
    public String reportString;
    public int type;
    public String channel;
    public String channelPkgName;
    public String iconUrl;
    public Map<String, String> extMap;
}
