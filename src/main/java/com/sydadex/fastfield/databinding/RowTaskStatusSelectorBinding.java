/*
 * Binds the row_task_status_selector layout, whose LinearLayout root holds a single required
 * MaterialButton. Both inflate overloads end in bind, which finds the button by id, throws if it
 * is absent, and otherwise wraps the root and button in a new binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class RowTaskStatusSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnTaskStatusSelector;

  private RowTaskStatusSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnTaskStatusSelector) {
    this.rootView = rootView;
    this.btnTaskStatusSelector = btnTaskStatusSelector;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the row itself. The row is added to parent only
    // when attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.row_task_status_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTaskStatusSelectorBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnTaskStatusSelector;
      MaterialButton btnTaskStatusSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskStatusSelector == null) {
        break missingId;
      }

      // Casting to LinearLayout fails with ClassCastException when the given view is another type.
      return new RowTaskStatusSelectorBinding((LinearLayout) rootView, btnTaskStatusSelector);
    }
    // With only one lookup in the block, reaching this line always means btnTaskStatusSelector was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
