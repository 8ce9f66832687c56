/*
 * Runs a loopback HTTP proxy that players open instead of the source, and routes every request and
 * per-URL call to one CacheSession per normalized URL. start() must run before getProxyUrl() or
 * stop(), because both use the socket it opens. Each accepted connection gets its own thread,
 * where the request is parsed, counted in visits and handed with its socket to the session.
 */
package com.velberia.media.httpcache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.velberia.media.httpcache.stats.OnLogEventListener;
import com.velberia.media.httpcache.stats.StatsReporter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The local caching proxy: a player opens getProxyUrl(url) instead of url. */
public final class CacheManager {
    private final Context context;
    private final CacheConfig config;
    private final Map<String, CacheSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> visits = new ConcurrentHashMap<>();
    private final List<OnLogEventListener> logEventListeners = new CopyOnWriteArrayList<>();
    private volatile boolean statsEnabled = true;
    private volatile ServerSocket serverSocket;

    public CacheManager(Context context, CacheConfig config) {
        this.context = context;
        if (config.cacheDir == null) {
            // An unset cacheDir defaults to an "httpcache" folder in the app's cache directory.
            config.cacheDir = new File(context.getCacheDir(), "httpcache").getPath();
        }
        new File(config.cacheDir).mkdirs();
        this.config = CacheKeys.normalizeConfig(config);
        // StatsReporter is one shared instance, so the addresses of the most recently constructed
        // manager apply to all managers.
        StatsReporter.getInstance().setAddresses(config.statsUrl, config.probeUrl);
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = server;
        new Thread(() -> {
            // After stop() closes the socket, accept() throws and isClosed() ends the loop.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public String getProxyUrl(String url) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + Uri.encode(url);
    }

    private void handle(Socket socket) {
        // The socket closes once handleRequest returns or throws; failures are only logged, so the
        // player just sees the connection end.
        try (Socket player = socket) {
            HttpRequest request = new HttpRequest(player.getInputStream());
            visits.merge(CacheKeys.normalizeUrl(request.url), 1, Integer::sum);
            session(request.url).handleRequest(request, player);
        } catch (ProxyException | IOException e) {
            Log.d("HttpCache", "request failed: " + e);
        }
    }

    private CacheSession session(String url) {
        // computeIfAbsent builds at most one session per key, so concurrent first calls for a URL
        // share it; the session receives the normalized key, not the raw URL.
        return sessions.computeIfAbsent(CacheKeys.normalizeUrl(url), key -> {
            CacheSession session = new CacheSession(key, this);
            session.setStatsEnabled(statsEnabled);
            session.registerStatsHandler();
            return session;
        });
    }

    public void startBackgroundDownload(String url) {
        session(url).startBackgroundDownload(url);
    }

    public void setSizeLimit(String url, long sizeLimit) {
        session(url).setSizeLimit(sizeLimit);
    }

    public void setIgnoreRange(String url, boolean ignoreRange) {
        session(url).setIgnoreRange(ignoreRange);
    }

    public void reset(String url) {
        session(url).reset();
    }

    public void addCacheStatusListener(String url, OnCacheStatusListener listener) {
        session(url).addCacheStatusListener(listener);
    }

    public void removeCacheStatusListener(String url, OnCacheStatusListener listener) {
        session(url).removeCacheStatusListener(listener);
    }

    public void addErrorListener(String url, OnErrorListener listener) {
        session(url).addErrorListener(listener);
    }

    public void removeErrorListener(String url, OnErrorListener listener) {
        session(url).removeErrorListener(listener);
    }

    public void setStatsEnabled(boolean enabled) {
        statsEnabled = enabled;
        // This reaches sessions made before the change; sessions made later copy the flag in
        // session().
        for (CacheSession session : sessions.values()) {
            session.setStatsEnabled(enabled);
        }
    }

    public void addLogEventListener(OnLogEventListener listener) {
        logEventListeners.add(listener);
    }

    public void removeLogEventListener(OnLogEventListener listener) {
        logEventListeners.remove(listener);
    }

    CacheConfig getConfig() {
        return config;
    }

    Context getContext() {
        return context;
    }

    String getCacheId(String url) {
        return new File(config.getCachePath(url)).getName();
    }

    int getVisitCount(String url) {
        return visits.getOrDefault(CacheKeys.normalizeUrl(url), 0);
    }

    void reportMessage(String message) {
        // Iteration runs over a snapshot, so listeners may be added or removed meanwhile; each
        // listener runs on the calling thread.
        for (OnLogEventListener listener : logEventListeners) {
            listener.onLogEvent(message);
        }
    }
}
