/*
 * Binds the activity_list_picker_filter layout, a LinearLayout holding a text input and a list,
 * into one object with direct references to both. inflate inflates without attaching, adds the
 * view to the parent when asked, and then calls bind, which looks up the input first and then the
 * list; the first lookup that returns null ends in a NullPointerException naming that id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityListPickerFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputSearch;

  @NonNull
  public final ListView listView;

  /**
   * Private, so instances come only from bind once both views are known to be present.
   */
  private ActivityListPickerFilterBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputSearch, @NonNull ListView listView) {
    this.rootView = rootView;
    this.inputSearch = inputSearch;
    this.listView = listView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListPickerFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListPickerFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand when attachToParent is true, so parent must not be null
    // in that case.
    View root = inflater.inflate(R.layout.activity_list_picker_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListPickerFilterBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.inputSearch;
      // Looked up first, so if both views were missing the message names inputSearch.
      EditText inputSearch = ViewBindings.findChildViewById(rootView, id);
      if (inputSearch == null) {
        break missingId;
      }

      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ActivityListPickerFilterBinding((LinearLayout) rootView, inputSearch, listView);
    }
    // id holds the resource of the lookup that failed, for example R.id.list_view when only the
    // list is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
