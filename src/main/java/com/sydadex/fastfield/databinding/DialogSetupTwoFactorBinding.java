/*
 * Holds typed references to the thirty-one required views of the dialog_setup_two_factor layout
 * under a ScrollView root, so callers need no repeated lookups. Either inflate overload builds the
 * tree from that layout and hands it to bind, and bind can also be called directly on a tree built
 * elsewhere. bind looks up each view by id in a fixed order and calls the constructor only once
 * all thirty-one are found, so every public field of a returned binding is non-null. The first id
 * that cannot be found aborts with a NullPointerException naming it.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hbb20.CountryCodePicker;
import com.sydadex.fastfield.R;

public final class DialogSetupTwoFactorBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; the cast in bind fixes it as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Found under R.id.backup_code_setup; like every public field here it is final and set once by
   * the constructor, so it cannot be swapped for another view later.
   */
  @NonNull
  public final CheckBox backupCodeSetup;

  @NonNull
  public final TextView backupCodes;

  @NonNull
  public final LinearLayout backupCodesLayout;

  @NonNull
  public final TextView backupCodesTxt;

  @NonNull
  public final TextView backupTextError;

  /**
   * Each field is paired with one layout id whose name it follows in camel case, e.g.
   * R.id.editText_carrierNumber gives editTextCarrierNumber.
   */
  @NonNull
  public final EditText editTextCarrierNumber;

  /**
   * The binding only holds this Button reference and attaches no listener; any click handling has
   * to be set by the caller.
   */
  @NonNull
  public final Button generateBackupCodes;

  @NonNull
  public final EditText googleAuthCode;

  @NonNull
  public final LinearLayout googleAuthCodeLayout;

  @NonNull
  public final TextView googleAuthInvalid;

  @NonNull
  public final LinearLayout googleAuthLayout;

  @NonNull
  public final CheckBox googleAuthSetup;

  @NonNull
  public final TextView googleAuthStep1;

  @NonNull
  public final TextView googleAuthStep2;

  @NonNull
  public final TextView googleAuthStep3;

  @NonNull
  public final TextView googleAuthValid;

  @NonNull
  public final Button googleAuthValidate;

  @NonNull
  public final TextView googleCode;

  @NonNull
  public final ImageView googleQrCode;

  /**
   * The only view typed from the com.hbb20 library rather than android.widget; bind still finds it
   * with the same id lookup as the rest.
   */
  @NonNull
  public final CountryCodePicker smsTextCcp;

  @NonNull
  public final EditText smsTextCode;

  @NonNull
  public final TextView smsTextError;

  @NonNull
  public final LinearLayout smsTextLayout;

  @NonNull
  public final CheckBox smsTextSetup;

  @NonNull
  public final Button smsTextSubmit;

  @NonNull
  public final TextView smsTextValid;

  @NonNull
  public final Button smsTextValidate;

  @NonNull
  public final TextView smsTitle;

  @NonNull
  public final Button twoFactorAuthCancel;

  @NonNull
  public final Button twoFactorAuthLogin;

  @NonNull
  public final TextView txtSetupTwoFactor;

  /**
   * Private, so instances come only from bind, which supplies every argument non-null; the
   * parameter order matches the order of the lookups there.
   */
  private DialogSetupTwoFactorBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox backupCodeSetup, @NonNull TextView backupCodes,
      @NonNull LinearLayout backupCodesLayout, @NonNull TextView backupCodesTxt,
      @NonNull TextView backupTextError, @NonNull EditText editTextCarrierNumber,
      @NonNull Button generateBackupCodes, @NonNull EditText googleAuthCode,
      @NonNull LinearLayout googleAuthCodeLayout, @NonNull TextView googleAuthInvalid,
      @NonNull LinearLayout googleAuthLayout, @NonNull CheckBox googleAuthSetup,
      @NonNull TextView googleAuthStep1, @NonNull TextView googleAuthStep2,
      @NonNull TextView googleAuthStep3, @NonNull TextView googleAuthValid,
      @NonNull Button googleAuthValidate, @NonNull TextView googleCode,
      @NonNull ImageView googleQrCode, @NonNull CountryCodePicker smsTextCcp,
      @NonNull EditText smsTextCode, @NonNull TextView smsTextError,
      @NonNull LinearLayout smsTextLayout, @NonNull CheckBox smsTextSetup,
      @NonNull Button smsTextSubmit, @NonNull TextView smsTextValid,
      @NonNull Button smsTextValidate, @NonNull TextView smsTitle,
      @NonNull Button twoFactorAuthCancel, @NonNull Button twoFactorAuthLogin,
      @NonNull TextView txtSetupTwoFactor) {
    this.rootView = rootView;
    this.backupCodeSetup = backupCodeSetup;
    this.backupCodes = backupCodes;
    this.backupCodesLayout = backupCodesLayout;
    this.backupCodesTxt = backupCodesTxt;
    this.backupTextError = backupTextError;
    this.editTextCarrierNumber = editTextCarrierNumber;
    this.generateBackupCodes = generateBackupCodes;
    this.googleAuthCode = googleAuthCode;
    this.googleAuthCodeLayout = googleAuthCodeLayout;
    this.googleAuthInvalid = googleAuthInvalid;
    this.googleAuthLayout = googleAuthLayout;
    this.googleAuthSetup = googleAuthSetup;
    this.googleAuthStep1 = googleAuthStep1;
    this.googleAuthStep2 = googleAuthStep2;
    this.googleAuthStep3 = googleAuthStep3;
    this.googleAuthValid = googleAuthValid;
    this.googleAuthValidate = googleAuthValidate;
    this.googleCode = googleCode;
    this.googleQrCode = googleQrCode;
    this.smsTextCcp = smsTextCcp;
    this.smsTextCode = smsTextCode;
    this.smsTextError = smsTextError;
    this.smsTextLayout = smsTextLayout;
    this.smsTextSetup = smsTextSetup;
    this.smsTextSubmit = smsTextSubmit;
    this.smsTextValid = smsTextValid;
    this.smsTextValidate = smsTextValidate;
    this.smsTitle = smsTitle;
    this.twoFactorAuthCancel = twoFactorAuthCancel;
    this.twoFactorAuthLogin = twoFactorAuthLogin;
    this.txtSetupTwoFactor = txtSetupTwoFactor;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView passed to the constructor, the same object on every call.
    return rootView;
  }

  @NonNull
  public static DialogSetupTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSetupTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given it only supplies layout params, since attach is forced false here.
    // Attaching happens below so that bind always receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.dialog_setup_two_factor, parent, false);
    // With attachToParent true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated by other means; rootView must be a ScrollView and every id must
   * resolve among its descendants.
   */
  @NonNull
  public static DialogSetupTwoFactorBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    // The labeled block lets any failed lookup jump straight past the constructor call. id keeps
    // the value from the lookup that failed, because it is reassigned just before each search.
    missingId: {
      // Lookups run in the same order as the fields. With two views absent, the error names the
      // one earlier in this sequence, e.g. backup_codes before sms_title.
      id = R.id.backup_code_setup;
      CheckBox backupCodeSetup = ViewBindings.findChildViewById(rootView, id);
      if (backupCodeSetup == null) {
        break missingId;
      }

      id = R.id.backup_codes;
      TextView backupCodes = ViewBindings.findChildViewById(rootView, id);
      if (backupCodes == null) {
        break missingId;
      }

      id = R.id.backup_codes_layout;
      LinearLayout backupCodesLayout = ViewBindings.findChildViewById(rootView, id);
      if (backupCodesLayout == null) {
        break missingId;
      }

      id = R.id.backup_codes_txt;
      TextView backupCodesTxt = ViewBindings.findChildViewById(rootView, id);
      if (backupCodesTxt == null) {
        break missingId;
      }

      id = R.id.backup_text_error;
      TextView backupTextError = ViewBindings.findChildViewById(rootView, id);
      if (backupTextError == null) {
        break missingId;
      }

      id = R.id.editText_carrierNumber;
      EditText editTextCarrierNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextCarrierNumber == null) {
        break missingId;
      }

      id = R.id.generate_backup_codes;
      Button generateBackupCodes = ViewBindings.findChildViewById(rootView, id);
      if (generateBackupCodes == null) {
        break missingId;
      }

      id = R.id.google_auth_code;
      EditText googleAuthCode = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthCode == null) {
        break missingId;
      }

      id = R.id.google_auth_code_layout;
      LinearLayout googleAuthCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthCodeLayout == null) {
        break missingId;
      }

      id = R.id.google_auth_invalid;
      TextView googleAuthInvalid = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthInvalid == null) {
        break missingId;
      }

      id = R.id.google_auth_layout;
      LinearLayout googleAuthLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthLayout == null) {
        break missingId;
      }

      id = R.id.google_auth_setup;
      CheckBox googleAuthSetup = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthSetup == null) {
        break missingId;
      }

      id = R.id.google_auth_step1;
      TextView googleAuthStep1 = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthStep1 == null) {
        break missingId;
      }

      id = R.id.google_auth_step2;
      TextView googleAuthStep2 = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthStep2 == null) {
        break missingId;
      }

      id = R.id.google_auth_step3;
      TextView googleAuthStep3 = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthStep3 == null) {
        break missingId;
      }

      id = R.id.google_auth_valid;
      TextView googleAuthValid = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthValid == null) {
        break missingId;
      }

      id = R.id.google_auth_validate;
      Button googleAuthValidate = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthValidate == null) {
        break missingId;
      }

      id = R.id.google_code;
      TextView googleCode = ViewBindings.findChildViewById(rootView, id);
      if (googleCode == null) {
        break missingId;
      }

      id = R.id.google_qr_code;
      ImageView googleQrCode = ViewBindings.findChildViewById(rootView, id);
      if (googleQrCode == null) {
        break missingId;
      }

      // The lookup's return type is inferred from the assignment. A view with this id but of
      // another class therefore fails with ClassCastException here instead of reaching the null
      // check.
      id = R.id.sms_text_ccp;
      CountryCodePicker smsTextCcp = ViewBindings.findChildViewById(rootView, id);
      if (smsTextCcp == null) {
        break missingId;
      }

      id = R.id.sms_text_code;
      EditText smsTextCode = ViewBindings.findChildViewById(rootView, id);
      if (smsTextCode == null) {
        break missingId;
      }

      id = R.id.sms_text_error;
      TextView smsTextError = ViewBindings.findChildViewById(rootView, id);
      if (smsTextError == null) {
        break missingId;
      }

      id = R.id.sms_text_layout;
      LinearLayout smsTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (smsTextLayout == null) {
        break missingId;
      }

      id = R.id.sms_text_setup;
      CheckBox smsTextSetup = ViewBindings.findChildViewById(rootView, id);
      if (smsTextSetup == null) {
        break missingId;
      }

      id = R.id.sms_text_submit;
      Button smsTextSubmit = ViewBindings.findChildViewById(rootView, id);
      if (smsTextSubmit == null) {
        break missingId;
      }

      id = R.id.sms_text_valid;
      TextView smsTextValid = ViewBindings.findChildViewById(rootView, id);
      if (smsTextValid == null) {
        break missingId;
      }

      id = R.id.sms_text_validate;
      Button smsTextValidate = ViewBindings.findChildViewById(rootView, id);
      if (smsTextValidate == null) {
        break missingId;
      }

      id = R.id.sms_title;
      TextView smsTitle = ViewBindings.findChildViewById(rootView, id);
      if (smsTitle == null) {
        break missingId;
      }

      id = R.id.two_factor_auth_cancel;
      Button twoFactorAuthCancel = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorAuthCancel == null) {
        break missingId;
      }

      id = R.id.two_factor_auth_login;
      Button twoFactorAuthLogin = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorAuthLogin == null) {
        break missingId;
      }

      // This is the last required view; control reaches the constructor only once it is found as
      // well.
      id = R.id.txt_setup_two_factor;
      TextView txtSetupTwoFactor = ViewBindings.findChildViewById(rootView, id);
      if (txtSetupTwoFactor == null) {
        break missingId;
      }

      // The cast checks the root type; a root that is not a ScrollView throws ClassCastException
      // even though every child was found.
      return new DialogSetupTwoFactorBinding((ScrollView) rootView, backupCodeSetup, backupCodes,
          backupCodesLayout, backupCodesTxt, backupTextError, editTextCarrierNumber,
          generateBackupCodes, googleAuthCode, googleAuthCodeLayout, googleAuthInvalid,
          googleAuthLayout, googleAuthSetup, googleAuthStep1, googleAuthStep2, googleAuthStep3,
          googleAuthValid, googleAuthValidate, googleCode, googleQrCode, smsTextCcp, smsTextCode,
          smsTextError, smsTextLayout, smsTextSetup, smsTextSubmit, smsTextValid, smsTextValidate,
          smsTitle, twoFactorAuthCancel, twoFactorAuthLogin, txtSetupTwoFactor);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name for the message, and it throws Resources.NotFoundException itself if rootView's
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Being unchecked, this exception needs no throws clause on bind or inflate, and callers
    // handle a layout that lacks a view only by catching it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
