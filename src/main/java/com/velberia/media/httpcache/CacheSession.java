/*
 * Manages caching of one normalized URL. Concurrent proxy requests share a single CacheTask
 * through a reference count, and an optional background thread fills the same cache path with its
 * own reader and file. handleRequest stops any background download, obtains the task through
 * ensureTask, reports a start event, serves, and then calls release. Task callbacks, progress,
 * errors and JSON stats events are re-posted to a Handler on the creating thread's looper, falling
 * back to the main looper. That handler fans them out to listeners, to the manager or to the probe
 * steps.
 */
package com.velberia.media.httpcache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velberia.media.httpcache.file.CacheFile;
import com.velberia.media.httpcache.stats.NetworkUtils;
import com.velberia.media.httpcache.stats.OnLogEventListener;
import com.velberia.media.httpcache.stats.StatsReporter;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the status and error listener interfaces so it can register itself on each task it
 * creates and forward those callbacks through the handler.
 */
final class CacheSession implements OnCacheStatusListener, OnErrorListener {
    private final CacheConfig config;
    private final String url;

    /**
     * Counts requests currently served by the task in the task field; reset and
     * startBackgroundDownload force it back to 0 when they discard the task.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Volatile because the setters and stat getters read it without holding the lock.
     */
    private volatile CacheTask task;

    /**
     * Copy-on-write lists let the handler thread and the download thread iterate over a snapshot
     * while other threads add or remove listeners.
     */
    private final List<ProgressListener> progressListeners =
            new CopyOnWriteArrayList<ProgressListener>();
    private final List<OnCacheStatusListener> cacheStatusListeners =
            new CopyOnWriteArrayList<OnCacheStatusListener>();
    private final List<OnErrorListener> errorListeners =
            new CopyOnWriteArrayList<OnErrorListener>();
    private final List<OnLogEventListener> logEventListeners =
            new CopyOnWriteArrayList<OnLogEventListener>();

    private final MessageHandler handler;

    /**
     * The background loop compares this field with the running thread, so nulling or replacing it
     * also ends that loop.
     */
    private volatile Thread bgThread;
    private volatile boolean bgCancelled = false;

    private long sizeLimit;
    private boolean ignoreRange;
    private CacheManager manager;

    private boolean statsEnabled;

    private String clientIp;
    private String localDnsIp;

    /**
     * Set true by release or reset and never cleared, so a session sends at most one stop event.
     */
    private boolean stopReported;

    public CacheSession(String url, CacheManager manager) {
        this.manager = manager;
        this.url = CacheKeys.normalizeUrl(url);
        this.config = CacheKeys.normalizeConfig(manager.getConfig());
        this.statsEnabled = true;
        this.stopReported = false;
        Looper looper;
        // Prefers the calling thread's looper so listener callbacks run there; if neither looper
        // exists the handler is null and the posting methods that check for it send nothing.
        if ((looper = Looper.myLooper()) != null) {
            handler = new MessageHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new MessageHandler(this, looper);
        } else {
            handler = null;
        }
        ignoreRange = false;
        sizeLimit = 0;
    }

    public void handleRequest(HttpRequest request, Socket socket)
            throws ProxyException, IOException {
        // Ends a running background download first so it does not keep writing the same cache path
        // while the request is served.
        stopBackgroundDownload();
        CacheTask served = ensureTask();
        try {
            reportStart();
            served.serve(request, socket);
        } finally {
            release(served);
        }
    }

