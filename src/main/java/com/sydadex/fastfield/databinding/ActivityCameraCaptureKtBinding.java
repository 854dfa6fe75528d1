/*
 * Inflates activity_camera_capture_kt and finds its seven required child views by id, in a fixed
 * order, stopping at the first one that is missing. The one-argument inflate passes no parent, the
 * three-argument inflate attaches to the parent only on request, and both end in bind. bind does
 * every lookup inside a labeled block, so a missing view breaks out to code that throws with that
 * view's resource name. All fields are final and set once by the private constructor, so bind is
 * the only way to get a binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * Holds the views of activity_camera_capture_kt: the camera preview, the capture, done, flash and
 * camera selector buttons, and the last photo thumbnail with its count.
 */
public final class ActivityCameraCaptureKtBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnCameraCapture;

  @NonNull
  public final ImageButton btnCameraDone;

  @NonNull
  public final ImageButton btnCameraFlashControl;

  @NonNull
  public final ImageButton btnCameraSelector;

  @NonNull
  public final ImageView lastPhotoView;

  @NonNull
  public final TextView txtPhotoCount;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private, so only bind calls it, and only after each view has been found to be non-null.
   */
  private ActivityCameraCaptureKtBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCameraCapture, @NonNull ImageButton btnCameraDone,
      @NonNull ImageButton btnCameraFlashControl, @NonNull ImageButton btnCameraSelector,
      @NonNull ImageView lastPhotoView, @NonNull TextView txtPhotoCount,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.btnCameraCapture = btnCameraCapture;
    this.btnCameraDone = btnCameraDone;
    this.btnCameraFlashControl = btnCameraFlashControl;
    this.btnCameraSelector = btnCameraSelector;
    this.lastPhotoView = lastPhotoView;
    this.txtPhotoCount = txtPhotoCount;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraCaptureKtBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraCaptureKtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params; attachment is done explicitly when requested.
    View root = inflater.inflate(R.layout.activity_camera_capture_kt, parent, false);
    // attachToParent set to true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraCaptureKtBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // A break skips the return below, so the return runs only when all seven lookups succeed.
    missingId: {
      // Because the lookups run in this order, a layout lacking both the capture and done buttons
      // reports btn_camera_capture.
      id = R.id.btn_camera_capture;
      ImageButton btnCameraCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraCapture == null) {
        break missingId;
      }

      id = R.id.btn_camera_done;
      ImageButton btnCameraDone = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraDone == null) {
        break missingId;
      }

      id = R.id.btn_camera_flash_control;
      ImageButton btnCameraFlashControl = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraFlashControl == null) {
        break missingId;
      }

      id = R.id.btn_camera_selector;
      ImageButton btnCameraSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraSelector == null) {
        break missingId;
      }

      id = R.id.last_photo_view;
      ImageView lastPhotoView = ViewBindings.findChildViewById(rootView, id);
      if (lastPhotoView == null) {
        break missingId;
      }

      id = R.id.txt_photo_count;
      TextView txtPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPhotoCount == null) {
        break missingId;
      }

      id = R.id.view_finder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new ActivityCameraCaptureKtBinding((ConstraintLayout) rootView, btnCameraCapture,
          btnCameraDone, btnCameraFlashControl, btnCameraSelector, lastPhotoView, txtPhotoCount,
          viewFinder);
    }
    // getResourceName turns the int id into the "package:type/entry" form, such as
    // com.sydadex.fastfield:id/view_finder.
    String missingId = rootView.getResources().getResourceName(id);
    // With viewFinder missing, the message reads "Missing required view with ID:
    // com.sydadex.fastfield:id/view_finder".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
