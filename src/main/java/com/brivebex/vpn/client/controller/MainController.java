/*
 * Runs the main window after login. It wires the slide-out menu, the title bar and content-page
 * switching through PageLoader, and routes speedup SDK events (dial-up result, fatal, hang-up) to
 * the connection pages. Logging out takes two steps: preLogout hangs up first when connected and
 * stores the reason in hangupType, and the later SUP_TE_HANG_UP event passes that reason on to
 * logout. If not connected, preLogout calls logout directly. The static INSTANCE, set in
 * initialize, lets other controllers reach mainTitle, showBackBtn and the logout methods. State is
 * shared through Context.LOGINED, Context.CONNECTED, ConnectingController.dialupType and
 * ConnectedController.hangupType.
 */
package com.brivebex.vpn.client.controller;

import cn.hutool.json.JSONUtil;

import com.jfoenix.controls.JFXDialogLayout;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.domain.Session;
import com.brivebex.vpn.client.speedup.Speedup;
import com.brivebex.vpn.client.speedup.SpeedupLibrary;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Common;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.PageLoader;
import com.brivebex.vpn.client.utils.SensorsData;
import com.brivebex.vpn.client.utils.Status;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import jiconfont.javafx.IconNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainController implements Initializable {

    private static final Logger log = LogManager.getLogger(MainController.class);

    @FXML
    private Button closeButton;
    @FXML
    private Button minimizeButton;
    @FXML
    private AnchorPane titleBarPane;
    @FXML
    public StackPane mainPane;

    @FXML
    private ImageView mainLogo;
    @FXML
    private ImageView menuBtn;
    @FXML
    private ImageView backBtn;

    @FXML
    private AnchorPane leftMenu;
    @FXML
    private AnchorPane maskPane;

    @FXML
    private Button home;
    @FXML
    private Button setting;
    @FXML
    private Button exit;
    @FXML
    private Button about;

    @FXML
    public Text mainTitle;

    @FXML
    public BorderPane contentPane;

    @FXML
    public IconNode homeIcon;
    @FXML
    public IconNode settingIcon;
    @FXML
    public IconNode exitIcon;
    @FXML
    public IconNode aboutIcon;

    /**
     * Assigned in initialize, so it stays null until the main FXML has been loaded, and each later
     * load replaces it with the newest controller.
     */
    public static MainController INSTANCE;
    /**
     * Epoch seconds at initialize, used for the session length reported on logout; for example, a
     * start of 1000 and a logout at 1600 report 600 seconds.
     */
    private long longinedStart;

    /**
     * Set to true in logout just before the login scene is shown; nothing in this class sets it
     * back to false.
     */
    public boolean doLogout = false;

    /**
     * Only set in preLogout while connected, and cleared there if the hang-up call throws; the
     * hang-up event handler reads it to decide whether that hang-up should end in logout.
     */
    private Speedup.OpType hangupType;

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        INSTANCE = this;

        Context.LOGINED = true;
        longinedStart = Instant.now().getEpochSecond();

        // The mask starts hidden and the content pane is sent behind its siblings, so the menu and
        // mask can overlay it when shown.
        maskPane.setVisible(false);
        contentPane.toBack();

        menuBtn.setOnMouseClicked(event -> showLeftMenu(event));
        // Clicking the mask outside the menu closes the menu.
        maskPane.setOnMouseClicked(event -> hideLeftMenu(event));

        // Setting and About share one handler because the clicked button's id is also the name of
        // the page to load.
        setting.setOnMouseClicked(event -> loadMenuPage(event));
        about.setOnMouseClicked(event -> loadMenuPage(event));
        exit.setOnMouseClicked(event -> exitConfirm(event));
        home.setOnMouseClicked(event -> home(event));

        // 监听速云开启/挂断
        Speedup.SUP_TE_EXT_LISTENER.registHandler(this::supTeEventHandler);

        // Close, minimize and window dragging are handled by TitleBarController working on this
        // window's own nodes.
        new TitleBarController(closeButton, minimizeButton, titleBarPane).initialize();

        // 初始化主页
        PageLoader.loadContentPage("connectto");
    }

    private void showLeftMenu(Event event) {
        maskPane.setVisible(true);
        leftMenu.setVisible(true);

        // Icon sizes are reapplied every time the menu opens.
        homeIcon.setIconSize(14);
        settingIcon.setIconSize(14);
        exitIcon.setIconSize(14);
        aboutIcon.setIconSize(14);
    }

    private void hideLeftMenu(Event event) {
        maskPane.setVisible(false);
        leftMenu.setVisible(false);
    }

    private void loadMenuPage(MouseEvent event) {
        // Safe to cast because this handler is only attached to the setting and about Buttons.
        Button button = (Button) event.getSource();

        // For example, the button with id "setting" loads the "setting" page; once it loads, the
        // logo gives way to the text title and the menu closes.
        PageLoader.loadContentPage(button.getId(), () -> {
            mainLogo.setVisible(false);
            mainTitle.setVisible(true);
            hideLeftMenu(null);
        });
    }

    /**
     * Each call replaces the back button's click handler, so only the most recent backPage is
     * used; going back also restores the menu button.
     */
    public void showBackBtn(String backPage) {
        menuBtn.setVisible(false);
        backBtn.setVisible(true);

        backBtn.setOnMouseClicked(event -> PageLoader.loadContentPage(backPage, () -> {
            menuBtn.setVisible(true);
            backBtn.setVisible(false);
        }));
    }

    /**
     * Returns to a connection page and undoes what loadMenuPage and showBackBtn changed: the logo
     * is shown, the title hidden, and the menu button restored in place of the back button.
     */
    public void backConnectPage(String pageName) {
        PageLoader.loadContentPage(pageName, () -> {
            mainLogo.setVisible(true);
            mainTitle.setVisible(false);

            menuBtn.setVisible(true);
            backBtn.setVisible(false);
        });
    }

    private void home(Event event) {
        hideLeftMenu(null);

        // Home depends on the live connection state: "connected" when a tunnel is up, otherwise
        // "connectto".
        if (Context.CONNECTED) {
            PageLoader.loadContentPage("connected", () -> {
                mainLogo.setVisible(true);
                mainTitle.setVisible(false);
            });
        } else {
            PageLoader.loadContentPage("connectto", () -> {
                mainLogo.setVisible(true);
                mainTitle.setVisible(false);
            });
        }
    }

    private void exitConfirm(Event event) {
        hideLeftMenu(null);
        String msg = I18n.get("main.logout.confirm.header");
        // The confirm callback starts the logout path with EXIT, which later clears the login
        // form.
        Alertor.confirm(msg, I18n.get("main.logout.confirm.msg"), confirmEvent -> {
            preLogout(Speedup.OpType.EXIT);
        });

        // 埋点
        SensorsData.trackPopup(msg, null, "菜单");
    }

    public void preLogout(Speedup.OpType type) {
        // Posted to the JavaFX thread, so preLogout can be called from any thread, including SDK
        // callback threads.
        Platform.runLater(() -> {
            try {
                // 1、挂断速云
                if (Context.CONNECTED) {
                    // The reason is stored before hangup is called, so the SUP_TE_HANG_UP event
                    // that follows finds it and calls logout. ConnectedController is told the
                    // hang-up comes from the app.
                    hangupType = type;
                    ConnectedController.hangupType = Speedup.OpType.APP_HANGUP;
                    Speedup.hangup();
                } else {
                    logout(type);
                }
            } catch (Exception e) {
                log.error("logout error", e);
                // Cleared so that a later hang-up event is not taken as part of this failed
                // logout.
                hangupType = null;

                String msg = I18n.get("main.logout.error.msg");
                Alertor.alert(msg);

                // 埋点
                SensorsData.trackPopup(msg, null, null);
            }
        });
    }

    public void logout(Speedup.OpType type) {
        Platform.runLater(() -> {
            try {
                // 2、退出主页
                // 设置跳转退出标识
                doLogout = true;

                // 页面切换
                Stage stage = (Stage) mainPane.getScene().getWindow();
                // Replaces the whole scene with the login page, loaded with the current resource
                // bundle; the transparent fill keeps the window's shaped background.
                Scene scene = new Scene(FXMLLoader.load(getClass().getResource("/fxml/login.fxml"), I18n.getResourceBundle()));
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);

                // 重置登录标志
                Context.LOGINED = false;
                // EXIT and SERVER_HANGUP clear the saved login text, while any other type, such as
                // SET_PASSWORD, goes to updatePassword instead.
                if (Speedup.OpType.EXIT == type || Speedup.OpType.SERVER_HANGUP == type) {
                    // 清空登录信息
                    LoginController.INSTANCE.clearLoginText();
                } else {
                    // 设置新密码
                    LoginController.INSTANCE.updatePassword();
                }

                // 埋点
                SensorsData.trackLogout(Instant.now().getEpochSecond() - longinedStart, getLogoutType(type));
            } catch (Exception e) {
                log.error("logout error", e);

                String msg = I18n.get("main.logout.error.msg");
                Alertor.alert(msg);

                // 埋点
                SensorsData.trackPopup(msg, null, null);
            }
        });
    }

    /**
     * SDK listener callback. A failed dial-up result counts only when the dial was started as
     * SDK_DIALUP. A fatal event always disconnects and returns to "connectto" once the alert is
     * dismissed. A hang-up either completes a pending EXIT or SET_PASSWORD logout, or is handled
     * by its code; hang-up codes other than IO error and kick are ignored.
     */
    private void supTeEventHandler(int event, int code, Pointer extra, Pointer context) {
        // For example, a SUP_TE_DIAL_UP_RESULT event whose code differs from SUP_TE_CODE_SUCCESS
        // marks the app disconnected and reports the event and code in the failure message.
        if (SpeedupLibrary.SUP_TE_DIAL_UP_RESULT == event && Speedup.OpType.SDK_DIALUP == ConnectingController.dialupType) {
            // 拨号监听处理，仅在拨号后监听
            if (Status.SUP_TE_CODE_SUCCESS.getCode() != code) {
                ConnectedController.disconnectedSet();

                String msg = I18n.get("connect.error.msg1", event, code);
                ConnectingController.speedupFailure(msg);

                // 埋点
                SensorsData.trackPopup(msg, Common.errorCode(event, code), "已连接");
            }
        } else if (SpeedupLibrary.SUP_TE_FATAL == event) {
            // Fatal监听处理
            ConnectedController.disconnectedSet();

            // The alert's callback returns the content area to the "connectto" page.
            String msg = I18n.get("main.sup.te.fatal.msg", event, code);
            Alertor.alert(msg, alertEvent -> PageLoader.loadContentPage("connectto"));

            // 埋点
            SensorsData.trackPopup(msg, Common.errorCode(event, code), "已连接");
        } else if (SpeedupLibrary.SUP_TE_HANG_UP == event) {
            // Only hang-ups started by preLogout with EXIT or SET_PASSWORD end in logout. Any
            // other stored type, or none, falls through to the code checks below.
            if (Speedup.OpType.EXIT == hangupType
                    || Speedup.OpType.SET_PASSWORD == hangupType) {
                ConnectedController.disconnectedSet();
                logout(hangupType);
            } else {
                if (SpeedupLibrary.SUP_TE_HANG_UP_CODE_IO_ERROR == code) {
                    ConnectedController.disconnectedSet();

                    String msg = I18n.get("connect.error.msg1", event, code);
                    ConnectingController.speedupFailure(msg);

                    // 埋点
                    SensorsData.trackPopup(msg, Common.errorCode(event, code), "已连接");
                } else if (SpeedupLibrary.SUP_TE_HANG_UP_CODE_KICK == code) {
                    ConnectedController.disconnectedSet();
                    // A kick from the server carries a JSON reason in extra, which
                    // serverHangupHandle reads.
                    serverHangupHandle(event, code, extra);
                }
            }
        }
    }

    /**
     * Runs on the JavaFX thread. It reads extra as a NUL-terminated string, parses it into
     * ServerHangupExtra and shows its reason message. If extra is null or parsing fails, the
     * exception is caught and a generic message built from event and code is shown instead. In
     * both cases, closing the alert logs out with SERVER_HANGUP.
     */
    private void serverHangupHandle(int event, int code, Pointer extra) {
        Platform.runLater(() -> {
            try {
                // 切换至主页
                PageLoader.loadContentPage("connectto");

                // getString(0) reads the native string starting at offset 0 of the pointer.
                log.info("server hangup reason json [{}]", extra.getString(0));
                Session.ServerHangupExtra serverHangupExtra = JSONUtil.toBean(extra.getString(0), Session.ServerHangupExtra.class);
                String msg = serverHangupExtra.getReasonMsg();

                Alertor.alert(msg, alertEvent -> logout(Speedup.OpType.SERVER_HANGUP));

                // 埋点
                SensorsData.trackPopup(msg, null, "已连接");
            } catch (Exception e) {
                log.error("server hangup handle error", e);

                String msg = I18n.get("connect.error.msg1", event, code);
                Alertor.alert(msg, alertEvent -> logout(Speedup.OpType.SERVER_HANGUP));

                // 埋点
                SensorsData.trackPopup(msg, Common.errorCode(event, code), "已连接");
            }
        });
    }

    /**
     * Maps the logout reason to the label sent with the logout tracking event; any other type, for
     * example APP_HANGUP, yields null.
     */
    private String getLogoutType(Speedup.OpType type) {
        if (Speedup.OpType.SERVER_HANGUP == type) {
            return "服务器挂断强制退出";
        } else if (Speedup.OpType.EXIT == type) {
            return "手动退出";
        } else if (Speedup.OpType.SET_PASSWORD == type) {
            return "修改密码强制退出";
        }
        return null;
    }

    private void supTeEventTest() {
        mainPane.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // 响应鼠标双击事件
            if (event.getClickCount() == 2 && event.getButton().name().equals(MouseButton.PRIMARY.name())) {
                Alertor.input(inputEvent -> {
                    String inputs = ((TextField) ((JFXDialogLayout) ((Text) inputEvent.getTarget()).getParent().getParent().getParent()).getBody().get(0)).getText();
                    String[] inputArr = inputs.split(",");

                    if (inputArr[1].equals("2")) {
                        String test = "{\"time\":1647507332,\"reason\":" + inputArr[2] + ",\"upFlow\":14237356,\"downFlow\":283224049,\"duration\":19984}";
                        Pointer pointer = new Memory(test.length() + 1);
                        pointer.setString(0, test, StandardCharsets.UTF_8.toString());
                        Speedup.SupTeExtListener.handlers.values().forEach(handler ->
                                handler.handle(Integer.valueOf(inputArr[0]), Integer.valueOf(inputArr[1]), pointer, null));
                    } else {
                        Speedup.SupTeExtListener.handlers.values().forEach(handler ->
                                handler.handle(Integer.valueOf(inputArr[0]), Integer.valueOf(inputArr[1]), null, null));
                    }
                });
            }
        });
    }

}
