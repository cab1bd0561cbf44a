/*
 * Shows the connect page, where a click on the raised image loads the connecting page, which
 * starts a dial, and reports the click.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.utils.PageLoader;
import com.brivebex.vpn.client.utils.SensorsData;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class ConnecttoController implements Initializable {
    @FXML
    private ImageView connecttoImg; // 动画图标

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        // 将图标置于最前
        connecttoImg.toFront();
        // Each click loads a fresh connecting page, whose initialize starts a new dial.
        connecttoImg.setOnMouseClicked((MouseEvent event) -> {
            // 将页面进入建立连接页面
            PageLoader.loadContentPage("connecting");
            // 上报点击连接事件
            SensorsData.trackConnectto();
        });
    }
}
