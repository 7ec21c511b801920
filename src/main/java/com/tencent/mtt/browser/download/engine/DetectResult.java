package com.tencent.mtt.browser.download.engine;

/**
 * What the first answer told of the file; stored by ordinal in the "detect_result" column.
 */
public enum DetectResult {
    NONE,
    SUPPORT_RESUME,
    NON_SUPPORT_RESUME;

    /**
     * An unknown value reads as NONE, so the file is detected again.
     */
    public static DetectResult intToDetectResult(int value) {
        DetectResult[] values = values();
        return value >= 0 && value < values.length ? values[value] : NONE;
    }
}
