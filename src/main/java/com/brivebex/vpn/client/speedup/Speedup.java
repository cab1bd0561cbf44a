/*
 * Wraps the native speedup library behind static methods that turn its integer status codes into
 * log lines or exceptions. Each call goes through SpeedupLibrary.INSTANCE and is compared with
 * Status.SUP_OP_SUCCESS. Tunnel events from native code arrive at SUP_TE_EXT_LISTENER, which
 * passes each one to every handler in the shared SupTeExtListener.handlers map. Before it
 * connects, dialup refreshes an expired token through Session. String results are read from
 * 64-byte buffers that end at a NUL byte. On Windows the wintun library is loaded before anything
 * else here.
 */
package com.brivebex.vpn.client.speedup;

import cn.hutool.json.JSONUtil;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.domain.Session;
import com.brivebex.vpn.client.utils.Common;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.Platform;
import com.brivebex.vpn.client.utils.Status;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Speedup {
    private static final Logger log = LogManager.getLogger(Speedup.class);
    static {
        // touching the interface loads the wintun native library before speedup is used
        if (Platform.isWindows()) {
            // load() has an empty body; calling a static interface method initializes
            // WintunLibrary, whose field initializer loads the library.
            WintunLibrary.load();
        }
    }
    /**
     * Callbacks are kept in static final fields so they stay strongly reachable; JNA needs that
     * for native code to call them safely. Any code other than SUP_INIT_RESULT_SUCCESS,
     * SUP_INIT_RESULT_PENDING included, goes to the error log.
     */
    private static final SpeedupLibrary.sup_init_callback SUP_INIT_CALLBACK = (context, code) -> {
        if (SpeedupLibrary.SUP_INIT_RESULT_SUCCESS == code) {
            log.info("sup init asyn success [{}]", code);
        } else {
            log.error("sup init asyn failure [{}]", code);
        }
    };

    /**
     * Every native message is logged at info whatever its level; getString(0) reads the C string
     * from offset 0.
     */
    private static final SpeedupLibrary.sup_set_logger_hook_hook_callback SUP_LOGGER_HOOK_CALLBACK = (level, logPointer) -> {
        log.info(logPointer.getString(0));
    };

    public interface SupTeExtListener extends SpeedupLibrary.sup_te_listener{
        /**
         * Interface fields are implicitly static, so there is a single map for all
         * implementations. It is keyed by handler class, so a second instance of the same class
         * replaces the first.
         */
        Map<Class, SupTeHandler> handlers = new HashMap<>();

        /**
         * Although it is an instance method, it writes to the shared static map.
         */
        default void registHandler(SupTeHandler handler){
            handlers.put(handler.getClass(), handler);
        }

        @Override
        void apply(Pointer context, int event, int code, Pointer extra);
    }

    /**
     * extra may be null and is printed as a string only when present. Handlers get the arguments
     * reordered as event, code, extra, context.
     */
    public static SupTeExtListener SUP_TE_EXT_LISTENER = (context, event, code, extra) -> {
        log.info("sup te listener called: event[{}], code[{}], extra[{}], context[{}]", event, code, extra==null?null:extra.getString(0), context);
        SupTeExtListener.handlers.values().forEach(handler -> handler.handle(event, code, extra, context));
    };

    public interface SupTeHandler {
        void handle(int event, int code, Pointer extra, Pointer context);
    }

    /**
     * Mode 0 with a null callback and context; a non-success code becomes an exception whose
     * localized message carries the code.
     */
    public static void syncInit() throws Exception {
        var ret = SpeedupLibrary.INSTANCE.sup_init(Context.GUID, AppStartup.VERSION, 0, null, null);
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            log.info("sup init sync success");
        } else {
            log.info("sup init sync failure[{}]", ret);
            throw new Exception(I18n.get("common.sdk.init.error.msg", ret));
        }
    }

    public static void setLogHook() {
        log.info("sup set logger hook [{}]", SpeedupLibrary.INSTANCE.sup_set_logger_hook(SUP_LOGGER_HOOK_CALLBACK));
    }

    public static void setTeListener() throws Exception {
        var ret = SpeedupLibrary.INSTANCE.sup_set_te_listener(SUP_TE_EXT_LISTENER, null);
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            log.info("sup set te listener success");
        } else {
            log.error("sup set te listener failure[{}]", ret);
            throw new Exception(I18n.get("common.sdk.init.error.msg", ret));
        }
    }

    /**
     * userId is read before any refresh, while the access token is read after it, so a refreshed
     * token is the one sent.
     */
    public static void dialup() throws Exception {
        var userId = Session.AUTHED.getUserId();

        if (Session.tokenIsExpired()) {
            try {
                // Any exception in this block, including the one thrown for a non-OK status, is
                // caught below, logged, and replaced by a generic connect.error.msg3 exception.
                var response = Session.refreshToken(Session.BASE);
                if (!response.isOk()) {
                    log.info("before dialup refresh token failured[{}]", response.getStatus());
                    throw new Exception(I18n.get("connect.error.msg2", response.getStatus()));
                }
                // Storing the parsed Authed in Session makes the getAccessToken call below return
                // the new token.
                var authed = JSONUtil.toBean(response.body(), Session.Authed.class);
                Session.updateAuthed(authed);
                log.info("before dialup refresh token success, token expired at {}", Common.formatEpochSecond(authed.getAccessTokenExpiredAt()));
            } catch (Exception e) {
                log.info("before dialup refresh token failured", e);
                throw new Exception(I18n.get("connect.error.msg3"));
            }
        }
        // A failing return code from the native dialup is only logged, not thrown.
        Speedup.dialupCalled(SpeedupLibrary.INSTANCE
                .sup_dialup(userId, Session.AUTHED.getAccessToken(), Session.BASE.getAppId(), Session.AUTHED.getTemplateId()));
    }

    private static void dialupCalled(int ret) {
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            log.info("sup dialup call success");
        } else {
            log.error("sup dialup call failure[{}]", ret);
        }
    }

    public enum OpType {
        APP_HANGUP, APP_DIALUP, SDK_DIALUP, SERVER_HANGUP, EXIT, SET_PASSWORD, TIMEOUT_RECONNECT1, TIMEOUT_RECONNECT2;
    }

    public static void hangup() {
        var ret = SpeedupLibrary.INSTANCE.sup_hangup();
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            log.info("sup hangup call success");
        } else {
            log.info("sup hangup call failure[{}]", ret);
        }
    }

    /**
     * The length argument tells the native side how much it may write into the 64-byte buffer.
     */
    public static String getServerLabel() throws Exception {
        var byteBuffer = ByteBuffer.allocate(64);
        var ret = SpeedupLibrary.INSTANCE.sup_get_server_label(byteBuffer, 64);
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            // Decodes the buffer up to the label's terminating NUL byte.
            return Native.toString(byteBuffer.array(), StandardCharsets.UTF_8);
        } else {
            // A fixed message here, unlike the I18n lookups in the other methods.
            throw new Exception("获取服务器信息失败");
        }
    }

    /**
     * The structure is returned even when the call fails, so callers cannot tell a failure from a
     * real reading. JNA copies native values back into its fields after the call.
     */
    public static sup_traffic_info getTrafficInfo() {
        var trafficInfo = new sup_traffic_info();
        var ret = SpeedupLibrary.INSTANCE.sup_get_traffic_info(trafficInfo);
        if (Status.SUP_OP_SUCCESS.getCode() != ret) {
            log.info("sup get traffic info failure[{}]", ret);
        }
        return trafficInfo;
    }

    public static void getDeviceId() throws Exception {
        var byteBuffer = ByteBuffer.allocate(64);
        var ret = SpeedupLibrary.INSTANCE.sup_get_device_id(byteBuffer, 64);
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            // Decoded with the platform default charset, unlike the UTF-8 server label; split
            // keeps the text before the first NUL.
            Context.DEVICE_ID = new String(byteBuffer.array()).split("\0")[0];
        } else {
            log.info("sup get device id failure[{}]", ret);
            throw new Exception(I18n.get("common.sdk.deviceId.error.msg", ret));
        }
    }

    /**
     * Pushes a new token to the native side; failure is only logged.
     */
    public static void supUpdateToken(String token) {
        var ret = SpeedupLibrary.INSTANCE.sup_update_token(token);
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            log.info("sup update token success");
        } else {
            log.info("sup update token success failure[{}]", ret);
        }
    }

    public static void supCleanup() {
        var ret = SpeedupLibrary.INSTANCE.sup_cleanup();
        if (Status.SUP_OP_SUCCESS.getCode() == ret) {
            log.info("sup cleanup success");
        } else {
            log.info("sup cleanup failure[{}]", ret);
        }
    }
}
