/*
 * Inflates or wraps the row_library_group layout and holds its single required child, the
 * lblListHeader TextView. inflate builds the views detached, adds them to parent only when asked,
 * then calls bind, which throws if the header is missing.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lblListHeader;

  private RowLibraryGroupBinding(@NonNull LinearLayout rootView, @NonNull TextView lblListHeader) {
    this.rootView = rootView;
    this.lblListHeader = lblListHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLibraryGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the row rather than parent. parent, when given, still
    // supplies the root's layout params.
    View root = inflater.inflate(R.layout.row_library_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryGroupBinding bind(@NonNull View rootView) {
    // With only one child there is no labeled block. The id is checked directly, and a miss names
    // lblListHeader's resource in the exception.
    TextView lblListHeader = ViewBindings.findChildViewById(rootView, R.id.lblListHeader);
    if (lblListHeader == null) {
      String missingId = rootView.getResources().getResourceName(R.id.lblListHeader);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast runs only after the lookup succeeds, so the layout's top element must be a
    // LinearLayout.
    return new RowLibraryGroupBinding((LinearLayout) rootView, lblListHeader);
  }
}
