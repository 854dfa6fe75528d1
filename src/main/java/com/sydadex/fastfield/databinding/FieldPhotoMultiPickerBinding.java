/*
 * Binds the field_photo_multi_picker layout: two ImageButtons, photoAdd and photoEdit, and a
 * TextView photoCount, all inside a ConstraintLayout root. bind looks them up in the order
 * photoAdd, photoCount, photoEdit and builds the holder only when all three resolve. Otherwise it
 * throws, naming the first ID it could not find.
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

public final class FieldPhotoMultiPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton photoAdd;

  @NonNull
  public final TextView photoCount;

  @NonNull
  public final ImageButton photoEdit;

  private FieldPhotoMultiPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton photoAdd, @NonNull TextView photoCount, @NonNull ImageButton photoEdit) {
    this.rootView = rootView;
    this.photoAdd = photoAdd;
    this.photoCount = photoCount;
    this.photoEdit = photoEdit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldPhotoMultiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldPhotoMultiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_photo_multi_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the freshly inflated view whether or not it was attached, so a missing child
    // surfaces here after any addView has already happened.
    return bind(root);
  }

  @NonNull
  public static FieldPhotoMultiPickerBinding bind(@NonNull View rootView) {
    int id;
    // Worked case: photoAdd is found and photoCount is missing. id is left as R.id.photoCount at
    // the break, photoEdit is never searched, and the message reads Missing required view with ID:
    // followed by the photoCount resource name.
    missingId: {
      id = R.id.photoAdd;
      ImageButton photoAdd = ViewBindings.findChildViewById(rootView, id);
      if (photoAdd == null) {
        break missingId;
      }

      id = R.id.photoCount;
      TextView photoCount = ViewBindings.findChildViewById(rootView, id);
      if (photoCount == null) {
        break missingId;
      }

      id = R.id.photoEdit;
      ImageButton photoEdit = ViewBindings.findChildViewById(rootView, id);
      if (photoEdit == null) {
        break missingId;
      }

      return new FieldPhotoMultiPickerBinding((ConstraintLayout) rootView, photoAdd, photoCount,
          photoEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
