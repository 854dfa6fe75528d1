/*
 * Binds the field_nfc_reader layout, exposing an ImageButton nfcReader and a TextView nfcValue
 * beneath a ConstraintLayout root. The one-argument inflate forwards to the three-argument form
 * with no parent. Both end in bind, which checks nfcReader before nfcValue and throws at the first
 * that is absent.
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

public final class FieldNfcReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton nfcReader;

  @NonNull
  public final TextView nfcValue;

  private FieldNfcReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton nfcReader, @NonNull TextView nfcValue) {
    this.rootView = rootView;
    this.nfcReader = nfcReader;
    this.nfcValue = nfcValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldNfcReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldNfcReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_nfc_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldNfcReaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.nfcReader;
      ImageButton nfcReader = ViewBindings.findChildViewById(rootView, id);
      if (nfcReader == null) {
        break missingId;
      }

      id = R.id.nfcValue;
      TextView nfcValue = ViewBindings.findChildViewById(rootView, id);
      if (nfcValue == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout, so binding some other root view that
      // happens to contain both IDs would throw ClassCastException here.
      return new FieldNfcReaderBinding((ConstraintLayout) rootView, nfcReader, nfcValue);
    }
    // getResourceName turns the numeric ID into a readable package:type/entry string for the
    // message, and it throws its own exception if the ID is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
