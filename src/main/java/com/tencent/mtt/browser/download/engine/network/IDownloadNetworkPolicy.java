package com.tencent.mtt.browser.download.engine.network;

/**
 * Tells the engine which network the device is on, and when that changes.
 */
public interface IDownloadNetworkPolicy {
    interface OnNetworkSwitchListener {
        void onNetworkSwitch(NetworkType type);
    }

    NetworkType getNetworkType();

    void registerOnNetworkSwitchListener(OnNetworkSwitchListener listener);
}
