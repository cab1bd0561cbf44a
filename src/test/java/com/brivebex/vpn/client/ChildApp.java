package com.brivebex.vpn.client;

import com.brivebex.vpn.client.utils.I18n;

import javafx.scene.control.Button;

/**
 * A program process of its own (its own lock folder and preferences) for the jobs that end the
 * program: it starts the program as main does, then does what its argument names.
 */
public class ChildApp {
    public static void main(String[] args) throws Exception {
        TestApp.launch();
        if ("close".equals(args[0])) {
            TestApp.click(TestApp.<Button>find("closeButton"));
            TestApp.answer(I18n.get("alertor.default.ok.button"));
        }
        Thread.sleep(30_000);
        System.exit(3);
    }
}
