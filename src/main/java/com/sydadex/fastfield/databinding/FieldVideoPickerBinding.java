/*
 * Binds the field_video_picker layout, holding its ConstraintLayout root, an image button and a
 * text view. inflate creates the root and optionally attaches it before bind looks up both
 * children by id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldVideoPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton videoPicker;

  @NonNull
  public final TextView videoValue;

  private FieldVideoPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton videoPicker, @NonNull TextView videoValue) {
    this.rootView = rootView;
    this.videoPicker = videoPicker;
    this.videoValue = videoValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldVideoPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the full overload with parent null and attachToParent false; attachToParent must be
    // false whenever parent is null.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldVideoPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent for layout params only; the flag below decides attachment.
    View root = inflater.inflate(R.layout.field_video_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldVideoPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // videoPicker is checked before videoValue, so it is named when both are missing.
    missingId: {
      id = R.id.videoPicker;
      ImageButton videoPicker = ViewBindings.findChildViewById(rootView, id);
      if (videoPicker == null) {
        break missingId;
      }

      id = R.id.videoValue;
      TextView videoValue = ViewBindings.findChildViewById(rootView, id);
      if (videoValue == null) {
        break missingId;
      }

      // The cast means bind rejects any root that is not a ConstraintLayout, with
      // ClassCastException.
      return new FieldVideoPickerBinding((ConstraintLayout) rootView, videoPicker, videoValue);
    }
    // The break leaves id at the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
