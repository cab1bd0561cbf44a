/*
 * Manages the system tray icon for the main stage. The icon always has an exit item, and it has a
 * cancel-auto-login item only while the auto-login preference is true. A preference listener keeps
 * that item in step with the stored value. INSTANCE holds the icon so that reloadMenuText can
 * relabel both items from the current I18n strings.
 */
package com.brivebex.vpn.client;

import com.dustinredmond.fxtrayicon.FXTrayIcon;
import com.brivebex.vpn.client.controller.LoginController;
import com.brivebex.vpn.client.controller.TitleBarController;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.Platform;

import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppTray {
    private static final Logger log = LogManager.getLogger(AppTray.class);

    /**
     * Built once when the class loads, so the listener adds and removes the same MenuItem object.
     */
    private static MenuItem cancelAutoLoginMenuItem = cancelAutoLoginMenuItem();

    private static FXTrayIcon INSTANCE;

    public static void init(Stage stage) {
        // On Linux, or where the tray is unsupported, no icon is made and INSTANCE stays null.
        if (Platform.isLinux() || !FXTrayIcon.isSupported()) return;
        FXTrayIcon fxTrayIcon = new FXTrayIcon(stage, AppTray.class.getResource("/image/appIcon_32.png"));
        MenuItem exitItem = new MenuItem(I18n.get("tray.exit.text"));
        exitItem.setOnAction(event -> TitleBarController.closeApp(stage));
        fxTrayIcon.addMenuItem(exitItem);

        if (LoginController.PREFERENCES.getBoolean(LoginController.AUTO_LOGIN_KEY, false)) {
            fxTrayIcon.addMenuItem(cancelAutoLoginMenuItem);
        }
        fxTrayIcon.show();

        LoginController.PREFERENCES.addPreferenceChangeListener(evt -> {
            if (LoginController.AUTO_LOGIN_KEY.equals(evt.getKey())) {
                // When the key is removed, the event's new value is null and Boolean.valueOf(null)
                // gives false, so cancelling auto-login removes the item.
                if (Boolean.valueOf(evt.getNewValue())) {
                    fxTrayIcon.addMenuItem(cancelAutoLoginMenuItem);
                } else {
                    fxTrayIcon.removeMenuItem(cancelAutoLoginMenuItem);
                }
            }
        });
        INSTANCE = fxTrayIcon;
    }

    private static MenuItem cancelAutoLoginMenuItem() {
        MenuItem cancelAutoLoginItem = new MenuItem(I18n.get("tray.autoLogin.cancel.text"));
        cancelAutoLoginItem.setOnAction(event -> {
            // Removing the key fires the listener in init, which takes this item out of the tray
            // menu; the checkbox is unticked only if it exists.
            LoginController.PREFERENCES.remove(LoginController.AUTO_LOGIN_KEY);
            if (LoginController.INSTANCE.autoLoginCb != null) {
                LoginController.INSTANCE.autoLoginCb.setSelected(false);
            }
        });
        return cancelAutoLoginItem;
    }

    public static void reloadMenuText() {
        try {
            // If init returned early, INSTANCE is null, and the resulting exception is caught and
            // logged.
            INSTANCE.getMenuItem(0).setLabel(I18n.get("tray.exit.text"));
            INSTANCE.getMenuItem(1).setLabel(I18n.get("tray.autoLogin.cancel.text"));
        } catch (Exception e) {
            log.error("reload menu text error", e);
        }
    }

}
