/*
 * Lets the user type a barcode value by hand in place of a scan. The constructor supplies the
 * current value, the field key and the TextView that shows the value. onCreateDialog pre-fills the
 * input with that value. OK copies the typed text into the TextView and reports it to the host
 * activity's FieldListener through onValueChanged(fieldKey, value). The typed text survives
 * re-creation through onSaveInstanceState and onCreate.
 */
package com.sydadex.fastfield.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fields.FieldListener;

public class ManualBarcodeEntryDialog extends AppCompatDialogFragment {

  private String scanValue;
  private String fieldKey;
  private FieldListener listener;
  private TextInputLayout textEntry;
  private TextView textView;

  public ManualBarcodeEntryDialog() {}
  public ManualBarcodeEntryDialog(String value, String fieldKey, TextView textView) {
    scanValue = value;
    this.fieldKey = fieldKey;
    this.textView = textView;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restoring the scan value from savedInstanceState.
    if (savedInstanceState != null) {
      // Restored text replaces the constructor value; with no saved entry it falls back to an
      // empty string.
      scanValue = savedInstanceState.getString("scanValue", "");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves what is typed at this moment, not the original scanValue; it reads textEntry, which
    // onCreateDialog assigns.
    super.onSaveInstanceState(outState);
    // Putting current values in bundle.
    outState.putString("scanValue", textEntry.getEditText().getText().toString());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View view = inflater.inflate(R.layout.dialog_manual_barcode_entry, null);

    // Setting the dialog to be non-cancellable from a click outside of it.
    setCancelable(false);

    // Putting tinted color on icon drawable.
    Drawable icon = null;
    Drawable iconSource = ContextCompat.getDrawable(getContext(), R.drawable.barcode);
    if (iconSource != null) {
      // mutate gives this dialog its own drawable state, so the tint does not spread to other uses
      // of the same barcode icon.
      icon = iconSource.mutate();
      DrawableCompat.setTint(icon, getResources().getColor(R.color.navigation_bar));
    }

    builder.setView(view)
      .setIcon(icon)
      .setTitle(R.string.barcode_manual_entry)
      .setNegativeButton(R.string.cancel_uc, (dialog, which) -> {})
      .setPositiveButton(R.string.ok, (dialog, which) -> {
        // Send text to listener method to update object.
        if (textEntry.getEditText() != null && textEntry.getEditText().getText() != null
            && textView != null) {
          // Reached only when a TextView was supplied; an instance made with the no-argument
          // constructor has none, so OK then updates nothing and calls no listener.
          String value = textEntry.getEditText().getText().toString();
          textView.setText(value);
          listener.onValueChanged(fieldKey, value);
        }
      });

    textEntry = view.findViewById(R.id.barcode_manual_entry);

    // Set existing value onto edit text.
    if (textEntry.getEditText() != null) {
      // Fills the input before create, so the dialog opens showing either the constructor value or
      // the restored one.
      textEntry.getEditText().setText(scanValue);
    }

    // Creating dialog.
    return builder.create();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The host must be an Activity that implements FieldListener; otherwise a ClassCastException
    // is thrown, and the one from the FieldListener cast names the activity.
    Activity activity = (Activity) context;
    try {
      listener = (FieldListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(String.format("%s must implement FieldListener", activity.toString()));
    }
  }
}
