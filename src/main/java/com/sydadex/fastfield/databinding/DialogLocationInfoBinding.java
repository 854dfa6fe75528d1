/*
 * Binds the location-info dialog layout, which holds a single ListView under a ConstraintLayout
 * root. Both inflate overloads pass the inflated tree to bind. bind looks the list up by id and
 * either wraps it or throws a NullPointerException naming the missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * Layout for the location info dialog
 * Listview only
 */
public final class DialogLocationInfoBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final ConstraintLayout rootView;

  /** List of location info items */
  @NonNull public final ListView listViewLocationInfo;

  /**
   * Only bind calls this, after confirming the list view exists, so listViewLocationInfo is never
   * null.
   */
  private DialogLocationInfoBinding(@NonNull ConstraintLayout rootView,
                                    @NonNull ListView listViewLocationInfo) {
    this.rootView = rootView;
    this.listViewLocationInfo = listViewLocationInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLocationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocationInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
    // Inflates without attaching so that the parent's layout parameters apply to the root while
    // attaching is decided below. A true flag with a null parent calls addView on null.
    View root = inflater.inflate(R.layout.dialog_location_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocationInfoBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives a single exit for a failed lookup, with id still naming the view
    // that was looked for.
    missingId: {
      id = R.id.list_view_location_info;
      ListView listViewLocationInfo = ViewBindings.findChildViewById(rootView, id);
      if (listViewLocationInfo == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root and throws a ClassCastException if the layout's
      // root is of another type.
      return new DialogLocationInfoBinding((ConstraintLayout) rootView, listViewLocationInfo);
    }
    // Reached only when the list view was not found; converts the id to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
