/*
 * Binds the summary screen's ConstraintLayout root to its RecyclerView and its issues label.
 * inflate builds the view tree, and bind resolves both children by id, returning a complete
 * binding or throwing a NullPointerException that names the first missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivitySummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvSummary;

  @NonNull
  public final TextView txtIssuesFoundLabel;

  private ActivitySummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvSummary, @NonNull TextView txtIssuesFoundLabel) {
    this.rootView = rootView;
    this.rvSummary = rvSummary;
    this.txtIssuesFoundLabel = txtIssuesFoundLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached, with parent only shaping its layout parameters; attachToParent
    // true then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySummaryBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // With two lookups, a missing rvSummary is reported even if txtIssuesFoundLabel is also
    // absent, since the label is never searched for after the break.
    missingId: {
      id = R.id.rvSummary;
      RecyclerView rvSummary = ViewBindings.findChildViewById(rootView, id);
      if (rvSummary == null) {
        break missingId;
      }

      id = R.id.txtIssuesFoundLabel;
      TextView txtIssuesFoundLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtIssuesFoundLabel == null) {
        break missingId;
      }

      // The root is cast without a check, so a summary layout whose root is not a ConstraintLayout
      // throws ClassCastException here.
      return new ActivitySummaryBinding((ConstraintLayout) rootView, rvSummary,
          txtIssuesFoundLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
