/*
 * Binds the form-submit dialog layout to typed fields for its two buttons, three prompt texts and
 * a container that hosts a fragment. Both inflate overloads delegate to bind, which resolves all
 * six children by id, one after another. bind constructs the binding only after every lookup
 * succeeds and throws on the first miss. The scrolling root is kept privately and exposed through
 * getRoot.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

/**
 * Layout for the form submit dialog
 */
public final class DialogFormSubmitBinding implements ViewBinding {

  /** Container layout root view */
  @NonNull private final ScrollView rootView;

  /** Buttons */
  @NonNull public final MaterialButton btnFormTaskSubmitCancel;

  /**
   * Button that submits, kept next to the cancel button under the shared comment above.
   */
  @NonNull public final MaterialButton btnSubmitFormTask;

  /** Strings for various prompts */
  @NonNull public final TextView txtPleaseSelectStatus;

  /**
   * Main submit prompt text.
   */
  @NonNull public final TextView txtSubmitFormTask;

  /**
   * Text for the count of tasks to be submitted; what it shows is set by callers, not here.
   */
  @NonNull public final TextView txtTaskCountForSubmission;

  /** Fragment container for the task select dialog */
  @NonNull public final FragmentContainerView viewTaskSelectDialogFragContainer;

  /**
   * Private because every argument must already be checked non-null by bind, so the public fields
   * never hold null.
   */
  private DialogFormSubmitBinding(
      @NonNull ScrollView rootView,
      @NonNull MaterialButton btnFormTaskSubmitCancel,
      @NonNull MaterialButton btnSubmitFormTask,
      @NonNull TextView txtPleaseSelectStatus,
      @NonNull TextView txtSubmitFormTask,
      @NonNull TextView txtTaskCountForSubmission,
      @NonNull FragmentContainerView viewTaskSelectDialogFragContainer) {
    this.rootView = rootView;
    this.btnFormTaskSubmitCancel = btnFormTaskSubmitCancel;
    this.btnSubmitFormTask = btnSubmitFormTask;
    this.txtPleaseSelectStatus = txtPleaseSelectStatus;
    this.txtSubmitFormTask = txtSubmitFormTask;
    this.txtTaskCountForSubmission = txtTaskCountForSubmission;
    this.viewTaskSelectDialogFragContainer = viewTaskSelectDialogFragContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFormSubmitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFormSubmitBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
    // The parent is used only for layout parameters during inflation. When attachToParent is true
    // the root is added explicitly, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_form_submit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFormSubmitBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups run in declaration order, each overwriting id before it searches. A break
    // therefore reports exactly the view that failed. For example, if only txtPleaseSelectStatus
    // is absent, the first two lookups pass and the message names that id.
    missingId: {
      id = R.id.btnFormTaskSubmitCancel;
      MaterialButton btnFormTaskSubmitCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnFormTaskSubmitCancel == null) {
        break missingId;
      }

      id = R.id.btnSubmitFormTask;
      MaterialButton btnSubmitFormTask = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitFormTask == null) {
        break missingId;
      }

      id = R.id.txtPleaseSelectStatus;
      TextView txtPleaseSelectStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtPleaseSelectStatus == null) {
        break missingId;
      }

      id = R.id.txtSubmitFormTask;
      TextView txtSubmitFormTask = ViewBindings.findChildViewById(rootView, id);
      if (txtSubmitFormTask == null) {
        break missingId;
      }

      id = R.id.txtTaskCountForSubmission;
      TextView txtTaskCountForSubmission = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskCountForSubmission == null) {
        break missingId;
      }

      id = R.id.viewTaskSelectDialogFragContainer;
      // The fragment container is found like any other view. No fragment is attached by this
      // class.
      FragmentContainerView viewTaskSelectDialogFragContainer =
          ViewBindings.findChildViewById(rootView, id);
      if (viewTaskSelectDialogFragContainer == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView. A different root type throws a
      // ClassCastException rather than the missing-view error.
      return new DialogFormSubmitBinding((ScrollView) rootView, btnFormTaskSubmitCancel,
          btnSubmitFormTask, txtPleaseSelectStatus, txtSubmitFormTask, txtTaskCountForSubmission,
          viewTaskSelectDialogFragContainer);
    }
    // Only reached when a lookup returned null. getResourceName gives the readable name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
