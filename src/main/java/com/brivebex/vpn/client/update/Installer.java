/*
 * Launches the installer for a downloaded update file, choosing the method by the file's suffix. A
 * .deb package is installed through dpkg in bash, which then restarts the app, and an .exe is run
 * directly with its own switches. Both only start a child process and do not wait for it, so the
 * task succeeds as soon as the installer is launched. install() registers the handlers and starts
 * the service: success stores the new version in the settings and then exits the FX platform, and
 * failure logs the error and shows a localized alert.
 */
package com.brivebex.vpn.client.update;

import cn.hutool.core.io.FileUtil;

import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Conf;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.SensorsData;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Installer extends Service<Void> {
    private static final Logger log = LogManager.getLogger(Installer.class);

    private String version;
    private File file;

    public Installer(String version, File file) {
        this.version = version;
        this.file = file;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {

                // The suffix is compared without the dot and exactly, so "deb" and "exe" match but
                // any other suffix, including a different case, throws and ends in the failure
                // handler.
                String suffix = FileUtil.getSuffix(file);
                switch (suffix) {
                    case "deb":
                        debInstall();
                        break;
                    case "exe":
                        exeInstall();
                        break;
                    default:
                        throw new IllegalArgumentException(
                                String.format("install file [%s] not supported", file.getName())
                        );
                }

                return null;
            }
        };
    }

    /**
     * The steps are joined with &&, so each runs only if the one before succeeded: install the
     * package, kill the processes whose command line contains the startup class (the bracket stops
     * grep from matching its own line), then launch the installed binary.
     */
    @SuppressWarnings("unused")
    private void debInstall() throws Exception {
        // deb; the package path is passed to bash as $1
        String bash = String.format("dpkg -i \"$1\" && kill -9 $(ps aux | grep '[c]om.brivebex.vpn.client.AppStartup' | awk '{print $2}') && %s",
                "/opt/Brivebex/Brivebex"
        );
        new ProcessBuilder("bash", "-c", bash, "bash", file.getAbsolutePath()).start();
    }

    @SuppressWarnings("unused")
    private void exeInstall() throws Exception {
        // Runs the installer executable itself with switches for a silent run without a restart;
        // start() returns at once without waiting for it.
        new ProcessBuilder(this.file.getAbsolutePath(),
                "/sp-",
                "/silent",
                "/suppressmsgboxes",
                "/norestart"
        ).start();
    }

    /**
     * Call on the FX thread; the version is saved to disk before Platform.exit so the next start
     * reads the new value.
     */
    public void install() {
        setOnSucceeded(event -> {
            Conf.setting.set(Conf.APP_VERSION_KEY, version);
            Conf.store();
            // exits only once the new version is stored
            Platform.exit();
        });

        setOnFailed(evt -> {
            log.info("install new version error", getException());
            String msg = I18n.get("about.version.install.error.msg");
            Alertor.alert(msg);
            SensorsData.trackPopup(msg, "关于我们");
        });

        start();
    }

}
