/*
 * Wraps the field_photo_static layout, a ConstraintLayout root around one ImageView with ID
 * photoStatic, exposed as a public final field for the caller to fill. The factories inflate or
 * accept a root view and run a single lookup. If the ImageView is absent the binding is never
 * created, and a NullPointerException names the missing ID.
 */
package com.sydadex.fastfield.databinding;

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

public final class FieldPhotoStaticBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView photoStatic;

  private FieldPhotoStaticBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView photoStatic) {
    this.rootView = rootView;
    this.photoStatic = photoStatic;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldPhotoStaticBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldPhotoStaticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_photo_static, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldPhotoStaticBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.photoStatic;
      // The lookup covers descendants of rootView only, so passing the ImageView itself as
      // rootView would not match its own ID and would throw.
      ImageView photoStatic = ViewBindings.findChildViewById(rootView, id);
      if (photoStatic == null) {
        break missingId;
      }

      return new FieldPhotoStaticBinding((ConstraintLayout) rootView, photoStatic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
