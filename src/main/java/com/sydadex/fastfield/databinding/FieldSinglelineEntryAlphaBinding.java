/*
 * Binds the field_singleline_entry_alpha layout to a ConstraintLayout root and a single EditText.
 * Inflating, with or without a parent, leads into bind, which needs that one child present under
 * the root.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSinglelineEntryAlphaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editSingleLineEntryAlpha;

  private FieldSinglelineEntryAlphaBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editSingleLineEntryAlpha) {
    this.rootView = rootView;
    this.editSingleLineEntryAlpha = editSingleLineEntryAlpha;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSinglelineEntryAlphaBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSinglelineEntryAlphaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the explicit addView below rather than by the inflater.
    View root = inflater.inflate(R.layout.field_singleline_entry_alpha, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSinglelineEntryAlphaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With a single child the block can exit only one way, so any exception here names
    // edit_single_line_entry_alpha.
    missingId: {
      id = R.id.edit_single_line_entry_alpha;
      EditText editSingleLineEntryAlpha = ViewBindings.findChildViewById(rootView, id);
      if (editSingleLineEntryAlpha == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast.
      return new FieldSinglelineEntryAlphaBinding((ConstraintLayout) rootView,
          editSingleLineEntryAlpha);
    }
    // getResourceName gives the package-qualified name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
