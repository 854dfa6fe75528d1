/*
 * Wraps the photo capture layout so callers reach its image view through a typed field instead of
 * repeated lookups. Either inflate overload builds the view tree and passes it to bind. bind finds
 * the required child, checks that it exists and stores it beside the root. The LinearLayout root
 * is also exposed as photoCaptureLayout, so both fields hold the same object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoCaptureViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgPhotoCaptured;

  @NonNull
  public final LinearLayout photoCaptureLayout;

  private ActivityPhotoCaptureViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgPhotoCaptured, @NonNull LinearLayout photoCaptureLayout) {
    this.rootView = rootView;
    this.imgPhotoCaptured = imgPhotoCaptured;
    this.photoCaptureLayout = photoCaptureLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent only for layout parameters and never attaches; attaching happens
   * separately below, so parent must be non-null whenever attachToParent is true, or addView
   * throws a NullPointerException.
   */
  @NonNull
  public static ActivityPhotoCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_photo_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoCaptureViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out of this block with id still holding the missing view's ID, which
    // the statements after the block turn into a resource name for the exception.
    missingId: {
      id = R.id.imgPhotoCaptured;
      ImageView imgPhotoCaptured = ViewBindings.findChildViewById(rootView, id);
      if (imgPhotoCaptured == null) {
        break missingId;
      }

      // Casting throws ClassCastException if the root is not a LinearLayout.
      LinearLayout photoCaptureLayout = (LinearLayout) rootView;

      return new ActivityPhotoCaptureViewBinding((LinearLayout) rootView, imgPhotoCaptured,
          photoCaptureLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
