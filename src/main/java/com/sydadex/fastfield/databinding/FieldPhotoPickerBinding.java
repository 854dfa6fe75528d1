/*
 * Binds the field_photo_picker layout, whose ConstraintLayout root holds an ImageButton
 * photoPicker and a TextView photoValue. A binding comes from inflate, which builds the hierarchy
 * from the layout resource, or from bind on a view that already exists. Both paths end in the same
 * lookup and either return a populated holder or throw.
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

public final class FieldPhotoPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton photoPicker;

  @NonNull
  public final TextView photoValue;

  private FieldPhotoPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton photoPicker, @NonNull TextView photoValue) {
    this.rootView = rootView;
    this.photoPicker = photoPicker;
    this.photoValue = photoValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldPhotoPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout_ attributes get no container to produce layout parameters
    // from, so the caller must supply them when adding getRoot to a view group later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldPhotoPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_photo_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldPhotoPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.photoPicker;
      ImageButton photoPicker = ViewBindings.findChildViewById(rootView, id);
      if (photoPicker == null) {
        break missingId;
      }

      id = R.id.photoValue;
      TextView photoValue = ViewBindings.findChildViewById(rootView, id);
      if (photoValue == null) {
        break missingId;
      }

      // Both children are known to be non-null at this point, which matches the NonNull fields
      // they are stored in.
      return new FieldPhotoPickerBinding((ConstraintLayout) rootView, photoPicker, photoValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
