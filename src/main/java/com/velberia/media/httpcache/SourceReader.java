/*
 * Reads the source over HTTP for CacheTask, opening the connection lazily on the first getLength()
 * or read(). seek() must come before that, since the offset only builds the Range header.
 * getContentType() needs the connection to be open already.
 */
package com.velberia.media.httpcache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP GET of the source through the resolver's address, opened by the first getLength or read. */
final class SourceReader {
    private final String url;
    private final HostResolver resolver;
    private long offset;
    private long length = -1;
    private HttpURLConnection connection;
    private InputStream in;

    SourceReader(String url, HostResolver resolver) {
        this.url = url;
        this.resolver = resolver;
    }

    void seek(long offset) {
        this.offset = offset;
    }

    long getLength() throws ProxyException {
        open();
        return length;
    }

    String getContentType() {
        return connection.getContentType();
    }

    int read(byte[] buffer) throws ProxyException {
        open();
        try {
            // in stays null after a 416, so reads then report the end at once.
            return in == null ? -1 : in.read(buffer);
        } catch (IOException e) {
            throw new ProxyException(ErrorCode.SOURCE_ERROR, url + ": " + e);
        }
    }

    void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private synchronized void open() throws ProxyException {
        if (connection != null) {
            return;
        }
        try {
            URL source = new URL(url);
            String ip = resolver.resolve(url).serverIp;
            // Connects to the resolved IP but sends the original authority as Host. A port of -1
            // from URL means the protocol's default port.
            connection = (HttpURLConnection) new URL(
                    source.getProtocol(), ip, source.getPort(), source.getFile()).openConnection();
            connection.setRequestProperty("Host", source.getAuthority());
            // A positive offset resumes from that byte with an open-ended Range.
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int status = connection.getResponseCode();
            String range = connection.getHeaderField("Content-Range");
            if (status == 416) {
                // Seeking to the end: "Content-Range: bytes */LENGTH", nothing to read.
                length = Long.parseLong(range.substring(range.indexOf('/') + 1));
            } else if (status >= 400) {
                throw new ProxyException(ErrorCode.SOURCE_ERROR, url + ": HTTP " + status);
            } else {
                long size = connection.getContentLengthLong();
                // A 206 counts only the remaining bytes, so the offset is added back: an offset of
                // 100000 with a Content-Length of 200000 gives 300000. A missing Content-Length
                // gives -1.
                length = size < 0 ? -1 : status == 206 ? offset + size : size;
                in = connection.getInputStream();
            }
        } catch (IOException | RuntimeException e) {
            throw new ProxyException(ErrorCode.SOURCE_ERROR, url + ": " + e);
        }
    }
}
