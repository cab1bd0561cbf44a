/*
 * Drives the logged-in main window through its left menu, its title bar, logout and close, and
 * checks what each action leaves on screen, in the stage or in stored preferences. Each test
 * starts from TestApp.loggedIn(), finds nodes by id with find, clicks them, and reads results
 * through fx, which returns the value of the lambda it is given. The page title comes from
 * MainController.INSTANCE, the login form from LoginController.INSTANCE and window state from
 * AppStartup.MAIN_STAGE, all read as static fields. The close flow runs in a child JVM started by
 * TestApp.child, and the test checks that process's exit code and the events the collector
 * received.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.utils.I18n;

import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.brivebex.vpn.client.TestApp.click;
import static com.brivebex.vpn.client.TestApp.find;
import static com.brivebex.vpn.client.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainControllerTest {

    @BeforeEach
    void loggedIn() throws Exception {
        TestApp.loggedIn();
    }

    /**
     * The page entries are reached only through the left menu, so the menu button is clicked
     * first; page is the id of the menu entry to open.
     */
    private static void openMenuPage(String page) throws Exception {
        click(find("menuBtn"));
        click(find(page));
    }

    @Test
    void menuOpensPagesWithTheirTitlesAndBackButton() throws Exception {
        AnchorPane leftMenu = find("leftMenu");
        click(find("menuBtn"));
        // Opening the menu shows both the menu and the mask pane behind it, and clicking the mask
        // hides the menu again.
        assertTrue(fx(() -> leftMenu.isVisible() && TestApp.find("maskPane").isVisible()));
        click(find("maskPane"));
        assertFalse(fx(leftMenu::isVisible));

        openMenuPage("setting");
        assertEquals(I18n.get("main.menu.setting.text"), fx(() -> MainController.INSTANCE.mainTitle.getText()));
        assertFalse(fx(leftMenu::isVisible));
        Hyperlink setPwd = find("setPwd");
        // The setPwd link is fired directly instead of clicked; the sub-page changes the title and
        // shows the back button.
        fx(setPwd::fire);
        assertEquals(I18n.get("setting.menu.setpwd.title"), fx(() -> MainController.INSTANCE.mainTitle.getText()));
        assertTrue(fx(() -> TestApp.find("backBtn").isVisible()));
        // Back returns to the settings page, where setPwd is found again, and brings back the menu
        // button.
        click(find("backBtn"));
        assertNotNull(find("setPwd"));
        assertTrue(fx(() -> TestApp.find("menuBtn").isVisible()));

        openMenuPage("about");
        assertEquals(I18n.get("main.menu.about.text"), fx(() -> MainController.INSTANCE.mainTitle.getText()));
        // Home is recognised by its content, connecttoImg and mainLogo, rather than by a title.
        openMenuPage("home");
        assertNotNull(find("connecttoImg"));
        assertTrue(fx(() -> TestApp.find("mainLogo").isVisible()));
    }

    @Test
    void titleBarMinimizesAndDragsTheWindow() throws Exception {
        click(find("minimizeButton"));
        // Iconifying is awaited and then undone, so the drag below acts on a window that is
        // showing.
        TestApp.waitFor(() -> AppStartup.MAIN_STAGE.isIconified());
        fx(() -> AppStartup.MAIN_STAGE.setIconified(false));

        Node titleBar = find("titleBarPane");
        double x = fx(() -> AppStartup.MAIN_STAGE.getX());
        fx(() -> {
            // The press is at x 50 and the drag at x 80, with screen x kept equal to the stage x
            // plus the same offsets. The stage should therefore move right by the 30-pixel
            // difference, checked within half a pixel.
            titleBar.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 50, 10, x + 50, 200, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            titleBar.fireEvent(new MouseEvent(MouseEvent.MOUSE_DRAGGED, 80, 10, x + 80, 200, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        assertEquals(x + 30, fx(() -> AppStartup.MAIN_STAGE.getX()), 0.5);
    }

    @Test
    void logoutFromTheMenuClearsTheStoredLogin() throws Exception {
        // A remembered user name is stored first so that the test can show that logout removes it.
        LoginController.PREFERENCES.put("auto.login.un", TestApp.USER);
        openMenuPage("exit");
        // Logout asks for confirmation, and answer presses the OK button of that alert.
        TestApp.answer(I18n.get("alertor.default.ok.button"));
        // Logout has finished once the scene root is the login page's stack pane.
        TestApp.waitFor(() -> AppStartup.MAIN_STAGE.getScene().getRoot() == LoginController.INSTANCE.loginStackPane);
        assertEquals("", fx(() -> LoginController.INSTANCE.nameField.getText()));
        assertNull(LoginController.PREFERENCES.get("auto.login.un", null));
    }

    @Test
    void closeConfirmsThenCleansUpReportsAndExits() throws Exception {
        // Closing ends the program, so it runs as ChildApp with the argument close in its own
        // process, which must exit with 0 within 60 seconds.
        Process child = TestApp.child(TestApp.CHILD_OPTIONS, "com.brivebex.vpn.client.ChildApp", "close");
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        // The child's exit event shows up in the collector's events in this process, so it was
        // sent before the child ended.
        assertTrue(TestApp.server.events.stream().anyMatch(e -> "sdwan_app_exit".equals(e.get("event"))));
    }
}
