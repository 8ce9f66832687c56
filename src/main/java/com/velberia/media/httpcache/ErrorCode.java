/*
 * Failure kinds that listeners receive as numbers, from 1001 for SOURCE_ERROR up to 1005 for
 * BACKGROUND_DOWNLOAD_ERROR.
 */
package com.velberia.media.httpcache;

public enum ErrorCode {
    SOURCE_ERROR, CACHE_FILE_ERROR, TIMEOUT_ERROR, BAD_REQUEST, BACKGROUND_DOWNLOAD_ERROR;

    /** Codes follow the declaration order: new ones go at the end. */
    public int getErrCode() {
        return 1001 + ordinal();
    }
}
