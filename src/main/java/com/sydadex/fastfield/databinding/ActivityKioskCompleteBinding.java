/*
 * Gives typed access to the kiosk completion layout, a LinearLayout root holding a start-new
 * button and a text view. Inflation hands the root to bind, which checks the two children by ID
 * and either builds the wrapper or throws naming the first one absent.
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

public final class ActivityKioskCompleteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnKioskStartNew;

  @NonNull
  public final LinearLayout kioskCompleteLayout;

  @NonNull
  public final TextView textView1;

  private ActivityKioskCompleteBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnKioskStartNew, @NonNull LinearLayout kioskCompleteLayout,
      @NonNull TextView textView1) {
    this.rootView = rootView;
    this.btnKioskStartNew = btnKioskStartNew;
    this.kioskCompleteLayout = kioskCompleteLayout;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the layout root comes back for bind; with attachToParent true
    // the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_kiosk_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskCompleteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so a failed lookup leaves the right ID for the error
      // message.
      id = R.id.btn_kiosk_start_new;
      Button btnKioskStartNew = ViewBindings.findChildViewById(rootView, id);
      if (btnKioskStartNew == null) {
        break missingId;
      }

      // kioskCompleteLayout is the root itself, so it is the same object as rootView and needs no
      // lookup; a root that is not a LinearLayout fails this cast with ClassCastException.
      LinearLayout kioskCompleteLayout = (LinearLayout) rootView;

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      return new ActivityKioskCompleteBinding((LinearLayout) rootView, btnKioskStartNew,
          kioskCompleteLayout, textView1);
    }
    // Reached only through a break, with id naming the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
