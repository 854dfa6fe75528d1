/*
 * Holds typed references to the single sign-on screen's views: a RelativeLayout root, a WebView, a
 * button row and three buttons. Both inflate overloads build the layout tree and hand its root to
 * bind. bind looks up each required child by id and either returns a fully populated binding or
 * throws, naming the first id it could not find. Callers then reach views through the public
 * fields and get the tree to display through getRoot.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivitySsoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button cancelSSO;

  @NonNull
  public final Button resetSSO;

  @NonNull
  public final WebView ssoViewer;

  @NonNull
  public final RelativeLayout ssoViewerLayout;

  @NonNull
  public final Button workofflineSSO;

  private ActivitySsoBinding(
      @NonNull RelativeLayout rootView, @NonNull LinearLayout buttonLayout,
      @NonNull Button cancelSSO, @NonNull Button resetSSO, @NonNull WebView ssoViewer,
      @NonNull RelativeLayout ssoViewerLayout, @NonNull Button workofflineSSO) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.cancelSSO = cancelSSO;
    this.resetSSO = resetSSO;
    this.ssoViewer = ssoViewer;
    this.ssoViewerLayout = ssoViewerLayout;
    this.workofflineSSO = workofflineSSO;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySsoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySsoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout parameters from the
    // parent without attaching it; attaching happens explicitly below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_sso, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySsoBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Each step sets id before its lookup, so breaking out of this block leaves id holding exactly
    // the view that was missing; if cancelSSO and ssoViewer are both absent, cancelSSO is reported
    // because it is checked first.
    missingId: {
      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.cancelSSO;
      Button cancelSSO = ViewBindings.findChildViewById(rootView, id);
      if (cancelSSO == null) {
        break missingId;
      }

      id = R.id.resetSSO;
      Button resetSSO = ViewBindings.findChildViewById(rootView, id);
      if (resetSSO == null) {
        break missingId;
      }

      id = R.id.ssoViewer;
      WebView ssoViewer = ViewBindings.findChildViewById(rootView, id);
      if (ssoViewer == null) {
        break missingId;
      }

      // ssoViewerLayout is the root itself, so it is cast rather than searched for; a root of
      // another type throws ClassCastException instead of the missing-view error.
      RelativeLayout ssoViewerLayout = (RelativeLayout) rootView;

      id = R.id.workofflineSSO;
      Button workofflineSSO = ViewBindings.findChildViewById(rootView, id);
      if (workofflineSSO == null) {
        break missingId;
      }

      return new ActivitySsoBinding((RelativeLayout) rootView, buttonLayout, cancelSSO, resetSSO,
          ssoViewer, ssoViewerLayout, workofflineSSO);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
