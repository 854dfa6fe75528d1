/*
 * Gives typed access to the form screen's layout, rooted in a CoordinatorLayout whose tree holds a
 * nested scroll view, a linear layout, a bottom navigation view, a bottom app bar and two floating
 * action buttons. Both inflate overloads pass the inflated root to bind, which resolves six
 * children by ID in a fixed order and builds the wrapper, or throws on the first one not found.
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
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivityFormBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView activityFormBottomNavigation;

  @NonNull
  public final BottomAppBar activityMainBottomBar;

  @NonNull
  public final FloatingActionButton fabFormSubmit;

  @NonNull
  public final ExtendedFloatingActionButton fabFormTaskInfo;

  @NonNull
  public final CoordinatorLayout layoutActivityForm;

  @NonNull
  public final LinearLayout layoutFormActivity;

  @NonNull
  public final NestedScrollView scrollViewFormActivity;

  private ActivityFormBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView activityFormBottomNavigation,
      @NonNull BottomAppBar activityMainBottomBar, @NonNull FloatingActionButton fabFormSubmit,
      @NonNull ExtendedFloatingActionButton fabFormTaskInfo,
      @NonNull CoordinatorLayout layoutActivityForm, @NonNull LinearLayout layoutFormActivity,
      @NonNull NestedScrollView scrollViewFormActivity) {
    this.rootView = rootView;
    this.activityFormBottomNavigation = activityFormBottomNavigation;
    this.activityMainBottomBar = activityMainBottomBar;
    this.fabFormSubmit = fabFormSubmit;
    this.fabFormTaskInfo = fabFormTaskInfo;
    this.layoutActivityForm = layoutActivityForm;
    this.layoutFormActivity = layoutFormActivity;
    this.scrollViewFormActivity = scrollViewFormActivity;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so that its own root comes back for bind; with
    // attachToParent true the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFormBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so when a lookup returns null the break carries that
    // ID to the error message; this order decides which view is reported when several are absent.
    missingId: {
      id = R.id.activity_form_bottom_navigation;
      BottomNavigationView activityFormBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activityFormBottomNavigation == null) {
        break missingId;
      }

      id = R.id.activity_main_bottom_bar;
      BottomAppBar activityMainBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activityMainBottomBar == null) {
        break missingId;
      }

      id = R.id.fab_form_submit;
      FloatingActionButton fabFormSubmit = ViewBindings.findChildViewById(rootView, id);
      if (fabFormSubmit == null) {
        break missingId;
      }

      id = R.id.fab_form_task_info;
      ExtendedFloatingActionButton fabFormTaskInfo = ViewBindings.findChildViewById(rootView, id);
      if (fabFormTaskInfo == null) {
        break missingId;
      }

      // layoutActivityForm is the root itself rather than a child lookup, so it is the same object
      // as rootView and cannot reach the missing-ID path; the cast throws ClassCastException if
      // the root is not a CoordinatorLayout.
      CoordinatorLayout layoutActivityForm = (CoordinatorLayout) rootView;

      id = R.id.layoutFormActivity;
      LinearLayout layoutFormActivity = ViewBindings.findChildViewById(rootView, id);
      if (layoutFormActivity == null) {
        break missingId;
      }

      id = R.id.scrollViewFormActivity;
      NestedScrollView scrollViewFormActivity = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewFormActivity == null) {
        break missingId;
      }

      // rootView is passed both as the root and, through layoutActivityForm, as a named field, so
      // getRoot() and layoutActivityForm return the same view.
      return new ActivityFormBinding((CoordinatorLayout) rootView, activityFormBottomNavigation,
          activityMainBottomBar, fabFormSubmit, fabFormTaskInfo, layoutActivityForm,
          layoutFormActivity, scrollViewFormActivity);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/name form so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
