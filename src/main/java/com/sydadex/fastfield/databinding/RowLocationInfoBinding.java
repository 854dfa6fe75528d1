/*
 * Holds typed references into the row_location_info layout: a ConstraintLayout root with two
 * MaterialTextView children, the key text and the value text. inflate creates the view, optionally
 * adds it to the given parent, and passes it to bind. bind resolves both children by ID and builds
 * the binding only when both exist.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.sydadex.fastfield.R;

public final class RowLocationInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView textLocationInfoKey;

  @NonNull
  public final MaterialTextView textLocationInfoValue;

  private RowLocationInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView textLocationInfoKey,
      @NonNull MaterialTextView textLocationInfoValue) {
    this.rootView = rootView;
    this.textLocationInfoKey = textLocationInfoKey;
    this.textLocationInfoValue = textLocationInfoValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLocationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLocationInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_location_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLocationInfoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, key before value, and the first failure breaks out of the
    // block. If both views are absent, the exception names text_location_info_key, since the value
    // lookup never runs.
    missingId: {
      MaterialTextView textLocationInfoKey = ViewBindings.findChildViewById(rootView, R.id.text_location_info_key);
      if (textLocationInfoKey == null) {
        id = R.id.text_location_info_key;
        break missingId;
      }
      MaterialTextView textLocationInfoValue = ViewBindings.findChildViewById(rootView, R.id.text_location_info_value);
      if (textLocationInfoValue == null) {
        id = R.id.text_location_info_value;
        break missingId;
      }
      // The root is cast without a type check, so a root that is not a ConstraintLayout fails here
      // with a ClassCastException even though both children were found.
      return new RowLocationInfoBinding((ConstraintLayout) rootView, textLocationInfoKey,
          textLocationInfoValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
