/*
 * Checks on a separate thread whether a newer version exists, and defines the callbacks that the
 * update flow uses. checkUpdate builds the check URL from the platform alias and the running
 * version, then sends a GET with a timeout of HTTP_TIME_OUT_SECOND seconds. If the response
 * succeeds with a non-empty body, that body is passed to the handler as the new version; other
 * statuses, an empty body and any exception are only logged. The handler runs on that background
 * thread, so UI work inside it must be moved to the FX thread.
 */
package com.brivebex.vpn.client.update;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.Platform;
import com.brivebex.vpn.client.utils.SensorsData;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Updater {
    private static final Logger log = LogManager.getLogger(Updater.class);

    /**
     * Receives the version string returned by the check endpoint.
     */
    public interface UpdateHandler {
        void handle(String version);
    }

    public static void checkUpdate(UpdateHandler updateHandler) {
        new Thread(() -> {
            try {

                String checkUrl = Context.CHECK_UPDATE_BASE_URL +
                        String.format(Context.CHECK_UPDATE_URL, Platform.alias(), AppStartup.VERSION);

                // then() sends the request on this thread and passes the response to the lambda;
                // failures while building or connecting reach the catch below, so the handler is
                // never called for them.
                HttpUtil.createGet(checkUrl).timeout(Context.HTTP_TIME_OUT_SECOND * 1000).then(response -> {
                    if (response.isOk()) {

                        String newVersion = response.body();
                        if (StrUtil.isNotEmpty(newVersion)) {
                            updateHandler.handle(newVersion);
                        } else {
                            log.info("no version to update");
                        }
                    } else {
                        log.error("check update response {}", response.getStatus());
                    }
                });

            } catch (Exception e) {
                log.error("check update error", e);
            }

        }).start();
    }

    private static void checkFailure() {
        String msg = I18n.get("about.version.check.error.msg");
        Alertor.alert(msg);
        SensorsData.trackPopup(msg, "关于我们");
    }

    /**
     * Receives the downloaded update file; Downloader calls it once the user confirms after a
     * successful download.
     */
    public interface InstallHandler {
        void handle(File file);
    }

}
