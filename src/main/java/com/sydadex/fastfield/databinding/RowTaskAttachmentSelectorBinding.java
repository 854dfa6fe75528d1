/*
 * Holds typed references into the row_task_attachment_selector layout, a ConstraintLayout root
 * holding a Chip, eight ImageViews numbered 1 through 8, two ConstraintLayout rows, a
 * SwitchMaterial and two TextViews. The root itself is exposed twice, as the private rootView
 * behind getRoot and as the public rowDispatchAttachmentList. inflate builds the view, optionally
 * adds it to a parent, and calls bind. bind checks fourteen IDs in a fixed order and throws with
 * the resource name of the first one it cannot find, so only a view with all fourteen yields a
 * binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sydadex.fastfield.R;

public final class RowTaskAttachmentSelectorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Chip chipTaskPhotoCount;

  /**
   * imgTaskAttach1 through imgTaskAttach8 are eight separate required fields rather than an array,
   * so code that walks them by index has to name each one. bind fails if any of the eight is
   * absent.
   */
  @NonNull
  public final ImageView imgTaskAttach1;

  @NonNull
  public final ImageView imgTaskAttach2;

  @NonNull
  public final ImageView imgTaskAttach3;

  @NonNull
  public final ImageView imgTaskAttach4;

  @NonNull
  public final ImageView imgTaskAttach5;

  @NonNull
  public final ImageView imgTaskAttach6;

  @NonNull
  public final ImageView imgTaskAttach7;

  @NonNull
  public final ImageView imgTaskAttach8;

  /**
   * Two required ConstraintLayout children. bind checks them after the image views, so a missing
   * row is only noticed once all eight images were found.
   */
  @NonNull
  public final ConstraintLayout lytTaskAttachRow1;

  @NonNull
  public final ConstraintLayout lytTaskAttachRow2;

  /**
   * Not a child: bind fills this with the root view itself, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout rowDispatchAttachmentList;

  @NonNull
  public final SwitchMaterial switchTaskAttachment;

  @NonNull
  public final TextView txtTaskAttachSwitchText;

  @NonNull
  public final TextView txtTaskAttachmentFieldName;

  /**
   * Fifteen views follow the root, in field order. The eight ImageView parameters share a type, so
   * a mix-up in bind's argument list would still compile and bind slots to the wrong views.
   */
  private RowTaskAttachmentSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull Chip chipTaskPhotoCount, @NonNull ImageView imgTaskAttach1,
      @NonNull ImageView imgTaskAttach2, @NonNull ImageView imgTaskAttach3,
      @NonNull ImageView imgTaskAttach4, @NonNull ImageView imgTaskAttach5,
      @NonNull ImageView imgTaskAttach6, @NonNull ImageView imgTaskAttach7,
      @NonNull ImageView imgTaskAttach8, @NonNull ConstraintLayout lytTaskAttachRow1,
      @NonNull ConstraintLayout lytTaskAttachRow2,
      @NonNull ConstraintLayout rowDispatchAttachmentList,
      @NonNull SwitchMaterial switchTaskAttachment, @NonNull TextView txtTaskAttachSwitchText,
      @NonNull TextView txtTaskAttachmentFieldName) {
    this.rootView = rootView;
    this.chipTaskPhotoCount = chipTaskPhotoCount;
    this.imgTaskAttach1 = imgTaskAttach1;
    this.imgTaskAttach2 = imgTaskAttach2;
    this.imgTaskAttach3 = imgTaskAttach3;
    this.imgTaskAttach4 = imgTaskAttach4;
    this.imgTaskAttach5 = imgTaskAttach5;
    this.imgTaskAttach6 = imgTaskAttach6;
    this.imgTaskAttach7 = imgTaskAttach7;
    this.imgTaskAttach8 = imgTaskAttach8;
    this.lytTaskAttachRow1 = lytTaskAttachRow1;
    this.lytTaskAttachRow2 = lytTaskAttachRow2;
    this.rowDispatchAttachmentList = rowDispatchAttachmentList;
    this.switchTaskAttachment = switchTaskAttachment;
    this.txtTaskAttachSwitchText = txtTaskAttachSwitchText;
    this.txtTaskAttachmentFieldName = txtTaskAttachmentFieldName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTaskAttachmentSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskAttachmentSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is never passed to inflate as the attach target; it only shapes the layout
    // parameters, and addView attaches the row when attachToParent is true.
    View root = inflater.inflate(R.layout.row_task_attachment_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTaskAttachmentSelectorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run from the chip through the images, rows, switch and texts, and the first null
      // stops the chain. For example, with imgTaskAttach3 missing, id becomes that ID and
      // imgTaskAttach4 onward are never looked up, so the message names only imgTaskAttach3 even
      // if later views are also missing.
      Chip chipTaskPhotoCount = ViewBindings.findChildViewById(rootView, R.id.chipTaskPhotoCount);
      if (chipTaskPhotoCount == null) {
        id = R.id.chipTaskPhotoCount;
        break missingId;
      }
      ImageView imgTaskAttach1 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach1);
      if (imgTaskAttach1 == null) {
        id = R.id.imgTaskAttach1;
        break missingId;
      }
      ImageView imgTaskAttach2 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach2);
      if (imgTaskAttach2 == null) {
        id = R.id.imgTaskAttach2;
        break missingId;
      }
      ImageView imgTaskAttach3 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach3);
      if (imgTaskAttach3 == null) {
        id = R.id.imgTaskAttach3;
        break missingId;
      }
      ImageView imgTaskAttach4 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach4);
      if (imgTaskAttach4 == null) {
        id = R.id.imgTaskAttach4;
        break missingId;
      }
      ImageView imgTaskAttach5 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach5);
      if (imgTaskAttach5 == null) {
        id = R.id.imgTaskAttach5;
        break missingId;
      }
      ImageView imgTaskAttach6 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach6);
      if (imgTaskAttach6 == null) {
        id = R.id.imgTaskAttach6;
        break missingId;
      }
      ImageView imgTaskAttach7 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach7);
      if (imgTaskAttach7 == null) {
        id = R.id.imgTaskAttach7;
        break missingId;
      }
      ImageView imgTaskAttach8 = ViewBindings.findChildViewById(rootView, R.id.imgTaskAttach8);
      if (imgTaskAttach8 == null) {
        id = R.id.imgTaskAttach8;
        break missingId;
      }
      ConstraintLayout lytTaskAttachRow1 = ViewBindings.findChildViewById(rootView, R.id.lytTaskAttachRow1);
      if (lytTaskAttachRow1 == null) {
        id = R.id.lytTaskAttachRow1;
        break missingId;
      }
      ConstraintLayout lytTaskAttachRow2 = ViewBindings.findChildViewById(rootView, R.id.lytTaskAttachRow2);
      if (lytTaskAttachRow2 == null) {
        id = R.id.lytTaskAttachRow2;
        break missingId;
      }
      // Placed between lookups but needs no ID: the root is cast directly. This line only runs
      // once both row layouts were found, and a root that is not a ConstraintLayout throws a
      // ClassCastException here rather than the missing-ID error.
      ConstraintLayout rowDispatchAttachmentList = (ConstraintLayout) rootView;
      SwitchMaterial switchTaskAttachment = ViewBindings.findChildViewById(rootView, R.id.switchTaskAttachment);
      if (switchTaskAttachment == null) {
        id = R.id.switchTaskAttachment;
        break missingId;
      }
      TextView txtTaskAttachSwitchText = ViewBindings.findChildViewById(rootView, R.id.txtTaskAttachSwitchText);
      if (txtTaskAttachSwitchText == null) {
        id = R.id.txtTaskAttachSwitchText;
        break missingId;
      }
      TextView txtTaskAttachmentFieldName = ViewBindings.findChildViewById(rootView, R.id.txtTaskAttachmentFieldName);
      if (txtTaskAttachmentFieldName == null) {
        id = R.id.txtTaskAttachmentFieldName;
        break missingId;
      }
      // The root is cast again here. By this point the identical cast for
      // rowDispatchAttachmentList has already succeeded, so this one cannot fail.
      return new RowTaskAttachmentSelectorBinding((ConstraintLayout) rootView, chipTaskPhotoCount,
          imgTaskAttach1, imgTaskAttach2, imgTaskAttach3, imgTaskAttach4, imgTaskAttach5,
          imgTaskAttach6, imgTaskAttach7, imgTaskAttach8, lytTaskAttachRow1, lytTaskAttachRow2,
          rowDispatchAttachmentList, switchTaskAttachment, txtTaskAttachSwitchText,
          txtTaskAttachmentFieldName);
    }
    // getResourceName gives the package-qualified name of the missing ID, which makes the message
    // readable where a raw integer would not be.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
