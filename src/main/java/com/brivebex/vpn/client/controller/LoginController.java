/*
 * Drives the login window: it validates the user name and password as they are typed, sends a
 * login request on a background thread, and on success swaps the window's scene for the main page.
 * Auto-login state lives in `Preferences`: a boolean flag, the user name and the AES-encrypted
 * password. At startup these fill the fields and submit once, unless the main controller has set
 * its `doLogout` flag. Server callbacks leave the JavaFX thread, so every UI change after a
 * response goes through `Platform.runLater`. The window also switches between Chinese and English,
 * updating its own texts, some static tooltips and the tray menu.
 */
package com.brivebex.vpn.client.controller;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.brivebex.vpn.client.AppTray;
import com.brivebex.vpn.client.domain.Context;
import com.brivebex.vpn.client.domain.Session;
import com.brivebex.vpn.client.utils.Alertor;
import com.brivebex.vpn.client.utils.Common;
import com.brivebex.vpn.client.utils.Delayer;
import com.brivebex.vpn.client.utils.I18n;
import com.brivebex.vpn.client.utils.Loading;
import com.brivebex.vpn.client.utils.PerfectPasswordField;
import com.brivebex.vpn.client.utils.SensorsData;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.textfield.CustomTextField;

import static com.brivebex.vpn.client.utils.I18n.get;
import static com.brivebex.vpn.client.utils.I18n.getDefaultLocale;
import static com.brivebex.vpn.client.utils.I18n.getResourceBundle;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;

public class LoginController implements Initializable {

    private static final Logger log = LogManager.getLogger(LoginController.class);

    /*
     * FXML components
     */

    @FXML
    private Button closeButton;

    @FXML
    private Button minimizeButton;

    @FXML
    private AnchorPane titleBarPane;

    @FXML
    private Button loginButton;

    @FXML
    public CustomTextField nameField;

    @FXML
    public PerfectPasswordField pwdField;

    @FXML
    public CheckBox autoLoginCb;

    @FXML
    public StackPane loginStackPane;

    @FXML
    public Label invalidateLabel;

    @FXML
    private Hyperlink setChinese;

    @FXML
    private Hyperlink setEnglish;

    /**
     * Set to the newest controller in `initialize`, so code holding no reference can call
     * `clearLoginText` or `updatePassword`.
     */
    public static LoginController INSTANCE;

    /*
     * Auto Login
     */

    public static final String AUTO_LOGIN_KEY = "auto.login";
    private static final String AUTO_LOGIN_USERNAME_KEY = "auto.login.un";
    private static final String AUTO_LOGIN_PASSWORD_KEY = "auto.login.pw";

    public static Preferences PREFERENCES = Preferences.userNodeForPackage(LoginController.class);
    /**
     * Read once when the controller is built; after that only the checkbox handler changes it.
     */
    private boolean AUTO_LOGIN_SET = PREFERENCES.getBoolean(AUTO_LOGIN_KEY, false);

    /**
     * A copy of the flag that the first automatic attempt clears, so auto-login fires at most once
     * per controller instance even if the flag stays on.
     */
    private boolean IS_AUTO_LOGIN = AUTO_LOGIN_SET;

    // index 0: user name message, index 1: password message; null means valid
    private final List<String> invalidateMsgs = ListUtil.toList("","");

    /**
     * `delay()` is checked before each attempt; `start()` runs after a rejected password and
     * `reset()` after a success.
     */
    private Delayer delayer = new Delayer();

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {

        INSTANCE = this;

        loginButton.setDefaultButton(true);
        // One handler serves the button and, as the default button, the Enter key.
        loginButton.setOnAction(this :: doLogin);

        autoLoginCb.setSelected(AUTO_LOGIN_SET);
        autoLoginCb.setFocusTraversable(false);
        autoLoginCb.setOnMouseClicked(this :: setAutoLogin);

        loginStackPane.setOnMouseClicked(event -> loginStackPane.requestFocus());

        new TitleBarController(closeButton, minimizeButton, titleBarPane).initialize();

        // The listeners must be attached before the deferred autofill in `initialize()` sets the
        // field texts, or the saved values would not be validated.
        validateTextField();

        initialize();

        styleDefaultLang();
    }

