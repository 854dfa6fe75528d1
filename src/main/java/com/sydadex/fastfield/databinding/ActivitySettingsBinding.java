/*
 * Binds the settings screen: a ScrollView root holding twenty-two required controls, namely seven
 * buttons, four switches, nine text views, a LinearLayout and a plain View. Both inflate overloads
 * build the tree and pass it to bind. bind looks up each control in field-declaration order and
 * returns a binding only when all are found. The first absent control ends the search and its
 * resource name goes into the thrown NullPointerException, so one call reports at most one missing
 * ID even when several are gone.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClearCache;

  @NonNull
  public final Button btnDeleteDatabase;

  @NonNull
  public final Button btnDeleteLists;

  @NonNull
  public final Button btnEmailDatabaseAndData;

  @NonNull
  public final Button btnEmailDatabaseAndDataCloud;

  @NonNull
  public final Button btnExportMediaFiles;

  @NonNull
  public final Button btnTwoFactorAuthentication;

  /**
   * Typed as SwitchCompat, which is not a subclass of the platform Switch, so a plain Switch under
   * this ID would fail the cast in bind; the same holds for the other three switch fields.
   */
  @NonNull
  public final SwitchCompat debugPicker;

  @NonNull
  public final SwitchCompat emailOnSubmitPicker;

  @NonNull
  public final SwitchCompat offlinePicker;

  @NonNull
  public final TextView screenDensity;

  @NonNull
  public final SwitchCompat syncFormsPicker;

  /**
   * Lookup does not depend on visibility, so this layout, its separator and the two-factor button
   * and text must be present in the layout even if they are hidden at runtime.
   */
  @NonNull
  public final LinearLayout twoFactorLayout;

  /**
   * Typed as plain View, so a widget of any class under this ID satisfies the binding; only its
   * absence makes bind fail.
   */
  @NonNull
  public final View twoFactorSeparator;

  @NonNull
  public final TextView txtDatabaseClear;

  @NonNull
  public final TextView txtDownloadCache;

  @NonNull
  public final TextView txtEmailDatabaseAndData;

  @NonNull
  public final TextView txtEmailDatabaseAndDataCloud;

  @NonNull
  public final TextView txtExportMediaFiles;

  @NonNull
  public final TextView txtListClear;

  @NonNull
  public final TextView txtTwoFactorAuthentication;

  /**
   * Last field and last lookup, so txtVersion is reported missing only when every earlier control
   * is present.
   */
  @NonNull
  public final TextView txtVersion;

  /**
   * Stores each looked-up view unchanged; the argument order must match the call in bind, because
   * many neighbouring parameters share a type and a swapped pair would still compile.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnClearCache,
      @NonNull Button btnDeleteDatabase, @NonNull Button btnDeleteLists,
      @NonNull Button btnEmailDatabaseAndData, @NonNull Button btnEmailDatabaseAndDataCloud,
      @NonNull Button btnExportMediaFiles, @NonNull Button btnTwoFactorAuthentication,
      @NonNull SwitchCompat debugPicker, @NonNull SwitchCompat emailOnSubmitPicker,
      @NonNull SwitchCompat offlinePicker, @NonNull TextView screenDensity,
      @NonNull SwitchCompat syncFormsPicker, @NonNull LinearLayout twoFactorLayout,
      @NonNull View twoFactorSeparator, @NonNull TextView txtDatabaseClear,
      @NonNull TextView txtDownloadCache, @NonNull TextView txtEmailDatabaseAndData,
      @NonNull TextView txtEmailDatabaseAndDataCloud, @NonNull TextView txtExportMediaFiles,
      @NonNull TextView txtListClear, @NonNull TextView txtTwoFactorAuthentication,
      @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnClearCache = btnClearCache;
    this.btnDeleteDatabase = btnDeleteDatabase;
    this.btnDeleteLists = btnDeleteLists;
    this.btnEmailDatabaseAndData = btnEmailDatabaseAndData;
    this.btnEmailDatabaseAndDataCloud = btnEmailDatabaseAndDataCloud;
    this.btnExportMediaFiles = btnExportMediaFiles;
    this.btnTwoFactorAuthentication = btnTwoFactorAuthentication;
    this.debugPicker = debugPicker;
    this.emailOnSubmitPicker = emailOnSubmitPicker;
    this.offlinePicker = offlinePicker;
    this.screenDensity = screenDensity;
    this.syncFormsPicker = syncFormsPicker;
    this.twoFactorLayout = twoFactorLayout;
    this.twoFactorSeparator = twoFactorSeparator;
    this.txtDatabaseClear = txtDatabaseClear;
    this.txtDownloadCache = txtDownloadCache;
    this.txtEmailDatabaseAndData = txtEmailDatabaseAndData;
    this.txtEmailDatabaseAndDataCloud = txtEmailDatabaseAndDataCloud;
    this.txtExportMediaFiles = txtExportMediaFiles;
    this.txtListClear = txtListClear;
    this.txtTwoFactorAuthentication = txtTwoFactorAuthentication;
    this.txtVersion = txtVersion;
  }

  /**
   * Narrows the interface's View return type to ScrollView, so callers can scroll or add children
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment, leaving the placement of the returned root to
   * the caller.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching manually lets parent supply layout parameters without the
    // inflater adding the view; when attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each break leaves id at the ID of the lookup that just failed, and the statements after the
    // block read it for the message, so a new lookup must assign id before its null check.
    missingId: {
      id = R.id.btnClearCache;
      // A view with this ID but of the wrong class throws ClassCastException at the assignment,
      // before the null check runs; this applies to every lookup below.
      Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnDeleteDatabase;
      Button btnDeleteDatabase = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteDatabase == null) {
        break missingId;
      }

      id = R.id.btnDeleteLists;
      Button btnDeleteLists = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteLists == null) {
        break missingId;
      }

      id = R.id.btnEmailDatabaseAndData;
      Button btnEmailDatabaseAndData = ViewBindings.findChildViewById(rootView, id);
      if (btnEmailDatabaseAndData == null) {
        break missingId;
      }

      id = R.id.btnEmailDatabaseAndDataCloud;
      Button btnEmailDatabaseAndDataCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnEmailDatabaseAndDataCloud == null) {
        break missingId;
      }

      id = R.id.btnExportMediaFiles;
      Button btnExportMediaFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnExportMediaFiles == null) {
        break missingId;
      }

      id = R.id.btnTwoFactorAuthentication;
      Button btnTwoFactorAuthentication = ViewBindings.findChildViewById(rootView, id);
      if (btnTwoFactorAuthentication == null) {
        break missingId;
      }

      id = R.id.debugPicker;
      SwitchCompat debugPicker = ViewBindings.findChildViewById(rootView, id);
      if (debugPicker == null) {
        break missingId;
      }

      id = R.id.emailOnSubmitPicker;
      SwitchCompat emailOnSubmitPicker = ViewBindings.findChildViewById(rootView, id);
      if (emailOnSubmitPicker == null) {
        break missingId;
      }

      id = R.id.offlinePicker;
      SwitchCompat offlinePicker = ViewBindings.findChildViewById(rootView, id);
      if (offlinePicker == null) {
        break missingId;
      }

      id = R.id.screenDensity;
      TextView screenDensity = ViewBindings.findChildViewById(rootView, id);
      if (screenDensity == null) {
        break missingId;
      }

      id = R.id.syncFormsPicker;
      SwitchCompat syncFormsPicker = ViewBindings.findChildViewById(rootView, id);
      if (syncFormsPicker == null) {
        break missingId;
      }

      // The IDs two_factor_layout and two_factor_separator are underscored, unlike the camelCase
      // IDs around them, so searching the layout for the field names twoFactorLayout or
      // twoFactorSeparator will not find them.
      id = R.id.two_factor_layout;
      LinearLayout twoFactorLayout = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorLayout == null) {
        break missingId;
      }

      id = R.id.two_factor_separator;
      View twoFactorSeparator = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorSeparator == null) {
        break missingId;
      }

      id = R.id.txtDatabaseClear;
      TextView txtDatabaseClear = ViewBindings.findChildViewById(rootView, id);
      if (txtDatabaseClear == null) {
        break missingId;
      }

      id = R.id.txtDownloadCache;
      TextView txtDownloadCache = ViewBindings.findChildViewById(rootView, id);
      if (txtDownloadCache == null) {
        break missingId;
      }

      id = R.id.txtEmailDatabaseAndData;
      TextView txtEmailDatabaseAndData = ViewBindings.findChildViewById(rootView, id);
      if (txtEmailDatabaseAndData == null) {
        break missingId;
      }

      id = R.id.txtEmailDatabaseAndDataCloud;
      TextView txtEmailDatabaseAndDataCloud = ViewBindings.findChildViewById(rootView, id);
      if (txtEmailDatabaseAndDataCloud == null) {
        break missingId;
      }

      id = R.id.txtExportMediaFiles;
      TextView txtExportMediaFiles = ViewBindings.findChildViewById(rootView, id);
      if (txtExportMediaFiles == null) {
        break missingId;
      }

      id = R.id.txtListClear;
      TextView txtListClear = ViewBindings.findChildViewById(rootView, id);
      if (txtListClear == null) {
        break missingId;
      }

      id = R.id.txtTwoFactorAuthentication;
      TextView txtTwoFactorAuthentication = ViewBindings.findChildViewById(rootView, id);
      if (txtTwoFactorAuthentication == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // Reaching here means all twenty-two lookups succeeded; the ScrollView cast is the last
      // check, so a root of another type throws ClassCastException only after every child was
      // found.
      return new ActivitySettingsBinding((ScrollView) rootView, btnClearCache, btnDeleteDatabase,
          btnDeleteLists, btnEmailDatabaseAndData, btnEmailDatabaseAndDataCloud,
          btnExportMediaFiles, btnTwoFactorAuthentication, debugPicker, emailOnSubmitPicker,
          offlinePicker, screenDensity, syncFormsPicker, twoFactorLayout, twoFactorSeparator,
          txtDatabaseClear, txtDownloadCache, txtEmailDatabaseAndData, txtEmailDatabaseAndDataCloud,
          txtExportMediaFiles, txtListClear, txtTwoFactorAuthentication, txtVersion);
    }
    // getResourceName returns the full package-qualified name, so a missing txtVersion produces a
    // message ending in id/txtVersion after the resource package prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
