/*
 * Holds typed references into the row_photo_multi layout: a LinearLayout root with a TextView
 * named comment and an ImageView named photo. Callers inflate through either overload or bind an
 * existing view, and each path returns a binding only after both children are found by ID.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowPhotoMultiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView comment;

  @NonNull
  public final ImageView photo;

  private RowPhotoMultiBinding(@NonNull LinearLayout rootView, @NonNull TextView comment,
      @NonNull ImageView photo) {
    this.rootView = rootView;
    this.comment = comment;
    this.photo = photo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPhotoMultiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPhotoMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the parent, if given, only lends its layout parameters; the addView
    // below is the one place the row gets attached.
    View root = inflater.inflate(R.layout.row_photo_multi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPhotoMultiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      TextView comment = ViewBindings.findChildViewById(rootView, R.id.comment);
      if (comment == null) {
        id = R.id.comment;
        break missingId;
      }
      // Reached only when comment was found, so a row missing both views reports comment, not
      // photo.
      ImageView photo = ViewBindings.findChildViewById(rootView, R.id.photo);
      if (photo == null) {
        id = R.id.photo;
        break missingId;
      }
      return new RowPhotoMultiBinding((LinearLayout) rootView, comment, photo);
    }
    // The saved id is turned into its resource name, so the exception message identifies the
    // absent view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
