/*
 * Holds the views of one field_signature_picker layout: its ConstraintLayout root, an image button
 * and a text view. Both inflate methods end in bind, which finds each child by id and then either
 * builds the binding or throws, naming the first id it could not find.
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

public final class FieldSignaturePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imgBtnSignaturePicker;

  @NonNull
  public final TextView signatureValue;

  private FieldSignaturePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imgBtnSignaturePicker, @NonNull TextView signatureValue) {
    this.rootView = rootView;
    this.imgBtnSignaturePicker = imgBtnSignaturePicker;
    this.signatureValue = signatureValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSignaturePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSignaturePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and attaching is done separately. With
    // attachToParent true, a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.field_signature_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSignaturePickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Children are checked in field order, so if both are missing the message names
    // imgBtnSignaturePicker.
    missingId: {
      id = R.id.imgBtnSignaturePicker;
      ImageButton imgBtnSignaturePicker = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnSignaturePicker == null) {
        break missingId;
      }

      id = R.id.signatureValue;
      TextView signatureValue = ViewBindings.findChildViewById(rootView, id);
      if (signatureValue == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, otherwise this cast throws ClassCastException.
      return new FieldSignaturePickerBinding((ConstraintLayout) rootView, imgBtnSignaturePicker,
          signatureValue);
    }
    // Reached only through a break, when id still holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