    private void reportStart() {
        if (!statsEnabled) return;
        JSONObject json = new JSONObject();
        try {
            json.put("body_type", "startCache");
            json.put("date", System.currentTimeMillis());
            json.put("cacheId", manager.getCacheId(url));
            json.put("net_type", NetworkUtils.getNetType(manager.getContext()));
            json.put("url", url);
            json.put("visit_cache", manager.getVisitCount(url));
            StatsReporter.getInstance().report(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted outside the try, so a partly built event is still forwarded to the manager when a
        // put fails.
        postMessage(json.toString());
    }

    /**
     * Unlike the start event, this is always sent to StatsReporter; statsEnabled only gates
     * forwarding to the manager.
     */
    private void reportStop() {
        JSONObject json = new JSONObject();
        try {
            json.put("body_type", "stopCache");
            json.put("date", System.currentTimeMillis());
            json.put("cacheId", manager.getCacheId(url));
            json.put("net_type", NetworkUtils.getNetType(manager.getContext()));
            // These values come from the current task; with no task they read as 0, 0, "vod" and
            // 0.
            json.put("down_size", getDownSize());
            json.put("down_speed", getDownSpeed());
            json.put("stream_type", getStreamType());
            json.put("first_response", getFirstResponse());
            StatsReporter.getInstance().report(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (statsEnabled) {
            postMessage(json.toString());
        }
    }

    /**
     * Synchronized so concurrent requests share one task, counted before release can clear it. A
     * new one is created only after release or reset has cleared it.
     */
    private synchronized CacheTask ensureTask() throws ProxyException {
        this.task = this.task != null ? this.task : createTask();
        refCount.incrementAndGet();
        return task;
    }

    /**
     * The stop report is sent once per session, when the first request finishes. The task is
     * stopped and cleared when the count falls to zero. Requests in flight whose task reset or
     * startBackgroundDownload replaced are no longer counted.
     */
    private synchronized void release(CacheTask served) {
        if (!stopReported) {
            reportStop();
            stopReported = true;
        }
        // Example: two requests share the task with count 2; the first release leaves 1, the
        // second reaches 0, stops the task and clears it so the next request builds a new one.
        if (served == task && refCount.decrementAndGet() <= 0) {
            served.stop();
            this.task = null;
        }
    }

    public void addErrorListener(OnErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeErrorListener(OnErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void removeLogEventListener(OnLogEventListener logEventListener) {
        logEventListeners.remove(logEventListener);
    }

    public void addLogEventListener(OnLogEventListener listener) {
        logEventListeners.add(listener);
    }

    public void addCacheStatusListener(OnCacheStatusListener listener) {
        cacheStatusListeners.add(listener);
    }

    public void removeCacheStatusListener(OnCacheStatusListener listener) {
        cacheStatusListeners.remove(listener);
    }

    /**
     * Clears the progress, status and error listeners but not the log listeners, then detaches the
     * session from the task before stopping it.
     */
    public synchronized void reset() {
        stopBackgroundDownload();
        progressListeners.clear();
        cacheStatusListeners.clear();
        errorListeners.clear();
        if (task != null) {
            if (!stopReported) {
                reportStop();
                stopReported = true;
            }
            task.setProgressListener(null);
            task.setErrorListener(null);
            task.setCacheStatusListener(null);
            task.stop();
            task = null;
        }
        // Zeroing the count means requests still in flight find served != task on release and
        // leave the new state alone.
        refCount.set(0);
    }

    public int getRefCount() {
        return refCount.get();
    }

    /**
     * Builds a fresh reader and cache file for the normalized URL and applies the stored size
     * limit and range setting, so values set before any task existed still take effect.
     */
    private CacheTask createTask() throws ProxyException {
        SourceReader reader = new SourceReader(url, config.resolver);
        CacheFile file = new CacheFile(
                config.getCachePath(url), config.blockSize, url, config.timeout);
        CacheTask task = new CacheTask(this, reader, file);
        task.setSizeLimit(sizeLimit);
        task.setIgnoreRange(ignoreRange);
        task.setCacheStatusListener(this);
        task.setErrorListener(this);
        return task;
    }

    /**
     * The url parameter only appears in the log line; the download always uses the session's own
     * URL.
     */
    public synchronized void startBackgroundDownload(String url) {
        // stop if another bg thread is running, to ensure at most one bg thread exist
        stopBackgroundDownload();
        // Discards the request task so the background thread becomes the only writer; later
        // releases of old requests no longer match task.
        if (task != null) {
            refCount.set(0);
            task.stop();
            task = null;
        }
        bgThread = new BgDownloadThread("bgDownloadThread", this);
        // Cleared only after the new thread is assigned, since the loop checks both this flag and
        // thread identity.
        bgCancelled = false;
        bgThread.start();
        Log.d("KSYHTTPCache", "start bg download for url: " + url);
    }

    private boolean isBgThreadAlive() {
        return bgThread != null && bgThread.isAlive() &&
                bgThread.getState() != Thread.State.TERMINATED;
    }

    /**
     * Stored for tasks created later and pushed to the current task if one exists.
     */
    public void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
        if (task != null) {
            task.setSizeLimit(sizeLimit);
        }
    }

    public void setIgnoreRange(boolean ignoreRange) {
        this.ignoreRange = ignoreRange;
        if (task != null) {
            task.setIgnoreRange(ignoreRange);
        }
    }

    public void setStatsEnabled(boolean enable) {
        this.statsEnabled = enable;
    }

    /**
     * Reads statsEnabled at call time, so setStatsEnabled must run first for disabling to prevent
     * registration.
     */
    public void registerStatsHandler() {
        if (!statsEnabled) return;
        StatsReporter.getInstance().register(handler);
    }

    /**
     * Resumes from the bytes already in the cache file by seeking the reader to the file size.
     * Example: 300 of 1000 bytes cached gives a starting lastPercent of 30.
     */
    private void runBackgroundDownload() throws ProxyException {
        SourceReader reader = new SourceReader(url, config.resolver);
        CacheFile file = new CacheFile(
                config.getCachePath(url), config.blockSize, url, config.timeout);
        long total, fileSize;
        int percent, lastPercent;
        byte[] buffer = new byte[1024*8];
        boolean zeroLength;

        try {
            fileSize = file.getSize();
            reader.seek(fileSize);
            total = reader.getLength();
            // With a total of 0 the percent is fixed at 100 and the fileSize < total test fails at
            // once, so nothing is written.
            zeroLength = total == 0;
            lastPercent = zeroLength ? 100 : (int)(file.getSize() * 100 / total);

            int readBytes;
            // Reads until end of stream, cancellation, replacement of bgThread, or the file
            // reaching the reported total.
            while ((readBytes = reader.read(buffer)) != -1 && !bgCancelled
                    && bgThread == Thread.currentThread() && fileSize < total) {
                file.write(buffer, readBytes);
                fileSize += readBytes;
                percent = zeroLength ? 100 : (int)(file.getSize() * 100 / total);
                // Notifies only when the whole-number percent changes. Example: with 1000 bytes
                // total, going from 300 to 400 cached moves 30 to 40 and fires once.
                if (total >= 0 && (percent != lastPercent)) {
                    for (ProgressListener listener : progressListeners) {
                        listener.onProgress(file.path, reader.getContentType(), percent);
                    }
                    // Posts a single message and breaks, only if at least one status listener
                    // exists; the handler then calls every status listener.
                    for(OnCacheStatusListener listener: cacheStatusListeners) {
                        if (handler == null) {
                            continue;
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = 3001;
                        msg.obj = total;
                        msg.arg1 = percent;
                        handler.sendMessage(msg);
                        break;
                    }
                    lastPercent = percent;
                }
            }
            // Marks the file complete only when its size equals the source length, leaving a
            // cancelled or short run incomplete for a later resume.
            if (file.getSize() == reader.getLength()) {
                file.complete();
            }
        } catch (ProxyException e) {
            // Same single-message pattern: one error message if any error listener exists, which
            // also triggers the error stats report on the handler thread.
            for(OnErrorListener listener: errorListeners) {
                if (handler == null) {
                    continue;
                }
                Message msg = handler.obtainMessage();
                msg.what = 3002;
                msg.arg1 = ErrorCode.BACKGROUND_DOWNLOAD_ERROR.getErrCode();
                handler.sendMessage(msg);
                break;
            }
            Log.d("KSYHTTPCache", "bg download error, url: " + url);
        } finally {
            reader.close();
            file.close();
        }
    }

    /**
     * Signals the loop by flag, interrupt and by nulling bgThread; it does not wait for the thread
     * to finish.
     */
    private void stopBackgroundDownload() {
        if (isBgThreadAlive()) {
            bgCancelled = true;
            bgThread.interrupt();
            bgThread = null;
            Log.d("KSYHTTPCache", "stop bg download thread for url: " + url);
        }
    }

    /**
     * Runs on the handler thread after error listeners are called, for every error message.
     */
    private void reportError(int errCode) {
        if (!statsEnabled) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("body_type", "error");
            json.put("date", System.currentTimeMillis());
            json.put("cacheId", manager.getCacheId(url));
            json.put("net_type", NetworkUtils.getNetType(manager.getContext()));
            json.put("error_code", errCode);
            StatsReporter.getInstance().report(json, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postMessage(json.toString());
    }

    /**
     * Called by the task; boxes the total into msg.obj so the handler can call status listeners on
     * the looper thread.
     */
    @Override
    public void OnCacheStatus(String url, long totalSize, int percent) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 3001;
        msg.obj = totalSize;
        msg.arg1 = percent;
        handler.sendMessage(msg);
    }

    /**
     * Called by the task or the background thread; the handler passes the code to error listeners
     * and then to reportError.
     */
    @Override
    public void OnError(int errCode) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 3002;
        msg.arg1 = errCode;
        handler.sendMessage(msg);
    }

    /**
     * Carries the JSON text of a stats event to the manager on the handler thread.
     */
    private void postMessage(String msg) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = 3010;
        message.obj = msg;
        handler.sendMessage(message);
    }

    private void reportProbe() {
        if (!statsEnabled) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("body_type", "probe");
            json.put("date", System.currentTimeMillis());
            json.put("cacheId", manager.getCacheId(url));
            json.put("net_type", NetworkUtils.getNetType(manager.getContext()));
            json.put("clientIp", clientIp);
            json.put("ldnsIp", localDnsIp);
            json.put("serverIp", getServerIp());
            json.put("domain", getDomain());
            StatsReporter.getInstance().report(json, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postMessage(json.toString());
    }

    /**
     * Parses the client and local DNS addresses and then posts a message that runs reportProbe
     * with them. If parsing fails, the fields keep their earlier values and the probe is still
     * reported.
     */
    private void handleProbeResult(String serverResponse) {
        if (serverResponse != null) {
            try {
                JSONObject json = new JSONObject(serverResponse);
                clientIp = json.getString("ClientIP");
                localDnsIp = json.getString("LocalDnsIP");
                Log.d("probe", "client ip " + clientIp + " local dns ip " + localDnsIp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message message = handler.obtainMessage();
            message.what = 3009;
            handler.sendMessage(message);
        }
    }

    /**
     * Falls back to "vod" when no task exists.
     */
    public String getStreamType() {
        if (task != null) {
            return task.getStreamType();
        } else {
            return "vod";
        }
    }

    public long getDownSize() {
        if (task != null) {
            return task.getDownSize();
        } else {
            return 0;
        }
    }

    private double getDownSpeed() {
        if (task != null) {
            return task.getDownSpeed();
        } else {
            return 0;
        }
    }

    public int getFirstResponse() {
        if (task != null) {
            return task.getFirstResponse();
        } else {
            return 0;
        }
    }

    /**
     * Resolves through the manager's current config rather than the normalized copy, on each call.
     */
    private String getServerIp() {
        return manager.getConfig().resolver.resolve(url).serverIp;
    }

    private String getDomain() {
        return manager.getConfig().resolver.resolve(url).domain;
    }

    /**
     * Static nested class holding a strong reference to its session.
     */
    private static final class MessageHandler extends Handler {
        private final CacheSession session;

        public MessageHandler(CacheSession session, Looper looper) {
            super(looper);
            this.session = session;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Status message: total size in obj, percent in arg1.
                case 3001:
                    for(OnCacheStatusListener listener: session.cacheStatusListeners) {
                        listener.OnCacheStatus(session.url, (Long)msg.obj, msg.arg1);
                    }
                    break;
                // Error message: listeners first, then the stats report.
                case 3002:
                    for(OnErrorListener listener: session.errorListeners) {
                        listener.OnError(msg.arg1);
                    }
                    session.reportError(msg.arg1);
                    break;
                // Non-string payloads reach the manager as null.
                case 3010:
                    String reqStr = null;
                    if (msg.obj instanceof String) {
                        reqStr = (String)msg.obj;
                    }
                    session.manager.reportMessage(reqStr);
                    break;
                // Probe response text, handed to handleProbeResult, which ignores null.
                case 3007:
                    String result = null;
                    if (msg.obj instanceof String) {
                        result = (String)msg.obj;
                    }
                    session.handleProbeResult(result);
                    break;
                // Posted by handleProbeResult once the addresses are stored.
                case 3009:
                    session.reportProbe();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the background download; an exception that escapes runBackgroundDownload, such as one
     * from creating its reader or file outside the try block, is printed and then reported as a
     * background download error.
     */
    private class BgDownloadThread extends Thread {
        private CacheSession session;
        public BgDownloadThread(String name, CacheSession session) {
            super(name);
            this.session = session;
        }

        @Override
        public void run() {
            try {
                session.runBackgroundDownload();
            } catch (ProxyException e) {
                e.printStackTrace();
                session.OnError(ErrorCode.BACKGROUND_DOWNLOAD_ERROR.getErrCode());
            }
        }
    }
}
