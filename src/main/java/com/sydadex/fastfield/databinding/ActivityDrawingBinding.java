/*
 * Declares the typed handle for the drawing screen's data-bound layout: the bottom navigation,
 * drawing view, pan-zoom stack and image view as fields, plus a bindable DrawingViewModel slot. A
 * subclass supplies setViewmodel and the binding logic. Every inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.activity_drawing, and the forms that take
 * no component fill it from DataBindingUtil.getDefaultComponent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;
import com.sydadex.fastfield.views.PanZoomView;

public abstract class ActivityDrawingBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final DrawingView drawView;

  @NonNull
  public final PanZoomView imageStack;

  @NonNull
  public final AppCompatImageView imageView;

  /**
   * Holds the viewmodel that the subclass's setViewmodel stores; getViewmodel returns it and
   * yields null until one is set.
   */
  @Bindable
  protected DrawingViewModel mViewmodel;

  /**
   * _localFieldCount tells the base class how many observable slots to track for this binding; the
   * view fields are fixed here and never reassigned.
   */
  protected ActivityDrawingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BottomNavigationView bottomNavigation, DrawingView drawView, PanZoomView imageStack,
      AppCompatImageView imageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomNavigation = bottomNavigation;
    this.drawView = drawView;
    this.imageStack = imageStack;
    this.imageView = imageView;
  }

  public abstract void setViewmodel(@Nullable DrawingViewModel viewmodel);

  @Nullable
  public DrawingViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplying the default component makes this overload behave like the deprecated one called
    // with DataBindingUtil.getDefaultComponent().
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityDrawingBinding>inflateInternal(inflater, R.layout.activity_drawing, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and attachToRoot false, the root is left detached for the caller to place.
    return ViewDataBinding.<ActivityDrawingBinding>inflateInternal(inflater, R.layout.activity_drawing, null, false, component);
  }

  @NonNull
  public static ActivityDrawingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDrawingBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind picks the binding class from the layout ID given here, and its result is cast
    // to this type.
    return (ActivityDrawingBinding)bind(component, view, R.layout.activity_drawing);
  }
}
