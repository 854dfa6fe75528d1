/*
 * Binds the video viewer layout, a LinearLayout holding one VideoView, to typed fields. The
 * inflate overloads create the layout and pass its root to bind. bind requires the VideoView and
 * exposes the root both through getRoot and as videoViewerLayout.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityVideoViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final VideoView videoViewer;

  @NonNull
  public final LinearLayout videoViewerLayout;

  private ActivityVideoViewerBinding(@NonNull LinearLayout rootView,
      @NonNull VideoView videoViewer, @NonNull LinearLayout videoViewerLayout) {
    this.rootView = rootView;
    this.videoViewer = videoViewer;
    this.videoViewerLayout = videoViewerLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in this call because attach true would return the parent instead of the
    // root; addView attaches it instead and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_video_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only lookup, so a failure here always reports the videoViewer id.
      id = R.id.videoViewer;
      VideoView videoViewer = ViewBindings.findChildViewById(rootView, id);
      if (videoViewer == null) {
        break missingId;
      }

      // The root is reused because findChildViewById searches only below the root; this field is
      // the same object getRoot returns.
      LinearLayout videoViewerLayout = (LinearLayout) rootView;

      return new ActivityVideoViewerBinding((LinearLayout) rootView, videoViewer,
          videoViewerLayout);
    }
    // Produces com.sydadex.fastfield:id/videoViewer in the message when the VideoView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
