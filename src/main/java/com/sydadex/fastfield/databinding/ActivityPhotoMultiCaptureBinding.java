/*
 * Binds a layout whose only exposed view is its LinearLayout root, stored twice, as rootView and
 * as photoMultiCaptureLayout. With no child lookups, bind cannot report a missing ID; its only
 * failures are a null root and a root of another type.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sydadex.fastfield.R;

public final class ActivityPhotoMultiCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout photoMultiCaptureLayout;

  private ActivityPhotoMultiCaptureBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout photoMultiCaptureLayout) {
    this.rootView = rootView;
    this.photoMultiCaptureLayout = photoMultiCaptureLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoMultiCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoMultiCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_photo_multi_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoMultiCaptureBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check is what stops a null root from producing
    // a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    LinearLayout photoMultiCaptureLayout = (LinearLayout) rootView;

    return new ActivityPhotoMultiCaptureBinding((LinearLayout) rootView, photoMultiCaptureLayout);
  }
}
