/*
 * Stand-in for the Sensors Analytics SDK (not served by any registry here). Keeps messages until
 * bulkSize are waiting, or every flushSec seconds when timing, then POSTs them as one JSON array
 * to the collector; a batch that fails goes to the callback, and resendFailedData posts it again.
 */
package com.sensorsdata.analytics.javasdk.consumer;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.sensorsdata.analytics.javasdk.bean.FailedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FastBatchConsumer {
    private final String serverUrl;
    private final int bulkSize;
    private final int maxCacheSize;
    private final int timeoutSec;
    private final Callback callback;
    private final List<Map<String, Object>> buffer = new ArrayList<>();

    public FastBatchConsumer(String serverUrl, boolean timing, int bulkSize, int maxCacheSize,
                             int flushSec, int timeoutSec, Callback callback) {
        this.serverUrl = serverUrl;
        this.bulkSize = bulkSize;
        this.maxCacheSize = maxCacheSize;
        this.timeoutSec = timeoutSec;
        this.callback = callback;
        // what is still waiting when the program exits is sent then
        Runtime.getRuntime().addShutdownHook(new Thread(this::flush, "sensors-shutdown-flush"));
        if (timing) {
            ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "sensors-flush");
                thread.setDaemon(true);
                return thread;
            });
            flusher.scheduleAtFixedRate(this::flush, flushSec, flushSec, TimeUnit.SECONDS);
        }
    }

    public void send(Map<String, Object> message) {
        boolean full;
        synchronized (buffer) {
            if (buffer.size() >= maxCacheSize) {
                return;
            }
            buffer.add(message);
            full = buffer.size() >= bulkSize;
        }
        if (full) {
            flush();
        }
    }

    public void flush() {
        List<Map<String, Object>> batch;
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        try {
            post(batch);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailed(new FailedData(serverUrl, batch, e.getMessage()));
            }
        }
    }

    public boolean resendFailedData(FailedData failedData) throws Exception {
        post(failedData.getMessages());
        return true;
    }

    private void post(List<Map<String, Object>> batch) throws Exception {
        // This stub posts the batch as a plain JSON array body, while the SDK sends it
        // gzip-compressed and Base64-encoded in a form field.
        try (HttpResponse response = HttpRequest.post(serverUrl).body(JSONUtil.toJsonStr(batch))
                .timeout(timeoutSec * 1000).execute()) {
            if (!response.isOk()) {
                throw new Exception("collector answered " + response.getStatus());
            }
        }
    }
}