    private void initialize()
    {
        Platform.runLater(() -> {
            // When the main controller reports a logout, the saved credentials are not filled back
            // in, so a user who logged out is not logged straight back in.
            if( AUTO_LOGIN_SET && ! doLogout() )
            {
                nameField.setText(PREFERENCES.get(AUTO_LOGIN_USERNAME_KEY, null));
                pwdField.setText(Common.aesDecrypt(PREFERENCES.get(AUTO_LOGIN_PASSWORD_KEY, null)));
                nameField.requestFocus();
                // `setText(null)` is possible when no user name was saved, so the caret falls back
                // to position 0.
                nameField.positionCaret(nameField.getText() == null ? 0 : nameField.getText().length());
            }

            // run after the field listeners have updated the login button state
            Platform.runLater(() -> {
                // The saved credentials must also pass validation; if they leave the button
                // disabled, nothing is submitted.
                if( IS_AUTO_LOGIN && ! doLogout() && ! loginButton.isDisable() )
                {
                    IS_AUTO_LOGIN = false;
                    doLogin(null);
                }
            });
        });
    }

    private boolean doLogout()
    {
        return MainController.INSTANCE != null && MainController.INSTANCE.doLogout;
    }

    private void setAutoLogin(Event event)
    {
        // Only a mouse click calls this handler, so changing the box by keyboard is not persisted.
        boolean auto = ((CheckBox) event.getSource()).isSelected();
        if( auto )
        {
            PREFERENCES.putBoolean(AUTO_LOGIN_KEY, auto);
            AUTO_LOGIN_SET = true;
        }
        else
        {
            // Only the flag is removed; the stored user name and password stay until
            // `clearLoginText` runs.
            removeAutoLogin();
            AUTO_LOGIN_SET = false;
        }
    }

    public static void removeAutoLogin()
    {
        // With the key gone, `getBoolean(AUTO_LOGIN_KEY, false)` reads as false on the next start.
        PREFERENCES.remove(LoginController.AUTO_LOGIN_KEY);
    }

    @FXML
    public void setChinese()
    {
        I18n.setLocale(Locale.CHINESE);
        reloadLanguge();

        // The chosen language is saved so a later start can pick it up as the default locale.
        I18n.PREFERENCES.put(I18n.APP_LANGUAGE_KEY, Locale.CHINESE.getLanguage());
        styleLangSelect(setChinese, setEnglish);
    }

    @FXML
    public void setEnglish()
    {
        I18n.setLocale(Locale.ENGLISH);
        reloadLanguge();

        I18n.PREFERENCES.put(I18n.APP_LANGUAGE_KEY, Locale.ENGLISH.getLanguage());
        styleLangSelect(setEnglish, setChinese);
    }

    private void styleLangSelect(Hyperlink link1, Hyperlink link2)
    {
        // `removeAll` before `add` leaves each link holding only the selected or unselected style
        // of the pair.
        link1.getStyleClass().removeAll("link-unselect");
        link1.getStyleClass().add("link-select");

        link2.getStyleClass().removeAll("link-select");
        link2.getStyleClass().add("link-unselect");
    }

    private void styleDefaultLang()
    {
        if( getDefaultLocale().equals(Locale.CHINESE) )
            styleLangSelect(setChinese, setEnglish);
        else
            styleLangSelect(setEnglish, setChinese);
    }

    private void reloadLanguge()
    {
        // Only texts set in code are refreshed here; the other labels keep the language of the
        // bundle the FXML was loaded with.
        nameField.setPromptText(get("login.name.prompt"));
        pwdField.setPromptText(get("login.password.prompt"));
        autoLoginCb.setText(get("login.autoLogin.text"));
        loginButton.setText(get("login.submit.button"));

        TitleBarController.closeTip.setText(get("titlebar.close"));
        TitleBarController.miniTip.setText(get("titlebar.mini"));

        AboutController.openTip.setText(get("about.website.open.tip"));

        AppTray.reloadMenuText();
    }

