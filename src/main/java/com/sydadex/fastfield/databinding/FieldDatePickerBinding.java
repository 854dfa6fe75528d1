/*
 * Binds the picker button and date text of the date picker field layout beneath a ConstraintLayout
 * root. Both inflate overloads finish in bind, which locates the two views and stores them in
 * final fields for the caller.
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

public final class FieldDatePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton datePicker;

  @NonNull
  public final TextView dateValue;

  private FieldDatePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton datePicker, @NonNull TextView dateValue) {
    this.rootView = rootView;
    this.datePicker = datePicker;
    this.dateValue = dateValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached view; equivalent to passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldDatePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_date_picker, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldDatePickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    // datePicker is resolved before dateValue; the first one not found ends the block, and its id
    // goes into the error message.
    missingId: {
      id = R.id.datePicker;
      ImageButton datePicker = ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      id = R.id.dateValue;
      TextView dateValue = ViewBindings.findChildViewById(rootView, id);
      if (dateValue == null) {
        break missingId;
      }

      // Reached only with both views present; the root must be a ConstraintLayout for this cast.
      return new FieldDatePickerBinding((ConstraintLayout) rootView, datePicker, dateValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
