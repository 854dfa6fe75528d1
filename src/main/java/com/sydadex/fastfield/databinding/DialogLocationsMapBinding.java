/*
 * Wraps the locations-map dialog layout, whose binding holds only its ConstraintLayout root. Both
 * inflate overloads pass the inflated root to bind, which has no child views to look up.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.sydadex.fastfield.R;

/**
 * Layout for the locations map dialog
 * Container layout root view only
 */
public final class DialogLocationsMapBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final ConstraintLayout rootView;

  /**
   * Private so that instances come only from bind, which rejects a null root.
   */
  private DialogLocationsMapBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLocationsMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocationsMapBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_locations_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocationsMapBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would touch rootView. Without this check, a null root
    // would pass the cast and yield a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws if the layout root is not a ConstraintLayout.
    return new DialogLocationsMapBinding((ConstraintLayout) rootView);
  }
}
