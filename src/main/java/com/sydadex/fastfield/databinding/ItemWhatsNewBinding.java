/*
 * Binds the what's-new item layout, whose ConstraintLayout root holds an image and two text views,
 * into a holder with one final field per view. inflate reads the layout and delegates to bind.
 * bind looks up the image, then the content text, then the heading, and throws on the first absent
 * one. The root is exposed twice, through getRoot and through layoutWhatsNewContent, as the same
 * object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ItemWhatsNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView imgWhatsNewImage;

  @NonNull
  public final ConstraintLayout layoutWhatsNewContent;

  @NonNull
  public final AppCompatTextView txtWhatsNewContent;

  @NonNull
  public final AppCompatTextView txtWhatsNewPageHeading;

  private ItemWhatsNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView imgWhatsNewImage,
      @NonNull ConstraintLayout layoutWhatsNewContent, @NonNull AppCompatTextView txtWhatsNewContent,
      @NonNull AppCompatTextView txtWhatsNewPageHeading) {
    this.rootView = rootView;
    this.imgWhatsNewImage = imgWhatsNewImage;
    this.layoutWhatsNewContent = layoutWhatsNewContent;
    this.txtWhatsNewContent = txtWhatsNewContent;
    this.txtWhatsNewPageHeading = txtWhatsNewPageHeading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the branch below does, and with attachToParent true and a null
    // parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWhatsNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.imgWhatsNewImage;
      AppCompatImageView imgWhatsNewImage = ViewBindings.findChildViewById(rootView, id);
      if (imgWhatsNewImage == null) {
        break missingId;
      }

      // The root itself serves as this view, so it is cast rather than searched for among the
      // children and needs no null check. Its id is never assigned to id, so a missing-view error
      // can never name it.
      ConstraintLayout layoutWhatsNewContent = (ConstraintLayout) rootView;

      id = R.id.txtWhatsNewContent;
      AppCompatTextView txtWhatsNewContent = ViewBindings.findChildViewById(rootView, id);
      if (txtWhatsNewContent == null) {
        break missingId;
      }

      id = R.id.txtWhatsNewPageHeading;
      AppCompatTextView txtWhatsNewPageHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtWhatsNewPageHeading == null) {
        break missingId;
      }

      return new ItemWhatsNewBinding((ConstraintLayout) rootView, imgWhatsNewImage,
          layoutWhatsNewContent, txtWhatsNewContent, txtWhatsNewPageHeading);
    }
    // This is reached only through break. The resource name of the last id assigned forms the
    // message; for example, it is the heading's name when only txtWhatsNewPageHeading is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
