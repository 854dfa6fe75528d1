/*
 * Binds the photo zoom layout: a LinearLayout root, also exposed as photoZoomLayout, that holds a
 * WebView named photoViewer. Inflation hands the tree to bind, which requires the WebView and
 * throws a NullPointerException carrying its resource name when it is absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoZoomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView photoViewer;

  @NonNull
  public final LinearLayout photoZoomLayout;

  private ActivityPhotoZoomBinding(@NonNull LinearLayout rootView, @NonNull WebView photoViewer,
      @NonNull LinearLayout photoZoomLayout) {
    this.rootView = rootView;
    this.photoViewer = photoViewer;
    this.photoZoomLayout = photoZoomLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoZoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the step below, so passing attachToParent as true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_photo_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoZoomBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.photoViewer;
      // A view with this ID that is not a WebView throws ClassCastException at this assignment
      // instead of being treated as missing.
      WebView photoViewer = ViewBindings.findChildViewById(rootView, id);
      if (photoViewer == null) {
        break missingId;
      }

      // The root is cast only after the WebView is found, so a wrong root type surfaces only once
      // the child lookup has already succeeded.
      LinearLayout photoZoomLayout = (LinearLayout) rootView;

      return new ActivityPhotoZoomBinding((LinearLayout) rootView, photoViewer, photoZoomLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
