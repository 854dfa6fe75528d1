/*
 * Binds the picker button and selected value text of the list picker field layout, rooted in a
 * ConstraintLayout. Callers get a binding either from inflate, which inflates the layout and then
 * binds its root, or from bind on a view they already hold. The two child references are final.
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

public final class FieldListPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton listPicker;

  @NonNull
  public final TextView listValue;

  private FieldListPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton listPicker, @NonNull TextView listValue) {
    this.rootView = rootView;
    this.listPicker = listPicker;
    this.listValue = listValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldListPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldListPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_list_picker, parent, false);
    // Attaching is separate from inflation, so the inflated root, not parent, reaches bind; a null
    // parent with true throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldListPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    // listPicker is found first; if it is missing, listValue is not looked up and the message
    // names listPicker.
    missingId: {
      id = R.id.listPicker;
      ImageButton listPicker = ViewBindings.findChildViewById(rootView, id);
      if (listPicker == null) {
        break missingId;
      }

      id = R.id.listValue;
      TextView listValue = ViewBindings.findChildViewById(rootView, id);
      if (listValue == null) {
        break missingId;
      }

      // Built only once both views exist; the cast needs a ConstraintLayout root.
      return new FieldListPickerBinding((ConstraintLayout) rootView, listPicker, listValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
