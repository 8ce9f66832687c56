/*
 * Called with the cache path, content type and percent whenever the percent changes.
 */
package com.velberia.media.httpcache;

public interface ProgressListener {
    void onProgress(String path, String contentType, int percent);
}
