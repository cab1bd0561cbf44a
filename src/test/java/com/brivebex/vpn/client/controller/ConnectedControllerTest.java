/*
 * Tests the connect and connected pages against the running program. Before each test the program
 * is logged in and disconnected; a connection left by an earlier test is ended through its confirm
 * dialog. Some tests push tunnel events through the control file and check the alert each event
 * produces. Other tests change the token in Session or the private static countdown fields of
 * ConnectedController. State that other tests rely on is restored in finally blocks.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.domain.Session;
import com.brivebex.vpn.client.utils.I18n;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javafx.scene.chart.AreaChart;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.brivebex.vpn.client.TestApp.answer;
import static com.brivebex.vpn.client.TestApp.click;
import static com.brivebex.vpn.client.TestApp.find;
import static com.brivebex.vpn.client.TestApp.fx;
import static com.brivebex.vpn.client.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectedControllerTest {
    /**
     * The localized label of the default alert button, used to answer both the confirms and the
     * alerts.
     */
    private static final String OK = I18n.get("alertor.default.ok.button");

    @BeforeEach
    void loggedInAndDisconnected() throws Exception {
        TestApp.loggedIn();
        if (Context.CONNECTED) {
            click(find("connectedImg"));
            answer(OK);
        }
        // Clicking the disconnect image is asynchronous, so the test waits for the flag and for
        // the connect image.
        waitFor(() -> !Context.CONNECTED && TestApp.find("connecttoImg") != null);
    }

    private static void connect() throws Exception {
        click(find("connecttoImg"));
        waitFor(ConnectedControllerTest::onConnectedPage);
    }

    private static boolean onConnectedPage() {
        return Context.CONNECTED && TestApp.find("connectedTimeText") != null;
    }

    private static boolean onConnectPage() {
        // It also requires that no dialog is open, so an alert that was still showing does not
        // leak into the next step.
        return !Context.CONNECTED && TestApp.find("connecttoImg") != null && TestApp.dialogsOpen() == 0;
    }

    @Test
    void connectShowsElapsedTimeTrafficAndTheChart() throws Exception {
        click(find("connecttoImg"));
        // The connecting image is shown as soon as the click is handled, before the tunnel reports
        // that it is up.
        assertTrue(fx(() -> TestApp.find("connectingImg3") != null));
        waitFor(ConnectedControllerTest::onConnectedPage);
        Text time = find("connectedTimeText");
        // the once-a-second text is set on the FX thread only
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // The listener is added on the FX thread and records, for every text change, whether that
        // change also ran on the FX thread.
        fx(() -> time.textProperty().addListener((observable, oldText, newText) -> onFxThread.add(Platform.isFxApplicationThread())));
        // The texts have a fixed "HH:MM:SS" width, so comparing them as strings orders them like
        // times; "00:00:02" is greater than or equal to "00:00:01".
        waitFor(() -> time.getText().compareTo("00:00:01") >= 0 && !onFxThread.isEmpty());
        assertFalse(onFxThread.contains(false));
        assertTrue(fx(() -> TestApp.<Text>find("bwDownUnit").getText().endsWith("bps")));
        AreaChart<?, ?> chart = find("dataAreaChart");
        assertEquals(2, fx(() -> chart.getData().size()));
        // The chart has two series, and the first of them holds seven points.
        assertEquals(7, fx(() -> chart.getData().get(0).getData().size()));
    }

    @Test
    void disconnectConfirmsAndHangsUp() throws Exception {
        connect();
        click(find("connectedImg"));
        assertEquals(I18n.get("connected.disconnect.alert.body.text"), answer(OK));
        waitFor(ConnectedControllerTest::onConnectPage);
    }

    @Test
    void expiredTokenIsRefreshedBeforeDialup() throws Exception {
        String expired = Session.AUTHED.getAccessToken();
        // Setting 0 makes tokenIsExpired true, since 0 <= now, so connecting must refresh the
        // token first.
        Session.AUTHED.setAccessTokenExpiredAt(0);
        connect();
        // The refreshed token must differ from the one before, which shows that updateAuthed ran.
        assertNotEquals(expired, Session.AUTHED.getAccessToken());
        assertFalse(Session.tokenIsExpired());
    }

    @Test
    void refusedRefreshAlertsAndReturnsToTheConnectPage() throws Exception {
        Session.Authed authed = Session.AUTHED;
        long expiredAt = authed.getAccessTokenExpiredAt();
        String refreshToken = authed.getRefreshToken();
        authed.setAccessTokenExpiredAt(0);
        // The server refuses a refresh token it never issued. The expiry and the token are
        // restored in finally so that later tests can connect.
        authed.setRefreshToken("not-issued");
        try {
            click(find("connecttoImg"));
            assertEquals(I18n.get("connect.error.msg3"), answer(OK));
            waitFor(ConnectedControllerTest::onConnectPage);
        } finally {
            authed.setAccessTokenExpiredAt(expiredAt);
            authed.setRefreshToken(refreshToken);
        }
    }

    @Test
    void pushedFatalAndTunnelFailureEventsReturnToTheConnectPage() throws Exception {
        connect();
        // The two numbers of the pushed line come back in the alert text, formatted into the
        // localized message.
        TestApp.push("9,4");
        assertEquals(I18n.get("main.sup.te.fatal.msg", 9, 4), answer(OK));
        waitFor(ConnectedControllerTest::onConnectPage);

        connect();
        TestApp.push("2,1");
        assertEquals(I18n.get("connect.error.msg1", 2, 1), answer(OK));
        waitFor(ConnectedControllerTest::onConnectPage);
    }

    @Test
    void serverHangupShowsTheReasonAndLogsOut() throws Exception {
        connect();
        // The third field is the hang-up JSON that Session.ServerHangupExtra maps. Its reason
        // becomes the dialog body, and the user is then logged out as well as disconnected.
        TestApp.push("2,2,{\"time\":1647507332,\"reason\":\"kicked by the administrator\",\"upFlow\":1,\"downFlow\":2,\"duration\":3}");
        assertEquals("kicked by the administrator", answer(OK));
        waitFor(() -> AppStartup.MAIN_STAGE.getScene().getRoot() == LoginController.INSTANCE.loginStackPane);
        assertFalse(Context.CONNECTED);
        assertFalse(Context.LOGINED);
    }

    @Test
    void logoutWhileConnectedHangsUpFirst() throws Exception {
        connect();
        click(find("menuBtn"));
        click(find("exit"));
        answer(OK);
        // The exit path must hang up first and then log out; the test waits for both flags and the
        // login page.
        waitFor(() -> !Context.CONNECTED && !Context.LOGINED
                && AppStartup.MAIN_STAGE.getScene().getRoot() == LoginController.INSTANCE.loginStackPane);
    }

    /**
     * Writes a private static long of ConnectedController. setAccessible is needed because the
     * field is private, and the null target is allowed because the field is static.
     */
    private static void setStatic(String name, long value) throws Exception {
        Field field = ConnectedController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(null, value);
    }

    @Test
    void connectionTimeCapPromptsThenHangsUpAndReconnects() throws Exception {
        connect();
        // the prompt an hour before the cap, two seconds from now; reconnect is chosen
        setStatic("COUNTDOWN_START1_SECOND", Instant.now().getEpochSecond() + 2);
        assertTrue(answer(I18n.get("connected.countdown.confirm.ok")).length() > 0);
        waitFor(() -> !Context.CONNECTED);
        waitFor(ConnectedControllerTest::onConnectedPage);

        // the cap itself, two seconds from now: hang-up without asking, then reconnect
        setStatic("CONNECTED_START_SECOND", Instant.now().getEpochSecond() + 2 - 3599999L);
        assertEquals(I18n.get("connected.countdown.alert.msg"), answer(OK));
        waitFor(ConnectedControllerTest::onConnectedPage);
    }
}
