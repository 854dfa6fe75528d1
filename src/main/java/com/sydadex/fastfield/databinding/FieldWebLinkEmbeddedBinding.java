/*
 * Binds the field_web_link_embedded layout: a ConstraintLayout root, a TextView for the value and
 * a WebView. The inflate methods create the root from the layout and defer to bind, which finds
 * both children by id and throws, naming the first one it cannot find. Nothing here loads content
 * into the WebView.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldWebLinkEmbeddedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView txtWebLinkEmbeddedValue;

  @NonNull
  public final WebView webviewWebLinkEmbedded;

  private FieldWebLinkEmbeddedBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView txtWebLinkEmbeddedValue, @NonNull WebView webviewWebLinkEmbedded) {
    this.rootView = rootView;
    this.txtWebLinkEmbeddedValue = txtWebLinkEmbeddedValue;
    this.webviewWebLinkEmbedded = webviewWebLinkEmbedded;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldWebLinkEmbeddedBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldWebLinkEmbeddedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params here; attachment, if requested, happens next and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.field_web_link_embedded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldWebLinkEmbeddedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The text view is looked up before the WebView, so it is the one reported when both are
    // missing.
    missingId: {
      id = R.id.txt_webLinkEmbeddedValue;
      TextView txtWebLinkEmbeddedValue = ViewBindings.findChildViewById(rootView, id);
      if (txtWebLinkEmbeddedValue == null) {
        break missingId;
      }

      id = R.id.webview_web_link_embedded;
      WebView webviewWebLinkEmbedded = ViewBindings.findChildViewById(rootView, id);
      if (webviewWebLinkEmbedded == null) {
        break missingId;
      }

      // Both children were found; the cast requires a ConstraintLayout root.
      return new FieldWebLinkEmbeddedBinding((ConstraintLayout) rootView, txtWebLinkEmbeddedValue,
          webviewWebLinkEmbedded);
    }
    // id still holds the lookup that returned null when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
