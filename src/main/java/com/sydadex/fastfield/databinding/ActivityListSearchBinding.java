/*
 * Binds the activity_list_search layout, a LinearLayout holding a list and an AppCompat
 * SearchView, into one object with a reference to each. inflate inflates without attaching, adds
 * the view to the parent itself when asked, and delegates to bind, which finds the list and then
 * the search view by id and fails on the first one missing with a NullPointerException naming it.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityListSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listRemoteView;

  @NonNull
  public final SearchView listSearch;

  /**
   * Private, so only bind creates instances, after checking both views are present.
   */
  private ActivityListSearchBinding(@NonNull LinearLayout rootView,
      @NonNull ListView listRemoteView, @NonNull SearchView listSearch) {
    this.rootView = rootView;
    this.listRemoteView = listRemoteView;
    this.listSearch = listSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here and the view is added afterwards, so parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_list_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListSearchBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.list_remote_view;
      // Checked first; if both views were missing the message would name list_remote_view.
      ListView listRemoteView = ViewBindings.findChildViewById(rootView, id);
      if (listRemoteView == null) {
        break missingId;
      }

      id = R.id.list_search;
      // The field type is the AppCompat SearchView, so the layout must use that class for this id
      // or the assignment fails with ClassCastException.
      SearchView listSearch = ViewBindings.findChildViewById(rootView, id);
      if (listSearch == null) {
        break missingId;
      }

      // The cast requires the root of the layout to be a LinearLayout.
      return new ActivityListSearchBinding((LinearLayout) rootView, listRemoteView, listSearch);
    }
    // id still holds the resource of the failed lookup, which the message turns into a readable
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
