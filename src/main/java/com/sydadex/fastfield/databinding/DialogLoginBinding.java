/*
 * Binds the login dialog layout to typed fields for the username and password inputs, two check
 * boxes and two buttons. Both inflate overloads pass the inflated root to bind, which resolves all
 * six children by id in a fixed order. bind returns a binding only after every child is found, and
 * throws on the first one that is missing.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * Holds views that bind has already checked to be non-null. They are exposed as public final
 * fields so callers read them directly.
 */
public final class DialogLoginBinding implements ViewBinding {

  /**
   * Root LinearLayout of the inflated layout, returned by getRoot.
   */
  @NonNull private final LinearLayout rootView;

  /**
   * Button whose id is configureSSO in the layout.
   */
  @NonNull public final Button configureSSO;

  @NonNull public final EditText password;

  /**
   * Check box bound from the layout id remeberLogin; the field name matches that id exactly, so
   * renaming one requires renaming the other.
   */
  @NonNull public final CheckBox remeberLogin;

  @NonNull public final Button resetPassword;

  @NonNull public final EditText username;

  /**
   * Check box bound from the workOffline id.
   */
  @NonNull public final CheckBox workOffline;

  /**
   * Private so that instances come only from bind, which passes only non-null views.
   */
  private DialogLoginBinding(
      @NonNull LinearLayout rootView,
      @NonNull Button configureSSO,
      @NonNull EditText password,
      @NonNull CheckBox remeberLogin,
      @NonNull Button resetPassword,
      @NonNull EditText username,
      @NonNull CheckBox workOffline) {
    this.rootView = rootView;
    this.configureSSO = configureSSO;
    this.password = password;
    this.remeberLogin = remeberLogin;
    this.resetPassword = resetPassword;
    this.username = username;
    this.workOffline = workOffline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginBinding inflate(@NonNull LayoutInflater inflater,
                                           @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters but the root is not attached here. A null parent with
    // attachToParent true makes the addView call below fail.
    View root = inflater.inflate(R.layout.dialog_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each of the six lookups, so after a break it names the view that
    // failed. For example, if username is absent but the four lookups before it pass, the message
    // names username.
    missingId: {
      id = R.id.configureSSO;
      Button configureSSO = ViewBindings.findChildViewById(rootView, id);
      if (configureSSO == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.remeberLogin;
      CheckBox remeberLogin = ViewBindings.findChildViewById(rootView, id);
      if (remeberLogin == null) {
        break missingId;
      }

      id = R.id.resetPassword;
      Button resetPassword = ViewBindings.findChildViewById(rootView, id);
      if (resetPassword == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.workOffline;
      CheckBox workOffline = ViewBindings.findChildViewById(rootView, id);
      if (workOffline == null) {
        break missingId;
      }

      // Requires a LinearLayout root; another root type throws a ClassCastException here.
      return new DialogLoginBinding((LinearLayout) rootView, configureSSO, password, remeberLogin,
          resetPassword, username, workOffline);
    }
    // Reached only through a break; gives the readable resource name of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
