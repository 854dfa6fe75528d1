/*
 * Binds the field_section_end layout, exposing a MaterialButton btnSectionEndAdd and a View
 * viewSectionEndLine under a ConstraintLayout root. inflate creates the hierarchy, optionally adds
 * it to a parent, and hands off to bind. bind checks btn_section_end_add and then
 * viewSectionEndLine before building the holder.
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

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldSectionEndBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSectionEndAdd;

  @NonNull
  public final View viewSectionEndLine;

  private FieldSectionEndBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSectionEndAdd, @NonNull View viewSectionEndLine) {
    this.rootView = rootView;
    this.btnSectionEndAdd = btnSectionEndAdd;
    this.viewSectionEndLine = viewSectionEndLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSectionEndBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSectionEndBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_section_end, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSectionEndBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The resource ID is btn_section_end_add while the field is btnSectionEndAdd. The lookup
      // uses the ID constant, so renaming the ID in the layout means this constant must change
      // with it.
      id = R.id.btn_section_end_add;
      MaterialButton btnSectionEndAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionEndAdd == null) {
        break missingId;
      }

      id = R.id.viewSectionEndLine;
      View viewSectionEndLine = ViewBindings.findChildViewById(rootView, id);
      if (viewSectionEndLine == null) {
        break missingId;
      }

      return new FieldSectionEndBinding((ConstraintLayout) rootView, btnSectionEndAdd,
          viewSectionEndLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child raises NullPointerException instead of producing a binding, so callers can
    // never receive a partially bound section end.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
