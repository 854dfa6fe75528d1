/*
 * Exposes the bottom navigation and the fragment container of the activity_library_list layout as
 * final fields, and obtains instances by inflating that layout or by binding an existing view.
 * Each factory method ends in a ViewDataBinding helper keyed by R.layout.activity_library_list,
 * which picks the concrete class; overloads without a component substitute
 * DataBindingUtil.getDefaultComponent() and forward to the deprecated variants that take it as
 * Object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.R;

public abstract class ActivityLibraryListBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavigationView libraryBottomNavigation;

  @NonNull
  public final FragmentContainerView libraryList;

  /**
   * Receives views already resolved by a subclass and stores them once; the local field count goes
   * to the base class unchanged.
   */
  protected ActivityLibraryListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, BottomNavigationView libraryBottomNavigation,
      FragmentContainerView libraryList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.libraryBottomNavigation = libraryBottomNavigation;
    this.libraryList = libraryList;
  }

  @NonNull
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true the inflated tree becomes a child of root; otherwise root only
    // shapes the layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityLibraryListBinding>inflateInternal(inflater, R.layout.activity_library_list, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attach false returns the view unattached, and its top-level layout params
    // are not applied against a container.
    return ViewDataBinding.<ActivityLibraryListBinding>inflateInternal(inflater, R.layout.activity_library_list, null, false, component);
  }

  public static ActivityLibraryListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivityLibraryListBinding bind(@NonNull View view, @Nullable Object component) {
    // The helper returns a ViewDataBinding, so the result is cast; the layout id decides which
    // binding class is created for the view.
    return (ActivityLibraryListBinding)bind(component, view, R.layout.activity_library_list);
  }
}
