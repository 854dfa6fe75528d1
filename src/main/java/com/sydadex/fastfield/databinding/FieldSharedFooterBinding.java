/*
 * Binds the field_shared_footer layout, whose contents are inflated straight into a
 * caller-supplied parent instead of under a root of their own. The binding's root is that parent,
 * and bind searches it for the MaterialButton btn_task_launch.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldSharedFooterBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton btnTaskLaunch;

  private FieldSharedFooterBinding(@NonNull View rootView,
      @NonNull MaterialButton btnTaskLaunch) {
    this.rootView = rootView;
    this.btnTaskLaunch = btnTaskLaunch;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSharedFooterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check fails fast with the message parent, since this layout is only ever
    // inflated into a container.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.field_shared_footer, parent);
    // The lookup runs over everything in parent, so if parent already held a view with ID
    // btn_task_launch, that earlier child may be the match returned.
    return bind(parent);
  }

  @NonNull
  public static FieldSharedFooterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_task_launch;
      MaterialButton btnTaskLaunch = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskLaunch == null) {
        break missingId;
      }

      return new FieldSharedFooterBinding(rootView, btnTaskLaunch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
