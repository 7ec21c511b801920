package com.tencent.mtt.browser.download.engine;

/**
 * The host's UI for what the engine must ask or tell the user when the network turns to mobile.
 */
public interface IDownloadUIInterceptor {
    interface OnResultCallback {
        enum Result {
            OK,
            CANCEL
        }

        void onResult(Result result, Object obj);
    }

    /**
     * Asks whether WIFI tasks may go on over the mobile network; OK queues them again.
     */
    void showMobileNetworkConfirmDialog(OnResultCallback callback);

    /**
     * Tells that ONLY_WIFI tasks were paused.
     */
    void showAutoPausedDownloadTaskTips();
}
