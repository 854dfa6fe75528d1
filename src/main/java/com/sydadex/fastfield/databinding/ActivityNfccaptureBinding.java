/*
 * Binds the activity_nfccapture layout, a LinearLayout with two buttons and two text views, into
 * one object with a final reference to each. inflate inflates without attaching, adds the view to
 * the parent when asked, and calls bind, which looks the four views up by id in a fixed order and
 * builds the object only if all are present; otherwise it throws a NullPointerException naming the
 * first id it could not find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityNfccaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelNFC;

  @NonNull
  public final Button clearNFC;

  @NonNull
  public final TextView txtCurrent;

  @NonNull
  public final TextView txtNfcCaptured;

  /**
   * Private, so instances come only from bind, which has already checked that every view was
   * found.
   */
  private ActivityNfccaptureBinding(@NonNull LinearLayout rootView, @NonNull Button cancelNFC,
      @NonNull Button clearNFC, @NonNull TextView txtCurrent, @NonNull TextView txtNfcCaptured) {
    this.rootView = rootView;
    this.cancelNFC = cancelNFC;
    this.clearNFC = clearNFC;
    this.txtCurrent = txtCurrent;
    this.txtNfcCaptured = txtNfcCaptured;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNfccaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNfccaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand when attachToParent is true, so parent must not be null
    // then.
    View root = inflater.inflate(R.layout.activity_nfccapture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNfccaptureBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cancelNFC;
      // The lookups go in order, cancel, clear, current text, captured text, so this button is the
      // one named first if several are missing.
      Button cancelNFC = ViewBindings.findChildViewById(rootView, id);
      if (cancelNFC == null) {
        break missingId;
      }

      id = R.id.clearNFC;
      Button clearNFC = ViewBindings.findChildViewById(rootView, id);
      if (clearNFC == null) {
        break missingId;
      }

      id = R.id.txtCurrent;
      TextView txtCurrent = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrent == null) {
        break missingId;
      }

      id = R.id.txt_nfc_captured;
      TextView txtNfcCaptured = ViewBindings.findChildViewById(rootView, id);
      if (txtNfcCaptured == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or it throws ClassCastException.
      return new ActivityNfccaptureBinding((LinearLayout) rootView, cancelNFC, clearNFC,
          txtCurrent, txtNfcCaptured);
    }
    // id is left at the resource whose lookup returned null, so the message names that one view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
