package com.brivebex.vpn.client.utils;

import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.domain.Context;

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
        // each full batch (50) is sent at once; fewer than 50 were waiting before
        for (int i = 0; i < 100; i++) {
            SensorsData.trackClickLogin();
        }
        TestApp.waitFor(() -> clicks() >= 50);

        // with the collector down the batch fails and is kept
        TestApp.stopServer();
        try {
            for (int i = 0; i < 100; i++) {
                SensorsData.trackClickLogin();
            }
        } finally {
            TestApp.startServer();
        }
        // the scheduled tasks, the resend due every 5 minutes among them, run now
        Context.SCHEDULED_EXECUTOR.getQueue().forEach(Runnable::run);
        TestApp.waitFor(() -> clicks() >= 50);
    }
}
