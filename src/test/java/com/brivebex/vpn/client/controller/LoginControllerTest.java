/*
 * Tests the login page, starting each time from a logged-out program. The validate helper types
 * into the form on the FX thread and reports the button state with the rule message. The tests
 * cover wrong passwords with the delay that follows, a blocked account and a stopped server. They
 * also cover auto login across a simulated restart and the language links. Each test leaves shared
 * state as later tests expect: the server running, English texts and no stale login flag.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.utils.I18n;

import java.util.Locale;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.brivebex.vpn.client.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginControllerTest {

    @BeforeEach
    void loggedOut() throws Exception {
        TestApp.loggedOut();
    }

    private static String validate(String name, String password) throws Exception {
        return fx(() -> {
            LoginController.INSTANCE.nameField.setText(name);
            LoginController.INSTANCE.pwdField.setText(password);
            Button login = (Button) LoginController.INSTANCE.loginStackPane.lookup("#loginButton");
            // Gives "disabled *<message>" for a broken rule, or "enabled null" when the label was
            // cleared because the form is valid.
            return (login.isDisabled() ? "disabled " : "enabled ") + LoginController.INSTANCE.invalidateLabel.getText();
        });
    }

    @Test
    void formRulesDisableTheLoginButton() throws Exception {
        // "demo" has no '@', so the name is incorrect. An empty name is reported as empty before
        // the password is checked. The case "first.last@…" shows that dots are allowed in the
        // name.
        assertEquals("disabled *" + I18n.get("login.name.incorrect.msg"), validate("demo", "x"));
        assertEquals("disabled *" + I18n.get("login.name.empty.msg"), validate("", "x"));
        assertEquals("disabled *" + I18n.get("login.password.empty.msg"), validate(TestApp.USER, ""));
        assertEquals("enabled null", validate("first.last@tunnelia.example", "x"));
    }

    @Test
    void loginOpensTheMainWindow() throws Exception {
        TestApp.loggedIn();
        assertTrue(Context.LOGINED);
        assertTrue(fx(() -> MainController.INSTANCE.contentPane.getCenter() != null));
    }

    @Test
    void wrongPasswordAlertsAndRepeatedFailuresAreDelayed() throws Exception {
        // Three wrong passwords in a row each give the ordinary error alert.
        for (int i = 0; i < 3; i++) {
            TestApp.submitLogin(TestApp.USER, "wrong");
            assertEquals(I18n.get("login.name.password.error.msg"), TestApp.answer(I18n.get("alertor.default.ok.button")));
        }
        TestApp.submitLogin(TestApp.USER, TestApp.PASSWORD);
        // The fourth attempt is refused with the many-failures message even though the password is
        // right, because of the delay after repeated failures.
        assertEquals(I18n.get("login.name.password.error.many.msg"), TestApp.answer(I18n.get("alertor.default.ok.button")));
        // once the delay has passed the right password is taken again
        Thread.sleep(4500);
        TestApp.loggedIn();
    }

    @Test
    void disabledAccountAndServerDownHaveTheirAlerts() throws Exception {
        TestApp.submitLogin("blocked@tunnelia.example", TestApp.PASSWORD);
        assertEquals(I18n.get("login.account.disable.msg"), TestApp.answer(I18n.get("alertor.default.ok.button")));

        // With the server stopped, the login request fails and the network-failure alert appears;
        // finally restarts the server for later tests.
        TestApp.stopServer();
        try {
            TestApp.submitLogin(TestApp.USER, TestApp.PASSWORD);
            assertEquals(I18n.get("login.network.failure.msg"), TestApp.answer(I18n.get("alertor.default.ok.button")));
        } finally {
            TestApp.startServer();
        }
    }

    /** What AppStartup.start does at the next start of the program. */
    private static void nextStart() throws Exception {
        fx(() -> {
            AppStartup.MAIN_STAGE.close();
            // MainController.INSTANCE is cleared so that the new start builds a fresh main window.
            // The new AppStartup runs on the FX thread with a new Stage.
            MainController.INSTANCE = null;
            new AppStartup().start(new Stage());
        });
    }

    @Test
    void autoLoginLogsInAtTheNextStartUntilUnchecked() throws Exception {
        CheckBox autoLogin = fx(() -> LoginController.INSTANCE.autoLoginCb);
        fx(() -> autoLogin.setSelected(true));
        // The box is selected directly, then a click event is fired at it for the controller's
        // handler.
        TestApp.click(autoLogin);
        TestApp.loggedIn();
        nextStart();
        TestApp.waitFor(TestApp::onMainWindow);

        TestApp.loggedOut();
        // the logout cleared the stored login; unchecking stops auto login
        CheckBox again = fx(() -> LoginController.INSTANCE.autoLoginCb);
        // After the logout the box is still checked, even though the stored login was cleared.
        assertTrue(fx(again::isSelected));
        fx(() -> again.setSelected(false));
        TestApp.click(again);
        TestApp.loggedIn();
        nextStart();
        // One second gives auto login time to run if it would. An empty name field and no main
        // window show that nothing was stored.
        Thread.sleep(1000);
        assertEquals("", fx(() -> LoginController.INSTANCE.nameField.getText()));
        assertFalse(fx(TestApp::onMainWindow));
        // The stage was replaced but never logged out, so the flag is cleared by hand for the next
        // test's loggedOut check.
        Context.LOGINED = false;
    }

    @Test
    void languageLinksSwitchTextsAtOnceAndAreKept() throws Exception {
        Hyperlink chinese = TestApp.find("setChinese");
        Hyperlink english = TestApp.find("setEnglish");
        try {
            fx(chinese::fire);
            assertEquals("请输入邮箱账号", fx(() -> LoginController.INSTANCE.nameField.getPromptText()));
            // The static close tooltip of the title bar switches at once as well.
            assertEquals("关闭", TitleBarController.closeTip.getText());
            assertEquals(Locale.CHINESE, I18n.getDefaultLocale());
        } finally {
            // English is set back in finally, because other tests compare against the English
            // texts.
            fx(english::fire);
        }
        assertEquals("Email account", fx(() -> LoginController.INSTANCE.nameField.getPromptText()));
        assertEquals(Locale.ENGLISH, I18n.getDefaultLocale());
    }
}
