/*
 * Shared constants for the download engine: a log tag prefix, the suffixes and prefix for
 * temporary download files, an annotation marker, and integer codes for task stage, task type and
 * error kind.
 */
package com.tencent.mtt.browser.download.engine;

public class DownloadConst {
    public static final String BASE_TAG = "QB_DOWN::";

    public static final String DL_BT_FILE_SUFFIX = ".btdltmp";

    public static final String DL_FILE_SUFFIX = ".qbdltmp";

    public static final String DL_FILE_PREFIX = ".";

    public static final String PREDOWNLOAD_ANNOTATION = "@PREDOWNLOAD";

    /**
     * Stage codes 0 to 2 are kept in DownloadTask.stage and written to the "stage" column as plain
     * ints.
     */
    public interface Stage {
        int STAGE_NORMAL = 0;
        int STAGE_RETRY_URL = 1;
        int STAGE_HTTP_DNS = 2;
    }

    /**
     * Task type codes are kept in DownloadTask.taskType and stored in the "type" column.
     */
    public interface TaskType {
        int TYPE_NORMAL = 0;
        int TYPE_VIDEO = 1;
    }

    public interface ErrCode {
        /**
         * Every other error code is an offset from this base, so ERR_UNKNOWN_HOST is 1000 + 24 =
         * 1024 and ERR_PROTOCOL_ERR is 1000 + 53 = 1053.
         */
        int ERR_BASE_CODE = 1000;

        // network error
        int ERR_UNKNOWN_HOST = ERR_BASE_CODE + 24;
        int ERR_TIMEOUT = ERR_BASE_CODE + 25;
        int ERR_SSL_EXCEPTION = ERR_BASE_CODE + 26;
        int ERR_SERVER_REFUSE = ERR_BASE_CODE + 27;
        int ERR_NON_HTTP_REQUEST = ERR_BASE_CODE + 28;
        int ERR_OFFSET_ERR = ERR_BASE_CODE + 29;
        int ERR_NO_SPACE = ERR_BASE_CODE + 30;
        int ERR_NO_FILE = ERR_BASE_CODE + 31;
        int ERR_READ_ONLY_SYS = ERR_BASE_CODE + 32;
        int ERR_DEVICE_BUSY = ERR_BASE_CODE + 33;
        int ERR_ACCESS_DENY = ERR_BASE_CODE + 34;
        int ERR_CONN_RST = ERR_BASE_CODE + 35;
        int ERR_NO_STATUS_RET = ERR_BASE_CODE + 36;
        int ERR_TOO_MANY_REDIRECTED = ERR_BASE_CODE + 37;
        int ERR_NO_RSP = ERR_BASE_CODE + 38;
        int ERR_TOO_MANY_RETRY = ERR_BASE_CODE + 39;
        int ERR_NOT_SUPPORT_RANGE = ERR_BASE_CODE + 40;

        // file operation error
        int ERR_CREATE_FILE = ERR_BASE_CODE + 41;
        int ERR_RENAME_FILE = ERR_BASE_CODE + 42;
        int ERR_FILE_CHANNEL_CLOSE = ERR_BASE_CODE + 43;
        int ERR_FILE_NOT_FOUND = ERR_BASE_CODE + 44;
        int ERR_WRITE_POSITION_ERR = ERR_BASE_CODE + 45;
        int ERR_CHANNEL_READ_ONLY = ERR_BASE_CODE + 46;
        int ERR_CHANNEL_IS_CLOSED = ERR_BASE_CODE + 47;
        int ERR_WRITE_OTHER_ERR = ERR_BASE_CODE + 48;
        int ERR_WRITE_FLUSH_ERR = ERR_BASE_CODE + 49;
        int ERR_WRITE_CLOSE_ERR = ERR_BASE_CODE + 50;
        int ERR_OPEN_TEMP_FILE = ERR_BASE_CODE + 51;
        int ERR_RUNNER_ERR = ERR_BASE_CODE + 52;
        int ERR_PROTOCOL_ERR = ERR_BASE_CODE + 53;

        /**
         * ERR_DEFAULT (4000) and ERR_OTHER (2000) sit well above the specific codes, which end at
         * 1053, so neither can collide with them.
         */
        int ERR_DEFAULT = ERR_BASE_CODE + 3000;
        int ERR_OTHER = ERR_BASE_CODE + 1000;
    }
}
