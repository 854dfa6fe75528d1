/*
 * Holds typed references to the tab bar, its two tab items, the bottom navigation and the content
 * frame of the activity_library_detail layout, and creates instances either by inflating that
 * layout or by binding a view that is already inflated. Every factory method ends in a
 * ViewDataBinding helper, inflateInternal or bind, keyed by R.layout.activity_library_detail, so
 * the helper, not this class, chooses and builds the concrete object. The overloads without a
 * component pass DataBindingUtil.getDefaultComponent() and forward to the deprecated variants that
 * take the component as Object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

public abstract class ActivityLibraryDetailBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout activityLibraryDetailTabs;

  @NonNull
  public final TabItem inboxTabGroupTasks;

  @NonNull
  public final TabItem inboxTabMyTasks;

  @NonNull
  public final BottomNavigationView libraryDetailBottomNavigation;

  @NonNull
  public final FrameLayout libraryDetailContainer;

  /**
   * Protected, so only a subclass builds it; the views arrive already resolved and are stored once
   * in final fields, while _localFieldCount tells the base class how many observed fields to
   * track.
   */
  protected ActivityLibraryDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout activityLibraryDetailTabs, TabItem inboxTabGroupTasks, TabItem inboxTabMyTasks,
      BottomNavigationView libraryDetailBottomNavigation, FrameLayout libraryDetailContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activityLibraryDetailTabs = activityLibraryDetailTabs;
    this.inboxTabGroupTasks = inboxTabGroupTasks;
    this.inboxTabMyTasks = inboxTabMyTasks;
    this.libraryDetailBottomNavigation = libraryDetailBottomNavigation;
    this.libraryDetailContainer = libraryDetailContainer;
  }

  @NonNull
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated tree is added to root; with it false, root only supplies
    // layout params for the top view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id drives the helper, so a wrong id here would inflate and bind a different
    // layout under this type.
    return ViewDataBinding.<ActivityLibraryDetailBinding>inflateInternal(inflater, R.layout.activity_library_detail, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parent is null and attach is false, so the view comes back detached and the XML layout
    // params of its top element are not resolved against any container.
    return ViewDataBinding.<ActivityLibraryDetailBinding>inflateInternal(inflater, R.layout.activity_library_detail, null, false, component);
  }

  public static ActivityLibraryDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivityLibraryDetailBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the helper returns the base ViewDataBinding; the layout id tells
    // it which binding class to create for this view.
    return (ActivityLibraryDetailBinding)bind(component, view, R.layout.activity_library_detail);
  }
}
