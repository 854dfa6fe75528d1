/*
 * Shows a dialog where the user types an NFC value by hand, prefilled with a given scan value, and
 * the user cannot dismiss it by touching outside. On OK, the typed text goes into the supplied
 * TextView and is reported through the hosting activity's FieldListener under the field key.
 * onAttach requires the host activity to implement FieldListener. Typed text survives recreation
 * in three steps: onSaveInstanceState stores it, onCreate reads it back into scanValue, and
 * onCreateDialog copies scanValue into the input.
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

public class ManualNfcEntryDialog extends AppCompatDialogFragment {
    private TextInputLayout textEntry;
    /**
     * Holds the initial text for the input, replaced by the saved text when the fragment is
     * recreated.
     */
    private String scanValue;
    private String fieldKey;
    private TextView textView;

    private FieldListener listener;

    /**
     * The framework uses this constructor when it recreates the fragment, and then restores only
     * scanValue. fieldKey and textView stay null, so OK sets nothing and calls no listener.
     */
    public ManualNfcEntryDialog() { }
    public ManualNfcEntryDialog(String scanValue, String fieldKey, TextView textView) {
        this.scanValue = scanValue;
        this.fieldKey = fieldKey;
        this.textView = textView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The empty-string default covers a bundle that lacks the key.
            this.scanValue = savedInstanceState.getString("scanValue", "");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live input rather than scanValue, so text edited before a rotation is kept.
        // textEntry is assigned in onCreateDialog.
        outState.putString("scanValue", textEntry.getEditText().getText().toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_manual_nfc_entry, null);

        // Don't allow the dialog to be canceled by touching outside
        this.setCancelable(false);

        // Need to tint the icon manually
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.cellphone_nfc);
        if (icon != null) {
            // mutate gives this drawable its own state, so the tint does not change other uses of
            // the same resource.
            icon = icon.mutate();
            DrawableCompat.setTint(icon, getResources().getColor(R.color.navigation_bar));
        }

        //
        // Describe the pieces of the dialog
        //
        builder.setView(view)
                .setIcon(icon)
                .setTitle(R.string.nfc_manual_entry)
                .setNegativeButton(R.string.cancel_uc, (dialog, which) -> { /* nothing; close */ })
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (textEntry.getEditText() != null && textEntry.getEditText().getText() != null) {
                        // With no target TextView, nothing is set and the listener is not told.
                        if (textView != null) {
                            String value = textEntry.getEditText().getText().toString();
                            this.textView.setText(value);
                            listener.onValueChanged(this.fieldKey, value);
                        }
                    }
                });

        // Set any values passed by the constructor / restored from saved instance state
        this.textEntry = view.findViewById(R.id.nfc_manual_entry);
        // The OK lambda reads textEntry only when clicked, after the assignment just above. Here
        // the input is prefilled from scanValue, which came from the constructor or from saved
        // state.
        if (this.textEntry.getEditText() != null) {
            this.textEntry.getEditText().setText(this.scanValue);
        }

        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        final Activity editFieldActivity = (Activity) context;
        try {
            // A host that does not implement FieldListener fails here with a message naming it,
            // instead of failing later when OK is pressed.
            this.listener = (FieldListener) editFieldActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", editFieldActivity.toString()));
        }
    }
}
