package com.tencent.mtt.browser.download.engine;

/**
 * The networks a task may download on; stored by ordinal in the "network_policy" column.
 * WIFI tasks may go on over mobile once the user agrees, ONLY_WIFI tasks never do.
 */
public enum NetworkPolicy {
    ALL_NETWORK,
    WIFI,
    ONLY_WIFI;

    /**
     * An unknown value reads as ALL_NETWORK.
     */
    public static NetworkPolicy intToNetworkPolicy(int value) {
        NetworkPolicy[] values = values();
        return value >= 0 && value < values.length ? values[value] : ALL_NETWORK;
    }
}
