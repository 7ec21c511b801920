package com.tencent.mtt.browser.download.engine;

/**
 * A task's priority: the index is what the "priority" column stores, the value orders the queue,
 * smallest first.
 */
public enum Priority {
    HIGH(0, 0),
    NORMAL(1, 10),
    LOW(2, 20);

    private final int index;
    private final int value;

    Priority(int index, int value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps a stored index back; an unknown index reads as NORMAL.
     */
    public static Priority intToPriority(int index) {
        for (Priority priority : values()) {
            if (priority.index == index) {
                return priority;
            }
        }
        return NORMAL;
    }
}
