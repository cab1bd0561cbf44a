package com.brivebex.vpn.client;

import com.brivebex.vpn.client.utils.I18n;

/**
 * A program process of its own (its own lock folder and preferences) for the jobs that end the
 * program: it starts the program as main does, then does what its argument names.
 */
public class ChildApp {
    public static void main(String[] args) throws Exception {
        Thread main = TestApp.launch();
        if ("close".equals(args[0])) {
            TestApp.click(TestApp.find("closeButton"));
            TestApp.answer(I18n.get("alertor.default.ok.button"));
        } else if ("update".equals(args[0])) {
            TestApp.submitLogin(TestApp.USER, TestApp.PASSWORD);
            TestApp.waitFor(TestApp::onMainWindow);
            TestApp.click(TestApp.find("menuBtn"));
            TestApp.click(TestApp.find("about"));
            TestApp.waitFor(() -> TestApp.find("newVersion").isVisible());
            TestApp.click(TestApp.find("newVersion"));
            TestApp.answer(I18n.get("about.version.new.confirm.ok"));
            // the progress dialog's button turns to install when the download is done
            TestApp.answer(I18n.get("about.version.new.alert.ok"));
            // the program has exited once its launcher returns
            main.join(30_000);
            System.exit(main.isAlive() ? 3 : 0);
        }
        Thread.sleep(30_000);
        System.exit(3);
    }
}