    public void validateTextField()
    {
        nameField.textProperty().addListener((observable, oldValue, newValue) -> {
            if( StrUtil.isEmpty(newValue) )
            {
                invalidateMsgs.set(0, get("login.name.empty.msg"));
            }
            else if( ! newValue.matches("^[a-zA-Z0-9_-[.]]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$") )
            {
                invalidateMsgs.set(0, get("login.name.incorrect.msg"));
            }
            else
            {
                // `null` marks the name as valid; `setInvalidate` treats only non-null entries as
                // errors.
                invalidateMsgs.set(0, null);
            }
            setInvalidate();
        });

        pwdField.textProperty().addListener((observable, oldValue, newValue) -> {
            if( StrUtil.isEmpty(newValue) )
                invalidateMsgs.set(1, get("login.password.empty.msg"));
            else
                invalidateMsgs.set(1, null);
            setInvalidate();
        });
    }

    private void setInvalidate()
    {
        // Entries are checked in list order, so a name error is shown before a password error. The
        // starting `""` entries count as errors without text: the button is disabled while the
        // label stays empty.
        Optional<String> optional = invalidateMsgs.stream().filter(msg -> msg != null).findFirst();
        String invalidateMsg = null;
        if( optional.isPresent() )
        {
            loginButton.setDisable(true);
            String firstMsg = optional.get();
            // An empty message disables the button but shows nothing, so an untouched form shows
            // no warning.
            if( StrUtil.isNotEmpty(firstMsg) )
                invalidateMsg = String.format("*%s", firstMsg);
        }
        else
            loginButton.setDisable(false);
        invalidateLabel.setText(invalidateMsg);
    }

    private void doLogin(Event event)
    {
        SensorsData.trackClickLogin();

        // While the delayer is active, no request is sent and a "too many attempts" alert is shown
        // instead.
        if( delayer.delay() )
        {
            String msg = get("login.name.password.error.many.msg");
            Alertor.alert(loginStackPane, msg);
            SensorsData.trackPopup(msg, "登录");
            return;
        }

        loginButton.setText(get("login.submiting.button"));

        // The overlay stays open until `loginSuccess` or `loginFailure` closes it.
        Loading.openOn(loginStackPane);

        // Runs the network calls off the JavaFX thread so the UI keeps responding.
        new Thread(this :: doLogin).start();
    }

