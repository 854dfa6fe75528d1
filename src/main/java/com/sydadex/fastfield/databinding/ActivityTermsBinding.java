/*
 * Binds the terms layout, a LinearLayout holding an accept button and a WebView, to typed fields.
 * The inflate overloads create the layout and pass the root to bind. bind requires both children
 * and exposes the root twice: once through getRoot and once as termsViewerLayout.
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

public final class ActivityTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTermsAccept;

  @NonNull
  public final WebView termsViewer;

  /**
   * Always the same object as the root, so changing it changes what getRoot returns.
   */
  @NonNull
  public final LinearLayout termsViewerLayout;

  private ActivityTermsBinding(@NonNull LinearLayout rootView, @NonNull Button btnTermsAccept,
      @NonNull WebView termsViewer, @NonNull LinearLayout termsViewerLayout) {
    this.rootView = rootView;
    this.btnTermsAccept = btnTermsAccept;
    this.termsViewer = termsViewer;
    this.termsViewerLayout = termsViewerLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in this call because attach true would return the parent instead of the
    // root; addView below attaches it instead and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTermsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_terms_accept;
      Button btnTermsAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnTermsAccept == null) {
        break missingId;
      }

      id = R.id.termsViewer;
      WebView termsViewer = ViewBindings.findChildViewById(rootView, id);
      if (termsViewer == null) {
        break missingId;
      }

      // Taken by casting the root rather than by a lookup, because findChildViewById searches only
      // below the root and this view is the root itself.
      LinearLayout termsViewerLayout = (LinearLayout) rootView;

      return new ActivityTermsBinding((LinearLayout) rootView, btnTermsAccept, termsViewer,
          termsViewerLayout);
    }
    // Reports the first absent id: the button, if both children are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
