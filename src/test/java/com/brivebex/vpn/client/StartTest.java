/*
 * Checks how the program starts, using the single instance that TestApp.start launches once for
 * the whole run. The first test expects the native device id to be set and the login page with a
 * disabled login button. The second test starts another JVM with the same lock folder and
 * preferences. That JVM should exit with code 0 and bring the hidden first window back.
 */
package com.brivebex.vpn.client;

import com.brivebex.vpn.client.controller.LoginController;
import com.brivebex.vpn.client.domain.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void startsThroughInitToTheLoginWindow() throws Exception {
        // init() set up the native SDK (device id) before the login window came up
        assertNotNull(Context.DEVICE_ID);
        assertTrue(TestApp.fx(() -> AppStartup.MAIN_STAGE.getScene().getRoot() == LoginController.INSTANCE.loginStackPane));
        // The form starts empty, so the login rules keep the button disabled.
        assertTrue(TestApp.fx(() -> LoginController.INSTANCE.loginStackPane.lookup("#loginButton").isDisabled()));
    }

    @Test
    void secondStartBringsTheFirstWindowBackAndExits() throws Exception {
        TestApp.fx(() -> AppStartup.MAIN_STAGE.hide());
        // With no child options the new process shares the running program's lock folder, so it
        // counts as a second start and not as an independent program.
        Process second = TestApp.child(List.of(), "com.brivebex.vpn.client.AppStartup");
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        TestApp.waitFor(() -> AppStartup.MAIN_STAGE.isShowing());
    }
}
