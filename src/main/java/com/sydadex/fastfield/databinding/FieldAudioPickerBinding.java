/*
 * Binds the image button and value text of the audio picker field layout, whose root is a
 * ConstraintLayout. inflate creates the view tree and hands its root to bind, which finds both
 * children and builds the unchanging holder. Callers that already have the view call bind
 * themselves.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldAudioPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton audioPicker;

  @NonNull
  public final TextView audioValue;

  private FieldAudioPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton audioPicker, @NonNull TextView audioValue) {
    this.rootView = rootView;
    this.audioPicker = audioPicker;
    this.audioValue = audioValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldAudioPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a detached view: no parent, and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldAudioPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_audio_picker, parent, false);
    // Manual attach after inflation; a true flag with a null parent throws NullPointerException
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up audioPicker, then audioValue, leaving the block at the first null so that id names
   * the missing view in the thrown message.
   */
  @NonNull
  public static FieldAudioPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.audioPicker;
      ImageButton audioPicker = ViewBindings.findChildViewById(rootView, id);
      if (audioPicker == null) {
        break missingId;
      }

      id = R.id.audioValue;
      TextView audioValue = ViewBindings.findChildViewById(rootView, id);
      if (audioValue == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; rootView must be a ConstraintLayout or the cast
      // throws.
      return new FieldAudioPickerBinding((ConstraintLayout) rootView, audioPicker, audioValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
