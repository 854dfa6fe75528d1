/*
 * Wraps the single edit text of the formatted input field layout together with its
 * ConstraintLayout root. inflate produces the tree and passes the root to bind, which looks up the
 * one view and returns the holder or throws.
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

public final class FieldFormattedInputBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editFormattedInputEntry;

  private FieldFormattedInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editFormattedInputEntry) {
    this.rootView = rootView;
    this.editFormattedInputEntry = editFormattedInputEntry;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldFormattedInputBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldFormattedInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes inflate return the layout root rather than the parent. The explicit
    // addView then attaches when asked, and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.field_formatted_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldFormattedInputBinding bind(@NonNull View rootView) {
    // With one view there is nothing to break out of, so the missing-view check and the error are
    // inline.
    int id = R.id.edit_formatted_input_entry;
    EditText editFormattedInputEntry = ViewBindings.findChildViewById(rootView, id);
    if (editFormattedInputEntry == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // rootView must be a ConstraintLayout or this cast throws ClassCastException.
    return new FieldFormattedInputBinding((ConstraintLayout) rootView, editFormattedInputEntry);
  }
}
