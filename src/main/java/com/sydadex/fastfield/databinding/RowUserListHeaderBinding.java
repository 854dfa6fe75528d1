/*
 * Binds the row_user_list_header layout, a ConstraintLayout root holding one required text view.
 * bind casts the root into rowUserListHeader, then finds txtUserListGroup by id and throws if it
 * is absent. rowUserListHeader and getRoot give the same object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowUserListHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout rowUserListHeader;

  @NonNull
  public final TextView txtUserListGroup;

  private RowUserListHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout rowUserListHeader, @NonNull TextView txtUserListGroup) {
    this.rootView = rootView;
    this.rowUserListHeader = rowUserListHeader;
    this.txtUserListGroup = txtUserListGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowUserListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowUserListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the header row itself. If attachToParent is true
    // and parent is null, the call fails at addView.
    View root = inflater.inflate(R.layout.row_user_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowUserListHeaderBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of the wrong type fails with ClassCastException
      // before the missing-view check is reached.
      ConstraintLayout rowUserListHeader = (ConstraintLayout) rootView;

      id = R.id.txtUserListGroup;
      TextView txtUserListGroup = ViewBindings.findChildViewById(rootView, id);
      if (txtUserListGroup == null) {
        break missingId;
      }

      return new RowUserListHeaderBinding((ConstraintLayout) rootView, rowUserListHeader,
          txtUserListGroup);
    }
    // Only txtUserListGroup can be missing at this point, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
