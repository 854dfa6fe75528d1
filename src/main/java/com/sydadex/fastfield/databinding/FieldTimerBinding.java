/*
 * Binds the field_timer layout: a ConstraintLayout root holding a Barrier, reset and start/pause
 * MaterialButtons, a Chronometer and a countdown TextView. Both inflate methods funnel into bind,
 * which resolves the five children in a fixed order and builds the binding only when none is
 * missing. The class holds view references only; it does not start, stop or format the timer.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldTimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The Barrier is bound like any other child and is required, so a layout without it fails bind.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final MaterialButton btnTimerReset;

  @NonNull
  public final MaterialButton btnTimerStartPause;

  @NonNull
  public final Chronometer chronoTimer;

  @NonNull
  public final TextView txtCountdownTimer;

  private FieldTimerBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull MaterialButton btnTimerReset, @NonNull MaterialButton btnTimerStartPause,
      @NonNull Chronometer chronoTimer, @NonNull TextView txtCountdownTimer) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.btnTimerReset = btnTimerReset;
    this.btnTimerStartPause = btnTimerStartPause;
    this.chronoTimer = chronoTimer;
    this.txtCountdownTimer = txtCountdownTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldTimerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With parent given and attachToRoot false, the inflater applies the parent's layout params
    // without adding the view; addView then attaches it when requested.
    View root = inflater.inflate(R.layout.field_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldTimerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookup order is barrier, reset, start/pause, chronometer, then countdown text. For example,
    // if only the chronometer and the countdown text are missing, the error names chrono_timer.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.btn_timer_reset;
      MaterialButton btnTimerReset = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerReset == null) {
        break missingId;
      }

      id = R.id.btn_timer_start_pause;
      MaterialButton btnTimerStartPause = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerStartPause == null) {
        break missingId;
      }

      id = R.id.chrono_timer;
      Chronometer chronoTimer = ViewBindings.findChildViewById(rootView, id);
      if (chronoTimer == null) {
        break missingId;
      }

      id = R.id.txt_countdown_timer;
      TextView txtCountdownTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtCountdownTimer == null) {
        break missingId;
      }

      // Reached with all five children non-null; the cast assumes the root is a ConstraintLayout.
      return new FieldTimerBinding((ConstraintLayout) rootView, barrier, btnTimerReset,
          btnTimerStartPause, chronoTimer, txtCountdownTimer);
    }
    // id holds the first id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