    /**
     * The first request fetches a nonce; the second sends the user name and domain parsed from the
     * address and a SHA-256 of nonce and password. Its callbacks report every outcome through
     * `loginSuccess` or `loginFailure`.
     */
    private void doLogin()
    {
        try
        {
            Session.nonce(nonceResponse -> {
                try
                {
                    if( nonceResponse.isOk() )
                    {
                        // The nonce from this response feeds both the hashed password and the base
                        // info, so each attempt needs a fresh one.
                        String nonce = JSONUtil.toBean(nonceResponse.body(), Session.Nonce.class)
                                                .getNonce();

                        String user = nameField.getText();
                        String password = pwdField.getText();

                        Session.Base baseInfo = new Session.Base();
                        baseInfo.setUserDomain(user);
                        baseInfo.setUser(Session.getUserName(user));
                        baseInfo.setDomain(Session.getDomain(user));
                        baseInfo.setAuthPassword(Session.sha256(nonce, password));
                        // The plain password is kept in the session as well; `updatePassword`
                        // reads it back from `Session.BASE`.
                        baseInfo.setPassword(password);
                        baseInfo.setNonce(nonce);
                        baseInfo.setDeviceId(Context.DEVICE_ID);

                        Session.authenticate(baseInfo, authResponse -> {
                            if( authResponse.isOk() )
                            {
                                Session.AUTHED = JSONUtil.toBean(authResponse.body(), Session.Authed.class);
                                // `BASE` is set only after authentication succeeds, so a failed
                                // attempt never replaces the session of an earlier login.
                                Session.BASE = baseInfo;

                                loginSuccess();
                            }
                            else
                            {
                                String msg;
                                switch (authResponse.getStatus()){
                                    // A 403 means a disabled account; unlike other failures it
                                    // does not start the delayer.
                                    case HTTP_FORBIDDEN:
                                        msg = get("login.account.disable.msg");
                                        break;
                                    default:
                                        delayer.start();
                                        msg = get("login.name.password.error.msg");
                                }
                                loginFailure(msg);
                                SensorsData.trackLoginResult(AUTO_LOGIN_SET, false, msg, String.valueOf(authResponse.getStatus()));
                            }
                        });
                    }
                    else
                    {
                        String msg = get("login.response.failure.msg", nonceResponse.getStatus());
                        loginFailure(msg);
                        SensorsData.trackLoginResult(AUTO_LOGIN_SET, false, msg, String.valueOf(nonceResponse.getStatus()));
                    }
                }
                catch (Exception e)
                {
                    // Catches errors inside the response callback, such as a body that cannot be
                    // parsed; these show the "unknown failure" message.
                    log.error("login failure", e);

                    String msg = get("login.unknown.failure.msg");
                    loginFailure(msg);
                    SensorsData.trackLoginResult(AUTO_LOGIN_SET, false, msg, null);
                }
            });
        }
        catch (Exception e)
        {
            // Catches only errors thrown while the nonce request is being started; failures inside
            // its callback go to the inner handler.
            String msg = get("login.network.failure.msg");
            loginFailure(msg);
            log.error("login failure", e);
            SensorsData.trackLoginResult(AUTO_LOGIN_SET, false, msg, null);
        }
    }

    private void loginSuccess()
    {
        delayer.reset();

        // Credentials are saved only on success, so an auto-login never retries with a rejected
        // password.
        if( AUTO_LOGIN_SET )
        {
            PREFERENCES.put(AUTO_LOGIN_USERNAME_KEY, nameField.getText());
            PREFERENCES.put(AUTO_LOGIN_PASSWORD_KEY, Common.aesEncrypt(pwdField.getText()));
        }

        // The scene swap runs on the JavaFX thread. The tracking call below may run before it,
        // since it is not deferred.
        Platform.runLater(() -> {
            try {
                Loading.close();
                Stage stage = (Stage) loginButton.getScene().getWindow();
                // `main.fxml` gets the current resource bundle, so a language picked on this
                // screen carries over.
                Scene scene = new Scene(FXMLLoader.load(getClass().getResource("/fxml/main.fxml"), getResourceBundle()));
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);
            } catch (IOException e) {
                log.error("load main page error", e);
                // If the page fails to load, the window stays on the login screen and the button
                // text is reset.
                loginFailure(get("common.data.load.error.msg"));
            }
        });
        SensorsData.trackLoginResult(AUTO_LOGIN_SET, true, null, null);
    }

    /**
     * Called from callback threads, so all UI work is deferred. It resets the button text and
     * closes the overlay, leaving the form ready for another try.
     */
    private void loginFailure(String msg)
    {
        Platform.runLater(() -> {
            loginButton.setText(get("login.submit.button"));
            Loading.close();
            Alertor.alert(loginStackPane, msg);
        });
    }

    /**
     * Clearing both fields fires the listeners, which set the "empty" messages and disable the
     * button. The auto-login flag itself is kept.
     */
    public void clearLoginText()
    {
        nameField.clear();
        pwdField.clear();
        PREFERENCES.remove(AUTO_LOGIN_USERNAME_KEY);
        PREFERENCES.remove(AUTO_LOGIN_PASSWORD_KEY);
    }

    /**
     * Needs `Session.BASE`, which only a successful login sets; without it this throws a
     * `NullPointerException`. The listeners then revalidate both fields.
     */
    public void updatePassword()
    {
        nameField.setText(Session.BASE.getUserDomain());
        pwdField.setText(Session.BASE.getPassword());
    }
}
