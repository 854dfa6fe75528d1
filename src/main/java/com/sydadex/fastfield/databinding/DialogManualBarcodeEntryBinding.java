/*
 * Gives typed access to the single text-input field of the manual barcode-entry dialog layout.
 * Both inflate overloads pass the inflated root to bind, which returns a binding only when that
 * input is present. Otherwise bind throws a NullPointerException naming the missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

/**
 * Dialog to manually enter barcode info.
 */
public final class DialogManualBarcodeEntryBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final LinearLayout rootView;

  /** Text input for manually entered barcode */
  @NonNull public final TextInputLayout barcodeManualEntry;

  /**
   * Private so that bind is the only source of instances, keeping barcodeManualEntry non-null.
   */
  private DialogManualBarcodeEntryBinding(
      @NonNull LinearLayout rootView,
      @NonNull TextInputLayout barcodeManualEntry) {
    this.rootView = rootView;
    this.barcodeManualEntry = barcodeManualEntry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManualBarcodeEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualBarcodeEntryBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
    // The parent is used for layout parameters only; attaching happens below when requested, and
    // then the parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_manual_barcode_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualBarcodeEntryBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block provides one failure exit, with id still holding the id that was looked
    // for.
    missingId: {
      id = R.id.barcode_manual_entry;
      TextInputLayout barcodeManualEntry = ViewBindings.findChildViewById(rootView, id);
      if (barcodeManualEntry == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws a ClassCastException for any other root
      // type.
      return new DialogManualBarcodeEntryBinding((LinearLayout) rootView, barcodeManualEntry);
    }
    // Only reached when the barcode input was not found; converts the numeric id to its resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
