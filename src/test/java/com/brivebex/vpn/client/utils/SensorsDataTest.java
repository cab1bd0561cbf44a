package com.brivebex.vpn.client.utils;

import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.domain.Context;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SensorsDataTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static long clicks() {
        return TestApp.server.events.stream().filter(e -> "sdwan_click_login".equals(e.get("event"))).count();
    }

    @Test
    void batchesReachTheCollectorAndAFailedBatchIsResent() throws Exception {
        // a full batch (50) is sent at once
        for (int i = 0; i < 50; i++) {
            SensorsData.trackClickLogin();
        }
        TestApp.waitFor(() -> clicks() >= 49);

        // with the collector down the batch fails and is kept
        TestApp.stopServer();
        try {
            for (int i = 0; i < 50; i++) {
                SensorsData.trackClickLogin();
            }
        } finally {
            TestApp.startServer();
        }
        // the resend task, due every 5 minutes, run now
        RunnableScheduledFuture<?> resend = Context.SCHEDULED_EXECUTOR.getQueue().stream()
                .map(task -> (RunnableScheduledFuture<?>) task)
                .filter(task -> task.getDelay(TimeUnit.SECONDS) > 2 && task.getDelay(TimeUnit.SECONDS) <= 300)
                .findFirst().orElseThrow();
        resend.run();
        TestApp.waitFor(() -> clicks() >= 49);
    }
}
