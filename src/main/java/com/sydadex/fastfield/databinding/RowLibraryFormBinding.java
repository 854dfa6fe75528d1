/*
 * Binds the form library row, a ConstraintLayout root with an icon and two text views for the form
 * name and its last update, into a holder of final fields. Both inflate overloads reach bind, the
 * one factory that constructs it. bind finds the icon, the name and the last-updated text in that
 * order and throws on the first missing one. layoutFormLibrary and getRoot return the same root
 * object.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryFormBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgFormLibraryIcon;

  @NonNull
  public final ConstraintLayout layoutFormLibrary;

  @NonNull
  public final TextView txtFormLibraryFormName;

  @NonNull
  public final TextView txtFormLibraryLastUpdated;

  private RowLibraryFormBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgFormLibraryIcon, @NonNull ConstraintLayout layoutFormLibrary,
      @NonNull TextView txtFormLibraryFormName, @NonNull TextView txtFormLibraryLastUpdated) {
    this.rootView = rootView;
    this.imgFormLibraryIcon = imgFormLibraryIcon;
    this.layoutFormLibrary = layoutFormLibrary;
    this.txtFormLibraryFormName = txtFormLibraryFormName;
    this.txtFormLibraryLastUpdated = txtFormLibraryLastUpdated;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLibraryFormBinding inflate(@NonNull LayoutInflater inflater) {
    // This is shorthand for inflating with no container: the result is detached and must be added
    // elsewhere before it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_library_form, parent, false);
    // Attaching is done here rather than by the inflater, and it needs a non-null parent;
    // otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.imgFormLibraryIcon;
      ImageView imgFormLibraryIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgFormLibraryIcon == null) {
        break missingId;
      }

      // The root doubles as this field, so it is cast directly, never searched for and never
      // null-checked. A root that is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout layoutFormLibrary = (ConstraintLayout) rootView;

      id = R.id.txtFormLibraryFormName;
      TextView txtFormLibraryFormName = ViewBindings.findChildViewById(rootView, id);
      if (txtFormLibraryFormName == null) {
        break missingId;
      }

      id = R.id.txtFormLibraryLastUpdated;
      TextView txtFormLibraryLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (txtFormLibraryLastUpdated == null) {
        break missingId;
      }

      return new RowLibraryFormBinding((ConstraintLayout) rootView, imgFormLibraryIcon,
          layoutFormLibrary, txtFormLibraryFormName, txtFormLibraryLastUpdated);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
