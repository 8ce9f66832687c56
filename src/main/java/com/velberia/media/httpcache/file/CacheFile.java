/*
 * Stores one URL's cached bytes in a RandomAccessFile that a download appends to while readers
 * block for data. size starts at the existing file length, so a partial file is resumed. A
 * "path.done" marker file records that the file is whole, and it outlasts restarts. Every method
 * locks the instance, and write() and complete() call notifyAll() to wake readers waiting in
 * read().
 */
package com.velberia.media.httpcache.file;

import com.velberia.media.httpcache.ErrorCode;
import com.velberia.media.httpcache.ProxyException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The cache file of one URL, readable while it grows. A whole file has a marker beside it. */
public final class CacheFile {
    public final String path;
    public final String url;
    public final int blockSize;
    private final int timeout;
    private final File marker;
    private final RandomAccessFile file;
    private long size;

    public CacheFile(String path, int blockSize, String url, int timeout) throws ProxyException {
        this.path = path;
        this.blockSize = blockSize;
        this.url = url;
        this.timeout = timeout;
        marker = new File(path + ".done");
        try {
            file = new RandomAccessFile(path, "rw");
            size = file.length();
        } catch (IOException e) {
            throw new ProxyException(ErrorCode.CACHE_FILE_ERROR, path + ": " + e);
        }
    }

    public synchronized long getSize() {
        return size;
    }

    public synchronized boolean isComplete() {
        return marker.exists();
    }

    public synchronized void write(byte[] buffer, int length) throws ProxyException {
        try {
            // Every write appends at the current size.
            file.seek(size);
            file.write(buffer, 0, length);
        } catch (IOException e) {
            throw new ProxyException(ErrorCode.CACHE_FILE_ERROR, path + ": " + e);
        }
        size += length;
        notifyAll();
    }

    public synchronized void complete() throws ProxyException {
        try {
            marker.createNewFile();
        } catch (IOException e) {
            throw new ProxyException(ErrorCode.CACHE_FILE_ERROR, path + ": " + e);
        }
        notifyAll();
    }

    /** Reads at position, waiting up to timeout ms for bytes not written yet; -1 at the end. */
    public synchronized int read(long position, byte[] buffer) throws ProxyException {
        long deadline = System.currentTimeMillis() + timeout;
        try {
            // The read waits only while the position is past the written bytes and the marker is
            // absent; the deadline counts from this call, for example 10000 ms. wait(0) never
            // happens, because a non-positive wait throws first.
            for (long wait; position >= size && !marker.exists(); wait(wait)) {
                if ((wait = deadline - System.currentTimeMillis()) <= 0) {
                    throw new ProxyException(ErrorCode.TIMEOUT_ERROR, path + ": no data");
                }
            }
            file.seek(position);
            int length = (int) Math.min(buffer.length, size - position);
            // At or past size with the marker present, the file is whole and exhausted, so the
            // result is -1; otherwise at most size - position bytes are read.
            return position >= size ? -1 : file.read(buffer, 0, length);
        } catch (IOException | InterruptedException e) {
            throw new ProxyException(ErrorCode.CACHE_FILE_ERROR, path + ": " + e);
        }
    }

    public synchronized void close() {
        try {
            file.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
