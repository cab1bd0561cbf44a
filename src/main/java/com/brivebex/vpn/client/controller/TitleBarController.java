/*
 * Adds close, minimize and drag behaviour to a custom title bar whose nodes come from the caller
 * rather than from FXML. Close asks for confirmation and then calls closeApp. closeApp closes the
 * stage, hangs up if connected, runs SDK cleanup on Linux, records the exit and ends the process.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.speedup.Speedup;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Common;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.Platform;
import com.brivebex.vpn.client.utils.SensorsData;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TitleBarController {

    private static final Logger log = LogManager.getLogger(TitleBarController.class);

    @FXML
    private Button closeButton;
    @FXML
    private Button minimizeButton;
    @FXML
    private AnchorPane titleBarPane;

    // 关闭/最小化按钮动态提示
    public static Tooltip closeTip = new Tooltip(I18n.get("titlebar.close"));
    /**
     * Static, so both tooltips are built once, when the class loads, with the language active at
     * that time, and are shared by every instance.
     */
    public static Tooltip miniTip = new Tooltip(I18n.get("titlebar.mini"));

    /**
     * Position of the press point inside the scene, saved on mouse press and used while dragging.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    public TitleBarController(Button closeButton, Button minimizeButton, AnchorPane titleBarPane) {
        this.closeButton = closeButton;
        this.minimizeButton = minimizeButton;
        this.titleBarPane = titleBarPane;
    }

    public void initialize() {
        // 关闭按钮
        closeButton.setPadding(Insets.EMPTY);
        closeButton.setTooltip(closeTip);
        closeButton.setOnMouseClicked(event -> {
            String msg = I18n.get("main.app.exit.confirm.msg");
            String header = I18n.get("main.app.exit.confirm.header");
            Alertor.confirm(header,
                    msg,
                    confirmEvent -> closeApp((Stage) closeButton.getScene().getWindow()));

            // 埋点
            SensorsData.trackPopup(header, msg, null, "关闭");
        });

        // 最小化按钮
        minimizeButton.setPadding(Insets.EMPTY);
        minimizeButton.setTooltip(miniTip);
        minimizeButton.setOnMouseClicked(event -> {
            Stage stage = (Stage) closeButton.getScene().getWindow();
            // Linux iconifies the window; other platforms hide the stage entirely.
            if (Platform.isLinux()) {
                stage.setIconified(true);
            } else {
                stage.hide();
            }
        });

        // 标题栏
        titleBarPane.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        titleBarPane.setOnMouseDragged(event -> {
            Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
            // The press offset keeps the grab point under the pointer; for example, pressed at
            // scene x 30 and dragged to screen x 500, the stage moves to x 470.
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
        });
    }

    /**
     * 通用关闭应用方法
     */
    public static void closeApp(Stage stage) {
        // Steps run in order, and any exception skips the rest, including sysExit, and shows an
        // error alert while the process keeps running.
        try {
            stage.close();

            // 检查状态后决定清理资源
            if (Context.CONNECTED) {
                // 挂断，清理资源
                Speedup.hangup();
            }
            if (Platform.isLinux()) {
                // 清理资源
                Speedup.supCleanup();
            }

            // 埋点
            SensorsData.trackExit();

            // 退出虚拟机
            Common.sysExit();
        } catch (Exception e) {
            log.error("close app error", e);

            String msg = I18n.get("main.app.exit.error.msg");
            Alertor.alert(msg);

            // 埋点
            SensorsData.trackPopup(msg, null, "关闭");
        }
    }

}
