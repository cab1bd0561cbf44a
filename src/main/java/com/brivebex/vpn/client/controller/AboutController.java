/*
 * Controller for the about page. It sets the main title, wires the website button, shows the
 * current version, keeps only the agreement text that matches the locale, and asks Updater for a
 * newer version. The navigation handlers set AgreementController.currAgreement before loading the
 * shared agreement page, then set the title and back button once the page loads. When a new
 * version is reported, clicking the label opens a confirmation whose accept handler downloads that
 * version and then installs it.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.update.Downloader;
import com.brivebex.vpn.client.update.Installer;
import com.brivebex.vpn.client.update.Updater;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.PageLoader;
import com.brivebex.vpn.client.utils.Platform;
import com.brivebex.vpn.client.utils.SensorsData;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class AboutController implements Initializable {

    @FXML
    private Button openWebsite;

    @FXML
    private Button currVersion;

    @FXML
    private VBox aggrementTextBox;

    @FXML
    private TextFlow aggrementTextZh;

    @FXML
    private TextFlow aggrementTextEn;

    @FXML
    public Label newVersion;

    /**
     * Static and built once, so its text comes from the locale that was active when the class
     * loaded.
     */
    public static Tooltip openTip = new Tooltip(I18n.get("about.website.open.tip"));

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        MainController.INSTANCE.mainTitle.setText(I18n.get("main.menu.about.text"));
        // On Linux the website link is copied to the clipboard instead of opened
        if (Platform.isLinux()) {
            openWebsite.setTooltip(openTip);
            openWebsite.setOnMouseClicked(event -> copyWebsite(event));
        }
        else {
            openWebsite.setOnMouseClicked(event -> openWebsite(event));
        }
        currVersion.setText(I18n.get("about.version.text", AppStartup.VERSION));
        setAggrementText();

        // Updater receives newVersion as a callback that takes the version string; until it is
        // called, the label keeps its FXML state.
        Updater.checkUpdate(this::newVersion);
    }

    private void copyWebsite(Event event) {
        ClipboardContent content = new ClipboardContent();
        // The event is ignored; the site address is placed on the system clipboard as plain text.
        content.putString("http://www.lumavia.example");
        Clipboard.getSystemClipboard().setContent(content);
    }

    private void openWebsite(Event event) {
        // HOST_SERVICES is set in AppStartup.start after the login window is shown, so this click
        // depends on that having run.
        Context.HOST_SERVICES.showDocument("http://www.lumavia.example");
    }

    private void setAggrementText() {
        // Only an exact match with Locale.ENGLISH, meaning language "en" with no country, keeps
        // aggrementTextEn; any other locale, including en_US, keeps aggrementTextZh.
        if (I18n.getLocale().equals(Locale.ENGLISH)) {
            aggrementTextBox.getChildren().remove(aggrementTextZh);
        } else {
            aggrementTextBox.getChildren().remove(aggrementTextEn);
        }
    }

    @FXML
    private void toWx() {
        PageLoader.loadContentPage("wx", () -> {
            MainController.INSTANCE.mainTitle.setText(I18n.get("about.wx.title"));
            MainController.INSTANCE.showBackBtn("about");
        });
    }

    @FXML
    private void toService() {
        // currAgreement must be set before the page loads, because AgreementController reads it in
        // initialize to pick the document.
        AgreementController.currAgreement = "service";
        PageLoader.loadContentPage("agreement", () -> {
            MainController.INSTANCE.mainTitle.setText(I18n.get("about.service.text"));
            MainController.INSTANCE.showBackBtn("about");
        });
    }

    @FXML
    private void toPrivacy() {
        AgreementController.currAgreement = "privacy";
        PageLoader.loadContentPage("agreement", () -> {
            MainController.INSTANCE.mainTitle.setText(I18n.get("about.privacy.text"));
            MainController.INSTANCE.showBackBtn("about");
        });
    }

    @FXML
    private void toCopyright() {
        AgreementController.currAgreement = "copyright";
        PageLoader.loadContentPage("agreement", () -> {
            MainController.INSTANCE.mainTitle.setText(I18n.get("about.copyright.text"));
            MainController.INSTANCE.showBackBtn("about");
        });
    }

    private void newVersion(String version) {
        // runLater keeps the label changes on the FX thread, whatever thread Updater calls back
        // on.
        javafx.application.Platform.runLater(() -> {
            newVersion.setVisible(true);
            newVersion.setText(I18n.get("about.version.new.label.text", version));
            newVersion.setOnMouseClicked(event -> {
                String msg = I18n.get("about.version.new.confirm.msg");
                Alertor.confirm(msg,
                        I18n.get("about.version.new.confirm.cancel"),
                        I18n.get("about.version.new.confirm.ok"),
                        e -> {
                            // The download and install steps are chained: Installer receives the
                            // file only when Downloader passes it to this callback.
                            new Downloader(version).download(file -> {
                                new Installer(version, file).install();
                            });
                        }
                );
                // The popup is recorded after Alertor.confirm returns, on every click of the
                // label.
                SensorsData.trackPopup(msg, "\u5173\u4e8e\u6211\u4eec");
            });
        });
    }
}
