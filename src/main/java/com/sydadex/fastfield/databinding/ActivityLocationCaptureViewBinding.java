/*
 * Binds the activity_location_capture_view layout, a CoordinatorLayout with a bottom app bar, a
 * bottom navigation, a save button and a map fragment container. inflate inflates without
 * attaching, adds the view to the parent when asked, and passes the root to bind. bind resolves
 * four child views by id in a fixed order, and the fifth reference is the root itself; the first
 * child lookup that fails ends in a NullPointerException naming that id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivityLocationCaptureViewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activityLocationCaptureBottomBar;

  @NonNull
  public final BottomNavigationView activityLocationCaptureBottomNavigation;

  @NonNull
  public final FloatingActionButton fabLocationSave;

  @NonNull
  public final CoordinatorLayout layoutActivityLocationCreate;

  @NonNull
  public final FragmentContainerView mapLocation;

  /**
   * rootView and layoutActivityLocationCreate are two parameters but bind passes the same object
   * for both.
   */
  private ActivityLocationCaptureViewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activityLocationCaptureBottomBar,
      @NonNull BottomNavigationView activityLocationCaptureBottomNavigation,
      @NonNull FloatingActionButton fabLocationSave,
      @NonNull CoordinatorLayout layoutActivityLocationCreate,
      @NonNull FragmentContainerView mapLocation) {
    this.rootView = rootView;
    this.activityLocationCaptureBottomBar = activityLocationCaptureBottomBar;
    this.activityLocationCaptureBottomNavigation = activityLocationCaptureBottomNavigation;
    this.fabLocationSave = fabLocationSave;
    this.layoutActivityLocationCreate = layoutActivityLocationCreate;
    this.mapLocation = mapLocation;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the view is added to parent by hand, so parent must not be null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_location_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationCaptureViewBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.activity_location_capture_bottom_bar;
      // The lookups run in a fixed order, so with several views missing, the message names the
      // first one here.
      BottomAppBar activityLocationCaptureBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activityLocationCaptureBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_location_capture_bottom_navigation;
      BottomNavigationView activityLocationCaptureBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activityLocationCaptureBottomNavigation == null) {
        break missingId;
      }

      id = R.id.fab_location_save;
      FloatingActionButton fabLocationSave = ViewBindings.findChildViewById(rootView, id);
      if (fabLocationSave == null) {
        break missingId;
      }

      // The root itself carries this id, so it is cast from rootView with no lookup and can never
      // be reported missing; the field and getRoot() return the same view.
      CoordinatorLayout layoutActivityLocationCreate = (CoordinatorLayout) rootView;

      id = R.id.map_location;
      FragmentContainerView mapLocation = ViewBindings.findChildViewById(rootView, id);
      if (mapLocation == null) {
        break missingId;
      }

      // rootView appears twice in effect, once as the root and once through
      // layoutActivityLocationCreate, and both casts require a CoordinatorLayout root.
      return new ActivityLocationCaptureViewBinding((CoordinatorLayout) rootView,
          activityLocationCaptureBottomBar, activityLocationCaptureBottomNavigation,
          fabLocationSave, layoutActivityLocationCreate, mapLocation);
    }
    // For example, a missing map container leaves id at R.id.map_location, which the message turns
    // into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
