/*
 * Inflates or wraps the row_library_list_group layout and holds its one required child, the lvExp
 * ExpandableListView. inflate creates the views detached, attaches them to parent on request, and
 * delegates to bind, which throws when lvExp is absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryListGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExpandableListView lvExp;

  private RowLibraryListGroupBinding(@NonNull LinearLayout rootView,
      @NonNull ExpandableListView lvExp) {
    this.rootView = rootView;
    this.lvExp = lvExp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLibraryListGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryListGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_library_list_group, parent, false);
    // A true attachToParent needs a non-null parent, because this call dereferences it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryListGroupBinding bind(@NonNull View rootView) {
    // The assignment casts the result to ExpandableListView. A view with this id of another class
    // throws ClassCastException rather than returning null.
    ExpandableListView lvExp = ViewBindings.findChildViewById(rootView, R.id.lvExp);
    if (lvExp == null) {
      String missingId = rootView.getResources().getResourceName(R.id.lvExp);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout for this cast to succeed.
    return new RowLibraryListGroupBinding((LinearLayout) rootView, lvExp);
  }
}
