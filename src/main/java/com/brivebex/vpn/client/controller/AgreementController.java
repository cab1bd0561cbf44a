/*
 * Loads one of three remote agreement documents into a WebView, choosing it by the static
 * currAgreement that AboutController sets before loading the page. A loading overlay covers the
 * main pane while a new thread fetches the HTML. The result is handed back to the FX thread, which
 * strips the href attributes and displays it.
 */
package com.brivebex.vpn.client.controller;

import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpUtil;

import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.Loading;
import com.brivebex.vpn.client.utils.SensorsData;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgreementController implements Initializable {
    private static final Logger log = LogManager.getLogger(AgreementController.class);

    @FXML private WebView webView;

    public static String currAgreement;
    
    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        try {
            Loading.openOn(MainController.INSTANCE.mainPane);
            String url;
            if ("service".equals(currAgreement)) {
                url = "https://appsrv.lumavia.example/doc/ServiceProtocol.html";
            } else if ("privacy".equals(currAgreement)) {
                url = "https://appsrv.lumavia.example/doc/PrivateProtocol.html";
            } else {
                url = "https://appsrv.lumavia.example/doc/ThirdPartyNotice.html";
            }
            WebEngine webEngine = webView.getEngine();
            webView.setContextMenuEnabled(false);
            webEngine.setUserStyleSheetLocation(getClass().getResource("/css/web.css").toString());
            // The fetch runs off the FX thread, so the interface stays responsive while it waits.
            new Thread(() -> {
                String html = null;
                try {
                    html = HttpUtil.downloadString(url, StandardCharsets.UTF_8);
                } catch (Exception e1) {
                    String msg = I18n.get("about.agreement.load.error.msg");
                    Alertor.alert(msg);
                    SensorsData.trackPopup(msg, "\u534f\u8bae");
                    log.error("load agreement error", e1);
                    return;
                } finally {
                    // finally runs even after the catch returns; on failure html is still null, so
                    // nothing is loaded, but Loading.close still hides the overlay.
                    String finalHtml = html;
                    Platform.runLater(() -> {
                        if (finalHtml != null) {
                            // links are stripped from the loaded page
                            String loadHtml = HtmlUtil.removeHtmlAttr(finalHtml, "href");
                            webEngine.loadContent(loadHtml);
                        }
                        Loading.close();
                    });
                }
            }).start();
        } catch (Exception e) {
            log.error("load agreement error", e);
        }

    }
}
