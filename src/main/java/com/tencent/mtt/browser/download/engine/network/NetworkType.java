package com.tencent.mtt.browser.download.engine.network;

/**
 * The kind of network the device is on; the scheduler treats QUEEN like Wi-Fi.
 */
public enum NetworkType {
    NO_NETWORK,
    WIFI,
    MOBILE,
    QUEEN
}
