/*
 * Wraps the field_list_picker_inline layout, whose root must be a ConstraintLayout holding a
 * RecyclerView with ID recyclerListPickerInline, and exposes that RecyclerView as a final field.
 * Both inflate overloads lead into bind, which looks the child up once. It either builds the
 * holder or throws, so a caller gets a fully populated binding or an exception, never one with a
 * null view.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldListPickerInlineBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerListPickerInline;

  private FieldListPickerInlineBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerListPickerInline) {
    this.rootView = rootView;
    this.recyclerListPickerInline = recyclerListPickerInline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldListPickerInlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldListPickerInlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout parameters without adding the
    // view. Attachment is done by hand below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.field_list_picker_inline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldListPickerInlineBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recyclerListPickerInline;
      RecyclerView recyclerListPickerInline = ViewBindings.findChildViewById(rootView, id);
      if (recyclerListPickerInline == null) {
        break missingId;
      }

      return new FieldListPickerInlineBinding((ConstraintLayout) rootView, recyclerListPickerInline
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
