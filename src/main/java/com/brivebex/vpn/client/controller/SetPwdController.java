/*
 * Runs the change-password form. On submit, the three fields are checked and the first broken rule
 * is shown in the label, or the label is cleared. A valid form disables the button and sends the
 * request on a new thread. If the server accepts it, the new password is stored in Session.BASE
 * and the logout starts. Otherwise the button is enabled again and an alert is shown on the FX
 * thread.
 */
package com.brivebex.vpn.client.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;

import com.brivebex.vpn.client.domain.Session;
import com.brivebex.vpn.client.speedup.Speedup;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.PerfectPasswordField;
import com.brivebex.vpn.client.utils.SensorsData;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.brivebex.vpn.client.utils.I18n.get;

/**
 * Change password page; a change the server takes logs the user out (SET_PASSWORD) to the login
 * page filled with the new password.
 */
public class SetPwdController implements Initializable {

    private static final Logger log = LogManager.getLogger(SetPwdController.class);

    @FXML
    private PerfectPasswordField oldPwdField;

    @FXML
    private PerfectPasswordField newPwdField;

    @FXML
    private PerfectPasswordField confirmPwdField;

    @FXML
    private Label invalidateLabel;

    @FXML
    private Button submitButton;

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        // As the default button it also fires when Enter is pressed in any of the password fields,
        // so both ways reach submit.
        submitButton.setDefaultButton(true);
        submitButton.setOnAction(this :: submit);
    }

    private void submit(Event event)
    {
        String invalidateMsg = validate();
        // A null text on a valid form clears a message left from an earlier attempt; a failure
        // shows as, for example, "*" followed by the localized message.
        invalidateLabel.setText(invalidateMsg == null ? null : String.format("*%s", invalidateMsg));
        if( invalidateMsg != null )
            return;

        // This blocks a second request while one is running. Only the failure path enables the
        // button again, because success ends in a logout.
        submitButton.setDisable(true);
        String oldPassword = oldPwdField.getText();
        String newPassword = newPwdField.getText();
        // The server call runs off the FX thread, like the login.
        new Thread(() -> setPassword(oldPassword, newPassword)).start();
    }

    /**
     * Returns the first rule broken, checked in this order, or null when all hold. StrUtil.isEmpty
     * treats null and "" as empty, so a password of only spaces passes. The confirmation must
     * match the new password exactly, case included.
     */
    private String validate()
    {
        if( StrUtil.isEmpty(oldPwdField.getText()) )
            return get("setpwd.old.empty.msg");
        if( StrUtil.isEmpty(newPwdField.getText()) )
            return get("setpwd.new.empty.msg");
        if( ! newPwdField.getText().equals(confirmPwdField.getText()) )
            return get("setpwd.confirm.differ.msg");
        return null;
    }

    private void setPassword(String oldPassword, String newPassword)
    {
        String msg;
        try
        {
            HttpResponse response = Session.setPassword(oldPassword, newPassword);
            if( response.isOk() )
            {
                // LoginController.updatePassword puts it in the login page after the logout.
                Session.BASE.setPassword(newPassword);
                MainController.INSTANCE.preLogout(Speedup.OpType.SET_PASSWORD);
                return;
            }
            // A response that is not OK puts its HTTP status, for example 400, into the localized
            // failure message.
            msg = get("setpwd.failure.msg", response.getStatus());
        }
        catch (Exception e)
        {
            // Any exception, such as a timeout or a refused connection, is reported as a network
            // failure rather than a server answer.
            log.error("set password failure", e);
            msg = get("login.network.failure.msg");
        }
        // The lambda below needs an effectively final copy, because msg is assigned on two paths.
        String failureMsg = msg;
        // The button and the alert are JavaFX nodes, so they may only be touched on the FX thread
        // and not on this worker thread.
        Platform.runLater(() -> {
            submitButton.setDisable(false);
            Alertor.alert(failureMsg);
        });
        SensorsData.trackPopup(failureMsg, "修改密码");
    }
}
