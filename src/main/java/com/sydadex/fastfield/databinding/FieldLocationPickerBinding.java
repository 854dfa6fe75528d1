/*
 * Binds the field_location_picker layout: a ConstraintLayout root containing an ImageButton
 * locationPicker and a TextView locationValue. Callers inflate it standalone or under a parent,
 * then use the two public fields, and getRoot hands back the ConstraintLayout for insertion into a
 * view tree. bind resolves the children in a fixed order and stops at the first one that is
 * absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldLocationPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton locationPicker;

  @NonNull
  public final TextView locationValue;

  private FieldLocationPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton locationPicker, @NonNull TextView locationValue) {
    this.rootView = rootView;
    this.locationPicker = locationPicker;
    this.locationValue = locationValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_location_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldLocationPickerBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the error path, and id is
    // assigned before every lookup so that after a break it still names the view that was not
    // found. For example, if locationPicker is present but locationValue is not, id equals
    // R.id.locationValue and the message names that resource.
    missingId: {
      id = R.id.locationPicker;
      ImageButton locationPicker = ViewBindings.findChildViewById(rootView, id);
      if (locationPicker == null) {
        break missingId;
      }

      id = R.id.locationValue;
      TextView locationValue = ViewBindings.findChildViewById(rootView, id);
      if (locationValue == null) {
        break missingId;
      }

      return new FieldLocationPickerBinding((ConstraintLayout) rootView, locationPicker,
          locationValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
