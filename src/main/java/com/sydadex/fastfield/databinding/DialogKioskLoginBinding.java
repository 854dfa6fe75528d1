/*
 * Gives typed access to the password field of the kiosk-mode login dialog layout. Both inflate
 * overloads funnel into bind, which finds the password EditText by id. bind returns a binding only
 * when that view exists and otherwise throws with the missing id's resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * Layout for Kiosk mode login
 */
public final class DialogKioskLoginBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final LinearLayout rootView;

  /** Use for entering kiosk mode password */
  @NonNull public final EditText kioskPassword;

  /**
   * Private so that bind is the only way in, ensuring kioskPassword is never null.
   */
  private DialogKioskLoginBinding(
      @NonNull LinearLayout rootView,
      @NonNull EditText kioskPassword) {
    this.rootView = rootView;
    this.kioskPassword = kioskPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogKioskLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogKioskLoginBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching is done by the caller-controlled
    // flag below.
    View root = inflater.inflate(R.layout.dialog_kiosk_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogKioskLoginBinding bind(@NonNull View rootView) {
    int id;
    // id is set before the lookup so that, on a break, it still names the view that was missing.
    missingId: {
      id = R.id.kioskPassword;
      EditText kioskPassword = ViewBindings.findChildViewById(rootView, id);
      if (kioskPassword == null) {
        break missingId;
      }

      // The root is expected to be a LinearLayout; any other root type makes this cast throw.
      return new DialogKioskLoginBinding((LinearLayout) rootView, kioskPassword);
    }
    // Builds a readable error from the numeric id; reached only when the password field was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
