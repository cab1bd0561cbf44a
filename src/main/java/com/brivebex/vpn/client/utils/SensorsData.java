/*
 * Sends analytics events about app launch, login, connect, disconnect, popups, logout and exit
 * through the Sensors Analytics Java SDK, and queues batches that the SDK reports as failed so
 * they can be sent again. initSensorAnalytics must run first: it builds the batch consumer and the
 * shared sensorsAnalytics instance, registers the super properties and schedules the resend task,
 * and every track method calls sensorsAnalytics directly. Each event picks its distinct ID through
 * getDistinctId, using the user ID when logged in and the device ID otherwise. The static disable
 * flag, when true, makes every public method return before touching the SDK.
 */
package com.brivebex.vpn.client.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.domain.Session;
import com.sensorsdata.analytics.javasdk.SensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.EventRecord;
import com.sensorsdata.analytics.javasdk.bean.FailedData;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.consumer.FastBatchConsumer;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SensorsData {
    private static final Logger log = LogManager.getLogger(SensorsData.class);
    // added to by the consumer's thread while the resend task empties it
    private static List<FailedData> failedDataList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Null until initSensorAnalytics assigns it, so calling any track method before init fails
     * with a NullPointerException unless disable is set.
     */
    public static SensorsAnalytics sensorsAnalytics;
    /**
     * 程序开始时间
     */
    private static long appStartupAt;

    /**
     * 关闭神策
     */
    private static boolean disable = false;

    /**
     * Builds the consumer, then the client, then super properties, then the resend schedule; the
     * order matters because registSuperProp dereferences sensorsAnalytics.
     */
    public static void initSensorAnalytics() {
        if (disable) {
            return;
        }
        // The last argument is the SDK's failure callback, which receives each batch it could not
        // send.
        FastBatchConsumer fastBatchConsumer = new FastBatchConsumer(Conf.setting.get("sensor.server.url"), true,
                50, 6000, 30, 3,
                failedData -> {
                    // The check runs before the add, so a batch is still accepted at size 10000
                    // and the list can reach 10001 entries; later failures are logged and dropped.
                    if (failedDataList.size() > 10000) {
                        log.warn("failed data list max size 10000, this failure data not add");
                    } else {
                        failedDataList.add(failedData);
                    }
                });
        sensorsAnalytics = new SensorsAnalytics(fastBatchConsumer);
        // Must follow the assignment above, because registSuperProp calls registerSuperProperties
        // on the shared client.
        registSuperProp();
        resendFailedData(fastBatchConsumer);
    }

    private static void resendFailedData(FastBatchConsumer fastBatchConsumer) {
        if (disable) {
            return;
        }
        log.info("resend failed data list size {}", failedDataList.size());
        // Runs every 5 minutes, first after a 5 minute delay, on the shared executor, and drains
        // the list through the consumer it was given.
        Context.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() ->
                failedDataList.removeIf(failedData -> {
                    try {
                        fastBatchConsumer.resendFailedData(failedData);
                    } catch (Exception e) {
                        log.error("resend failed data error", e);
                    }
                    // Each entry is removed after one attempt, whether resendFailedData returned
                    // or threw.
                    return true;
                }), 5, 5, TimeUnit.MINUTES);
    }

    /**
     * With logined true it returns the authenticated user ID, or the base session's user domain
     * when that ID is null or empty; with logined false it returns the device ID.
     */
    private static String getDistinctId(boolean logined) {
        if (logined) {
            return StrUtil.isEmpty(Session.AUTHED.getUserId()) ? Session.BASE.getUserDomain() :
                    Session.AUTHED.getUserId();
        }
        return Context.DEVICE_ID;
    }

    public static void trackStart() {
        if (disable) {
            return;
        }
        // Saved for trackExit, which subtracts it from the exit time to get running_second.
        appStartupAt = Instant.now().getEpochSecond();
        try {
            EventRecord record = loginedBaseBuilder()
                    .setEventName("sdwan_app_launch")
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackStart error", e);
        }
    }

    /**
     * SneakyThrows lets InvalidArgumentException from build or registerSuperProperties escape
     * unchecked, so a failure here propagates out of initSensorAnalytics.
     */
    @SneakyThrows
    public static void registSuperProp() {
        if (disable) {
            return;
        }
        SuperPropertiesRecord propertiesRecord =
                SuperPropertiesRecord.builder()
                        .addProperty("$os", Platform.getType().name())
                        .addProperty("$os_version", SystemUtil.getOsInfo().getVersion())
                        .addProperty("$app_version", AppStartup.VERSION)
                        .build();
        sensorsAnalytics.registerSuperProperties(propertiesRecord);
    }

    public static void trackClickLogin() {
        if (disable) {
            return;
        }
        try {
            // The login click happens before authentication, so it always uses the device ID as an
            // anonymous ID, whatever the login state.
            EventRecord record = EventRecord.builder()
                    .setDistinctId(getDistinctId(false))
                    .isLoginId(false)
                    .setEventName("sdwan_click_login")
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackClickLogin error", e);
        }
    }

    public static void trackLoginResult(boolean autoLogin, boolean success, String failReason, String failCode) {
        if (disable) {
            return;
        }
        try {
            // The distinct ID follows the outcome: success uses the user ID as a login ID, failure
            // uses the device ID as an anonymous ID.
            EventRecord record = EventRecord.builder()
                    .setDistinctId(getDistinctId(success))
                    .isLoginId(success)
                    .setEventName("sdwan_login_result")
                    .addProperty("login_method", "账号密码")
                    .addProperty("quick_login", autoLogin)
                    .addProperty("is_success", success)
                    .addProperty("fail_reason", StrUtil.nullToEmpty(failReason))
                    .build();
            sensorsAnalytics.track(record);
            if (success) {
                // On success, links the new user ID to the device ID used for the earlier
                // anonymous events.
                sensorsAnalytics.trackSignUp(Session.AUTHED.getUserId(), Context.DEVICE_ID);
            } else {
                // isLoginId(success) is false on this branch, matching the device ID chosen just
                // above.
                EventRecord popup = EventRecord.builder()
                        .setDistinctId(getDistinctId(false))
                        .isLoginId(success)
                        .setEventName("sdwan_login_popup")
                        .addProperty("popup_type", I18n.get("alertor.default.header.text"))
                        .addProperty("tips_content", failReason)
                        .addProperty("fail_method", StrUtil.nullToEmpty(failCode))
                        .build();
                sensorsAnalytics.track(popup);
            }
        } catch (InvalidArgumentException e) {
            log.error("trackLoginResult error", e);
        }
    }

    /**
     * Shared start of most events: the distinct ID and login flag come from Context.LOGINED at the
     * time of the call.
     */
    private static EventRecord.Builder loginedBaseBuilder() {
        return EventRecord.builder()
                .setDistinctId(getDistinctId(Context.LOGINED))
                .isLoginId(Context.LOGINED);
    }

    public static void trackConnectto() {
        if (disable) {
            return;
        }
        try {
            EventRecord record = loginedBaseBuilder()
                    .setEventName("sdwan_click_connect")
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackConnectto error", e);
        }
    }

    public static void trackConnectResult(boolean success, long connectSec, String failReason, String failCode) {
        if (disable) {
            return;
        }
        try {
            // The result event is always sent; the popup below is sent in addition only when
            // success is false.
            EventRecord record = loginedBaseBuilder()
                    .setEventName("sdwan_connect_result")
                    .addProperty("connect_success", success)
                    .addProperty("connect_second", connectSec)
                    .addProperty("fail_reason", StrUtil.nullToEmpty(failReason))
                    .build();
            sensorsAnalytics.track(record);
            if (!success) {
                EventRecord popup = loginedBaseBuilder()
                        .setEventName("sdwan_connect_popup")
                        .addProperty("popup_type", I18n.get("alertor.default.header.text"))
                        .addProperty("tips_content", failReason)
                        .addProperty("fail_method", StrUtil.nullToEmpty(failCode))
                        .build();
                sensorsAnalytics.track(popup);
            }
        } catch (InvalidArgumentException e) {
            log.error("trackConnectResult error", e);
        }
    }

    public static void trackDisconnect() {
        if (disable) {
            return;
        }
        try {
            EventRecord record = loginedBaseBuilder()
                    .setEventName("sdwan_click_disconnect")
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackDisconnect error", e);
        }
    }

    public static void trackDisconnectResult(boolean success, long disconnectSec, String failReason, String failCode) {
        if (disable) {
            return;
        }
        try {
            EventRecord record;
            // Unlike the connect result, a failure sends only the popup event and no
            // sdwan_disconnect_result event, so disconnectSec is reported only on success.
            if (success) {
                record = loginedBaseBuilder()
                        .setEventName("sdwan_disconnect_result")
                        .addProperty("disconnect_success", success)
                        .addProperty("disconnect_second", disconnectSec)
                        .addProperty("fail_reason", StrUtil.nullToEmpty(failReason))
                        .build();
                sensorsAnalytics.track(record);
            } else {
                record = loginedBaseBuilder()
                        .setEventName("sdwan_disconnect_popup")
                        .addProperty("popup_type", I18n.get("alertor.default.header.text"))
                        .addProperty("tips_content", failReason)
                        .addProperty("fail_method", StrUtil.nullToEmpty(failCode))
                        .build();
                sensorsAnalytics.track(record);
            }
        } catch (InvalidArgumentException e) {
            log.error("trackDisconnectResult error", e);
        }
    }

    /**
     * @param content 提示内容
     * @param page    弹窗页面
     */
    public static void trackPopup(String content, String page) {
        if (disable) {
            return;
        }
        // Passes null for failCode, which the four-argument form turns into an empty fail_method.
        trackPopup(I18n.get("alertor.default.header.text"), content, null, page);
    }

    public static void trackPopup(String content, String failCode, String page) {
        if (disable) {
            return;
        }
        // Same as the two-argument form, but carries the failure code through to fail_method.
        trackPopup(I18n.get("alertor.default.header.text"), content, failCode, page);
    }

    /**
     * Builds the same distinct ID as loginedBaseBuilder, inline. A null page is recorded as the
     * default main page label, a null failCode as an empty string; type and content are passed
     * through unchanged.
     */
    public static void trackPopup(String type, String content, String failCode, String page) {
        if (disable) {
            return;
        }
        try {
            EventRecord record = EventRecord.builder()
                    .setDistinctId(getDistinctId(Context.LOGINED))
                    .isLoginId(Context.LOGINED)
                    .setEventName("sdwan_popup")
                    .addProperty("popup_page", StrUtil.nullToDefault(page, "主页面"))
                    .addProperty("popup_type", type)
                    .addProperty("tips_content", content)
                    .addProperty("fail_method", StrUtil.nullToEmpty(failCode))
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackPopup error", e);
        }
    }

    /**
     * @param loginedSec 客户端在线时长（单位:秒）
     * @param type       注销类型
     */
    public static void trackLogout(long loginedSec, String type) {
        if (disable) {
            return;
        }
        try {
            // loginedSec is whatever the caller measured; unlike trackExit, no time is computed
            // here.
            EventRecord record = loginedBaseBuilder()
                    .setEventName("sdwan_logout")
                    .addProperty("logined_second", loginedSec)
                    .addProperty("logout_type", StrUtil.nullToEmpty(type))
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackLogout error", e);
        }
    }

    /**
     * Sends two events in order, sdwan_app_exit with the running time and then
     * sdwan_app_terminate; if building the first throws, the second is skipped.
     */
    public static void trackExit() {
        if (disable) {
            return;
        }
        try {
            EventRecord record = loginedBaseBuilder()
                    .setEventName("sdwan_app_exit")
                    .addProperty("running_second", Instant.now().getEpochSecond() - appStartupAt)
                    .build();
            sensorsAnalytics.track(record);
            record = loginedBaseBuilder()
                    .setEventName("sdwan_app_terminate")
                    .build();
            sensorsAnalytics.track(record);
        } catch (InvalidArgumentException e) {
            log.error("trackExit error", e);
        }
    }
}
