/*
 * Holds typed references into the row_subform_multi layout: a LinearLayout root carrying an
 * ImageView, subFormIcon, and a TextView, subFormText. The inflate overloads build the view and
 * hand it to bind, which looks up the icon and then the text by ID. It either wraps all three in a
 * new binding or throws a NullPointerException naming the first view it could not find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowSubformMultiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView subFormIcon;

  @NonNull
  public final TextView subFormText;

  private RowSubformMultiBinding(@NonNull LinearLayout rootView, @NonNull ImageView subFormIcon,
      @NonNull TextView subFormText) {
    this.rootView = rootView;
    this.subFormIcon = subFormIcon;
    this.subFormText = subFormText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSubformMultiBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the row is unattached, and attachToParent is false, so addView is never
    // reached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSubformMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_subform_multi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSubformMultiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The assignment narrows the found view to ImageView, so a view with this ID but another
      // type fails with a ClassCastException instead of the missing-view error.
      ImageView subFormIcon = ViewBindings.findChildViewById(rootView, R.id.subFormIcon);
      if (subFormIcon == null) {
        id = R.id.subFormIcon;
        break missingId;
      }
      TextView subFormText = ViewBindings.findChildViewById(rootView, R.id.subFormText);
      if (subFormText == null) {
        id = R.id.subFormText;
        break missingId;
      }
      return new RowSubformMultiBinding((LinearLayout) rootView, subFormIcon, subFormText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
