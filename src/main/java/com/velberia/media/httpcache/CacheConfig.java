/*
 * Holds a CacheManager's settings and maps each source URL to its cache file. The URL is
 * normalized, then hashed with UUID.nameUUIDFromBytes, and the result becomes a file name inside
 * cacheDir, so one URL always lands on one file.
 */
package com.velberia.media.httpcache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A CacheManager's settings; unset ones get defaults. Nothing is sent to an unset address. */
public final class CacheConfig {
    public String cacheDir;
    public int blockSize;
    /** ms that a read waits for bytes not downloaded yet. */
    public int timeout;
    public HostResolver resolver;
    public String statsUrl;
    public String probeUrl;

    String getCachePath(String url) {
        byte[] key = CacheKeys.normalizeUrl(url).getBytes(StandardCharsets.UTF_8);
        return new File(cacheDir, UUID.nameUUIDFromBytes(key).toString()).getPath();
    }
}
