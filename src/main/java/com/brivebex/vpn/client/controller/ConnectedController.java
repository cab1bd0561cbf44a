/*
 * Drives the connected page: one scheduler task refreshes the elapsed time, the live traffic and
 * bandwidth texts and the timeout countdown every second, while another samples traffic each
 * minute into a seven-slot list that feeds the area chart. State is static and shared between
 * scheduler threads and the FX thread, so each task first checks connected(), which needs both
 * Context.CONNECTED and an INSTANCE set by initialize(). connectedSet() fixes the start second and
 * the two prompt seconds and disconnectedSet() clears them. Each hang-up records a hangupType that
 * the tunnel event handler reads to choose between reconnecting, alerting, or returning to the
 * connect page.
 */
package com.brivebex.vpn.client.controller;

import com.jfoenix.controls.JFXDialog;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.speedup.Speedup;
import com.brivebex.vpn.client.speedup.SpeedupLibrary;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Convertor;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.PageLoader;
import com.brivebex.vpn.client.utils.SensorsData;
import com.sun.javafx.scene.control.SizeLimitedList;
import com.sun.jna.Pointer;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectedController implements Initializable {

    private static final Logger log = LogManager.getLogger(ConnectedController.class);

    @FXML
    public AnchorPane connectedPane;
    @FXML
    private Text connectedTimeText; //已连接多久

    @FXML
    private ImageView connectedImg;  // 连接图像，点击可断开连接

    @FXML
    public Text bwUpValue;
    @FXML
    public Text traUpValue;
    @FXML
    public Text bwDownValue;
    @FXML
    public Text traDownValue;

    @FXML
    public Text bwUpUnit;
    @FXML
    public Text traUpUnit;
    @FXML
    public Text bwDownUnit;
    @FXML
    public Text traDownUnit;

    @FXML
    private CategoryAxis xAxis;

    @FXML
    private NumberAxis yAxis;

    @FXML
    private AreaChart<Number, Number> dataAreaChart;


    // 当前实例
    public static ConnectedController INSTANCE;
    // 倒计时弹框
    private static JFXDialog countdownConfirm;
    // 倒计时提醒信息
    private static Label countdownMsgLabel = new Label();
    // 连接建立的时间（秒）
    private static long CONNECTED_START_SECOND = 0L;
    // 倒计时开始时间（秒）
    private static long COUNTDOWN_START1_SECOND = 0L;
    // 倒计时开始时间（秒）
    private static long COUNTDOWN_START2_SECOND = 0L;
    // 倒计时剩余时间（秒）
    private static long COUNTDOWN_REMAIN_SECOND = 60 * 60L;
    // 最大保持的连接时间（秒）
    private static long MAX_CONNECTED_SECOND = 3599999L;
    // 全局统计展示的分钟数
    private static int STA_MINUTES = 7;
    // X轴时间格式
    private static DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    // 流量和带宽的全局统计
    private static SizeLimitedList<Convertor.StaData> STA_DATAS = new SizeLimitedList<>(STA_MINUTES);
    // 是否已经在倒计时了
    private static boolean countdown = false;
    // 开始断开的时间（秒）
    private static long startHangup;
    // 断开操作类型
    public static Speedup.OpType hangupType;

    // 每秒刷新连接时间和流量
    static {
        // Both tasks start when the class is first loaded, not when the page opens; until
        // connectedSet() and initialize() have run, connected() is false and each tick does
        // nothing.
        Context.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            connectedTimer();
            refreshTraffic();
        }, 0, 1, TimeUnit.SECONDS);
        // Each minute a traffic sample is taken and the chart redrawn on the FX thread.
        Context.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // The sample is added on the scheduler thread, while the redraw that reads STA_DATAS
            // is deferred to the FX thread.
            dataStaSchedule();
            Platform.runLater(ConnectedController::refreshStaDataSchedule);
        }, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        // 保存当前实例
        INSTANCE = this;

        // 注册隧道事件回调
        Speedup.SUP_TE_EXT_LISTENER.registHandler(this::supTeEventHandler);
        // 点击连接图手动断开连接
        connectedImg.setOnMouseClicked(this::manualHangup);
        connectedImg.toFront();
        // initDataChart must run before refreshStaDataSchedule, because refreshChartData reads the
        // two series it adds by index 0 and 1.
        initDataChart();
        refreshStaDataSchedule();
        // 更新已连接时间及倒计时
        connectedTimer();
        // 更新流量、带宽
        refreshTraffic();
    }
    /**
    * 计时器
    */
    private static void connectedTimer() {
        // The catch keeps an exception inside the task; with scheduleAtFixedRate an escaped
        // exception would cancel every later tick.
        try {
            if (ConnectedController.connected()) {
                long curSecond = Instant.now().getEpochSecond();
                // 重新设置连接的时间, on the FX thread that renders it
                String timeText = connectedTime(curSecond);
                // The text is built on the scheduler thread and only setText is deferred, so the
                // label shows the value computed for this second.
                Platform.runLater(() -> INSTANCE.connectedTimeText.setText(timeText));
                // 更新倒计时
                startCountdown(curSecond);
            }
        } catch (Exception e) {
            log.error("connected timer error", e);
        }
    }
    /**
    * 刷新流量
    */
    private static void refreshTraffic() {
        try {
            if (ConnectedController.connected()) {
                // The snapshot is read and converted on the scheduler thread; the FX lambda only
                // copies its value and unit pairs into the eight texts, and the catch again keeps
                // the per-second task alive.
                Convertor.StaData staData = Convertor.trafficToStaData(Speedup.getTrafficInfo());
                // The texts are set on the FX thread that renders them.
                Platform.runLater(() -> {
                    INSTANCE.traUpValue.setText(String.valueOf(staData.getUpTraffic().getValue()));
                    INSTANCE.traUpUnit.setText(staData.getUpTraffic().getUnit());

                    INSTANCE.traDownValue.setText(String.valueOf(staData.getDownTraffic().getValue()));
                    INSTANCE.traDownUnit.setText(staData.getDownTraffic().getUnit());

                    INSTANCE.bwUpValue.setText(String.valueOf(staData.getUpBandwidth().getValue()));
                    INSTANCE.bwUpUnit.setText(staData.getUpBandwidth().getUnit());

                    INSTANCE.bwDownValue.setText(String.valueOf(staData.getDownBandwidth().getValue()));
                    INSTANCE.bwDownUnit.setText(staData.getDownBandwidth().getUnit());
                });
            }
        } catch (Exception e) {
            log.error("refresh traffic error", e);
        }
    }
    /**
     * 数据统计： 流量/带宽
     */
    private static void dataStaSchedule() {
        // STA_DATAS is capped at STA_MINUTES (7), so each sample added here pushes the oldest slot
        // out.
        if (ConnectedController.connected()) {
            STA_DATAS.add(Convertor.trafficToStaData(Speedup.getTrafficInfo()));
        }
    }
    /**
     * 刷新统计数据
     */
    private static void refreshStaDataSchedule() {
        if (ConnectedController.connected()) {
            refreshTextData();
            refreshChartData();
        }
    }
    /**
     * 是否已连接
     */
    private static boolean connected() {
        // INSTANCE stays null until the connected page has loaded once, so this also keeps the
        // timers from touching page nodes too early.
        return INSTANCE != null && Context.CONNECTED;
    }
    /**
     * 已连接多久
     */
    private static String connectedTime(long curSecond) {
        // Example: 3725 seconds gives 01:02:05; hours are not wrapped at 24, so at the cap of
        // 3599999 seconds the text reads 999:59:59.
        long connectedSeconds = curSecond - CONNECTED_START_SECOND;

        return String.format("%02d:%02d:%02d",
                connectedSeconds / 3600,
                connectedSeconds / 60 % 60,
                connectedSeconds % 60);
    }
    /**
     * 倒计时提醒信息
     */
    private static String countdownMsg(long second) {
        // Minutes are not wrapped, so the prompt an hour before the cap shows 60 min 0 s and
        // 1800 s shows 30 min 0 s.
        return I18n.get("connected.countdown.confirm.msg", second / 60, second % 60);
    }
    /**
     * 开启倒计时
     */
    private static void startCountdown(long curSecond) {
        // 表示未连接，直接返回
        if (!ConnectedController.connected()) {
            return;
        }

        // 获取剩下的时间
        long remainSecond = MAX_CONNECTED_SECOND - (curSecond - CONNECTED_START_SECOND);
        // With the defaults the first prompt is due on start + 3596399 (an hour before the cap)
        // and the second on start + 3598199 (half an hour before), the second only when no prompt
        // is open, as after a cancel. Both are equality checks, so a prompt shows only if a tick
        // lands on that exact second.
        if (curSecond == COUNTDOWN_START1_SECOND || (!countdown && curSecond == COUNTDOWN_START2_SECOND)) {
            // The message is computed once here so the reported popup text matches the text first
            // shown.
            String popupMsg = countdownMsg(remainSecond);
            // countdown is set true on the FX thread, the same thread where the cancel callback
            // sets it back to false.
            Platform.runLater(() -> {
                // 修改为正在倒计时
                countdown = true;
                //countdownMsgLabel自定义浮框报警信息
                countdownMsgLabel.setText(popupMsg);
                String header = I18n.get("connected.countdown.confirm.header");
                // 弹框
                countdownConfirm = Alertor.confirm(header, countdownMsgLabel,
                        I18n.get("connected.countdown.confirm.ok"),
                        // 点击取消的回调
                        event -> countdown = false,
                        // 点击确定的回调
                        event -> {
                            // Confirming hangs up early with TIMEOUT_RECONNECT1, which makes the
                            // event handler go straight to the connecting page without an alert.
                            hangupType = Speedup.OpType.TIMEOUT_RECONNECT1;
                            hangup();
                        });
            });
            // 上报浮框信息
            SensorsData.trackPopup(popupMsg, "已连接");
        }
        // 更新浮框信息
        if (countdown && remainSecond > 0) {
            // While a prompt is open the label is rewritten each second, e.g. 1799 seconds left
            // reads 29 min 59 s.
            Platform.runLater(() -> countdownMsgLabel.setText(countdownMsg(remainSecond)));
        }
        // 时间达到最大连接时间，直接断开连接
        if (remainSecond <= 0) {
            // Once no time is left (a late tick may pass the zero second), the dialog closes and
            // the app hangs up without asking. TIMEOUT_RECONNECT2 makes the handler show an alert
            // before it reconnects.
            Platform.runLater(() -> { // Update UI
                // there is no dialog when no prompt was shown
                if (countdownConfirm != null) {
                    countdownConfirm.close();
                }
                hangupType = Speedup.OpType.TIMEOUT_RECONNECT2;
                hangup();
            });
        }
    }
    /**
     * 刷新文本数据
     */
    private static void refreshTextData() {
        // 获取最新的流量、带宽数据
        Convertor.StaData staData = STA_DATAS.get(0);
        // Slots filled by initStaDatas stay null until the first minute sample, so in that case
        // the texts keep the per-second values.
        if (staData == null) {
            return;
        }
        // Index 0 is read as the newest sample, the same order refreshChartData uses when it
        // labels slot i as i minutes ago.
        INSTANCE.traUpValue.setText(String.valueOf(staData.getUpTraffic().getValue()));
        INSTANCE.traUpUnit.setText(staData.getUpTraffic().getUnit());

        INSTANCE.traDownValue.setText(String.valueOf(staData.getDownTraffic().getValue()));
        INSTANCE.traDownUnit.setText(staData.getDownTraffic().getUnit());

        INSTANCE.bwUpValue.setText(String.valueOf(staData.getUpBandwidth().getValue()));
        INSTANCE.bwUpUnit.setText(staData.getUpBandwidth().getUnit());

        INSTANCE.bwDownValue.setText(String.valueOf(staData.getDownBandwidth().getValue()));
        INSTANCE.bwDownUnit.setText(staData.getDownBandwidth().getUnit());
    }
    /**
     * 初始化图表
     */
    private void initDataChart() {
        // A 360 degree rotation is a full turn, so the tick labels stay horizontal.
        xAxis.setTickLabelRotation(360);
        // With auto-ranging off the y axis stays at 0 to 1024 with a major tick every 256 and no
        // minor ticks, whatever the sample values.
        yAxis.setAutoRanging(false);
        yAxis.setUpperBound(1024);
        yAxis.setLowerBound(0);
        yAxis.setTickUnit(256);
        yAxis.setMinorTickCount(0);
        yAxis.setBorder(null);
        yAxis.setTickMarkVisible(false);
        xAxis.setGapStartAndEnd(false);
        // With animation off, the clear-and-refill done each minute is drawn at once.
        dataAreaChart.setAnimated(false);
        // The first series holds upload and the second download; refreshChartData looks them up by
        // these indexes.
        dataAreaChart.getData().addAll(new XYChart.Series(), new XYChart.Series());
    }
    /**
     * 重新刷新图表数据
     */
    private static void refreshChartData() {
       // 获取图表的上下行的数据
        ObservableList<XYChart.Data<Number, Number>> upTraffics = INSTANCE.dataAreaChart.getData().get(0).getData();
        ObservableList<XYChart.Data<Number, Number>> downTraffics = INSTANCE.dataAreaChart.getData().get(1).getData();

        // 清空图表的上下行的数据
        downTraffics.clear();
        // Both series are rebuilt from scratch each minute rather than appended to, so a redraw
        // shows exactly the slots now in STA_DATAS.
        upTraffics.clear();

        LocalDateTime current = LocalDateTime.now();

        // 往图表里面添加最近几分钟的数据
        for (int i = STA_DATAS.size() - 1; i >= 0; i--) {
            Convertor.StaData staData = STA_DATAS.get(i);
            double downTraffic = staData == null ? 0 : staData.getDownTraffic().getValue();
            double upTraffic = staData == null ? 0 : staData.getUpTraffic().getValue();
            // The loop runs from the oldest slot to the newest, labelling slot i with now minus i
            // minutes; with seven slots at 14:30 the axis runs 14:24 to 14:30, and null slots plot
            // as 0.
            String hm = DATETIME_FORMATTER.format(current.plusMinutes(-i));
            upTraffics.add(new XYChart.Data(hm, upTraffic));
            downTraffics.add(new XYChart.Data(hm, downTraffic));
        }
    }
    /**
    * 隧道回调函数事件：
    * 断开成功（事件2，返回码0）
    */
    private void supTeEventHandler(int event, int code, Pointer extra, Pointer context) {
        // Only a hang-up event with the user code is handled; the follow-up runs on the FX thread
        // and is chosen by hangupType.
        if (SpeedupLibrary.SUP_TE_HANG_UP == event && SpeedupLibrary.SUP_TE_HANG_UP_CODE_USER == code) {
            Platform.runLater(() -> {
                if (Speedup.OpType.TIMEOUT_RECONNECT1 == hangupType) {
                    ConnectedController.disconnectedSet();
                    // 跳转进入重新连接的动画页
                    PageLoader.loadContentPage("connecting");
                } else if (Speedup.OpType.TIMEOUT_RECONNECT2 == hangupType) {
                    // 设置为未连接状态
                    ConnectedController.disconnectedSet();
                    // 超时断开连接提醒文案
                    String header = I18n.get("connected.countdown.alert.header.text");
                    String msg = I18n.get("connected.countdown.alert.msg");
                    // 弹框事件
                    Alertor.alert(header,
                            msg,
                            // 关闭提醒后重新连接
                            alertEvent -> PageLoader.loadContentPage("connecting"));
                    // 上报弹框信息
                    SensorsData.trackPopup(msg,"已连接");
                } else if (Speedup.OpType.APP_HANGUP == hangupType) {
                    ConnectedController.disconnectedSet();
                    PageLoader.loadContentPage("connectto");
                    // 上报主动断开成功
                    SensorsData.trackDisconnectResult(true, hangupSeconds(), null, null);
                }
                // Clearing hangupType after any handled hang-up means a later event with no new
                // operation set matches none of the three branches.
                hangupType = null;
            });
        }
    }
    /**
     * 手动断开
     */
    private void manualHangup(Event event) {
        // Nothing happens until the user confirms; cancelling leaves the tunnel up and hangupType
        // unchanged.
        Alertor.confirm(I18n.get("connected.disconnect.alert.header.text"), I18n.get("connected.disconnect.alert.body.text"),
                // 手动断开
                confirmEvent -> {
                    // 标记为应用主动断开
                    hangupType = Speedup.OpType.APP_HANGUP;
                    // 隧道断开,从此刻开始计时
                    startHangup = Instant.now().getEpochSecond();
                    // startHangup is set only here, so hangupSeconds measures a manual hang-up;
                    // the timeout paths never set it.
                    hangup();
                    // 上报断开连接事件
                    SensorsData.trackDisconnect();
                });
    }
    /**
     * 真正断开连接调用的方法
     */
    private static void hangup() {
        try {
            //断开隧道
            Speedup.hangup();
        } catch (Exception e) {
            // Clearing hangupType keeps a later hang-up event from being handled as the result of
            // this failed attempt.
            hangupType = null;
            Alertor.alert(e.getMessage());
            SensorsData.trackDisconnectResult(false, hangupSeconds(), e.getMessage(), null);
        }
    }
     // 断开连接耗时（秒）
    private static long hangupSeconds() {
        return Instant.now().getEpochSecond() - startHangup;
    }
    /**
    * 重置图表的列表中的值
    */
    public static void initStaDatas() {
        // Pushing STA_MINUTES nulls replaces every earlier sample under the size cap, so a new
        // connection starts with a chart of zeros.
        for (int i = 0; i < STA_MINUTES; i++) {
            STA_DATAS.add(null);
        }
    }
    /**
     * 已连接
     */
    public static void connectedSet() {
        // 设置当前为连接状态
        Context.CONNECTED = true;
        // Clears the previous connection's samples; the start second set next is what
        // connectedTime and both prompt seconds count from, e.g. the first prompt lands 3596399
        // seconds later.
        initStaDatas();
        // 连接的时间
        CONNECTED_START_SECOND = Instant.now().getEpochSecond();
        // 开始开启弹框提醒的时间
        COUNTDOWN_START1_SECOND = CONNECTED_START_SECOND + MAX_CONNECTED_SECOND - COUNTDOWN_REMAIN_SECOND;
        // 开始开启弹框提醒的时间
        COUNTDOWN_START2_SECOND = CONNECTED_START_SECOND + MAX_CONNECTED_SECOND - COUNTDOWN_REMAIN_SECOND / 2;
    }
    /**
     * 已断开连接事件设置
     */
    public static void disconnectedSet() {
        // 设置未连接状态
        Context.CONNECTED = false;
        // 还原连接时间
        CONNECTED_START_SECOND = 0;
        // 还原倒计时开始时间
        COUNTDOWN_START1_SECOND = 0;
        // 还原倒计时开始时间2
        COUNTDOWN_START2_SECOND = 0;
        // 还原倒计时状态
        countdown = false;
    }
}
