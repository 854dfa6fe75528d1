/*
 * Binds the multi-item sub-form list screen: a CoordinatorLayout root with a bottom app bar, a
 * bottom navigation, a floating action button and a ListView. The inflate overloads create the
 * tree and pass its root to bind. bind finds the four children by id, uses the root itself as
 * layoutSubformStart, and builds the binding only when all of them are present. A layout lacking
 * any child stops binding with a NullPointerException that names it.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivitySubFormMultiListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activitySubFormMultiListBottomBar;

  @NonNull
  public final BottomNavigationView activitySubFormMultiListBottomNavigation;

  @NonNull
  public final FloatingActionButton fabSubFormMultiListAddInstance;

  @NonNull
  public final CoordinatorLayout layoutSubformStart;

  @NonNull
  public final ListView listSubFormMultiItems;

  private ActivitySubFormMultiListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activitySubFormMultiListBottomBar,
      @NonNull BottomNavigationView activitySubFormMultiListBottomNavigation,
      @NonNull FloatingActionButton fabSubFormMultiListAddInstance,
      @NonNull CoordinatorLayout layoutSubformStart, @NonNull ListView listSubFormMultiItems) {
    this.rootView = rootView;
    this.activitySubFormMultiListBottomBar = activitySubFormMultiListBottomBar;
    this.activitySubFormMultiListBottomNavigation = activitySubFormMultiListBottomNavigation;
    this.fabSubFormMultiListAddInstance = fabSubFormMultiListAddInstance;
    this.layoutSubformStart = layoutSubformStart;
    this.listSubFormMultiItems = listSubFormMultiItems;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubFormMultiListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubFormMultiListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with a parent and false yields layout parameters suited to that parent while
    // leaving the root detached until the explicit addView below.
    View root = inflater.inflate(R.layout.activity_sub_form_multi_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubFormMultiListBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // If both the bottom bar and the list are missing, the bottom bar's id is reported, because id
    // is reassigned only after the previous lookup succeeds.
    missingId: {
      id = R.id.activity_sub_form_multi_list_bottom_bar;
      BottomAppBar activitySubFormMultiListBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormMultiListBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_sub_form_multi_list_bottom_navigation;
      // Each result is assigned to its declared widget type, so a view with the right id but
      // another class throws ClassCastException instead of reaching the null check.
      BottomNavigationView activitySubFormMultiListBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormMultiListBottomNavigation == null) {
        break missingId;
      }

      id = R.id.fab_sub_form_multi_list_add_instance;
      FloatingActionButton fabSubFormMultiListAddInstance = ViewBindings.findChildViewById(rootView, id);
      if (fabSubFormMultiListAddInstance == null) {
        break missingId;
      }

      // No search is made for layoutSubformStart because it is the root, so a root of any other
      // class throws ClassCastException here.
      CoordinatorLayout layoutSubformStart = (CoordinatorLayout) rootView;

      id = R.id.listSubFormMultiItems;
      ListView listSubFormMultiItems = ViewBindings.findChildViewById(rootView, id);
      if (listSubFormMultiItems == null) {
        break missingId;
      }

      // Every field is non-null when this line runs, which is what the NonNull annotations on the
      // fields rely on.
      return new ActivitySubFormMultiListBinding((CoordinatorLayout) rootView,
          activitySubFormMultiListBottomBar, activitySubFormMultiListBottomNavigation,
          fabSubFormMultiListAddInstance, layoutSubformStart, listSubFormMultiItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
