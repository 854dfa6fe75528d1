/*
 * Binds the user list layout, a ConstraintLayout holding a linear progress indicator and a
 * RecyclerView, to typed fields. The inflate overloads create the layout and hand its root to
 * bind. bind checks the indicator first and then the list, and builds the object only if both are
 * found; otherwise it throws with the first absent view's resource name.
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

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.R;

public final class ActivityUserListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressUserListLoad;

  /**
   * Only the RecyclerView itself is held; its adapter and layout manager are not part of the
   * binding.
   */
  @NonNull
  public final RecyclerView recyclerViewUserList;

  /**
   * Stores the arguments without checks; bind, the only caller, has already rejected null lookups.
   */
  private ActivityUserListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearProgressIndicator progressUserListLoad,
      @NonNull RecyclerView recyclerViewUserList) {
    this.rootView = rootView;
    this.progressUserListLoad = progressUserListLoad;
    this.recyclerViewUserList = recyclerViewUserList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a null parent, the inflater builds no layout params for the root; a given parent is
    // used only for those params, since attaching is done by addView.
    View root = inflater.inflate(R.layout.activity_user_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that was absent.
    missingId: {
      id = R.id.progressUserListLoad;
      LinearProgressIndicator progressUserListLoad = ViewBindings.findChildViewById(rootView, id);
      if (progressUserListLoad == null) {
        break missingId;
      }

      id = R.id.recyclerViewUserList;
      RecyclerView recyclerViewUserList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewUserList == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ActivityUserListBinding((ConstraintLayout) rootView, progressUserListLoad,
          recyclerViewUserList);
    }
    // For the list this yields com.sydadex.fastfield:id/recyclerViewUserList in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
