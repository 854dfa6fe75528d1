/*
 * Holds typed references into the row_summary layout, a LinearLayout root containing ten required
 * child views: a CardView, two LinearLayoutCompat containers, a ConstraintLayout, a RecyclerView,
 * four TextViews and a plain View. inflate builds the view, optionally attaches it, and passes it
 * to bind. bind looks up each child by ID in declaration order, stops at the first one missing,
 * and throws with that view's resource name. Only when all ten are present does it build the
 * binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowSummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardViewSummary;

  @NonNull
  public final LinearLayoutCompat layoutIncludeItems;

  @NonNull
  public final ConstraintLayout layoutSummaryItemContent;

  @NonNull
  public final LinearLayoutCompat lytSummaryFieldValue;

  /**
   * Only the RecyclerView reference is held here; nothing in this class sets its adapter or layout
   * manager, so that is left to the code using the binding.
   */
  @NonNull
  public final RecyclerView rvIncludeItems;

  @NonNull
  public final TextView textFieldValueLabel;

  @NonNull
  public final TextView txtFieldLabel;

  @NonNull
  public final TextView txtFieldName;

  @NonNull
  public final TextView txtIncludedFieldsLabel;

  /**
   * Typed as plain View, so any widget type with this ID satisfies bind without a cast failure.
   */
  @NonNull
  public final View viewSummaryIncludeSeparator;

  /**
   * Parameters follow the same order as the fields, and bind passes its arguments in that order.
   * The four TextViews share a type, so swapping two of them would still compile but would bind
   * the wrong views.
   */
  private RowSummaryBinding(@NonNull LinearLayout rootView, @NonNull CardView cardViewSummary,
      @NonNull LinearLayoutCompat layoutIncludeItems,
      @NonNull ConstraintLayout layoutSummaryItemContent,
      @NonNull LinearLayoutCompat lytSummaryFieldValue, @NonNull RecyclerView rvIncludeItems,
      @NonNull TextView textFieldValueLabel, @NonNull TextView txtFieldLabel,
      @NonNull TextView txtFieldName, @NonNull TextView txtIncludedFieldsLabel,
      @NonNull View viewSummaryIncludeSeparator) {
    this.rootView = rootView;
    this.cardViewSummary = cardViewSummary;
    this.layoutIncludeItems = layoutIncludeItems;
    this.layoutSummaryItemContent = layoutSummaryItemContent;
    this.lytSummaryFieldValue = lytSummaryFieldValue;
    this.rvIncludeItems = rvIncludeItems;
    this.textFieldValueLabel = textFieldValueLabel;
    this.txtFieldLabel = txtFieldLabel;
    this.txtFieldName = txtFieldName;
    this.txtIncludedFieldsLabel = txtIncludedFieldsLabel;
    this.viewSummaryIncludeSeparator = viewSummaryIncludeSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSummaryBinding bind(@NonNull View rootView) {
    int id;
    // Each block tries one ID and, on null, records it and breaks; success falls through to the
    // next lookup. For example, if rvIncludeItems and txtFieldName are both absent, the chain
    // stops at rvIncludeItems, so the message names that ID and the later lookups never run.
    missingId: {
      CardView cardViewSummary = ViewBindings.findChildViewById(rootView, R.id.cardViewSummary);
      if (cardViewSummary == null) {
        id = R.id.cardViewSummary;
        break missingId;
      }
      LinearLayoutCompat layoutIncludeItems = ViewBindings.findChildViewById(rootView, R.id.layoutIncludeItems);
      if (layoutIncludeItems == null) {
        id = R.id.layoutIncludeItems;
        break missingId;
      }
      ConstraintLayout layoutSummaryItemContent = ViewBindings.findChildViewById(rootView, R.id.layoutSummaryItemContent);
      if (layoutSummaryItemContent == null) {
        id = R.id.layoutSummaryItemContent;
        break missingId;
      }
      LinearLayoutCompat lytSummaryFieldValue = ViewBindings.findChildViewById(rootView, R.id.lytSummaryFieldValue);
      if (lytSummaryFieldValue == null) {
        id = R.id.lytSummaryFieldValue;
        break missingId;
      }
      RecyclerView rvIncludeItems = ViewBindings.findChildViewById(rootView, R.id.rvIncludeItems);
      if (rvIncludeItems == null) {
        id = R.id.rvIncludeItems;
        break missingId;
      }
      TextView textFieldValueLabel = ViewBindings.findChildViewById(rootView, R.id.textFieldValueLabel);
      if (textFieldValueLabel == null) {
        id = R.id.textFieldValueLabel;
        break missingId;
      }
      TextView txtFieldLabel = ViewBindings.findChildViewById(rootView, R.id.txtFieldLabel);
      if (txtFieldLabel == null) {
        id = R.id.txtFieldLabel;
        break missingId;
      }
      TextView txtFieldName = ViewBindings.findChildViewById(rootView, R.id.txtFieldName);
      if (txtFieldName == null) {
        id = R.id.txtFieldName;
        break missingId;
      }
      TextView txtIncludedFieldsLabel = ViewBindings.findChildViewById(rootView, R.id.txtIncludedFieldsLabel);
      if (txtIncludedFieldsLabel == null) {
        id = R.id.txtIncludedFieldsLabel;
        break missingId;
      }
      // This lookup needs no narrowing cast, so it fails only when no view with the ID exists.
      View viewSummaryIncludeSeparator = ViewBindings.findChildViewById(rootView, R.id.viewSummaryIncludeSeparator);
      if (viewSummaryIncludeSeparator == null) {
        id = R.id.viewSummaryIncludeSeparator;
        break missingId;
      }
      // The root cast to LinearLayout is unchecked, so a different root type throws a
      // ClassCastException here, after all ten lookups have succeeded.
      return new RowSummaryBinding((LinearLayout) rootView, cardViewSummary, layoutIncludeItems,
          layoutSummaryItemContent, lytSummaryFieldValue, rvIncludeItems, textFieldValueLabel,
          txtFieldLabel, txtFieldName, txtIncludedFieldsLabel, viewSummaryIncludeSeparator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
