/*
 * Holds typed references into the row_summary_include_fields layout, a ConstraintLayout root with
 * a LinearLayoutCompat value container and three TextViews. layoutIncludedField is not looked up
 * by ID: bind casts the root to it, so that field and the private root are the same object. bind
 * then resolves the four children in order and throws with the first missing view's resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowSummaryIncludeFieldsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same instance as rootView and getRoot, so changes made through either reference affect one
   * view.
   */
  @NonNull
  public final ConstraintLayout layoutIncludedField;

  @NonNull
  public final LinearLayoutCompat lytSummaryIncludeFieldValue;

  @NonNull
  public final TextView textIncludesFieldValueLabel;

  @NonNull
  public final TextView txtIncludesFieldLabel;

  @NonNull
  public final TextView txtIncludesFieldName;

  /**
   * The constructor keeps both root references as passed; bind supplies the cast root for
   * layoutIncludedField and the same view again for rootView.
   */
  private RowSummaryIncludeFieldsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layoutIncludedField,
      @NonNull LinearLayoutCompat lytSummaryIncludeFieldValue,
      @NonNull TextView textIncludesFieldValueLabel, @NonNull TextView txtIncludesFieldLabel,
      @NonNull TextView txtIncludesFieldName) {
    this.rootView = rootView;
    this.layoutIncludedField = layoutIncludedField;
    this.lytSummaryIncludeFieldValue = lytSummaryIncludeFieldValue;
    this.textIncludesFieldValueLabel = textIncludesFieldValueLabel;
    this.txtIncludesFieldLabel = txtIncludesFieldLabel;
    this.txtIncludesFieldName = txtIncludesFieldName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSummaryIncludeFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSummaryIncludeFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_summary_include_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSummaryIncludeFieldsBinding bind(@NonNull View rootView) {
    // The root view itself is the included-field layout.
    ConstraintLayout layoutIncludedField = (ConstraintLayout) rootView;

    // The cast above runs before any lookup, so a root of the wrong type throws a
    // ClassCastException before a missing child could be reported.
    int id;
    missingId: {
      LinearLayoutCompat lytSummaryIncludeFieldValue = ViewBindings.findChildViewById(rootView, R.id.lytSummaryIncludeFieldValue);
      if (lytSummaryIncludeFieldValue == null) {
        id = R.id.lytSummaryIncludeFieldValue;
        break missingId;
      }
      TextView textIncludesFieldValueLabel = ViewBindings.findChildViewById(rootView, R.id.textIncludesFieldValueLabel);
      if (textIncludesFieldValueLabel == null) {
        id = R.id.textIncludesFieldValueLabel;
        break missingId;
      }
      TextView txtIncludesFieldLabel = ViewBindings.findChildViewById(rootView, R.id.txtIncludesFieldLabel);
      if (txtIncludesFieldLabel == null) {
        id = R.id.txtIncludesFieldLabel;
        break missingId;
      }
      // Checked last. If txtIncludesFieldLabel and this view were both absent, the message would
      // name txtIncludesFieldLabel, because its failure breaks out first.
      TextView txtIncludesFieldName = ViewBindings.findChildViewById(rootView, R.id.txtIncludesFieldName);
      if (txtIncludesFieldName == null) {
        id = R.id.txtIncludesFieldName;
        break missingId;
      }
      return new RowSummaryIncludeFieldsBinding((ConstraintLayout) rootView, layoutIncludedField,
          lytSummaryIncludeFieldValue, textIncludesFieldValueLabel, txtIncludesFieldLabel,
          txtIncludesFieldName);
    }
    // Reached only through a break, so id always holds the ID of a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
