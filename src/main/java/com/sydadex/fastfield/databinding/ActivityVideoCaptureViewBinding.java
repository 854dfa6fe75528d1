/*
 * Binds the video capture layout, a LinearLayout holding an image button and a text view, to typed
 * fields. The inflate overloads create the layout and pass its root to bind. bind requires both
 * children and exposes the root twice: through getRoot and as videoCaptureLayout. If a child is
 * absent, it throws with that view's resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityVideoCaptureViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageButton, so a view of another class under this id fails in bind with a
   * ClassCastException rather than a missing-view error.
   */
  @NonNull
  public final ImageButton imgVideoCaptured;

  @NonNull
  public final TextView txtVideoCaptured;

  @NonNull
  public final LinearLayout videoCaptureLayout;

  private ActivityVideoCaptureViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton imgVideoCaptured, @NonNull TextView txtVideoCaptured,
      @NonNull LinearLayout videoCaptureLayout) {
    this.rootView = rootView;
    this.imgVideoCaptured = imgVideoCaptured;
    this.txtVideoCaptured = txtVideoCaptured;
    this.videoCaptureLayout = videoCaptureLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in this call because attach true would return the parent instead of the
    // root; a true attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_video_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCaptureViewBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so on a break it names the first absent child, checked in the
    // order image button, then text.
    missingId: {
      id = R.id.imgVideoCaptured;
      ImageButton imgVideoCaptured = ViewBindings.findChildViewById(rootView, id);
      if (imgVideoCaptured == null) {
        break missingId;
      }

      id = R.id.txt_video_captured;
      TextView txtVideoCaptured = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoCaptured == null) {
        break missingId;
      }

      // The root is reused here because findChildViewById never matches the root itself; this
      // field and getRoot return the same LinearLayout.
      LinearLayout videoCaptureLayout = (LinearLayout) rootView;

      return new ActivityVideoCaptureViewBinding((LinearLayout) rootView, imgVideoCaptured,
          txtVideoCaptured, videoCaptureLayout);
    }
    // Produces a name such as com.sydadex.fastfield:id/txt_video_captured for the text view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
