package com.tencent.mtt.browser.download.engine;

import android.text.TextUtils;

/**
 * A task's option bits, stored as their decimal text in the "flag" column.
 */
public class OptBitset {
    private final long bits;

    private OptBitset(long bits) {
        this.bits = bits;
    }

    /**
     * Null for an empty or unreadable value.
     */
    public static OptBitset from(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new OptBitset(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return Long.toString(bits);
    }
}
