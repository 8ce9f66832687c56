/*
 * Parses the proxy's incoming request; any read or parse failure, including a closed stream,
 * becomes a BAD_REQUEST ProxyException.
 */
package com.velberia.media.httpcache;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** A player's request: the URL encoded in its path, and its "Range: bytes=N-" start or -1. */
final class HttpRequest {
    final String url;
    final long rangeStart;

    HttpRequest(InputStream in) throws ProxyException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            url = Uri.decode(reader.readLine().split(" ")[1].substring(1));
            long start = -1;
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                if (line.regionMatches(true, 0, "Range: bytes=", 0, 13)) {
                    // bytes=1000- gives 1000; a suffix range such as bytes=-500 leaves an empty
                    // number and fails.
                    start = Long.parseLong(line.substring(13, line.indexOf('-')).trim());
                }
            }
            rangeStart = start;
        } catch (IOException | RuntimeException e) {
            throw new ProxyException(ErrorCode.BAD_REQUEST, "unreadable request: " + e);
        }
    }
}
