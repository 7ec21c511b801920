package com.tencent.mtt.browser.download.engine;

/**
 * Why a task stopped; stored by ordinal in the "pause_reason" column, so values must not be
 * reordered.
 */
public enum PauseReason {
    NONE,
    NO_NETWORK,
    MANUAL,
    AUTO_PAUSE,
    REMOVE,
    RESTART;

    /**
     * An unknown value reads as NONE.
     */
    public static PauseReason intToPauseReason(int value) {
        PauseReason[] values = values();
        return value >= 0 && value < values.length ? values[value] : NONE;
    }
}
