package com.brivebex.vpn.client;

import cn.hutool.core.io.FileUtil;

import com.jfoenix.controls.JFXDialogLayout;
import com.brivebex.vpn.client.controller.LoginController;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import standin.StandInServer;

/**
 * Starts the program once per test run the way a user does (AppStartup.main), beside the server
 * stand-in, and drives its windows on the FX thread.
 */
public class TestApp {
    public static final File STANDIN = new File("target/test-standin");
    public static StandInServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        FileUtil.del(STANDIN);
        FileUtil.copyContent(new File("stubs/standin"), STANDIN, true);
        startServer();
        Thread main = new Thread(() -> AppStartup.main(new String[0]), "app-main");
        main.setDaemon(true);
        main.start();
        waitFor(() -> LoginController.INSTANCE != null && AppStartup.MAIN_STAGE != null && AppStartup.MAIN_STAGE.isShowing());
    }

    public static void startServer() throws Exception {
        server = new StandInServer(STANDIN).start(18080, 443);
    }

    public static void stopServer() {
        server.stop();
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get();
    }

    public static void fx(Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            try {
                if (fx(condition::getAsBoolean)) {
                    return;
                }
            } catch (IllegalStateException toolkitNotUpYet) {
                // the launcher has not started the FX thread yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 20 s");
    }

    public static void click(Node node) throws Exception {
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** The open dialogs of the main stage, newest last. */
    public static List<JFXDialogLayout> dialogs() throws Exception {
        return fx(() -> AppStartup.MAIN_STAGE.getScene().getRoot().lookupAll(".jfx-dialog-layout").stream()
                .map(JFXDialogLayout.class::cast).collect(Collectors.toList()));
    }

    /** Waits for a dialog, returns its body text and closes it with the button of that text. */
    public static String answer(String buttonText) throws Exception {
        waitFor(() -> !AppStartup.MAIN_STAGE.getScene().getRoot().lookupAll(".jfx-dialog-layout").isEmpty());
        JFXDialogLayout dialog = dialogs().get(dialogs().size() - 1);
        String body = fx(() -> ((Label) dialog.getBody().get(0)).getText());
        Button button = fx(() -> (Button) dialog.getActions().stream()
                .filter(b -> ((Button) b).getText().equals(buttonText)).findFirst().orElseThrow());
        click(button);
        return body;
    }

    public static <T extends Node> T find(String id) throws Exception {
        return fx(() -> {
            Parent root = AppStartup.MAIN_STAGE.getScene().getRoot();
            @SuppressWarnings("unchecked")
            T node = (T) root.lookup("#" + id);
            return node;
        });
    }
}
