/*
 * Binds the row_user_list layout: an icon and two text views inside a ConstraintLayout root. bind
 * looks up the icon, then the email text, then the name text, and stops at the first one missing.
 * rowUserList is not searched for; it is the root itself, so rowUserList and getRoot return the
 * same object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowUserListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgUserListIcon;

  /**
   * Same object as rootView, obtained by casting the root rather than by searching its children.
   */
  @NonNull
  public final ConstraintLayout rowUserList;

  @NonNull
  public final TextView txtUserListEmail;

  @NonNull
  public final TextView txtUserListName;

  private RowUserListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgUserListIcon, @NonNull ConstraintLayout rowUserList,
      @NonNull TextView txtUserListEmail, @NonNull TextView txtUserListName) {
    this.rootView = rootView;
    this.imgUserListIcon = imgUserListIcon;
    this.rowUserList = rowUserList;
    this.txtUserListEmail = txtUserListEmail;
    this.txtUserListName = txtUserListName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowUserListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowUserListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is the row and not parent. Attaching
    // afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.row_user_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowUserListBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.imgUserListIcon;
      ImageView imgUserListIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgUserListIcon == null) {
        break missingId;
      }

      // Cast rather than searched, because findChildViewById looks only below rootView. The cast
      // fails with ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout rowUserList = (ConstraintLayout) rootView;

      id = R.id.txtUserListEmail;
      TextView txtUserListEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtUserListEmail == null) {
        break missingId;
      }

      id = R.id.txtUserListName;
      TextView txtUserListName = ViewBindings.findChildViewById(rootView, id);
      if (txtUserListName == null) {
        break missingId;
      }

      return new RowUserListBinding((ConstraintLayout) rootView, imgUserListIcon, rowUserList,
          txtUserListEmail, txtUserListName);
    }
    // id here is always one of the three child ids looked up above and never the root's, since the
    // root is not searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
