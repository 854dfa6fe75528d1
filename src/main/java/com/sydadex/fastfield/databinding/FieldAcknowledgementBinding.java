/*
 * Gives typed access to the button and description text of the acknowledgement field layout,
 * rooted in a ConstraintLayout. Both inflate overloads end in bind, which resolves the two child
 * views once and stores them in final fields.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldAcknowledgementBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton ackButton;

  @NonNull
  public final TextView ackDescription;

  private FieldAcknowledgementBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton ackButton, @NonNull TextView ackDescription) {
    this.rootView = rootView;
    this.ackButton = ackButton;
    this.ackDescription = ackDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldAcknowledgementBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldAcknowledgementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root, which bind needs because it
    // casts that root to ConstraintLayout. The parent, if any, is used for layout params only.
    View root = inflater.inflate(R.layout.field_acknowledgement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * ack_button is checked before ack_description, so when both are absent the error names
   * ack_button. The cast to ConstraintLayout means a root of any other type throws
   * ClassCastException even when both views exist.
   */
  @NonNull
  public static FieldAcknowledgementBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.ack_button;
      MaterialButton ackButton = ViewBindings.findChildViewById(rootView, id);
      if (ackButton == null) {
        break missingId;
      }

      id = R.id.ack_description;
      TextView ackDescription = ViewBindings.findChildViewById(rootView, id);
      if (ackDescription == null) {
        break missingId;
      }

      return new FieldAcknowledgementBinding((ConstraintLayout) rootView, ackButton,
          ackDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
