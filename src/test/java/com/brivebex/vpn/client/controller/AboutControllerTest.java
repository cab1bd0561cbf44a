/*
 * Tests the About page and the pages it links to. Before each test the shared program is made to
 * be logged in, and the About page is opened from the menu. The tests check the version text and
 * the website copied to the clipboard. They also check that each agreement link loads its document
 * into the web view, that a download fails with an alert while the server is stopped, and that a
 * full update runs. The update test runs in a separate process, because installing ends the
 * program.
 */
package com.brivebex.vpn.client.controller;

import com.brivebex.vpn.client.AppStartup;
import com.brivebex.vpn.client.TestApp;
import com.brivebex.vpn.client.utils.I18n;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.Clipboard;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.brivebex.vpn.client.TestApp.click;
import static com.brivebex.vpn.client.TestApp.find;
import static com.brivebex.vpn.client.TestApp.fx;
import static com.brivebex.vpn.client.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AboutControllerTest {

    @BeforeEach
    void onAboutPage() throws Exception {
        TestApp.loggedIn();
        click(find("menuBtn"));
        click(find("about"));
    }

    private static void follow(String linkText) throws Exception {
        // Takes the first hyperlink anywhere in the scene whose text matches exactly; orElseThrow
        // fails the test if there is none.
        fx(() -> AppStartup.MAIN_STAGE.getScene().getRoot().lookupAll(".hyperlink").stream()
                .map(Hyperlink.class::cast).filter(link -> link.getText().equals(linkText)).findFirst().orElseThrow().fire());
    }

    @Test
    void aboutShowsTheVersionAndCopiesTheWebsite() throws Exception {
        assertEquals(I18n.get("about.version.text", AppStartup.VERSION), fx(() -> TestApp.<Button>find("currVersion").getText()));
        click(find("openWebsite"));
        assertEquals("http://www.lumavia.example", fx(() -> Clipboard.getSystemClipboard().getString()));
        // the agreement text in the current language only
        assertTrue(fx(() -> TestApp.find("aggrementTextZh") == null && TestApp.find("aggrementTextEn") != null));
    }

    @Test
    void agreementPagesShowTheirDocumentsAndWxPageOpens() throws Exception {
        // Each pair holds the link text and the key of the page title. The link text must also
        // appear in the loaded document, which shows that the right file was loaded.
        String[][] agreements = {{"Service agreement", "about.service.text"}, {"Privacy policy", "about.privacy.text"},
                {"Third-party notices", "about.copyright.text"}};
        for (String[] agreement : agreements) {
            follow(agreement[0]);
            assertEquals(I18n.get(agreement[1]), fx(() -> MainController.INSTANCE.mainTitle.getText()));
            WebView webView = find("webView");
            // getDocument stays null until the web view has loaded, so the test polls rather than
            // reading the content at once.
            waitFor(() -> webView.getEngine().getDocument() != null
                    && webView.getEngine().getDocument().getDocumentElement().getTextContent().contains(agreement[0]));
            // Going back returns to the About page, where the next link in the loop can be found.
            click(find("backBtn"));
        }
        follow(I18n.get("about.wx.title"));
        assertEquals(I18n.get("about.wx.title"), fx(() -> MainController.INSTANCE.mainTitle.getText()));
        assertTrue(fx(() -> TestApp.find("wxImg") != null));
    }

    @Test
    void failedDownloadAlerts() throws Exception {
        // The new-version button appears only after the version check, so the test waits for it
        // before stopping the server.
        waitFor(() -> TestApp.find("newVersion").isVisible());
        TestApp.stopServer();
        try {
            click(find("newVersion"));
            TestApp.answer(I18n.get("about.version.new.confirm.ok"));
            assertEquals(I18n.get("about.version.download.error.msg"), TestApp.answer(I18n.get("alertor.default.ok.button")));
        } finally {
            // The server is restarted in finally, so later tests still have one even if an
            // assertion here fails.
            TestApp.startServer();
        }
    }

    @Test
    void updateIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // with no external config file the new version goes to one, beside the program's folder
        File config = new File("target/conf/config.properties");
        try {
            // ChildApp runs with its own lock folder and preferences, because the update ends the
            // program it runs in. It leaves with code 0 only if its launcher thread ended within
            // 30 seconds.
            Process child = TestApp.child(TestApp.CHILD_OPTIONS, "com.brivebex.vpn.client.ChildApp", "update");
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
            // The written config file must contain the version string, which shows that the update
            // was handed over.
            assertTrue(Files.readString(config.toPath()).contains("9.9.9"));
        } finally {
            // The config file is deleted so that the next run starts again with no external config
            // file.
            Files.deleteIfExists(config.toPath());
        }
    }
}
