/*
 * Binds the field_web_link layout: a ConstraintLayout root, an image button and a text view for
 * the link value. Inflation ends in bind, which requires both children to be present under the
 * root.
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

public final class FieldWebLinkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imgWebLink;

  @NonNull
  public final TextView txtWebLinkValue;

  private FieldWebLinkBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imgWebLink, @NonNull TextView txtWebLinkValue) {
    this.rootView = rootView;
    this.imgWebLink = imgWebLink;
    this.txtWebLinkValue = txtWebLinkValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldWebLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldWebLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root; if attachToParent is true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.field_web_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldWebLinkBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // img_webLink is tried first and txt_webLinkValue second; the first null stops the search.
    missingId: {
      id = R.id.img_webLink;
      ImageButton imgWebLink = ViewBindings.findChildViewById(rootView, id);
      if (imgWebLink == null) {
        break missingId;
      }

      id = R.id.txt_webLinkValue;
      TextView txtWebLinkValue = ViewBindings.findChildViewById(rootView, id);
      if (txtWebLinkValue == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new FieldWebLinkBinding((ConstraintLayout) rootView, imgWebLink, txtWebLinkValue);
    }
    // Turns the missing id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
