/*
 * Binds the password-reset dialog layout to typed fields for its two buttons, username input,
 * message text and an error text inside its own container. Both inflate overloads send the
 * inflated root to bind, which resolves the six children in a fixed order. bind returns a binding
 * only once all six are found and throws on the first one that is missing. The ScrollView root is
 * kept privately and returned by getRoot.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * Dialog for password reset info.
 */
public final class DialogPasswordResetBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final ScrollView rootView;

  /** No Reset button */
  @NonNull public final Button noReset;

  /** Top error textview */
  @NonNull public final TextView passwordResetError;

  /** Top error container */
  @NonNull public final LinearLayout passwordResetErrorLayout;

  /** Reset message */
  @NonNull public final TextView resetMessage;

  /** EditText for username. For user to enter username to enable password reset */
  @NonNull public final EditText usernameReset;

  /** Yes Reset button */
  @NonNull public final Button yesReset;

  /**
   * Private so that instances come only from bind, which has verified that all six views are
   * non-null.
   */
  private DialogPasswordResetBinding(
      @NonNull ScrollView rootView,
      @NonNull Button noReset,
      @NonNull TextView passwordResetError,
      @NonNull LinearLayout passwordResetErrorLayout,
      @NonNull TextView resetMessage,
      @NonNull EditText usernameReset,
      @NonNull Button yesReset) {
    this.rootView = rootView;
    this.noReset = noReset;
    this.passwordResetError = passwordResetError;
    this.passwordResetErrorLayout = passwordResetErrorLayout;
    this.resetMessage = resetMessage;
    this.usernameReset = usernameReset;
    this.yesReset = yesReset;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordResetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordResetBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
    // The root is inflated without attaching, so the parent only contributes layout parameters.
    // When attachToParent is true the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.dialog_password_reset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordResetBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run as no_reset, password_reset_error, password_reset_error_layout, reset_message,
    // username_reset, yes_reset, and id is updated before each one. If both error views are
    // absent, the block exits at password_reset_error, and that is the id reported.
    missingId: {
      id = R.id.no_reset;
      Button noReset = ViewBindings.findChildViewById(rootView, id);
      if (noReset == null) {
        break missingId;
      }

      id = R.id.password_reset_error;
      TextView passwordResetError = ViewBindings.findChildViewById(rootView, id);
      if (passwordResetError == null) {
        break missingId;
      }

      id = R.id.password_reset_error_layout;
      // The error text and its container are looked up separately, so both must carry their own
      // ids in the layout.
      LinearLayout passwordResetErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordResetErrorLayout == null) {
        break missingId;
      }

      id = R.id.reset_message;
      TextView resetMessage = ViewBindings.findChildViewById(rootView, id);
      if (resetMessage == null) {
        break missingId;
      }

      id = R.id.username_reset;
      EditText usernameReset = ViewBindings.findChildViewById(rootView, id);
      if (usernameReset == null) {
        break missingId;
      }

      id = R.id.yes_reset;
      Button yesReset = ViewBindings.findChildViewById(rootView, id);
      if (yesReset == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; another root type throws a ClassCastException instead
      // of the missing-view error.
      return new DialogPasswordResetBinding((ScrollView) rootView, noReset, passwordResetError,
          passwordResetErrorLayout, resetMessage, usernameReset, yesReset);
    }
    // Reached only through a break; resolves the failing id to its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
