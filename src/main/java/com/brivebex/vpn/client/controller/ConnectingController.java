/*
 * Runs the connecting page: it spins the connecting image, dials the tunnel on a worker thread and
 * waits for the tunnel's dial-up result event. A success marks the app connected through
 * ConnectedController.connectedSet() and loads the connected page; a failure resets that state and
 * shows an alert that returns to the connect page when closed. The static dialupType must be
 * APP_DIALUP before dialing, since the handler acts only while it holds that value and switches it
 * to SDK_DIALUP after the first result.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.speedup.Speedup;
import com.brivebex.vpn.client.speedup.SpeedupLibrary;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Common;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.PageLoader;
import com.brivebex.vpn.client.utils.SensorsData;
import com.brivebex.vpn.client.utils.Status;
import com.sun.jna.Pointer;

import java.net.URL;
import java.time.Instant;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectingController implements Initializable {

    private static final Logger log = LogManager.getLogger(ConnectingController.class);

    @FXML
    private ImageView connectingImg3; //动画图

    //连接的开始时间
    private long startSec;
    // 连接操作类型
    public static Speedup.OpType dialupType;
    /**
    * 初始化连接页
    */
    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        // 注册隧道事件回调
        Speedup.SUP_TE_EXT_LISTENER.registHandler(this::supTeEventHandler);
        // 初始化动画
        initConectingImg();
        // 隧道连接开始时间
        startSec = Instant.now().getEpochSecond();
        // 标记为应用发起的连接
        dialupType = Speedup.OpType.APP_DIALUP;
        // 隧道连接, once the result it reports can be taken
        speedupDialup();
    }
     // 初始化连接动画
    private void initConectingImg() {
        // 动画效果
        Rotate rotate = new Rotate();
        // The pivot sits at the middle of the image's bottom edge (half the fit width, the full
        // fit height), so the image turns around that point.
        rotate.setPivotX(connectingImg3.getFitWidth() / 2);
        rotate.setPivotY(connectingImg3.getFitHeight());

        // The angle goes from -360 to 0 over 15 s. That is one full turn per cycle, repeated until
        // the page is replaced.
        rotate.setAngle(-360);

        connectingImg3.getTransforms().add(rotate);

        Timeline timeline = new Timeline(
                new KeyFrame(Duration.seconds(15), new KeyValue(rotate.angleProperty(), 0))
        );

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        // stopped then, so the animation no longer holds the page
        connectingImg3.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                timeline.stop();
            }
        });
    }

    /**
     * 连接的回调函数
     * 事件1：连接结果
     */
    private void supTeEventHandler(int event, int code, Pointer extra, Pointer context) {
        // Results are taken only while dialupType is APP_DIALUP, which initialize sets before
        // dialing.
        if (SpeedupLibrary.SUP_TE_DIAL_UP_RESULT == event
                && Speedup.OpType.APP_DIALUP == dialupType) {
            // 连接状态
            // 使用runLater可以使置入队列并尽快运行，而不是立即执行
            Platform.runLater(() -> {
                // 从连接的开始到结束经过的时间
                long connectSec = Instant.now().getEpochSecond() - startSec;
                // connectSec counts from the second initialize ran, so it covers the whole dial up
                // to this event.
                if (Status.SUP_TE_CODE_SUCCESS.getCode() == code) {
                    // 直接设成连接状态
                    ConnectedController.connectedSet();
                    // 跳转设置成连接时的页面使用
                    PageLoader.loadContentPage("connected");
                    // 上报连接成功结果
                    SensorsData.trackConnectResult(true, connectSec, null, null);
                } else {
                    // 设置为未连接状态
                    ConnectedController.disconnectedSet();
                    // 失败信息的文言
                    String msg = I18n.get("connect.error.msg1", event, code);
                    // The alert text carries the event and code numbers, and closing it loads the
                    // connect page.
                    speedupFailure(msg);
                    // 上报连接失败结果
                    SensorsData.trackConnectResult(false, connectSec, msg, Common.errorCode(event, code));
                }
                // After the first result any further dial-up result is ignored here until another
                // connecting page sets APP_DIALUP again.
                dialupType = Speedup.OpType.SDK_DIALUP;
            });
        }
    }

    /**
    * 对隧道进行连接的方法
    */
    private void speedupDialup() {
        // Speedup.dialup runs on its own thread so the caller is not held while it dials; its
        // outcome arrives as the tunnel event handled above.
        new Thread(() -> {
            try {
                // 对隧道连接的方法
                Speedup.dialup();
            } catch (Exception e) {
                // A thrown dial error bypasses the event path: only the alert is shown, no connect
                // result is reported and dialupType stays APP_DIALUP.
                speedupFailure(e.getMessage());
            }
        }).start();
    }

    /**
     * 建立连接失败文案
     */
    public static void speedupFailure(String msg) {
        // Used by both the event handler and the dial thread; whatever the message, closing the
        // alert loads the connect page.
        Alertor.alert( msg,
                event -> PageLoader.loadContentPage("connectto"));
    }
}
