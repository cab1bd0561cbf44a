/*
 * Keeps the UI locale in a JavaFX property, seeded from preferences or the system language, and
 * copies each change into the JVM default locale; every lookup loads lang.messages for the
 * property's current value.
 */
package com.brivebex.vpn.client.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class I18n {

  private static final ObjectProperty<Locale> LOCALE;
  public static String APP_LANGUAGE_KEY = "app.language";
  public static Preferences PREFERENCES = Preferences.userNodeForPackage(I18n.class);

  static {
    LOCALE = new SimpleObjectProperty<>(getDefaultLocale());
    LOCALE.addListener((observable, oldValue, newValue) -> Locale.setDefault(newValue));
  }

  public static Locale getDefaultLocale() {
    String appLangSet = PREFERENCES.get(APP_LANGUAGE_KEY, null);
    // No stored choice: a Chinese or English system language is kept, anything else falls back to
    // Chinese. A stored en means English, any other stored value Chinese.
    if (appLangSet == null) {
      // compare by language only, the system locale usually carries a country
      Locale sysDefault = new Locale(Locale.getDefault().getLanguage());
      // only support language english and chinese
      return new ArrayList<>(Arrays.asList(Locale.CHINESE, Locale.ENGLISH))
          .contains(sysDefault) ? sysDefault : Locale.CHINESE;
    } else if (Locale.ENGLISH.getLanguage().equals(appLangSet)) {
      return Locale.ENGLISH;
    }
    return Locale.CHINESE;
  }

  public static void setLocale(Locale locale) {
    LOCALE.set(locale);
    // Set explicitly as well, since the listener does not fire when the new locale equals the
    // current one.
    Locale.setDefault(locale);
  }

  public static Locale getLocale() {
    return LOCALE.get();
  }

  public static ResourceBundle getResourceBundle() {
    return ResourceBundle.getBundle("lang.messages", LOCALE.get());
  }

  public static String get(final String key) {
    return getResourceBundle().getString(key);
  }

  public static String get(final String key, final Object... args) {
    // turn all non string elements into string
    for (int i = 0; i < args.length; i++) {
      // As strings, values skip MessageFormat number and date formatting; the caller's array is
      // overwritten.
      args[i] = String.valueOf(args[i]);
    }
    return MessageFormat.format(getResourceBundle().getString(key), args);
  }
}
