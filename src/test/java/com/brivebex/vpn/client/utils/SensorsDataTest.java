package com.brivebex.vpn.client.utils;

import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.domain.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    @Test
    void popupBeforeLoginIsNotSentUnderALoginId() throws Exception {
        TestApp.loggedOut();
        SensorsData.trackPopup("popup before login", "登录");
        // the next full batch carries it
        for (int i = 0; i < 50; i++) {
            SensorsData.trackClickLogin();
        }
        List<Map<?, ?>> popups = new ArrayList<>();
        TestApp.waitFor(() -> {
            TestApp.server.events.stream().map(event -> (Map<?, ?>) event.get("properties"))
                    .filter(properties -> "popup before login".equals(properties.get("tips_content"))).forEach(popups::add);
            return !popups.isEmpty();
        });
        assertEquals(false, popups.get(0).get("$is_login_id"));
    }
}
