/*
 * Loads an FXML page from /fxml with the current language bundle and puts it in the center of
 * MainController's content pane, then runs an optional callback.
 */
package com.brivebex.vpn.client.utils;

import com.brivebex.vpn.client.controller.MainController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PageLoader {

  private static final Logger log = LogManager.getLogger(PageLoader.class);

  public static void loadContentPage(String pageName, AfterLoad handler) {
    try {
      Parent parent = FXMLLoader.load(PageLoader.class.getResource("/fxml/" + pageName + ".fxml"),
          I18n.getResourceBundle());
      MainController.INSTANCE.contentPane.setCenter(parent);
      if (handler != null) {
        handler.handle();
      }
    } catch (IOException e) {
      String msg = I18n.get("common.data.load.error.msg");
      Alertor.alert(msg);
      SensorsData.trackPopup(msg, null);
      log.error("load page[{}] error", pageName, e);
    }
  }

  public static void loadContentPage(String pageName) {
    loadContentPage(pageName, null);
  }

  public interface AfterLoad {
    void handle();
  }
}
