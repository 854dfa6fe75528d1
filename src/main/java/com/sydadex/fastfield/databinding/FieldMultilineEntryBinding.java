/*
 * Gives typed access to the single EditText of the field_multiline_entry layout, keyed by the
 * resource ID edit_multiline_entry even though the Java field is camel-cased. Instances come only
 * from the static factories, since the constructor is private. inflate creates the view hierarchy
 * and delegates the lookup to bind.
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

public final class FieldMultilineEntryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editMultilineEntry;

  private FieldMultilineEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editMultilineEntry) {
    this.rootView = rootView;
    this.editMultilineEntry = editMultilineEntry;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldMultilineEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldMultilineEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_multiline_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldMultilineEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.edit_multiline_entry;
      // findChildViewById searches only below rootView, not rootView itself. Its result is cast to
      // EditText here, so a view carrying this ID but of another widget type fails with
      // ClassCastException rather than reaching the null check.
      EditText editMultilineEntry = ViewBindings.findChildViewById(rootView, id);
      if (editMultilineEntry == null) {
        break missingId;
      }

      return new FieldMultilineEntryBinding((ConstraintLayout) rootView, editMultilineEntry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
