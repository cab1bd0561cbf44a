/*
 * Entry point that checks that only one instance runs, loads the icon font and launches the JavaFX
 * application with AppPreloader as its splash screen. The launcher then calls init on the launcher
 * thread, where system setup and the Speedup calls run, and after that start on the FX thread.
 * start builds the login window, installs the tray icon and stores the stage and host services in
 * static fields for other classes to use. Errors in each phase are logged rather than rethrown, so
 * a failed step leaves the application running without it.
 */
package com.brivebex.vpn.client;

import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.speedup.Speedup;
import com.brivebex.vpn.client.utils.Common;
import com.brivebex.vpn.client.utils.Conf;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.SensorsData;
import com.sun.javafx.application.LauncherImpl;

import java.time.Instant;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppStartup extends Application
{
    private static final Logger log = LogManager.getLogger(AppStartup.class);

    /**
     * VERSION is read from the settings when the class loads, before main runs, so main can log it
     * and the about page can show it.
     */
    public static final String VERSION = Conf.setting.get(Conf.APP_VERSION_KEY);
    public static Stage MAIN_STAGE;

    @Override
    public void start(Stage primaryStage)
    {
        try {
            // MAIN_STAGE is assigned first, so it is set even if loading the login page then
            // fails.
            MAIN_STAGE = primaryStage;
            Scene scene = new Scene(FXMLLoader.load(getClass().getResource("/fxml/login.fxml"), I18n.getResourceBundle()));
            scene.setFill(Color.TRANSPARENT);
            primaryStage.setScene(scene);
            primaryStage.setTitle("Lumavia");
            primaryStage.initStyle(StageStyle.UNDECORATED);
            primaryStage.getIcons().add(new Image("image/appIcon_32.png"));
            primaryStage.initStyle(StageStyle.TRANSPARENT);
            primaryStage.show();

            // The tray and the host services are set only after the window is shown; an exception
            // while loading the FXML skips both.
            AppTray.init(primaryStage);
            Context.HOST_SERVICES = getHostServices();
            SensorsData.trackStart();
        } catch(Exception e) {
            log.error("start application error", e);
        }
    }

    @Override
    public void init()
    {
        try {
            Common.sysInit();
            Speedup.setLogHook();
            Speedup.syncInit();
            Speedup.setTeListener();
            Speedup.getDeviceId();
            SensorsData.initSensorAnalytics();
        } catch (Exception e) {
            log.error("init application error", e);
        }
    }

    @Override
    public void stop()
    {
        log.info("app stop at {}", Instant.now().getEpochSecond());
    }

    public static void main(String[] args)
    {
        try {
            Common.checkUnique();
            log.info("app start at {}", Instant.now().getEpochSecond());
            log.info("app version is {}", VERSION);
            Common.loadIconFont();
            // LauncherImpl is used because it accepts a preloader class alongside the application
            // class.
            LauncherImpl.launchApplication(AppStartup.class, AppPreloader.class, args);
        } catch (Exception e) {
            log.error("launch application error", e);
        }
    }
}
