/*
 * Binds the field_section layout. Under a ConstraintLayout root it exposes a MaterialButton
 * btnSectionAdd, an ImageButton imgBtnSectionDelete, a TextView txtSectionHeader and a plain View
 * viewLSectionLine. bind resolves the four children one at a time and constructs the holder only
 * after all four are found, so every public field is non-null for the life of the binding. The
 * fields are final, so binding a new root needs a new instance rather than an update of this one.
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

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSectionAdd;

  @NonNull
  public final ImageButton imgBtnSectionDelete;

  @NonNull
  public final TextView txtSectionHeader;

  @NonNull
  public final View viewLSectionLine;

  private FieldSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSectionAdd, @NonNull ImageButton imgBtnSectionDelete,
      @NonNull TextView txtSectionHeader, @NonNull View viewLSectionLine) {
    this.rootView = rootView;
    this.btnSectionAdd = btnSectionAdd;
    this.imgBtnSectionDelete = imgBtnSectionDelete;
    this.txtSectionHeader = txtSectionHeader;
    this.viewLSectionLine = viewLSectionLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first resource ID is btn_section_add, with underscores, while the Java field is
      // btnSectionAdd. A search of the layout should use the ID as written here.
      id = R.id.btn_section_add;
      MaterialButton btnSectionAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionAdd == null) {
        break missingId;
      }

      id = R.id.imgBtnSectionDelete;
      ImageButton imgBtnSectionDelete = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnSectionDelete == null) {
        break missingId;
      }

      id = R.id.txtSectionHeader;
      TextView txtSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtSectionHeader == null) {
        break missingId;
      }

      id = R.id.viewLSectionLine;
      View viewLSectionLine = ViewBindings.findChildViewById(rootView, id);
      if (viewLSectionLine == null) {
        break missingId;
      }

      return new FieldSectionBinding((ConstraintLayout) rootView, btnSectionAdd, imgBtnSectionDelete,
          txtSectionHeader, viewLSectionLine);
    }
    // Order matters for diagnosis. If imgBtnSectionDelete and viewLSectionLine are both absent,
    // only imgBtnSectionDelete is reported, because the break happens at the first gap and later
    // IDs are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
