/*
 * Binds the field_shared_header layout by inflating it directly into a given parent and then
 * resolving the TextView txt_field_description from that parent. getRoot therefore returns the
 * parent passed to inflate, not a view created from the layout.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSharedHeaderBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView txtFieldDescription;

  private FieldSharedHeaderBinding(@NonNull View rootView,
      @NonNull TextView txtFieldDescription) {
    this.rootView = rootView;
    this.txtFieldDescription = txtFieldDescription;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSharedHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater attaches the inflated content to
    // parent, so no addView call is needed and the return value is ignored.
    inflater.inflate(R.layout.field_shared_header, parent);
    return bind(parent);
  }

  @NonNull
  public static FieldSharedHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.txt_field_description;
      TextView txtFieldDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtFieldDescription == null) {
        break missingId;
      }

      // The root is typed as View rather than ConstraintLayout because whatever view the caller
      // supplies serves as root.
      return new FieldSharedHeaderBinding(rootView, txtFieldDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
