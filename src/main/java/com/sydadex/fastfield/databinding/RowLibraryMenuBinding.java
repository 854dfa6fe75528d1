/*
 * Inflates or wraps the row_library_menu layout and keeps a final reference to each of its seven
 * children: one AppCompatImageView and six AppCompatTextView views. inflate builds the views
 * detached, adds them to parent only when asked, and hands the root to bind. bind looks the
 * children up by id in a fixed order. It either returns a binding with every field non-null or
 * throws, naming the first id it could not find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView sectionCountPrimary;

  @NonNull
  public final AppCompatTextView sectionCountSecondary;

  @NonNull
  public final AppCompatTextView sectionDescription;

  @NonNull
  public final AppCompatImageView sectionIcon;

  @NonNull
  public final AppCompatTextView sectionText;

  @NonNull
  public final AppCompatTextView sectionTextGroupCountLabel;

  @NonNull
  public final AppCompatTextView sectionTextMainCountLabel;

  /**
   * Six parameters share the AppCompatTextView type, so a swapped argument in bind's call would
   * still compile. This order is what keeps each field on the view it is named after.
   */
  private RowLibraryMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView sectionCountPrimary,
      @NonNull AppCompatTextView sectionCountSecondary,
      @NonNull AppCompatTextView sectionDescription, @NonNull AppCompatImageView sectionIcon,
      @NonNull AppCompatTextView sectionText,
      @NonNull AppCompatTextView sectionTextGroupCountLabel,
      @NonNull AppCompatTextView sectionTextMainCountLabel) {
    this.rootView = rootView;
    this.sectionCountPrimary = sectionCountPrimary;
    this.sectionCountSecondary = sectionCountSecondary;
    this.sectionDescription = sectionDescription;
    this.sectionIcon = sectionIcon;
    this.sectionText = sectionText;
    this.sectionTextGroupCountLabel = sectionTextGroupCountLabel;
    this.sectionTextMainCountLabel = sectionTextMainCountLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is typed ConstraintLayout here, unlike the LinearLayout roots of the other row
    // bindings.
    return rootView;
  }

  @NonNull
  public static RowLibraryMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so root is the row and not parent. parent
    // only supplies the root's layout params.
    View root = inflater.inflate(R.layout.row_library_menu, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because this call dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The label and the String declared after the block share a name, which Java allows because
    // labels live in their own namespace.
    missingId: {
      // The lookups stop at the first miss. For example, if sectionIcon and sectionText are both
      // missing, the block exits at the sectionIcon step with id = R.id.sectionIcon, and only that
      // name appears in the exception.
      id = R.id.sectionCountPrimary;
      AppCompatTextView sectionCountPrimary = ViewBindings.findChildViewById(rootView, id);
      if (sectionCountPrimary == null) {
        break missingId;
      }

      id = R.id.sectionCountSecondary;
      AppCompatTextView sectionCountSecondary = ViewBindings.findChildViewById(rootView, id);
      if (sectionCountSecondary == null) {
        break missingId;
      }

      id = R.id.sectionDescription;
      AppCompatTextView sectionDescription = ViewBindings.findChildViewById(rootView, id);
      if (sectionDescription == null) {
        break missingId;
      }

      id = R.id.sectionIcon;
      // This is the only image lookup. An element with this id that is not an AppCompatImageView
      // fails the cast on this assignment.
      AppCompatImageView sectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (sectionIcon == null) {
        break missingId;
      }

      id = R.id.sectionText;
      AppCompatTextView sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.sectionTextGroupCountLabel;
      AppCompatTextView sectionTextGroupCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextGroupCountLabel == null) {
        break missingId;
      }

      id = R.id.sectionTextMainCountLabel;
      AppCompatTextView sectionTextMainCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextMainCountLabel == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all seven lookups succeed.
      return new RowLibraryMenuBinding((ConstraintLayout) rootView, sectionCountPrimary,
          sectionCountSecondary, sectionDescription, sectionIcon, sectionText,
          sectionTextGroupCountLabel, sectionTextMainCountLabel);
    }
    // Only a break reaches this line. id still holds the failing step's value, and getResourceName
    // turns it into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
