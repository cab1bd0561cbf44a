/*
 * Keeps process-wide static state for the client: app identity and server base URLs read from Conf
 * settings when the class loads, fixed API path templates, login and connection flags, and a
 * shared scheduled thread pool. DEVICE_ID starts empty and is set later by Speedup.getDeviceId.
 */
package com.brivebex.vpn.client.domain;

import com.brivebex.vpn.client.utils.Conf;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.HostServices;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Context {
    private static final Logger log = LogManager.getLogger(Context.class);

    public static final String APP_NAME = "Tunnelia";
    public static final String BRIVEBEX_WEBSITE = "http://www.tunnelia.example";
    /**
     * GUID is read once at class load, and APP_ID copies that same value, so assigning GUID later
     * leaves APP_ID unchanged.
     */
    public static String GUID = Conf.setting.get("app.guid");
    public static String APP_ID = GUID;
    public static String DEVICE_ID;

    public static final String AUTH_BASE_URL = Conf.setting.get("auth.base.url");
    public static final String CHECK_UPDATE_BASE_URL = Conf.setting.get("app.update.base.url");

    public static final String AUTH_NONCE_URL = "/api/v1/auth/nonce";
    public static final String AUTH_SESSIONS_URL = "/api/v1/auth/sessions";
    /**
     * Uses the same path as AUTH_SESSIONS_URL.
     */
    public static final String REFRESH_TOKEN_URL = "/api/v1/auth/sessions";
    public static final String SET_PASSWORD_URL = "/api/v1/auth/password";
    /**
     * Format templates with two %s slots that must be filled before use.
     */
    public static final String CHECK_UPDATE_URL = "/NSvpn/CheckVersion/%s/%s";
    public static final String DOWNLOAD_UPDATE_URL = "/NSvpn/ClientDownLoad/%s/%s";

    public static final String SERVICE_URL = "https://appsrv.tunnelia.example/doc/ServiceProtocol.html";
    public static final String PRIVATE_URL = "https://appsrv.tunnelia.example/doc/PrivateProtocol.html";
    public static final String COPYRIGHT_URL = "https://appsrv.tunnelia.example/doc/ThirdPartyNotice.html";
    public static final int HTTP_TIME_OUT_SECOND = 30;

    public static HostServices HOST_SERVICES;

    public static boolean LOGINED;
    public static boolean CONNECTED;

    /**
     * Five core threads; the cast holds because the JDK factory returns a
     * ScheduledThreadPoolExecutor, and it is needed for setRemoveOnCancelPolicy.
     */
    public static ScheduledThreadPoolExecutor SCHEDULED_EXECUTOR = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
    static {
        // Cancelled tasks leave the queue at once instead of waiting for their delay, so the
        // logged queue size counts only live tasks.
        SCHEDULED_EXECUTOR.setRemoveOnCancelPolicy(true);
        // First logs one hour after class load, then every hour.
        SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> log.info("scheduled executor queue size {}", SCHEDULED_EXECUTOR.getQueue().size()), 1L, 1L, TimeUnit.HOURS);
    }
}
