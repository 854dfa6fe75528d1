/*
 * Ties the views of the web-link screen layout to typed fields, either by inflating that layout or
 * by wrapping a tree that is already inflated. Both inflate overloads end in bind, which looks up
 * each required child by id and builds the binding only when every lookup succeeds. If a lookup
 * fails, bind throws with the missing view's resource name instead of returning a partial binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/** Wrapper around the layout for a WebView */
public final class ActivityWeblinkBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final LinearLayout rootView;

  /** Button */
  @NonNull public final Button closeWebLink;

  /** Container layout for WebView */
  @NonNull public final LinearLayout webLinkLayout;

  /** Web view */
  @NonNull public final WebView weblinkViewer;

  /**
   * Private so that instances come only from bind, after every required view has been found.
   */
  private ActivityWeblinkBinding(
      @NonNull LinearLayout rootView,
      @NonNull Button closeWebLink,
      @NonNull LinearLayout webLinkLayout,
      @NonNull WebView weblinkViewer) {
    this.rootView = rootView;
    this.closeWebLink = closeWebLink;
    this.webLinkLayout = webLinkLayout;
    this.weblinkViewer = weblinkViewer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWeblinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWeblinkBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout parameters for the root, and
    // attaching is done separately below. This means parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_weblink, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWeblinkBinding bind(@NonNull View rootView) {
    int id;
    // The id variable always holds the id currently being looked up. Breaking out of this labeled
    // block therefore leaves it naming the view that was not found.
    missingId: {
      id = R.id.closeWebLink;
      Button closeWebLink = ViewBindings.findChildViewById(rootView, id);
      if (closeWebLink == null) {
        break missingId;
      }

      // This field is the root view itself rather than a looked-up child, so it needs no null
      // check. The cast fails with a ClassCastException if the layout root is not a LinearLayout.
      LinearLayout webLinkLayout = (LinearLayout) rootView;

      id = R.id.weblinkViewer;
      WebView weblinkViewer = ViewBindings.findChildViewById(rootView, id);
      if (weblinkViewer == null) {
        break missingId;
      }

      return new ActivityWeblinkBinding((LinearLayout) rootView, closeWebLink, webLinkLayout,
          weblinkViewer);
    }
    // getResourceName turns the numeric id into its readable resource name, so the error message
    // shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
