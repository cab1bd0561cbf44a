/*
 * Static helpers for startup, shutdown and shared UI state. sysInit points JNA at the bundled
 * native library folder for the OS, keeps the FX runtime alive when windows are hidden, and sets
 * the application name on the FX thread. checkUnique lets only one instance run: a second instance
 * messages the first, which shows its window, and then exits. Other helpers switch the main pane's
 * background style class, register the icon font, format error codes and timestamps, apply AES
 * with Base64 to strings, locate the directory of the running code, and open the website in a
 * browser.
 */
package com.brivebex.vpn.client.utils;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.system.SystemUtil;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.controller.MainController;
import com.brivebex.vpn.client.domain.Context;
import com.sun.glass.ui.Application;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;

import javafx.collections.ObservableList;

import jiconfont.IconFont;
import jiconfont.javafx.IconFontFX;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Common {
    private static final Logger log = LogManager.getLogger(Common.class);

    private static final String WEBSITE = "http://www.website.example";

    /**
     * 程序初始化处理
     */
    public static void sysInit() {
        // Windows joins the bundled /sdk/x64 folder and a relative ./x64 with ';', while other
        // systems join /sdk/linux and a linux folder beside the running code with ':', matching
        // each OS's path separator.
        if (SystemUtil.getOsInfo().isWindows()) {
            System.setProperty("jna.library.path",
                    String.format("%s;%s", Common.class.getResource("/sdk/x64").getPath(),
                            "./x64")
            );
        } else {
            System.setProperty("jna.library.path",
                    String.format("%s:%s/%s",
                            Common.class.getResource("/sdk/linux").getPath(),
                            getExecutionPath(),
                            "linux")
            );
        }

        // keep running after the last window is hidden (tray mode)
        javafx.application.Platform.setImplicitExit(false);
        // Runs later on the FX thread, once the toolkit is up, to set the application name.
        javafx.application.Platform.runLater(() -> {
            Application.GetApplication().setName("Brivebex");
        });
    }

    public static void sysExit() {
        // tray mode，需要explicit exit
        javafx.application.Platform.exit();
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }

    public static String MAIN_GROUND = "background-main";
    public static String SECOND_GROUND = "background-second";
    public static String THIRD_GROUND = "background-third";

    /**
     * Removes the second and third classes before adding main; removeAll drops every copy, so
     * repeated switches do not pile up duplicates of those two.
     */
    public static void setMainBackground() {
        ObservableList<String> styleClass = MainController.INSTANCE.mainPane.getStyleClass();
        styleClass.removeAll(SECOND_GROUND);
        styleClass.removeAll(THIRD_GROUND);
        styleClass.add(MAIN_GROUND);
    }

    /**
     * Removes only the main class, so a third class added earlier stays until setMainBackground
     * runs.
     */
    public static void setSecondBackground() {
        ObservableList<String> styleClass = MainController.INSTANCE.mainPane.getStyleClass();
        styleClass.removeAll(MAIN_GROUND);
        styleClass.add(SECOND_GROUND);
    }

    public static void setThirdBackground() {
        ObservableList<String> styleClass = MainController.INSTANCE.mainPane.getStyleClass();
        styleClass.removeAll(MAIN_GROUND);
        styleClass.add(THIRD_GROUND);
    }

    public static void checkUnique() {
        try {
            // Called when another instance sends a message; it only logs the text and brings this
            // instance's stage forward on the FX thread.
            JUnique.acquireLock("Brivebex", msg -> {
                log.info("checkUnique message {}", msg);
                javafx.application.Platform.runLater(() -> {
                    AppStartup.MAIN_STAGE.show();
                    AppStartup.MAIN_STAGE.toFront();
                });
                return null;
            });
        } catch (AlreadyLockedException e) {
            // another instance holds the lock: bring it to front and exit
            JUnique.sendMessage("Brivebex", String.valueOf(Instant.now().getEpochSecond()));
            sysExit();
        }
    }


    public static void loadIconFont() {
        IconFontFX.register(new IconFont() {
            @Override
            public String getFontFamily() {
                return "icomoon";
            }

            @Override
            public InputStream getFontInputStream() {
                return Common.class.getResourceAsStream("/fonts/icomoon.ttf");
            }
        });
    }

    /**
     * Formats an event and a code as a bracketed pair, e.g. (3, 401) gives "[3,401]".
     */
    public static String errorCode(int event, int code) {
        return String.format("[%s,%s]", event, code);
    }

    private static final String RANDOM_KEY = "AES_KEY_16_BYTES";

    /**
     * null and "" are returned unchanged; other input is encrypted with the fixed key and returned
     * as Base64, which aesDecrypt reverses.
     */
    public static String aesEncrypt(String data) {
        if (StrUtil.isEmpty(data)) {
            return data;
        }
        return SecureUtil.aes(RANDOM_KEY.getBytes()).encryptBase64(data);
    }

    /**
     * Reverses aesEncrypt with the same key bytes; null and "" pass through unchanged.
     */
    public static String aesDecrypt(String data) {
        if (StrUtil.isEmpty(data)) {
            return data;
        }
        AES aes = SecureUtil.aes(RANDOM_KEY.getBytes());
        return aes.decryptStr(data);
    }

    /**
     * Multiplies seconds by 1000 to get milliseconds, e.g. 90 becomes 90000, and formats the
     * result with the pattern in the default time zone.
     */
    public static String formatEpochSecond(long epochSecond) {
        return DateUtil.format(DateTime.of(epochSecond * 1000), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * program execution path
     *
     * @return p
     */
    public static String getExecutionPath() {
        // Takes the parent of the code-source location, so a jar gives the folder that contains
        // it.
        return FileUtil.getParent(
                FileUtil.file(Common.class.getProtectionDomain().getCodeSource().getLocation()),
                1
        ).getPath();
    }

    @SuppressWarnings("resource")
    public static void openWebsite() {

        // On Linux, runs xdg-open in bash as the user named by the os.default.user property, with
        // -H setting that user's home; the process is started but not waited for.
        if (Platform.isLinux()) {
            // desktop  environment's proper way of opening
            // the default web browser on Linux is by calling:
            String bash =
                    String.format("sudo -Hu %s xdg-open %s",
                            System.getProperty("os.default.user"),
                            WEBSITE);

            try {
                // Redirect.INHERIT: instead of pipes, the child process inherits
                // stdout, stderr and stdin of this process.

                ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", bash)
                        .inheritIO();
                processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
                processBuilder.redirectInput(ProcessBuilder.Redirect.INHERIT);

                processBuilder.start();

                log.info("open website with bash [{}]", bash);

            } catch (IOException e) {
                log.error("open website error", e);
            }

        } else {
            // Other systems open the page through the FX host services.
            Context.HOST_SERVICES.showDocument(WEBSITE);
        }

    }

}
