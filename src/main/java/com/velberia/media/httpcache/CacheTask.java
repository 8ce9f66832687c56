/*
 * Downloads one source into its CacheFile on a background thread while serving each player request
 * from that file. The first serve() runs start(), which either finds the file whole or resumes the
 * SourceReader at the cached size and launches run(); later calls go straight to streaming. run()
 * appends chunks under the file's lock and reports percent changes, while serve() blocks in
 * CacheFile.read until the bytes it needs exist.
 */
package com.velberia.media.httpcache;

import com.velberia.media.httpcache.file.CacheFile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** Downloads a source into its cache file; serves each request that shares it from the file. */
final class CacheTask implements Runnable {
    private final SourceReader reader;
    private final CacheFile file;
    private volatile long sizeLimit;
    private volatile boolean ignoreRange;
    private volatile OnCacheStatusListener cacheStatusListener;
    private volatile OnErrorListener errorListener;
    private volatile ProgressListener progressListener;
    private boolean started;
    private volatile boolean stopped;
    /**
     * Stays -1 until start() learns the length, and stays -1 for a source of unknown length.
     */
    private volatile long total = -1;
    private volatile String contentType;
    private long startTime;
    private volatile long downSize;
    private volatile long downTime;
    private volatile int firstResponse;

    CacheTask(CacheSession session, SourceReader reader, CacheFile file) {
        this.reader = reader;
        this.file = file;
    }

    void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    void setIgnoreRange(boolean ignoreRange) {
        this.ignoreRange = ignoreRange;
    }

    void setCacheStatusListener(OnCacheStatusListener listener) {
        cacheStatusListener = listener;
    }

    void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    void serve(HttpRequest request, Socket socket) throws ProxyException, IOException {
        start();
        // Example: a total of 300000 with a sizeLimit of 100000 gives an end of 100000.
        long end = total < 0 ? Long.MAX_VALUE : total;
        end = sizeLimit > 0 ? Math.min(sizeLimit, end) : end;
        // A value of -1 gives a plain 200, which happens with no Range header, with ignoreRange
        // set or with an unknown total. Range bytes=1000- on 300000 bytes gives a 206 with
        // Content-Range bytes 1000-299999/300000 and Content-Length 299000.
        long from = ignoreRange || total < 0 ? -1 : request.rangeStart;
        long position = Math.max(from, 0);
        String head = from < 0 ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n"
                + "Content-Range: bytes " + from + "-" + (end - 1) + "/" + total + "\r\n";
        head += contentType == null ? "" : "Content-Type: " + contentType + "\r\n";
        head += total < 0 ? "" : "Content-Length: " + Math.max(end - position, 0) + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write((head + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        byte[] buffer = new byte[file.blockSize];
        // The inner assignment trims the last chunk to end, and position then advances by the
        // trimmed count.
        for (int n; position < end && (n = file.read(position, buffer)) != -1; position += n) {
            out.write(buffer, 0, n = (int) Math.min(n, end - position));
        }
        out.flush();
    }

    private synchronized void start() throws ProxyException {
        if (started) {
            return;
        }
        started = true;
        startTime = System.currentTimeMillis();
        if (file.isComplete()) {
            total = file.getSize();
            return;
        }
        try {
            // Resumes a partial file with a Range request instead of downloading it again.
            reader.seek(file.getSize());
            total = reader.getLength();
        } catch (ProxyException e) {
            fail(e);
            throw e;
        }
        contentType = reader.getContentType();
        new Thread(this, "CacheTask").start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[file.blockSize];
        int lastPercent = -1;
        try {
            for (int n = 0; !stopped && n != -1; ) {
                n = reader.read(buffer);
                // This is rewritten on each pass until bytes are counted, so it keeps the ms from
                // start() to the first read that returned data.
                firstResponse = downSize > 0 ? firstResponse
                        : (int) (System.currentTimeMillis() - startTime);
                // Example: with a limit of 100000, 98304 bytes cached and a 65536-byte read, 1696
                // bytes are kept; at the limit the count becomes 0 and the loop ends.
                long left = sizeLimit > 0 ? sizeLimit - file.getSize() : n;
                n = left < n ? (int) left : n;
                // Readers get the last bytes only once the file is marked whole.
                synchronized (file) {
                    file.write(buffer, Math.max(n, 0));
                    if (file.getSize() == total || n == -1 && total < 0) {
                        file.complete();
                    }
                }
                downSize += Math.max(n, 0);
                downTime = System.currentTimeMillis() - startTime;
                // Bytes cached before a resume count too: 150000 of 300000 gives 50; the value is
                // -1 unless total is positive.
                int percent = total > 0 ? (int) (file.getSize() * 100 / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    OnCacheStatusListener status = cacheStatusListener;
                    ProgressListener progress = progressListener;
                    if (status != null) {
                        status.OnCacheStatus(file.url, total, percent);
                    }
                    if (progress != null) {
                        progress.onProgress(file.path, contentType, percent);
                    }
                }
                // The loop stops on end of stream, on an empty read or once the file has reached
                // total.
                n = n <= 0 || file.getSize() == total ? -1 : n;
            }
        } catch (ProxyException e) {
            if (!stopped) {
                fail(e);
            }
        }
    }

    private void fail(ProxyException e) {
        OnErrorListener listener = errorListener;
        if (listener != null) {
            listener.OnError(e.errorCode.getErrCode());
        }
    }

    void stop() {
        // The flag is set before the reader closes, so the read failure this causes in run() is
        // not reported.
        stopped = true;
        reader.close();
        file.close();
    }

    String getStreamType() {
        return total < 0 ? "live" : "vod";
    }

    long getDownSize() {
        return downSize;
    }

    double getDownSpeed() {
        // Gives bytes per ms: 300000 bytes in 1500 ms gives 200.0.
        return downTime > 0 ? (double) downSize / downTime : 0;
    }

    int getFirstResponse() {
        return firstResponse;
    }
}
