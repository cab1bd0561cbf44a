/*
 * Builds modal JFoenix dialogs over the current root StackPane: confirm dialogs with cancel and OK
 * buttons, alert dialogs with a single button, and an input dialog with a text field. The
 * convenience overloads fill in the localized default header and button texts and delegate to one
 * core confirm and one core alert builder. Every dialog gets a 60% black rounded background, a
 * preferred width of 300, alert.css and the "alert" style class, and cannot be closed by clicking
 * outside it. confirm shows its dialog at once on the calling thread, while alert and input defer
 * show() through runLater.
 */
package com.brivebex.vpn.client.utils;

import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.brivebex.vpn.client.controller.LoginController;
import com.brivebex.vpn.client.controller.MainController;
import com.brivebex.vpn.client.domain.Context;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class Alertor {

    /**
     * Stylesheet URL resolved once and added to every dialog layout.
     */
    private static String alertCss =
            Alertor.class.getResource("/css/alert.css").toExternalForm();

    /**
     * Dialogs attach to the main pane after login and to the login pane before it, so they overlay
     * whichever screen is active.
     */
    private static StackPane getStackPane() {
        return Context.LOGINED ? MainController.INSTANCE.mainPane : LoginController.INSTANCE.loginStackPane;
    }

    /**
     * Fire-and-forget confirm with the given header, default button texts and no cancel callback.
     */
    public static void confirm(String header,
                               String body,
                               EventHandler okhandler) {

        confirm(getStackPane(), header, new Label(body),
                I18n.get("alertor.default.cancel.button"),
                I18n.get("alertor.default.ok.button"),
                null,
                okhandler
        );
    }

    public static JFXDialog confirm(String header,
                                    Label body,
                                    String okText,
                                    EventHandler cancelhandler,
                                    EventHandler okhandler) {

        return confirm(getStackPane(),
                header,
                body,
                I18n.get("alertor.default.cancel.button"),
                okText,
                cancelhandler,
                okhandler
        );
    }

    /**
     * Uses the default header but caller-chosen button texts; only OK has a callback.
     */
    public static JFXDialog confirm(String body,
                                    String cancelText,
                                    String okText,
                                    EventHandler okhandler) {

        return confirm(getStackPane(),
                I18n.get("alertor.default.header.text"),
                new Label(body),
                cancelText,
                okText,
                null,
                okhandler
        );
    }

    /**
     * Core confirm: the returned dialog is already showing, so callers that change it later act on
     * a visible dialog.
     */
    public static JFXDialog confirm(StackPane stackPane,
                                    String header, Label body,
                                    String cancelText, String okText,
                                    EventHandler cancelhandler,
                                    EventHandler okhandler) {

        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPane, dialogLayout, JFXDialog.DialogTransition.NONE);
        dialog.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0, 0.6), new CornerRadii(4), null)));

        Button cancelBtn = new Button(cancelText);
        Button okBtn = new Button(okText);

        // Both buttons close the dialog before running their handler; a null handler just
        // dismisses it.
        cancelBtn.setOnMouseClicked(event -> {
            dialog.close();
            if (cancelhandler != null) {
                cancelhandler.handle(event);
            }
        });
        okBtn.setOnMouseClicked(event -> {
            dialog.close();
            if (okhandler != null) {
                okhandler.handle(event);
            }
        });

        dialogLayout.setHeading(new Label(header));
        dialogLayout.setBody(body);
        dialogLayout.setActions(cancelBtn, okBtn);
        dialogLayout.setPrefWidth(300);
        dialogLayout.getStylesheets().add(alertCss);
        dialogLayout.getStyleClass().add("alert");
        dialog.setOverlayClose(false);
        dialog.show();

        return dialog;
    }

    public static void alert(String body) {
        alert(
                getStackPane(),
                I18n.get("alertor.default.header.text"),
                new Label(body),
                defaultOkButton(),
                null
        );
    }

    public static JFXDialog alert(String body, EventHandler handler) {
        return alert(getStackPane(),
                I18n.get("alertor.default.header.text"),
                new Label(body),
                defaultOkButton(),
                handler
        );
    }

    /**
     * Wraps okText in a new button so the caller can get the dialog back and close it.
     */
    public static JFXDialog alert(Node body, String okText, EventHandler handler) {
        return alert(getStackPane(),
                I18n.get("alertor.default.header.text"),
                body, new Button(okText), handler
        );
    }

    public static void alert(String header, String body, EventHandler handler) {
        alert(getStackPane(),
                header,
                new Label(body),
                defaultOkButton(),
                handler
        );
    }

    public static void alert(String header, String body) {
        alert(getStackPane(),
                header,
                new Label(body),
                defaultOkButton(),
                null
        );
    }

    public static void alert(StackPane stackPane, String body) {
        alert(stackPane,
                I18n.get("alertor.default.header.text"),
                new Label(body),
                defaultOkButton(),
                null
        );
    }

    /**
     * Takes the caller's button; because setOnMouseClicked replaces the earlier handler, a caller
     * that rebinds the button afterwards, as Downloader does, drops the built-in close and must
     * close the returned dialog itself.
     */
    public static JFXDialog alert(Node body, Button okBtn) {
        return alert(getStackPane(),
                I18n.get("alertor.default.header.text"),
                body, okBtn, null
        );
    }

    private static Button defaultOkButton() {
        return new Button(I18n.get("alertor.default.ok.button"));
    }

    /**
     * Core alert: show() is queued with runLater, so this can be called from background threads,
     * but the returned dialog may not be visible yet.
     */
    public static JFXDialog alert(StackPane stackPane,
                                  String header, Node body,
                                  Button okBtn,
                                  EventHandler handler) {

        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPane, dialogLayout, JFXDialog.DialogTransition.NONE);
        dialog.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0, 0.6), new CornerRadii(4), null)));

        okBtn.setOnMouseClicked(event -> {
            dialog.close();
            if (handler != null) {
                handler.handle(event);
            }
        });

        dialogLayout.setHeading(new Label(header));
        dialogLayout.setBody(body);
        dialogLayout.setActions(okBtn);
        dialogLayout.setPrefWidth(300);
        dialogLayout.getStylesheets().add(alertCss);
        dialogLayout.getStyleClass().add("alert");
        dialog.setOverlayClose(false);
        javafx.application.Platform.runLater(dialog::show);

        return dialog;
    }

    /**
     * Text-input dialog with fixed English texts and OK placed before cancel; the handler receives
     * the click event only, and cancel closes without calling it.
     */
    public static void input(EventHandler handler) {

        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(getStackPane(), dialogLayout, JFXDialog.DialogTransition.NONE);
        dialog.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0, 0.6), new CornerRadii(4), null)));

        Button cancelBtn = new Button("cancel");
        cancelBtn.setOnMouseClicked(event -> dialog.close());

        Button okBtn = new Button("ok");
        TextField textField = new TextField();

        okBtn.setOnMouseClicked(event -> {
            dialog.close();
            handler.handle(event);
        });

        dialogLayout.setHeading(new Label("input"));
        dialogLayout.setBody(textField);
        dialogLayout.setActions(okBtn, cancelBtn);
        dialogLayout.setPrefWidth(300);
        dialogLayout.getStylesheets().add(alertCss);
        dialogLayout.getStyleClass().add("alert");
        dialog.setOverlayClose(false);
        javafx.application.Platform.runLater(dialog::show);

    }

}
