/*
 * Binds the four views of the document viewer field layout, two material buttons, an image button
 * and a value text, under a ConstraintLayout root. inflate creates the tree and delegates to bind.
 * bind checks each id in turn and builds the holder only when all four are present, so callers
 * never see a partly filled binding.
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

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldDocumentViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton chooseDocument;

  @NonNull
  public final MaterialButton deleteDocument;

  @NonNull
  public final ImageButton documentPicker;

  @NonNull
  public final TextView documentValue;

  /**
   * Private so that a binding only comes from bind, which guarantees every argument is non-null.
   */
  private FieldDocumentViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton chooseDocument, @NonNull MaterialButton deleteDocument,
      @NonNull ImageButton documentPicker, @NonNull TextView documentValue) {
    this.rootView = rootView;
    this.chooseDocument = chooseDocument;
    this.deleteDocument = deleteDocument;
    this.documentPicker = documentPicker;
    this.documentValue = documentValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldDocumentViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a view with no parent, not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldDocumentViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's own root, which bind casts to
    // ConstraintLayout; attaching through addView below keeps that root as the returned view.
    View root = inflater.inflate(R.layout.field_document_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldDocumentViewerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // Order is chooseDocument, deleteDocument, documentPicker, documentValue. If only
      // documentPicker is absent, id holds R.id.documentPicker when the block ends, and
      // documentValue is never searched.
      id = R.id.chooseDocument;
      MaterialButton chooseDocument = ViewBindings.findChildViewById(rootView, id);
      if (chooseDocument == null) {
        break missingId;
      }

      id = R.id.deleteDocument;
      MaterialButton deleteDocument = ViewBindings.findChildViewById(rootView, id);
      if (deleteDocument == null) {
        break missingId;
      }

      id = R.id.documentPicker;
      ImageButton documentPicker = ViewBindings.findChildViewById(rootView, id);
      if (documentPicker == null) {
        break missingId;
      }

      id = R.id.documentValue;
      TextView documentValue = ViewBindings.findChildViewById(rootView, id);
      if (documentValue == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the root is not a ConstraintLayout.
      return new FieldDocumentViewerBinding((ConstraintLayout) rootView, chooseDocument,
          deleteDocument, documentPicker, documentValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
