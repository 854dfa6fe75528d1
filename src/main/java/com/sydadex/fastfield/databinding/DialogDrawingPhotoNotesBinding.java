/*
 * Gives typed access to the single text-input field of the photo-notes dialog layout. Both inflate
 * overloads pass the inflated root to bind, which returns a binding only if the notes input is
 * found. Otherwise bind throws a NullPointerException naming the missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

/**
 * Dialog for adding notes for a photo taken from within a drawing
 */
public final class DialogDrawingPhotoNotesBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final LinearLayout rootView;

  /** Text input for photo notes */
  @NonNull public final TextInputLayout drawingNotes;

  /**
   * Private so that a binding always carries a non-null notes input checked by bind.
   */
  private DialogDrawingPhotoNotesBinding(
      @NonNull LinearLayout rootView,
      @NonNull TextInputLayout drawingNotes) {
    this.rootView = rootView;
    this.drawingNotes = drawingNotes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDrawingPhotoNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDrawingPhotoNotesBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
    // Inflates without attaching so that attaching stays under the caller's control through the
    // flag below.
    View root = inflater.inflate(R.layout.dialog_drawing_photo_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDrawingPhotoNotesBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup jump straight to the error path while id still
    // identifies the view that was missing.
    missingId: {
      id = R.id.drawing_notes;
      TextInputLayout drawingNotes = ViewBindings.findChildViewById(rootView, id);
      if (drawingNotes == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root has another type fails here with
      // a ClassCastException.
      return new DialogDrawingPhotoNotesBinding((LinearLayout) rootView, drawingNotes);
    }
    // Converts the numeric id into its resource name for a readable error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
