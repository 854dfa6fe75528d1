/*
 * Wraps the activity_library_twopane layout, whose RelativeLayout root holds both the list's
 * fragment container and the detail frame with its tabs, plus the bottom navigation, as one
 * immutable set of references. The inflate overloads always inflate without attaching, add the
 * view to the parent themselves when asked, and then hand off to bind. bind looks up the seven
 * child views by id in a fixed order and builds the object only when every one is found; the first
 * one missing stops the search with a NullPointerException that names its resource.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

public final class ActivityLibraryTwopaneBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TabLayout activityLibraryDetailTabs;

  @NonNull
  public final TabItem inboxTabGroupTasks;

  @NonNull
  public final TabItem inboxTabMyTasks;

  @NonNull
  public final LinearLayoutCompat layoutTwoPane;

  @NonNull
  public final BottomNavigationView libraryBottomNavigation;

  @NonNull
  public final FrameLayout libraryDetailContainer;

  @NonNull
  public final FragmentContainerView libraryList;

  /**
   * Private, so the only way in is through bind, which has already checked that none of these
   * views is null.
   */
  private ActivityLibraryTwopaneBinding(@NonNull RelativeLayout rootView,
      @NonNull TabLayout activityLibraryDetailTabs, @NonNull TabItem inboxTabGroupTasks,
      @NonNull TabItem inboxTabMyTasks, @NonNull LinearLayoutCompat layoutTwoPane,
      @NonNull BottomNavigationView libraryBottomNavigation,
      @NonNull FrameLayout libraryDetailContainer, @NonNull FragmentContainerView libraryList) {
    this.rootView = rootView;
    this.activityLibraryDetailTabs = activityLibraryDetailTabs;
    this.inboxTabGroupTasks = inboxTabGroupTasks;
    this.inboxTabMyTasks = inboxTabMyTasks;
    this.layoutTwoPane = layoutTwoPane;
    this.libraryBottomNavigation = libraryBottomNavigation;
    this.libraryDetailContainer = libraryDetailContainer;
    this.libraryList = libraryList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLibraryTwopaneBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root comes back detached and its XML layout params are not
    // applied against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLibraryTwopaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards keeps the returned root the
    // inflated view itself; parent is dereferenced when attachToParent is true, so it must not be
    // null then.
    View root = inflater.inflate(R.layout.activity_library_twopane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root whether or not it was attached, so a layout missing an id fails
    // here too.
    return bind(root);
  }

  @NonNull
  public static ActivityLibraryTwopaneBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks to the shared error path with id still holding the resource it was
    // looking for; the end of the block is never reached normally, because its last statement
    // returns.
    missingId: {
      id = R.id.activity_library_detail_tabs;
      // findChildViewById searches below rootView and returns null when no descendant carries the
      // id.
      TabLayout activityLibraryDetailTabs = ViewBindings.findChildViewById(rootView, id);
      if (activityLibraryDetailTabs == null) {
        break missingId;
      }

      id = R.id.inbox_tab_group_tasks;
      TabItem inboxTabGroupTasks = ViewBindings.findChildViewById(rootView, id);
      if (inboxTabGroupTasks == null) {
        break missingId;
      }

      id = R.id.inbox_tab_my_tasks;
      TabItem inboxTabMyTasks = ViewBindings.findChildViewById(rootView, id);
      if (inboxTabMyTasks == null) {
        break missingId;
      }

      id = R.id.layout_two_pane;
      LinearLayoutCompat layoutTwoPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutTwoPane == null) {
        break missingId;
      }

      id = R.id.library_bottom_navigation;
      BottomNavigationView libraryBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (libraryBottomNavigation == null) {
        break missingId;
      }

      id = R.id.library_detail_container;
      FrameLayout libraryDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (libraryDetailContainer == null) {
        break missingId;
      }

      id = R.id.library_list;
      FragmentContainerView libraryList = ViewBindings.findChildViewById(rootView, id);
      if (libraryList == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new ActivityLibraryTwopaneBinding((RelativeLayout) rootView, activityLibraryDetailTabs,
          inboxTabGroupTasks, inboxTabMyTasks, layoutTwoPane, libraryBottomNavigation,
          libraryDetailContainer, libraryList);
    }
    // For example, if the tabs were absent, id still equals R.id.activity_library_detail_tabs, so
    // the message names that resource in the form package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
