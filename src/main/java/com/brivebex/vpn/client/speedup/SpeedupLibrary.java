/*
 * JNA binding for the native speedup library. It declares the init result codes, tunnel event and
 * hang-up codes, environment selectors, the callback types, and the native functions, which return
 * integer status codes. Each function that takes strings or buffers has a deprecated Pointer
 * overload next to a String or ByteBuffer one. JNA passes a String as a NUL-terminated C string
 * and a ByteBuffer as a pointer to its memory, so callers do not manage native memory.
 */
package com.brivebex.vpn.client.speedup;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public interface SpeedupLibrary extends Library {
    String JNA_LIBRARY_NAME = "speedup";

    /**
     * Loads and caches the library handle when the interface is first initialized, which happens
     * on first use of a non-constant field such as INSTANCE.
     */
    NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(JNA_LIBRARY_NAME);

    /**
     * Proxy whose methods map by name to the native functions.
     */
    SpeedupLibrary INSTANCE = Native.loadLibrary(JNA_LIBRARY_NAME, SpeedupLibrary.class);

    int SUP_INIT_RESULT_SUCCESS     = 0;

    //注册为异步回调时, 需要等待, 此返回码才是注册成功.
    int SUP_INIT_RESULT_PENDING     = 1;

    int SUP_TE_DIAL_UP              = 0;
    int SUP_TE_DIAL_UP_RESULT       = 1;
    int SUP_TE_HANG_UP              = 2;
    int SUP_TE_TUNNEL_ERROR         = 3;
    int SUP_TE_SERVER_HANG_UP       = 6;
    int SUP_TE_FATAL                = 9;

    int SUP_TE_HANG_UP_CODE_USER            = 0;
    int SUP_TE_HANG_UP_CODE_IO_ERROR        = 1;
    int SUP_TE_HANG_UP_CODE_KICK            = 2;

    int SUP_ENV_PRO = 0;
    int SUP_ENV_PRE = 1;
    int SUP_ENV_TST = 2;
    int SUP_ENV_DEV = 3;

    /**
     * Receives event codes such as SUP_TE_DIAL_UP together with a result code and optional extra
     * data.
     */
    interface sup_te_listener extends Callback {
        void apply(Pointer context, int event, int code, Pointer extra);

    }

    interface sup_init_callback extends Callback {
        void apply(Pointer context, int code);
    }

    interface sup_set_logger_hook_hook_callback extends Callback {
        void apply(int level, Pointer message);
    }

    /**
     * JNA picks the overload from the Java argument types, so Pointer and String calls reach the
     * same native symbol.
     */
    @Deprecated
    int sup_init(Pointer appId, Pointer version, int mode, sup_init_callback callback, Pointer context);

    int sup_init(String appId, String version, int mode, sup_init_callback callback, Pointer context);

    int sup_cleanup();

    int sup_set_te_listener(sup_te_listener callback, Pointer context);

    @Deprecated
    int sup_dialup(Pointer userId, Pointer accessToken, Pointer appId, Pointer templateId);

    int sup_dialup(String userId, String accessToken, String appId, String templateId);

    int sup_hangup();

    @Deprecated
    int sup_update_token(Pointer token);

    int sup_update_token(String token);

    @Deprecated
    int sup_get_device_id(Pointer buffer, int length);

    /**
     * The buffer must be writable and at least length bytes long; the native side writes the ID
     * into it.
     */
    int sup_get_device_id(ByteBuffer buffer, int length);

    @Deprecated
    int sup_get_server_label(Pointer buffer, int length);

    int sup_get_server_label(ByteBuffer buffer, int length);

    /**
     * The structure is passed by reference: JNA writes its fields to native memory before the call
     * and reads them back after it.
     */
    int sup_get_traffic_info(sup_traffic_info info);

    int sup_set_logger_hook(sup_set_logger_hook_hook_callback callback);

    int sup_set_env(int env);
}
