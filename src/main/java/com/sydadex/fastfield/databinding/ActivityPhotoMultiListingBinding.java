/*
 * Binds the multi-item listing layout, exposing its LinearLayout root and the ListView inside it.
 * The inflate overloads build the tree and pass it to bind. bind casts the root and finds the
 * list, then either returns the binding or throws with the list's ID. layoutPhotoMultiListing and
 * rootView refer to the same object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoMultiListingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutPhotoMultiListing;

  @NonNull
  public final ListView listPhotoMultiItems;

  private ActivityPhotoMultiListingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutPhotoMultiListing, @NonNull ListView listPhotoMultiItems) {
    this.rootView = rootView;
    this.layoutPhotoMultiListing = layoutPhotoMultiListing;
    this.listPhotoMultiItems = listPhotoMultiItems;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoMultiListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoMultiListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach and the view is added afterwards, so a true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_photo_multi_listing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoMultiListingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The root cast comes before any lookup, so a root of the wrong type fails with
      // ClassCastException before the list is searched, while id is still unset.
      LinearLayout layoutPhotoMultiListing = (LinearLayout) rootView;

      id = R.id.listPhotoMultiItems;
      ListView listPhotoMultiItems = ViewBindings.findChildViewById(rootView, id);
      // Only the list lookup can send control to the throw, so any reported ID is always
      // R.id.listPhotoMultiItems.
      if (listPhotoMultiItems == null) {
        break missingId;
      }

      return new ActivityPhotoMultiListingBinding((LinearLayout) rootView, layoutPhotoMultiListing,
          listPhotoMultiItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
