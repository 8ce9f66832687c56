/*
 * Receives a URL's total size (-1 if unknown) and the percent cached (-1 unless the total is
 * positive).
 */
package com.velberia.media.httpcache;

public interface OnCacheStatusListener {
    void OnCacheStatus(String url, long totalSize, int percent);
}
