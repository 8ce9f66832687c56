/*
 * Receives the number of an ErrorCode when a download or request fails.
 */
package com.velberia.media.httpcache;

public interface OnErrorListener {
    void OnError(int errCode);
}
