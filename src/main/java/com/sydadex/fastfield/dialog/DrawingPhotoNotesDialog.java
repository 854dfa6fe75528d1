package com.sydadex.fastfield.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

/**
 * Class that displays a dialog, allowing the user to add notes to a photo annotation that has
 * been placed on a drawing field.
 */
public class DrawingPhotoNotesDialog extends AppCompatDialogFragment {

  /**
   * Implemented by the hosting activity. onAttach casts the context to this type and throws
   * ClassCastException if it does not implement it.
   */
  public interface NotesDialogListener {
    void onNotesDialogTextUpdate(String notes);
  }

  private String notes;
  private NotesDialogListener listener;
  private TextInputLayout textNotes;

  public DrawingPhotoNotesDialog() {}
  /**
   * The value given here fills the edit text when the dialog is built. When the system re-creates
   * the fragment it uses the no-arg constructor, and the notes then come from saved state.
   */
  public DrawingPhotoNotesDialog(String notes) {
    this.notes = notes;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Setting notes from savedInstanceState.
    if (savedInstanceState != null) {
      // Saved text takes priority over the constructor value. A missing key gives an empty string.
      notes = savedInstanceState.getString("notes", "");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Putting current values in bundle.
    outState.putString("notes", textNotes.getEditText().getText().toString());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View view = inflater.inflate(R.layout.dialog_drawing_photo_notes, null);

    // Setting the dialog to be non-cancellable from a click outside of it.
    setCancelable(false);

    // Putting tinted color on icon drawable.
    Drawable icon = null;
    Drawable iconSource = ContextCompat.getDrawable(getContext(), R.drawable.drawing_options_notes);
    if (iconSource != null) {
      // mutate() gives this drawable its own state, so the tint does not change other users of the
      // same resource.
      icon = iconSource.mutate();
      DrawableCompat.setTint(icon, getResources().getColor(R.color.navigation_bar));
    }

    // AlertDialog closes itself after any button click, so the empty cancel handler just closes
    // the dialog with no update.
    builder.setView(view)
      .setIcon(icon)
      .setTitle(R.string.photo_notes)
      .setNegativeButton(R.string.cancel_uc, (dialog, which) -> {})
      .setPositiveButton(R.string.ok, (dialog, which) -> {
        // Send text to listener method to update object.
        if (textNotes.getEditText() != null && textNotes.getEditText().getText() != null) {
          String notes = textNotes.getEditText().getText().toString();
          listener.onNotesDialogTextUpdate(notes);
        }
      });

    // Assigned after the button handlers are set up. The OK handler reads it only at click time,
    // when it is already set.
    textNotes = view.findViewById(R.id.drawing_notes);

    // Set existing value onto edit text.
    if (textNotes.getEditText() != null) {
      textNotes.getEditText().setText(notes);
    }

    // Creating dialog.
    return builder.create();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    try {
      listener = (NotesDialogListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException("Must implement NotesDialogListener");
    }
  }
}
