/*
 * Gives typed access to the sub-form screen, whose CoordinatorLayout root holds a bottom app bar,
 * a bottom navigation, a floating action button and a scroll view alongside a LinearLayout. Both
 * inflate overloads produce the root view and route it through bind. bind locates the five child
 * views by id, reuses the root for layoutActivitySubForm, and assembles the binding only once
 * every lookup succeeds. Any missing child ends binding with a NullPointerException that names its
 * resource.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivitySubFormBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activitySubFormBottomBar;

  @NonNull
  public final BottomNavigationView activitySubFormBottomNavigation;

  @NonNull
  public final FloatingActionButton fabSubFormAddInstance;

  @NonNull
  public final CoordinatorLayout layoutActivitySubForm;

  @NonNull
  public final LinearLayout layoutSubForm;

  @NonNull
  public final NestedScrollView scrollViewSubForm;

  private ActivitySubFormBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activitySubFormBottomBar,
      @NonNull BottomNavigationView activitySubFormBottomNavigation,
      @NonNull FloatingActionButton fabSubFormAddInstance,
      @NonNull CoordinatorLayout layoutActivitySubForm, @NonNull LinearLayout layoutSubForm,
      @NonNull NestedScrollView scrollViewSubForm) {
    this.rootView = rootView;
    this.activitySubFormBottomBar = activitySubFormBottomBar;
    this.activitySubFormBottomNavigation = activitySubFormBottomNavigation;
    this.fabSubFormAddInstance = fabSubFormAddInstance;
    this.layoutActivitySubForm = layoutActivitySubForm;
    this.layoutSubForm = layoutSubForm;
    this.scrollViewSubForm = scrollViewSubForm;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the root while still using parent to build its
    // layout parameters; with the one-argument overload parent is null and nothing is attached.
    View root = inflater.inflate(R.layout.activity_sub_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubFormBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // id is assigned just before each search, so when any search yields null the break carries
    // that id to the error path below and no later lookups run.
    missingId: {
      id = R.id.activity_sub_form_bottom_bar;
      BottomAppBar activitySubFormBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_sub_form_bottom_navigation;
      // findChildViewById searches below rootView and the result is assigned as the declared type,
      // so a view with this id but another class fails with ClassCastException rather than
      // returning null.
      BottomNavigationView activitySubFormBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormBottomNavigation == null) {
        break missingId;
      }

      id = R.id.fab_sub_form_add_instance;
      FloatingActionButton fabSubFormAddInstance = ViewBindings.findChildViewById(rootView, id);
      if (fabSubFormAddInstance == null) {
        break missingId;
      }

      // The coordinator root doubles as layoutActivitySubForm, so it is cast rather than looked
      // up; getRoot returns the same object.
      CoordinatorLayout layoutActivitySubForm = (CoordinatorLayout) rootView;

      id = R.id.layoutSubForm;
      LinearLayout layoutSubForm = ViewBindings.findChildViewById(rootView, id);
      if (layoutSubForm == null) {
        break missingId;
      }

      id = R.id.scrollViewSubForm;
      NestedScrollView scrollViewSubForm = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewSubForm == null) {
        break missingId;
      }

      return new ActivitySubFormBinding((CoordinatorLayout) rootView, activitySubFormBottomBar,
          activitySubFormBottomNavigation, fabSubFormAddInstance, layoutActivitySubForm,
          layoutSubForm, scrollViewSubForm);
    }
    // Reached only through a break; for example, a layout lacking fab_sub_form_add_instance
    // reports that name, since the two bottom-bar lookups before it succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
