/*
 * Binds the row_task_edit_selector layout to typed fields. Both inflate overloads end in bind,
 * which looks up every required child by id and passes the root plus fifteen children to the
 * private constructor. A caller can inflate a fresh row or hand an already inflated view to bind,
 * and the same checks run either way. Each field is assigned once, so a binding stays tied to the
 * one view tree it was built from.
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

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

/**
 * Holds one button, one image and thirteen text views. Six of the text views are labels, each
 * paired with a value view, and the last is the task title.
 */
public final class RowTaskEditSelectorBinding implements ViewBinding {
  /**
   * Root of the inflated row, kept private and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTaskEditCurrentPriority;

  @NonNull
  public final ImageView imgTaskEditIcon;

  @NonNull
  public final TextView txtTaskEditAssignTo;

  @NonNull
  public final TextView txtTaskEditAssignToLabel;

  @NonNull
  public final TextView txtTaskEditDescription;

  @NonNull
  public final TextView txtTaskEditDescriptionLabel;

  @NonNull
  public final TextView txtTaskEditDueDate;

  @NonNull
  public final TextView txtTaskEditDueDateLabel;

  @NonNull
  public final TextView txtTaskEditLinkedField;

  @NonNull
  public final TextView txtTaskEditLinkedFieldLabel;

  @NonNull
  public final TextView txtTaskEditProject;

  @NonNull
  public final TextView txtTaskEditProjectLabel;

  @NonNull
  public final TextView txtTaskEditStatus;

  @NonNull
  public final TextView txtTaskEditStatusLabel;

  @NonNull
  public final TextView txtTaskEditTaskTitle;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * every argument is non-null; the constructor just stores them.
   */
  private RowTaskEditSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTaskEditCurrentPriority, @NonNull ImageView imgTaskEditIcon,
      @NonNull TextView txtTaskEditAssignTo, @NonNull TextView txtTaskEditAssignToLabel,
      @NonNull TextView txtTaskEditDescription, @NonNull TextView txtTaskEditDescriptionLabel,
      @NonNull TextView txtTaskEditDueDate, @NonNull TextView txtTaskEditDueDateLabel,
      @NonNull TextView txtTaskEditLinkedField, @NonNull TextView txtTaskEditLinkedFieldLabel,
      @NonNull TextView txtTaskEditProject, @NonNull TextView txtTaskEditProjectLabel,
      @NonNull TextView txtTaskEditStatus, @NonNull TextView txtTaskEditStatusLabel,
      @NonNull TextView txtTaskEditTaskTitle) {
    this.rootView = rootView;
    this.btnTaskEditCurrentPriority = btnTaskEditCurrentPriority;
    this.imgTaskEditIcon = imgTaskEditIcon;
    this.txtTaskEditAssignTo = txtTaskEditAssignTo;
    this.txtTaskEditAssignToLabel = txtTaskEditAssignToLabel;
    this.txtTaskEditDescription = txtTaskEditDescription;
    this.txtTaskEditDescriptionLabel = txtTaskEditDescriptionLabel;
    this.txtTaskEditDueDate = txtTaskEditDueDate;
    this.txtTaskEditDueDateLabel = txtTaskEditDueDateLabel;
    this.txtTaskEditLinkedField = txtTaskEditLinkedField;
    this.txtTaskEditLinkedFieldLabel = txtTaskEditLinkedFieldLabel;
    this.txtTaskEditProject = txtTaskEditProject;
    this.txtTaskEditProjectLabel = txtTaskEditProjectLabel;
    this.txtTaskEditStatus = txtTaskEditStatus;
    this.txtTaskEditStatusLabel = txtTaskEditStatusLabel;
    this.txtTaskEditTaskTitle = txtTaskEditTaskTitle;
  }

  /**
   * Returns the same ConstraintLayout that bind received, so callers place this view on screen
   * rather than a copy of it.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a parent
   * until it is added somewhere.
   */
  @NonNull
  public static RowTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because an attaching inflate returns the
    // parent rather than the row. This way parent still supplies layout params, and bind always
    // receives the row itself.
    View root = inflater.inflate(R.layout.row_task_edit_selector, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks children in a fixed order (button, image, then the text views) and stops at the first
   * missing one. Example: if txtTaskEditDueDate is absent, id last holds R.id.txtTaskEditDueDate,
   * the exception names that entry, and the six later children are never looked up.
   */
  @NonNull
  public static RowTaskEditSelectorBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnTaskEditCurrentPriority;
      // findChildViewById searches below rootView for the id and returns null when no view
      // matches.
      MaterialButton btnTaskEditCurrentPriority = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskEditCurrentPriority == null) {
        break missingId;
      }

      id = R.id.imgTaskEditIcon;
      ImageView imgTaskEditIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgTaskEditIcon == null) {
        break missingId;
      }

      id = R.id.txtTaskEditAssignTo;
      TextView txtTaskEditAssignTo = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditAssignTo == null) {
        break missingId;
      }

      id = R.id.txtTaskEditAssignToLabel;
      TextView txtTaskEditAssignToLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditAssignToLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDescription;
      TextView txtTaskEditDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDescription == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDescriptionLabel;
      TextView txtTaskEditDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDueDate;
      TextView txtTaskEditDueDate = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDueDate == null) {
        break missingId;
      }

      id = R.id.txtTaskEditDueDateLabel;
      TextView txtTaskEditDueDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditDueDateLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditLinkedField;
      TextView txtTaskEditLinkedField = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditLinkedField == null) {
        break missingId;
      }

      id = R.id.txtTaskEditLinkedFieldLabel;
      TextView txtTaskEditLinkedFieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditLinkedFieldLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditProject;
      TextView txtTaskEditProject = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditProject == null) {
        break missingId;
      }

      id = R.id.txtTaskEditProjectLabel;
      TextView txtTaskEditProjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditProjectLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditStatus;
      TextView txtTaskEditStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditStatus == null) {
        break missingId;
      }

      id = R.id.txtTaskEditStatusLabel;
      TextView txtTaskEditStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditStatusLabel == null) {
        break missingId;
      }

      id = R.id.txtTaskEditTaskTitle;
      TextView txtTaskEditTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskEditTaskTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the given view is not a ConstraintLayout, so bind
      // fits only views whose top element is one.
      return new RowTaskEditSelectorBinding((ConstraintLayout) rootView,
          btnTaskEditCurrentPriority, imgTaskEditIcon, txtTaskEditAssignTo,
          txtTaskEditAssignToLabel, txtTaskEditDescription, txtTaskEditDescriptionLabel,
          txtTaskEditDueDate, txtTaskEditDueDateLabel, txtTaskEditLinkedField,
          txtTaskEditLinkedFieldLabel, txtTaskEditProject, txtTaskEditProjectLabel,
          txtTaskEditStatus, txtTaskEditStatusLabel, txtTaskEditTaskTitle);
    }
    // getResourceName turns the integer id into its full package:id/entry name, so the message
    // says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a binding with an unset
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
