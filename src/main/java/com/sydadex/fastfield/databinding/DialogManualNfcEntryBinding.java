/*
 * Gives typed access to the single text-input field of the manual NFC-entry dialog layout. Both
 * inflate overloads delegate to bind, which finds that input by id and wraps it. If the input is
 * absent, bind throws a NullPointerException naming the missing id.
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
 * Dialog to manually enter nfc info.
 */
public final class DialogManualNfcEntryBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final LinearLayout rootView;

  /** Text input for manually entered NFC codes */
  @NonNull public final TextInputLayout nfcManualEntry;

  /**
   * Private so that a binding exists only after bind has confirmed the input is present.
   */
  private DialogManualNfcEntryBinding(
      @NonNull LinearLayout rootView,
      @NonNull TextInputLayout nfcManualEntry) {
    this.rootView = rootView;
    this.nfcManualEntry = nfcManualEntry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManualNfcEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualNfcEntryBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
    // Inflates against the parent without attaching so that its layout parameters apply. Attaching
    // is done below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_manual_nfc_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualNfcEntryBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before the lookup keeps it pointing at the missing view when the block is left by
    // a break.
    missingId: {
      id = R.id.nfc_manual_entry;
      TextInputLayout nfcManualEntry = ViewBindings.findChildViewById(rootView, id);
      if (nfcManualEntry == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout; otherwise this cast throws.
      return new DialogManualNfcEntryBinding((LinearLayout) rootView, nfcManualEntry);
    }
    // Reached only when nfc_manual_entry was not found, producing its readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
