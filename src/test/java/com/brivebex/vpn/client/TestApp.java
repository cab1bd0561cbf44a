package com.brivebex.vpn.client;

import cn.hutool.core.io.FileUtil;

import com.jfoenix.controls.JFXDialogLayout;
import com.brivebex.vpn.client.controller.LoginController;
import com.brivebex.vpn.client.controller.MainController;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.speedup.Speedup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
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
    /** Its own lock folder and preferences, so a child program runs beside the one under test. */
    public static final List<String> CHILD_OPTIONS = List.of("-Djava.io.tmpdir=" + new File("target").getAbsolutePath(),
            "-Djava.util.prefs.userRoot=target/child-prefs", "-Djdk.net.hosts.file=stubs/hosts");
    public static final String USER = "demo@tunnelia.example";
    public static final String PASSWORD = "demo1234";

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        FileUtil.del(STANDIN);
        FileUtil.del("target/prefs");
        FileUtil.copyContent(new File("stubs/standin"), STANDIN, true);
        startServer();
        launch();
    }

    /** Starts the program in this JVM as its main does and waits for the login window. */
    public static Thread launch() throws Exception {
        Thread main = new Thread(() -> AppStartup.main(new String[0]), "app-main");
        main.setDaemon(true);
        main.start();
        waitFor(() -> LoginController.INSTANCE != null && AppStartup.MAIN_STAGE != null && AppStartup.MAIN_STAGE.isShowing());
        return main;
    }

    /** A second program process started as start.sh does: JVM options, then main class and arguments. */
    public static Process child(List<String> options, String... mainAndArgs) throws Exception {
        String classPath = System.getProperty("java.class.path");
        String modulePath = Arrays.stream(classPath.split(File.pathSeparator))
                .filter(entry -> entry.contains("openjfx")).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "--module-path", modulePath, "--add-modules", "javafx.controls,javafx.fxml,javafx.web"));
        command.addAll(Files.readAllLines(Path.of(".jvm-options")));
        command.addAll(options);
        command.addAll(List.of("-cp", classPath));
        command.addAll(Arrays.asList(mainAndArgs));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().remove("SPEEDUP_CONTROL_FILE");
        return builder.start();
    }

    public static void startServer() throws Exception {
        server = new StandInServer(STANDIN).start(18080, 443);
    }

    public static void stopServer() {
        server.stop();
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        }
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

    public static int dialogsOpen() {
        return AppStartup.MAIN_STAGE.getScene().getRoot().lookupAll(".jfx-dialog-layout").size();
    }

    /** Waits for a dialog with a button of that text, returns its body text and presses the button. */
    public static String answer(String buttonText) throws Exception {
        Button[] button = new Button[1];
        String[] body = new String[1];
        waitFor(() -> AppStartup.MAIN_STAGE.getScene().getRoot().lookupAll(".jfx-dialog-layout").stream()
                .map(JFXDialogLayout.class::cast).anyMatch(dialog -> dialog.getActions().stream()
                        .filter(action -> ((Button) action).getText().equals(buttonText)).peek(action -> {
                            button[0] = (Button) action;
                            Node content = dialog.getBody().get(0);
                            body[0] = content instanceof Label ? ((Label) content).getText() : "";
                        }).count() > 0));
        click(button[0]);
        return body[0];
    }

    /** Types the name and password into the login page and presses the login button. */
    public static void submitLogin(String name, String password) throws Exception {
        fx(() -> {
            LoginController.INSTANCE.nameField.setText(name);
            LoginController.INSTANCE.pwdField.setText(password);
            ((Button) LoginController.INSTANCE.loginStackPane.lookup("#loginButton")).fire();
        });
    }

    /** Logged in as the stand-in's demo user, on the main window. */
    public static void loggedIn() throws Exception {
        start();
        if (!Context.LOGINED) {
            submitLogin(USER, PASSWORD);
            waitFor(TestApp::onMainWindow);
        }
    }

    public static boolean onMainWindow() {
        return Context.LOGINED && MainController.INSTANCE != null
                && MainController.INSTANCE.mainPane.getScene() == AppStartup.MAIN_STAGE.getScene();
    }

    /** On the login page, logged out. */
    public static void loggedOut() throws Exception {
        start();
        if (Context.LOGINED) {
            MainController.INSTANCE.preLogout(Speedup.OpType.EXIT);
            waitFor(() -> !Context.LOGINED && !Context.CONNECTED
                    && AppStartup.MAIN_STAGE.getScene().getRoot() == LoginController.INSTANCE.loginStackPane);
        }
    }

    /** Pushes a tunnel event through the native stand-in's control file. */
    public static void push(String line) throws Exception {
        Files.writeString(Path.of(System.getenv("SPEEDUP_CONTROL_FILE")), line + "\n");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(String id) {
        try {
            return fx(() -> (T) AppStartup.MAIN_STAGE.getScene().getRoot().lookup("#" + id));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
