/*
 * Binds the screen that pages through new-feature content to typed fields for its skip/done
 * button, tab layout and ViewPager2. Inflation and binding share one path: both inflate overloads
 * hand the inflated root to bind. bind checks the three views in a fixed order and throws on the
 * first one that is absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

/** Layout for viewing new features added in the update */
public final class ActivityWhatsNewBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final ConstraintLayout rootView;

  /** Button used to either finish showing tutorial or skip to next page */
  @NonNull public final Button btnSkipDone;

  /** Tab layout */
  @NonNull public final TabLayout tabLayoutWhatsNew;

  /** Viewpager */
  @NonNull public final ViewPager2 viewPagerWhatsNew;

  /**
   * Only reachable through bind, which guarantees that none of the three view arguments is null.
   */
  private ActivityWhatsNewBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull Button btnSkipDone,
      @NonNull TabLayout tabLayoutWhatsNew,
      @NonNull ViewPager2 viewPagerWhatsNew) {
    this.rootView = rootView;
    this.btnSkipDone = btnSkipDone;
    this.tabLayoutWhatsNew = tabLayoutWhatsNew;
    this.viewPagerWhatsNew = viewPagerWhatsNew;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWhatsNewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and then calling addView lets the parent's layout
    // parameters apply to the root without attaching it twice. A null parent with attachToParent
    // true would call addView on null.
    View root = inflater.inflate(R.layout.activity_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWhatsNewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order button, tab layout, view pager. If several views are missing, the
    // first one in this order is the one reported. For example, if both the tab layout and the
    // pager are absent, id still holds R.id.tab_layout_whats_new when the block is left.
    missingId: {
      id = R.id.btn_skip_done;
      Button btnSkipDone = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipDone == null) {
        break missingId;
      }

      id = R.id.tab_layout_whats_new;
      TabLayout tabLayoutWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutWhatsNew == null) {
        break missingId;
      }

      id = R.id.viewPagerWhatsNew;
      ViewPager2 viewPagerWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerWhatsNew == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws before any binding is returned.
      return new ActivityWhatsNewBinding((ConstraintLayout) rootView, btnSkipDone, tabLayoutWhatsNew,
          viewPagerWhatsNew);
    }
    // Reached only by a break, with id set to the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
