/*
 * Holds typed references into the row_listpicker_inline layout: its LinearLayout root and the one
 * RadioButton inside it. Both inflate overloads end in bind, which finds the button by ID and
 * returns a binding for the root and the button, or throws a NullPointerException that names the
 * missing ID.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowListpickerInlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioListpicker;

  private RowListpickerInlineBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioListpicker) {
    this.rootView = rootView;
    this.radioListpicker = radioListpicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowListpickerInlineBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with false means the row is built without layout parameters from any
    // container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowListpickerInlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent only supplies layout parameters, and the row is
    // attached in the next step through addView when the caller asks for it.
    View root = inflater.inflate(R.layout.row_listpicker_inline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowListpickerInlineBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      RadioButton radioListpicker = ViewBindings.findChildViewById(rootView, R.id.radioListpicker);
      if (radioListpicker == null) {
        id = R.id.radioListpicker;
        break missingId;
      }
      return new RowListpickerInlineBinding((LinearLayout) rootView, radioListpicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
