package com.tencent.mtt.browser.download.engine;

/**
 * What removing a task covers: its record only, or its file too.
 */
public enum RemovePolicy {
    DELETE_TASK_ONLY,
    DELETE_TASK_AND_FILE
}
