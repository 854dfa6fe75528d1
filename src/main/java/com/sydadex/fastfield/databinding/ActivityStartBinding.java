/*
 * Binds the start screen: a LinearLayout root holding an image, three text views, and login and
 * trial buttons. inflate creates the tree from its layout resource and delegates to bind. bind
 * resolves every child by id in a fixed order and stores the root twice, as the root and as
 * layoutStart. When any child is absent it throws a NullPointerException carrying the resource
 * name, so no binding is ever returned partly filled.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView devFeatureMode;

  @NonNull
  public final TextView devMode;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final LinearLayout layoutStart;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button startTrialButton;

  @NonNull
  public final TextView versionNumber;

  private ActivityStartBinding(@NonNull LinearLayout rootView, @NonNull TextView devFeatureMode,
      @NonNull TextView devMode, @NonNull ImageView imageView1, @NonNull LinearLayout layoutStart,
      @NonNull Button loginButton, @NonNull Button startTrialButton,
      @NonNull TextView versionNumber) {
    this.rootView = rootView;
    this.devFeatureMode = devFeatureMode;
    this.devMode = devMode;
    this.imageView1 = imageView1;
    this.layoutStart = layoutStart;
    this.loginButton = loginButton;
    this.startTrialButton = startTrialButton;
    this.versionNumber = versionNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, so its layout parameters come from parent; attachToParent
    // decides whether it is then added, and a true flag with a null parent throws in addView.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Lookups run devFeatureMode, devMode, imageView1, loginButton, startTrialButton, then
    // versionNumber; the break fires at the first null, and because id is left on that view the
    // message names only the earliest missing one.
    missingId: {
      id = R.id.devFeatureMode;
      TextView devFeatureMode = ViewBindings.findChildViewById(rootView, id);
      if (devFeatureMode == null) {
        break missingId;
      }

      id = R.id.devMode;
      TextView devMode = ViewBindings.findChildViewById(rootView, id);
      if (devMode == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      // layoutStart needs no lookup because it is the root view; getRoot and this field return the
      // same LinearLayout.
      LinearLayout layoutStart = (LinearLayout) rootView;

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.startTrialButton;
      Button startTrialButton = ViewBindings.findChildViewById(rootView, id);
      if (startTrialButton == null) {
        break missingId;
      }

      id = R.id.versionNumber;
      TextView versionNumber = ViewBindings.findChildViewById(rootView, id);
      if (versionNumber == null) {
        break missingId;
      }

      return new ActivityStartBinding((LinearLayout) rootView, devFeatureMode, devMode, imageView1,
          layoutStart, loginButton, startTrialButton, versionNumber);
    }
    // getResourceName turns the numeric id into its resource name for the message; it runs only on
    // the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
