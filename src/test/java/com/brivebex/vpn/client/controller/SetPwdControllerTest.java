/*
 * Tests the change-password page, which each test reaches by logging in and then following the
 * menu, settings and the setPwd link. submit fills the three password fields and fires the submit
 * button within one fx call. One test really changes the password in users.txt under
 * TestApp.STANDIN and writes the old bytes back afterwards. The other checks the form's own
 * messages and a change the server refuses.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.utils.I18n;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.brivebex.vpn.client.TestApp.click;
import static com.brivebex.vpn.client.TestApp.find;
import static com.brivebex.vpn.client.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SetPwdControllerTest {
    /**
     * This is the label of the default alert button, used to dismiss alerts; TestApp.answer also
     * returns the alert's message.
     */
    private static final String OK = I18n.get("alertor.default.ok.button");

    @BeforeEach
    void onSetPwdPage() throws Exception {
        TestApp.loggedIn();
        click(find("menuBtn"));
        click(find("setting"));
        Hyperlink setPwd = find("setPwd");
        fx(setPwd::fire);
    }

    private static void submit(String oldPassword, String newPassword, String confirm) throws Exception {
        // All three fields are set before the button fires, so the submit handler reads the new
        // values.
        fx(() -> {
            TestApp.<TextField>find("oldPwdField").setText(oldPassword);
            TestApp.<TextField>find("newPwdField").setText(newPassword);
            TestApp.<TextField>find("confirmPwdField").setText(confirm);
            TestApp.<Button>find("submitButton").fire();
        });
    }

    /**
     * True once logout has swapped the scene root for the login page; the test polls it through
     * waitFor.
     */
    private static boolean onLoginPage() {
        return AppStartup.MAIN_STAGE.getScene().getRoot() == LoginController.INSTANCE.loginStackPane;
    }

    @Test
    void changedPasswordLogsOutToTheLoginPageWithTheNewOne() throws Exception {
        File users = new File(TestApp.STANDIN, "users.txt");
        // A successful change rewrites users.txt, so its bytes are kept here and written back in
        // finally; later tests can then log in with TestApp.PASSWORD again.
        byte[] original = Files.readAllBytes(users.toPath());
        try {
            submit(TestApp.PASSWORD, "changed-99", "changed-99");
            TestApp.waitFor(SetPwdControllerTest::onLoginPage);
            // After the change, the login form is filled with the user and the new password, so
            // firing loginButton logs in with changed-99.
            assertEquals(TestApp.USER, fx(() -> LoginController.INSTANCE.nameField.getText()));
            assertEquals("changed-99", fx(() -> LoginController.INSTANCE.pwdField.getText()));
            fx(() -> ((Button) LoginController.INSTANCE.loginStackPane.lookup("#loginButton")).fire());
            TestApp.waitFor(TestApp::onMainWindow);

            // The old password no longer works: the login attempt ends in an alert carrying the
            // name-or-password error.
            TestApp.loggedOut();
            TestApp.submitLogin(TestApp.USER, TestApp.PASSWORD);
            assertEquals(I18n.get("login.name.password.error.msg"), TestApp.answer(OK));
        } finally {
            Files.write(users.toPath(), original);
        }
    }

    @Test
    void formRulesAndARefusedChangeStayOnThePage() throws Exception {
        Label invalidate = find("invalidateLabel");
        // Each empty or mismatched input is rejected on the page itself, and its message appears
        // in invalidateLabel prefixed with an asterisk.
        submit("", "new-1", "new-1");
        assertEquals("*" + I18n.get("setpwd.old.empty.msg"), fx(invalidate::getText));
        submit("old", "", "");
        assertEquals("*" + I18n.get("setpwd.new.empty.msg"), fx(invalidate::getText));
        submit("old", "new-1", "new-2");
        assertEquals("*" + I18n.get("setpwd.confirm.differ.msg"), fx(invalidate::getText));

        // A wrong old password passes the form checks, but the server answers 400, which the alert
        // message shows. The user stays logged in and the form stays on screen.
        submit("not-the-password", "new-1", "new-1");
        assertEquals(I18n.get("setpwd.failure.msg", 400), TestApp.answer(OK));
        assertTrue(Context.LOGINED);
        assertTrue(fx(() -> TestApp.find("oldPwdField") != null));
    }
}
