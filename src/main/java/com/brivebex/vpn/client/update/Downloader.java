/*
 * Downloads the update package for one version over HTTP into a fresh temporary folder, reporting
 * byte progress, and shows that progress in a dialog. createTask builds the background job: it
 * builds the URL, checks the status, then streams the body to disk while updating work done and
 * total work. download() opens a progress dialog with a cancel button and wires the service's
 * work-done property to the bar and label. It then sets the success and failure handlers and
 * starts the service last, so every handler is in place before the task runs. The downloaded File
 * becomes the service value that is handed to the install handler.
 */
package com.brivebex.vpn.client.update;

import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.brivebex.vpn.client.controller.AboutController;
import com.brivebex.vpn.client.controller.MainController;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Convertor;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.SensorsData;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.brivebex.vpn.client.domain.Context;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Downloader extends Service<File> {
    private static final Logger log = LogManager.getLogger(Downloader.class);

    /**
     * Stylesheet URL is resolved once for all progress boxes; if the resource is missing,
     * toExternalForm throws during class initialization.
     */
    private static String css =
            AboutController.class.getResource("/css/progress.css").toExternalForm();

    /**
     * Version segment inserted into the download URL.
     */
    String version;

    public Downloader(String version) {
        this.version = version;
    }

    @Override
    protected Task<File> createTask() {
        return new Task<File>() {

            @Override
            protected File call() throws Exception {

                // DOWNLOAD_UPDATE_URL is formatted with the platform alias first and the version
                // second, then appended to the shared base URL.
                String downloadUrl = Context.CHECK_UPDATE_BASE_URL +
                        String.format(Context.DOWNLOAD_UPDATE_URL,
                                com.brivebex.vpn.client.utils.Platform.alias(), version);

                // The true argument makes the request follow redirects; executeAsync returns
                // before the body is read, so it can be streamed straight to disk below.
                HttpResponse response = HttpUtil.createGet(downloadUrl, true)
                                                     .timeout(-1)
                                                     .executeAsync();

                if (!response.isOk()) {
                    // the body is not read, so the connection is closed here
                    response.close();
                    throw new Exception("reponse " + response.getStatus());
                }

                // 在/tmp 临时目录下创建相应tmp folder
                File tmpFolder = FileUtil.mkdir(FileUtil.file(FileUtil.getTmpDirPath(),
                        String.valueOf(System.currentTimeMillis())));

                // Total taken from the response header and used as the total work for every
                // progress update.
                long contentLength = response.contentLength();

                // Given a folder, hutool chooses the file name inside it and returns the written
                // File. The callbacks run on this worker thread, and updateProgress passes the
                // values to the FX thread.
                return response.writeBodyForFile(tmpFolder, new StreamProgress() {
                    @Override
                    public void start() {
                        updateProgress(0L, contentLength);
                    }

                    @Override
                    public void progress(long progressSize) {
                        updateProgress(progressSize, contentLength);
                    }

                    @Override
                    public void finish() {
                        updateProgress(contentLength, contentLength);
                    }
                });
            }
        };
    }

    /**
     * Must run on the FX thread, because Service.start checks for it; the handlers are registered
     * before start() so none can be missed.
     */
    public void download(Updater.InstallHandler installHandler) {
        ProgressBox progressBox = new ProgressBox();

        Button progressButton = new Button(I18n.get("alertor.default.cancel.button"));
        JFXDialog progressAlert = Alertor.alert(progressBox.box(), progressButton);
        // Cancelling moves the service to CANCELLED rather than FAILED, so the failure alert below
        // is not shown.
        progressButton.setOnMouseClicked(event -> {
            progressAlert.close();
            cancel();
        });

        // Runs on the FX thread; for example, 5,242,880 of 10,485,760 bytes sets the bar to 0.5,
        // and Convertor turns both byte counts into value and unit pairs for the label.
        workDoneProperty().addListener((observable, oldValue, newValue) -> {

            long workDone = (long) getWorkDone();
            long totalWork = (long) getTotalWork();

            // 已完成
            Convertor.Traffic doneTra = Convertor.byteToTraffic(workDone);
            Convertor.Traffic totalTra = Convertor.byteToTraffic(totalWork);

            progressBox.setProgress((double) workDone / totalWork);
            progressBox.setText(doneTra.getValue(), doneTra.getUnit(),
                    totalTra.getValue(), totalTra.getUnit());
        });

        // The same button is relabelled and rebound, so installation waits until the user confirms
        // after the download; the click hides the main window and passes the downloaded file to
        // the handler.
        setOnSucceeded(event -> {
            progressButton.setText(I18n.get("about.version.new.alert.ok"));
            progressButton.setOnMouseClicked(e -> {
                progressAlert.close();
                // 主面板缩到托盘
                Platform.runLater(() -> MainController.INSTANCE.mainPane.getScene().getWindow().hide());
                // 回调
                installHandler.handle(getValue());
            });
        });

        // Logs the cause, closes the progress dialog and replaces it with a localized error alert
        // that is also tracked.
        setOnFailed(event -> {
            log.info("download update file error", getException());
            progressAlert.close();

            String msg = I18n.get("about.version.download.error.msg");
            Alertor.alert(msg);
            SensorsData.trackPopup(msg, "关于我们");
        });

        start();
    }

    /**
     * Progress bar plus a "done / total" label in a VBox styled with progress.css.
     */
    public class ProgressBox {
        private JFXProgressBar progressBar = new JFXProgressBar(0);
        private Label label = new Label();

        private VBox box = new VBox();

        public ProgressBox() {
            box.getStylesheets().add(css);
        }

        /**
         * Adds both children on every call, so download() calls it exactly once per box; it also
         * resets the label to "0.00 M / 0.00 M".
         */
        public VBox box() {
            box.getChildren().addAll(progressBar, label);
            setText(0, "M", 0, "M");
            return box;
        }

        public void setProgress(double progress) {
            progressBar.setProgress(progress);
        }

        /**
         * Each number is shown with two decimals, e.g. (1.5, "M", 12, "M") gives "1.50 M / 12.00
         * M".
         */
        public void setText(double done, String doneUnit, double total, String toalUnit) {
            label.setText(String.format("%s %s / %s %s",
                    String.format("%.2f", done), doneUnit,
                    String.format("%.2f", total), toalUnit
            ));
        }

    }

}
