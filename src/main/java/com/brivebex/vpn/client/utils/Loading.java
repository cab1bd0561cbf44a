/*
 * Shows one shared progress bar on a given StackPane; close removes it from the pane last passed
 * to openOn, so close must follow an openOn.
 */
package com.brivebex.vpn.client.utils;

import com.jfoenix.controls.JFXProgressBar;

import javafx.scene.layout.StackPane;

public class Loading {
  private static final JFXProgressBar progress = new JFXProgressBar();
  private static StackPane rootPane;

  static {
    progress.getStylesheets().add(Loading.class.getResource("/css/loading.css").toExternalForm());
  }
  public static void openOn(StackPane stackPane) {
    rootPane = stackPane;
    rootPane.getChildren().add(progress);
  }

  public static void close() {
    rootPane.getChildren().removeAll(progress);
  }
}
