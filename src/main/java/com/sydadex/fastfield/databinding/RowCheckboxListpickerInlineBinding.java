/*
 * Binds the inline list picker row, a LinearLayout root holding one CheckBox, so callers get the
 * checkbox through a final field. Inflating routes through bind, which finds the checkbox or
 * throws, naming its ID.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowCheckboxListpickerInlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxListpicker;

  private RowCheckboxListpickerInlineBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkboxListpicker) {
    this.rootView = rootView;
    this.checkboxListpicker = checkboxListpicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCheckboxListpickerInlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCheckboxListpickerInlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given, but attaching waits for the check below,
    // so the root is added at most once.
    View root = inflater.inflate(R.layout.row_checkbox_listpicker_inline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCheckboxListpickerInlineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, id can only be R.id.checkboxListpicker when the block is left by
    // break, so any error names that view.
    missingId: {
      id = R.id.checkboxListpicker;
      CheckBox checkboxListpicker = ViewBindings.findChildViewById(rootView, id);
      if (checkboxListpicker == null) {
        break missingId;
      }

      // The root is cast, not looked up, and must be a LinearLayout.
      return new RowCheckboxListpickerInlineBinding((LinearLayout) rootView, checkboxListpicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
