/*
 * Binds the signature capture layout: a ConstraintLayout root, also exposed as
 * signatureCaptureLayout, containing two image views and a GestureOverlayView signature pad. bind
 * finds imgSignatureBox and then imgSignatureCaptured, casts the root, and finally finds
 * signaturePad. Any absent child ends the sequence with a NullPointerException that names its ID.
 */
package com.sydadex.fastfield.databinding;

import android.gesture.GestureOverlayView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivitySignatureCaptureViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgSignatureBox;

  @NonNull
  public final ImageView imgSignatureCaptured;

  @NonNull
  public final ConstraintLayout signatureCaptureLayout;

  /**
   * GestureOverlayView is the platform's android.gesture class, so a different drawing view under
   * this ID fails the cast in bind unless it extends GestureOverlayView.
   */
  @NonNull
  public final GestureOverlayView signaturePad;

  private ActivitySignatureCaptureViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgSignatureBox, @NonNull ImageView imgSignatureCaptured,
      @NonNull ConstraintLayout signatureCaptureLayout, @NonNull GestureOverlayView signaturePad) {
    this.rootView = rootView;
    this.imgSignatureBox = imgSignatureBox;
    this.imgSignatureCaptured = imgSignatureCaptured;
    this.signatureCaptureLayout = signatureCaptureLayout;
    this.signaturePad = signaturePad;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignatureCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignatureCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens only in the step below, so attachToParent as true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_signature_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignatureCaptureViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The layout ID img_signature_box is underscored while the field is imgSignatureBox; the
      // other two child IDs here match their field names exactly.
      id = R.id.img_signature_box;
      ImageView imgSignatureBox = ViewBindings.findChildViewById(rootView, id);
      if (imgSignatureBox == null) {
        break missingId;
      }

      id = R.id.imgSignatureCaptured;
      ImageView imgSignatureCaptured = ViewBindings.findChildViewById(rootView, id);
      if (imgSignatureCaptured == null) {
        break missingId;
      }

      // The root cast sits between lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException after both image views are found but before signaturePad is searched,
      // and a missing pad is then never reported.
      ConstraintLayout signatureCaptureLayout = (ConstraintLayout) rootView;

      id = R.id.signaturePad;
      GestureOverlayView signaturePad = ViewBindings.findChildViewById(rootView, id);
      if (signaturePad == null) {
        break missingId;
      }

      return new ActivitySignatureCaptureViewBinding((ConstraintLayout) rootView, imgSignatureBox,
          imgSignatureCaptured, signatureCaptureLayout, signaturePad);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
