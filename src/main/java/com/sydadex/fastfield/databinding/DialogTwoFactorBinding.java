/*
 * Wraps the dialog_two_factor layout, a ScrollView tree, and exposes twelve required views: three
 * RadioButtons, a RadioGroup, three Buttons, an EditText, a LinearLayout and three TextViews. Both
 * inflate overloads end in bind, so a tree built anywhere must pass the same checks. bind searches
 * for each id in a fixed order and returns a binding only when all twelve exist. Otherwise it
 * throws a NullPointerException naming the first id it could not find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogTwoFactorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The three RadioButton fields and the RadioGroup are found separately; bind does not check that
   * the buttons sit inside that group.
   */
  @NonNull
  public final RadioButton backupCode;

  @NonNull
  public final Button btnRequestNewCode;

  @NonNull
  public final Button btnSubmitAuthCode;

  @NonNull
  public final Button btnTwoFactorCancel;

  @NonNull
  public final RadioButton googleAuth;

  @NonNull
  public final TextView remainingTime;

  @NonNull
  public final RadioButton smsText;

  @NonNull
  public final EditText twoFactorCode;

  @NonNull
  public final LinearLayout twoFactorErrorLayout;

  @NonNull
  public final RadioGroup twoFactorType;

  @NonNull
  public final TextView txtTwoFactorError;

  @NonNull
  public final TextView txtTwoFactorTitle;

  /**
   * Private; only bind calls it, after each argument has passed its null check.
   */
  private DialogTwoFactorBinding(@NonNull ScrollView rootView, @NonNull RadioButton backupCode,
      @NonNull Button btnRequestNewCode, @NonNull Button btnSubmitAuthCode,
      @NonNull Button btnTwoFactorCancel, @NonNull RadioButton googleAuth,
      @NonNull TextView remainingTime, @NonNull RadioButton smsText,
      @NonNull EditText twoFactorCode, @NonNull LinearLayout twoFactorErrorLayout,
      @NonNull RadioGroup twoFactorType, @NonNull TextView txtTwoFactorError,
      @NonNull TextView txtTwoFactorTitle) {
    this.rootView = rootView;
    this.backupCode = backupCode;
    this.btnRequestNewCode = btnRequestNewCode;
    this.btnSubmitAuthCode = btnSubmitAuthCode;
    this.btnTwoFactorCancel = btnTwoFactorCancel;
    this.googleAuth = googleAuth;
    this.remainingTime = remainingTime;
    this.smsText = smsText;
    this.twoFactorCode = twoFactorCode;
    this.twoFactorErrorLayout = twoFactorErrorLayout;
    this.twoFactorType = twoFactorType;
    this.txtTwoFactorError = txtTwoFactorError;
    this.txtTwoFactorTitle = txtTwoFactorTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach off, the inflater returns the layout root itself. Attaching through the inflater
    // would return the parent instead, and that is what bind would receive.
    View root = inflater.inflate(R.layout.dialog_two_factor, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTwoFactorBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      // Worked case: if the tree lacks remaining_time, the first five lookups succeed and id is
      // then set to R.id.remaining_time. That search returns null, and the break carries this id
      // to the message below.
      id = R.id.backup_code;
      RadioButton backupCode = ViewBindings.findChildViewById(rootView, id);
      if (backupCode == null) {
        break missingId;
      }

      id = R.id.btn_request_new_code;
      Button btnRequestNewCode = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestNewCode == null) {
        break missingId;
      }

      id = R.id.btn_submit_auth_code;
      Button btnSubmitAuthCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitAuthCode == null) {
        break missingId;
      }

      id = R.id.btn_two_factor_cancel;
      Button btnTwoFactorCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnTwoFactorCancel == null) {
        break missingId;
      }

      id = R.id.google_auth;
      RadioButton googleAuth = ViewBindings.findChildViewById(rootView, id);
      if (googleAuth == null) {
        break missingId;
      }

      id = R.id.remaining_time;
      TextView remainingTime = ViewBindings.findChildViewById(rootView, id);
      if (remainingTime == null) {
        break missingId;
      }

      id = R.id.sms_text;
      RadioButton smsText = ViewBindings.findChildViewById(rootView, id);
      if (smsText == null) {
        break missingId;
      }

      id = R.id.two_factor_code;
      EditText twoFactorCode = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorCode == null) {
        break missingId;
      }

      id = R.id.two_factor_error_layout;
      LinearLayout twoFactorErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorErrorLayout == null) {
        break missingId;
      }

      id = R.id.two_factor_type;
      // A view found under this id but of another class fails the implied cast on this assignment
      // with ClassCastException, before the null check runs.
      RadioGroup twoFactorType = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorType == null) {
        break missingId;
      }

      id = R.id.txt_two_factor_error;
      TextView txtTwoFactorError = ViewBindings.findChildViewById(rootView, id);
      if (txtTwoFactorError == null) {
        break missingId;
      }

      id = R.id.txt_two_factor_title;
      TextView txtTwoFactorTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTwoFactorTitle == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed; the children alone do not
      // guarantee it.
      return new DialogTwoFactorBinding((ScrollView) rootView, backupCode, btnRequestNewCode,
          btnSubmitAuthCode, btnTwoFactorCancel, googleAuth, remainingTime, smsText, twoFactorCode,
          twoFactorErrorLayout, twoFactorType, txtTwoFactorError, txtTwoFactorTitle);
    }
    // getResourceName gives the full package, type and entry name of the missing id for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
