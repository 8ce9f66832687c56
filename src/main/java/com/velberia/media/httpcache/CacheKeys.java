/*
 * Turns URLs into cache keys and fills unset config values with defaults.
 */
package com.velberia.media.httpcache;

import android.net.Uri;

final class CacheKeys {
    private CacheKeys() {
    }

    /** Fragments never reach the server, so they do not make another cache entry. */
    static String normalizeUrl(String url) {
        return Uri.parse(url.trim()).buildUpon().fragment(null).build().toString();
    }

    /**
     * Changes and returns the same config: a zero or negative blockSize becomes 65536, a zero or
     * negative timeout becomes 10000 ms, and a null resolver becomes a plain HostResolver.
     */
    static CacheConfig normalizeConfig(CacheConfig config) {
        if (config.blockSize <= 0) {
            config.blockSize = 64 * 1024;
        }
        if (config.timeout <= 0) {
            config.timeout = 10000;
        }
        if (config.resolver == null) {
            config.resolver = new HostResolver();
        }
        return config;
    }
}
