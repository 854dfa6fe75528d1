/*
 * Binds the dispatch attachment row, a ConstraintLayout root with a thumbnail image and a comments
 * text view, into a holder of final fields. inflate builds the view tree and calls bind, which
 * finds the thumbnail first and the comments text second. The first one missing stops the search
 * and is named in a NullPointerException.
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

import com.sydadex.fastfield.R;

public final class RowDispatchAttachmentListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgDispatchAttachmentThumbnail;

  @NonNull
  public final TextView txtDispatchAttachmentThumbnailComments;

  private RowDispatchAttachmentListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgDispatchAttachmentThumbnail,
      @NonNull TextView txtDispatchAttachmentThumbnailComments) {
    this.rootView = rootView;
    this.imgDispatchAttachmentThumbnail = imgDispatchAttachmentThumbnail;
    this.txtDispatchAttachmentThumbnailComments = txtDispatchAttachmentThumbnailComments;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDispatchAttachmentListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDispatchAttachmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the root take layout params sized for that
    // container without the inflater adding it; addView below attaches it only on request.
    View root = inflater.inflate(R.layout.row_dispatch_attachment_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDispatchAttachmentListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.imgDispatchAttachmentThumbnail;
      // findChildViewById searches under rootView and returns null instead of throwing, which is
      // why each result is checked before use.
      ImageView imgDispatchAttachmentThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imgDispatchAttachmentThumbnail == null) {
        break missingId;
      }

      id = R.id.txtDispatchAttachmentThumbnailComments;
      TextView txtDispatchAttachmentThumbnailComments = ViewBindings.findChildViewById(rootView, id);
      if (txtDispatchAttachmentThumbnailComments == null) {
        break missingId;
      }

      return new RowDispatchAttachmentListBinding((ConstraintLayout) rootView,
          imgDispatchAttachmentThumbnail, txtDispatchAttachmentThumbnailComments);
    }
    // getResourceName turns the numeric id into its resource name, so the message names the view
    // in package:type/entry form rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
