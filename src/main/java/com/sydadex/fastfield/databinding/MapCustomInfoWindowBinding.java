/*
 * Binds the custom map info window layout, a LinearLayout root with a badge image, a title and a
 * snippet text view, into typed final fields. The two inflate overloads read the layout and funnel
 * into bind. bind resolves the views in badge, snippet, title order and either constructs the
 * holder or throws, naming the first view not found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class MapCustomInfoWindowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mapCustomInfoBadge;

  @NonNull
  public final TextView mapCustomInfoSnippet;

  @NonNull
  public final TextView mapCustomInfoTitle;

  private MapCustomInfoWindowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mapCustomInfoBadge, @NonNull TextView mapCustomInfoSnippet,
      @NonNull TextView mapCustomInfoTitle) {
    this.rootView = rootView;
    this.mapCustomInfoBadge = mapCustomInfoBadge;
    this.mapCustomInfoSnippet = mapCustomInfoSnippet;
    this.mapCustomInfoTitle = mapCustomInfoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapCustomInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root is returned detached, and its layout params are left
    // to whoever later adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapCustomInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.map_custom_info_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapCustomInfoWindowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup share one exit: break skips the return and falls
    // to the throw with id still set to the view that was not found.
    missingId: {
      id = R.id.map_custom_info_badge;
      ImageView mapCustomInfoBadge = ViewBindings.findChildViewById(rootView, id);
      if (mapCustomInfoBadge == null) {
        break missingId;
      }

      id = R.id.map_custom_info_snippet;
      TextView mapCustomInfoSnippet = ViewBindings.findChildViewById(rootView, id);
      if (mapCustomInfoSnippet == null) {
        break missingId;
      }

      id = R.id.map_custom_info_title;
      TextView mapCustomInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapCustomInfoTitle == null) {
        break missingId;
      }

      // Casting rather than checking the type means a root that is not a LinearLayout fails here
      // with ClassCastException, after all three children were found.
      return new MapCustomInfoWindowBinding((LinearLayout) rootView, mapCustomInfoBadge,
          mapCustomInfoSnippet, mapCustomInfoTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
