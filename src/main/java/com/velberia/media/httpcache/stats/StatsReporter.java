/*
 * Posts JSON stats to reportUrl and fetches probeUrl on one worker thread, so reports leave in
 * submission order and pending is touched only by that thread. One instance serves every
 * CacheManager, and setAddresses may change both addresses at any time.
 */
package com.velberia.media.httpcache.stats;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Sends stats reports and probes on one worker thread; nothing goes to an unset address. */
public final class StatsReporter {
    private static final StatsReporter INSTANCE = new StatsReporter();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Kept reports that failed, sent first with the next report. */
    private final Queue<JSONObject> pending = new ArrayDeque<>();
    private volatile String reportUrl;
    private volatile String probeUrl;

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public void setAddresses(String reportUrl, String probeUrl) {
        this.reportUrl = reportUrl;
        this.probeUrl = probeUrl;
    }

    public void report(JSONObject json) {
        report(json, true);
    }

    public void report(JSONObject json, boolean keep) {
        worker.execute(() -> {
            // Kept reports are retried oldest first, and retrying stops at the first failure.
            while (reportUrl != null && !pending.isEmpty() && post(pending.peek())) {
                pending.poll();
            }
            // A new report is posted only when nothing older is pending. If it waits or its post
            // fails, it is kept only when keep is true. With reportUrl unset it is neither sent
            // nor kept.
            if (reportUrl != null && (!pending.isEmpty() || !post(json)) && keep) {
                pending.add(json);
            }
        });
    }

    public void register(Handler handler) {
        worker.execute(() -> {
            // The \\A delimiter makes next() return the whole body, which is sent as the message
            // object with what 3007. Any failure, an unset probeUrl included, is only logged.
            try (Scanner body = new Scanner(new URL(probeUrl).openStream(), "UTF-8")) {
                handler.obtainMessage(3007, body.useDelimiter("\\A").next()).sendToTarget();
            } catch (Exception e) {
                Log.d("HttpCache", "no probe: " + e);
            }
        });
    }

    private boolean post(JSONObject json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // setDoOutput makes this a POST, and any status below 400 counts as delivered.
            return connection.getResponseCode() < 400;
        } catch (IOException e) {
            return false;
        }
    }
}
