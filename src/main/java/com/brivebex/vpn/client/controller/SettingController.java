/*
 * Fills the setting page for the main window. On load it sets the shared main title, and toSetPwd
 * switches to the set-password page, whose back button returns to "setting".
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.PageLoader;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class SettingController implements Initializable {

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        MainController.INSTANCE.mainTitle.setText(I18n.get("main.menu.setting.text"));
    }

    /**
     * 切换至修改密码
     */
    @FXML
    private void toSetPwd() {
        // Title and back button are set only after the page has loaded.
        PageLoader.loadContentPage("setPwd", () -> {
            MainController.INSTANCE.mainTitle.setText(I18n.get("setting.menu.setpwd.title"));
            MainController.INSTANCE.showBackBtn("setting");
        });
    }

}
