/*
 * Binds the prefix, value and suffix text views of the computed label field layout, rooted in a
 * ConstraintLayout. inflate builds the view tree and passes its root to bind, which resolves the
 * three views in a fixed order and fails on the first one missing. The resulting fields are final
 * and non-null.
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

import com.sydadex.fastfield.R;

public final class FieldComputedLabelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView txtComputedLabelPrefix;

  @NonNull
  public final TextView txtComputedLabelSuffix;

  @NonNull
  public final TextView txtComputedLabelValue;

  /**
   * Called from bind only, with the views in the order bind looked them up: prefix, suffix, then
   * value.
   */
  private FieldComputedLabelBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView txtComputedLabelPrefix, @NonNull TextView txtComputedLabelSuffix,
      @NonNull TextView txtComputedLabelValue) {
    this.rootView = rootView;
    this.txtComputedLabelPrefix = txtComputedLabelPrefix;
    this.txtComputedLabelSuffix = txtComputedLabelSuffix;
    this.txtComputedLabelValue = txtComputedLabelValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldComputedLabelBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is created detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldComputedLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the parent only contributes layout params and the returned view is
    // the layout root itself, which bind expects. A true attachToParent with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.field_computed_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldComputedLabelBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // Prefix is checked first, then suffix, then value; with prefix and value both missing, the
      // error names txt_computed_label_prefix.
      id = R.id.txt_computed_label_prefix;
      TextView txtComputedLabelPrefix = ViewBindings.findChildViewById(rootView, id);
      if (txtComputedLabelPrefix == null) {
        break missingId;
      }

      id = R.id.txt_computed_label_suffix;
      TextView txtComputedLabelSuffix = ViewBindings.findChildViewById(rootView, id);
      if (txtComputedLabelSuffix == null) {
        break missingId;
      }

      id = R.id.txt_computed_label_value;
      TextView txtComputedLabelValue = ViewBindings.findChildViewById(rootView, id);
      if (txtComputedLabelValue == null) {
        break missingId;
      }

      // The cast to ConstraintLayout throws ClassCastException if the root is another view type.
      return new FieldComputedLabelBinding((ConstraintLayout) rootView, txtComputedLabelPrefix,
          txtComputedLabelSuffix, txtComputedLabelValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
