/*
 * Binds the gallery picker layout, exposing its OK button, grid, no-media image and bottom
 * container as typed fields on a LinearLayout root. The inflate overloads create the view tree and
 * hand it to bind. bind looks up all four children in a fixed order and fails on the first one
 * that is absent. A caller therefore gets either a binding with every field set or an exception
 * that names a single missing ID.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoGalleryPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGalleryOk;

  @NonNull
  public final GridView gridGallery;

  @NonNull
  public final ImageView imgNoMedia;

  @NonNull
  public final LinearLayout layoutPhotoGalleryBottomContainer;

  private ActivityPhotoGalleryPickerBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGalleryOk, @NonNull GridView gridGallery, @NonNull ImageView imgNoMedia,
      @NonNull LinearLayout layoutPhotoGalleryBottomContainer) {
    this.rootView = rootView;
    this.btnGalleryOk = btnGalleryOk;
    this.gridGallery = gridGallery;
    this.imgNoMedia = imgNoMedia;
    this.layoutPhotoGalleryBottomContainer = layoutPhotoGalleryBottomContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoGalleryPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoGalleryPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and attaching below lets parent supply layout parameters while
    // attachToParent alone decides attachment; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_photo_gallery_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoGalleryPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order, so if both gridGallery and imgNoMedia are missing, id holds
    // gridGallery's ID when the block is left and only that one is reported.
    missingId: {
      id = R.id.btnGalleryOk;
      // The assignment casts the found view to Button, so a view of another type under this ID
      // throws ClassCastException instead of reaching the null check.
      Button btnGalleryOk = ViewBindings.findChildViewById(rootView, id);
      if (btnGalleryOk == null) {
        break missingId;
      }

      id = R.id.gridGallery;
      GridView gridGallery = ViewBindings.findChildViewById(rootView, id);
      if (gridGallery == null) {
        break missingId;
      }

      id = R.id.imgNoMedia;
      ImageView imgNoMedia = ViewBindings.findChildViewById(rootView, id);
      if (imgNoMedia == null) {
        break missingId;
      }

      id = R.id.layoutPhotoGalleryBottomContainer;
      LinearLayout layoutPhotoGalleryBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhotoGalleryBottomContainer == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, so a root that is not a LinearLayout
      // fails here with ClassCastException.
      return new ActivityPhotoGalleryPickerBinding((LinearLayout) rootView, btnGalleryOk,
          gridGallery, imgNoMedia, layoutPhotoGalleryBottomContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
