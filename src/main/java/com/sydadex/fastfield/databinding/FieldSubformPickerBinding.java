/*
 * Binds the field_subform_picker layout: a ConstraintLayout root, an image button and two text
 * views, one for a value and one for a description. Either inflate method ends in bind, which
 * fetches the three children by id and throws if any is absent.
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

public final class FieldSubformPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton subformPicker;

  @NonNull
  public final TextView subformValue;

  @NonNull
  public final TextView txtSubformPickerFieldDescription;

  private FieldSubformPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton subformPicker, @NonNull TextView subformValue,
      @NonNull TextView txtSubformPickerFieldDescription) {
    this.rootView = rootView;
    this.subformPicker = subformPicker;
    this.subformValue = subformValue;
    this.txtSubformPickerFieldDescription = txtSubformPickerFieldDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSubformPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; attachToParent is false, so the null parent is never
    // touched.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSubformPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater. The root is added below only if asked, and a
    // null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.field_subform_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSubformPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks subformPicker, then subformValue, then the description, stopping at the first null so
    // later lookups are skipped.
    missingId: {
      id = R.id.subformPicker;
      ImageButton subformPicker = ViewBindings.findChildViewById(rootView, id);
      if (subformPicker == null) {
        break missingId;
      }

      id = R.id.subformValue;
      TextView subformValue = ViewBindings.findChildViewById(rootView, id);
      if (subformValue == null) {
        break missingId;
      }

      id = R.id.txt_subform_picker_field_description;
      TextView txtSubformPickerFieldDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtSubformPickerFieldDescription == null) {
        break missingId;
      }

      // The root view itself is cast, so bind only accepts a ConstraintLayout root.
      return new FieldSubformPickerBinding((ConstraintLayout) rootView, subformPicker,
          subformValue, txtSubformPickerFieldDescription);
    }
    // Converts the failing id to its resource name so the error shows a name rather than an
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
