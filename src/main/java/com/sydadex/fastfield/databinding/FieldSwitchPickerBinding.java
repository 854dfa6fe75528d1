/*
 * Binds the field_switch_picker layout to its ConstraintLayout root, a SwitchCompat and an
 * AppCompatTextView. The inflate methods build the root and pass it to bind, which returns a
 * binding only when both children are found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSwitchPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchCompat switchPicker;

  @NonNull
  public final AppCompatTextView switchPickerYes;

  private FieldSwitchPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat switchPicker, @NonNull AppCompatTextView switchPickerYes) {
    this.rootView = rootView;
    this.switchPicker = switchPicker;
    this.switchPickerYes = switchPickerYes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSwitchPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSwitchPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested, so the view returned here
    // is the layout's own root, which is what bind expects.
    View root = inflater.inflate(R.layout.field_switch_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSwitchPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // switchPicker is looked up first, so it is the one named if both children are absent.
    missingId: {
      id = R.id.switchPicker;
      SwitchCompat switchPicker = ViewBindings.findChildViewById(rootView, id);
      if (switchPicker == null) {
        break missingId;
      }

      id = R.id.switchPickerYes;
      AppCompatTextView switchPickerYes = ViewBindings.findChildViewById(rootView, id);
      if (switchPickerYes == null) {
        break missingId;
      }

      // Casting requires rootView to be a ConstraintLayout.
      return new FieldSwitchPickerBinding((ConstraintLayout) rootView, switchPicker,
          switchPickerYes);
    }
    // Only a break reaches here, with id set to the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
