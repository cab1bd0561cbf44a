/*
 * Password field with an eye icon on its right. The skin keeps a mask flag, and a click on the
 * icon flips it along with the style classes hide and view. maskText, which the text field skin
 * consults when drawing text, returns asterisks or the plain text according to that flag.
 */
package com.brivebex.vpn.client.utils;

import impl.org.controlsfx.skin.CustomTextFieldSkin;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.text.TextAlignment;

import jiconfont.javafx.IconNode;

import org.controlsfx.control.textfield.CustomPasswordField;

public class PerfectPasswordField extends CustomPasswordField {

  @Override
  protected Skin<?> createDefaultSkin() {
    return new PasswordFieldSkin(this);
  }

  public class PasswordFieldSkin extends CustomTextFieldSkin {

    private boolean mask = true;
    private IconNode viewHideIcon = new IconNode();

    public PasswordFieldSkin(final PerfectPasswordField passwordField) {
      super(passwordField);
      // config view/hide icon
      viewHideIcon.setWrappingWidth(20);
      viewHideIcon.setTextAlignment(TextAlignment.CENTER);
      viewHideIcon.getStyleClass().addAll("icon", "hide");
      viewHideIcon.setCursor(Cursor.HAND);
      viewHideIcon.setOnMouseClicked(event -> {
        if (mask) {
          viewHideIcon.getStyleClass().removeAll("hide");
          viewHideIcon.getStyleClass().add("view");
          mask = false;
        } else {
          viewHideIcon.getStyleClass().removeAll("view");
          viewHideIcon.getStyleClass().add("hide");
          mask = true;
        }
        // Reassigning the same text makes the skin run maskText again with the new flag; end puts
        // the caret back at the end.
        passwordField.setText(passwordField.getText());
        passwordField.end();
      });
      passwordField.setRight(viewHideIcon);
    }

    @Override
    public ObjectProperty<Node> leftProperty() {
      // Both sides return the field's own properties, so the nodes set on the field, such as the
      // icon, are the ones the skin lays out.
      return PerfectPasswordField.this.leftProperty();
    }

    @Override
    public ObjectProperty<Node> rightProperty() {
      return PerfectPasswordField.this.rightProperty();
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
      super.layoutChildren(x, y, w, h);
    }

    @Override
    protected String maskText(String txt) {
      // Every character becomes one asterisk, so length stays visible: a five-character password
      // shows as five stars.
      if (getSkinnable() instanceof PerfectPasswordField && mask) {
        int n = txt.length();
        StringBuilder passwordBuilder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
          passwordBuilder.append('*');
        }
        return passwordBuilder.toString();
      } else {
        return txt;
      }
    }
  }
}
