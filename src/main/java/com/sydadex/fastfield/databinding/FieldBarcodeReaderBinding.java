/*
 * Holds the scan button and result text of the barcode reader field layout under a
 * ConstraintLayout root. Control always ends in bind, whether entered from an inflate overload or
 * called with a view the caller already has. The two view references never change afterwards.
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

public final class FieldBarcodeReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton barcodeReader;

  @NonNull
  public final TextView barcodeValue;

  private FieldBarcodeReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton barcodeReader, @NonNull TextView barcodeValue) {
    this.rootView = rootView;
    this.barcodeReader = barcodeReader;
    this.barcodeValue = barcodeValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldBarcodeReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the inflated root is neither attached nor given parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldBarcodeReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the new root instead of the parent; attaching is left
    // to the check below, which throws NullPointerException for a true flag with no parent.
    View root = inflater.inflate(R.layout.field_barcode_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldBarcodeReaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    // If barcodeReader is absent, the block ends before barcodeValue is looked up, so id, and the
    // message built from it, refers to barcodeReader.
    missingId: {
      id = R.id.barcodeReader;
      ImageButton barcodeReader = ViewBindings.findChildViewById(rootView, id);
      if (barcodeReader == null) {
        break missingId;
      }

      id = R.id.barcodeValue;
      TextView barcodeValue = ViewBindings.findChildViewById(rootView, id);
      if (barcodeValue == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout.
      return new FieldBarcodeReaderBinding((ConstraintLayout) rootView, barcodeReader,
          barcodeValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
