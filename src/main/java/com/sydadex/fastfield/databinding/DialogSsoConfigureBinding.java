/*
 * Binds a LinearLayout-rooted tree from the dialog_sso_configure layout to four required views:
 * two buttons, one EditText and one TextView. inflate builds the tree and passes it to bind, which
 * finds each view by id in order. bind either returns a binding with all four set or throws a
 * NullPointerException naming the first id not found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogSsoConfigureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button ssoCancel;

  @NonNull
  public final EditText ssoCode;

  @NonNull
  public final Button ssoOk;

  @NonNull
  public final TextView ssoText;

  private DialogSsoConfigureBinding(@NonNull LinearLayout rootView, @NonNull Button ssoCancel,
      @NonNull EditText ssoCode, @NonNull Button ssoOk, @NonNull TextView ssoText) {
    this.rootView = rootView;
    this.ssoCancel = ssoCancel;
    this.ssoCode = ssoCode;
    this.ssoOk = ssoOk;
    this.ssoText = ssoText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSsoConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSsoConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced false so the returned root is the layout's own LinearLayout. When
    // requested, the view is added to parent afterwards, so parent must then not be null.
    View root = inflater.inflate(R.layout.dialog_sso_configure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSsoConfigureBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.sso_cancel;
      Button ssoCancel = ViewBindings.findChildViewById(rootView, id);
      if (ssoCancel == null) {
        break missingId;
      }

      // Unlike the other ids, this one is written in camel case; both the lookup and the field use
      // it exactly as declared.
      id = R.id.ssoCode;
      EditText ssoCode = ViewBindings.findChildViewById(rootView, id);
      if (ssoCode == null) {
        break missingId;
      }

      id = R.id.sso_ok;
      Button ssoOk = ViewBindings.findChildViewById(rootView, id);
      if (ssoOk == null) {
        break missingId;
      }

      id = R.id.sso_text;
      TextView ssoText = ViewBindings.findChildViewById(rootView, id);
      if (ssoText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all four lookups
      // have succeeded.
      return new DialogSsoConfigureBinding((LinearLayout) rootView, ssoCancel, ssoCode, ssoOk,
          ssoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
