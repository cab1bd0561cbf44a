/*
 * Shows a small undecorated, transparent splash window with a progress bar and a localized label
 * while the application starts, and closes it when the launcher reports that the main application
 * is about to start. start keeps the stage in a field so that the state-change handler can later
 * close that same window.
 */
package com.brivebex.vpn.client;

import com.jfoenix.controls.JFXProgressBar;
import com.brivebex.vpn.client.utils.I18n;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AppPreloader extends Preloader
{
    private Stage preloaderStage;

    public void start(Stage primaryStage)
    {
        preloaderStage = primaryStage;

        StackPane loadingPane = new StackPane();

        // The stylesheet must be on the classpath; if it is not, getResource returns null and
        // toExternalForm throws.
        loadingPane.getStylesheets().
                add(AppPreloader.class.getResource("/css/preloader.css").toExternalForm());

        loadingPane.getChildren().add(new JFXProgressBar());
        loadingPane.getChildren().add(new Label(I18n.get("preloader.label")));
        Scene scene = new Scene(loadingPane);
        scene.setFill(Color.TRANSPARENT);

        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setTitle("Lumavia");
        primaryStage.setWidth(375);
        primaryStage.setHeight(80);
        primaryStage.setScene(scene);
        primaryStage.getIcons().add(new Image("image/appIcon_32.png"));
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.show();
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification stateChangeNotification)
    {
        // BEFORE_START is sent just before the application's start method runs, so the splash
        // closes right before the main window appears.
        if (stateChangeNotification.getType() == StateChangeNotification.Type.BEFORE_START) {
            preloaderStage.close();
        }
    }
}
