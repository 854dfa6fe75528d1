/*
 * Holds typed references to the ten views of the workflow picker dialog layout, so callers reach
 * them without repeated lookups. Unlike a standalone layout, inflate requires a parent and
 * inflates the layout straight into it. bind then treats that parent as the root and finds every
 * view beneath it. The only state is the final view fields, set once by the private constructor
 * and never changed afterwards.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogWorkflowPickerBinding implements ViewBinding {
  /**
   * Root handed to bind; after inflate this is the parent ViewGroup, not a view created by the
   * layout itself.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final EditText comments;

  @NonNull
  public final Button dialogButtonCancel;

  @NonNull
  public final Button dialogButtonOK;

  @NonNull
  public final Button dialogButtonPrior;

  @NonNull
  public final ListView emaillist;

  @NonNull
  public final LinearLayout layoutWorkflowBottomContainer;

  /**
   * Bound from the search_view id, so the field name and the layout id are spelled differently.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TextView workflowAddnlInfo;

  @NonNull
  public final TextView workflowDescr;

  @NonNull
  public final TextView workflowEmails;

  /**
   * Only bind calls this, and only after every view was found, so none of the fields is ever null.
   */
  private DialogWorkflowPickerBinding(@NonNull View rootView, @NonNull EditText comments,
      @NonNull Button dialogButtonCancel, @NonNull Button dialogButtonOK,
      @NonNull Button dialogButtonPrior, @NonNull ListView emaillist,
      @NonNull LinearLayout layoutWorkflowBottomContainer, @NonNull SearchView searchView,
      @NonNull TextView workflowAddnlInfo, @NonNull TextView workflowDescr,
      @NonNull TextView workflowEmails) {
    this.rootView = rootView;
    this.comments = comments;
    this.dialogButtonCancel = dialogButtonCancel;
    this.dialogButtonOK = dialogButtonOK;
    this.dialogButtonPrior = dialogButtonPrior;
    this.emaillist = emaillist;
    this.layoutWorkflowBottomContainer = layoutWorkflowBottomContainer;
    this.searchView = searchView;
    this.workflowAddnlInfo = workflowAddnlInfo;
    this.workflowDescr = workflowDescr;
    this.workflowEmails = workflowEmails;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The two-argument LayoutInflater.inflate attaches the new views whenever the parent is
   * non-null, so they land in parent at once. Binding parent then lets bind find them among its
   * children. The explicit null check fails fast with the message "parent" before any inflation
   * happens.
   */
  @NonNull
  public static DialogWorkflowPickerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.dialog_workflow_picker, parent);
    return bind(parent);
  }

  /**
   * Looks up the ten views in a fixed order and stops at the first one absent, since
   * ViewBindings.findChildViewById returns null for an id not found under rootView. For example,
   * if comments is found but dialogButtonCancel is not, id still holds R.id.dialogButtonCancel
   * when the block is left, so the thrown message names that view. Views after the missing one are
   * not checked, so one call reports at most one missing id.
   */
  @NonNull
  public static DialogWorkflowPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.comments;
      EditText comments = ViewBindings.findChildViewById(rootView, id);
      if (comments == null) {
        break missingId;
      }

      id = R.id.dialogButtonCancel;
      Button dialogButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonCancel == null) {
        break missingId;
      }

      id = R.id.dialogButtonOK;
      Button dialogButtonOK = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonOK == null) {
        break missingId;
      }

      id = R.id.dialogButtonPrior;
      Button dialogButtonPrior = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonPrior == null) {
        break missingId;
      }

      id = R.id.emaillist;
      ListView emaillist = ViewBindings.findChildViewById(rootView, id);
      if (emaillist == null) {
        break missingId;
      }

      id = R.id.layoutWorkflowBottomContainer;
      LinearLayout layoutWorkflowBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutWorkflowBottomContainer == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.workflowAddnlInfo;
      TextView workflowAddnlInfo = ViewBindings.findChildViewById(rootView, id);
      if (workflowAddnlInfo == null) {
        break missingId;
      }

      id = R.id.workflowDescr;
      TextView workflowDescr = ViewBindings.findChildViewById(rootView, id);
      if (workflowDescr == null) {
        break missingId;
      }

      id = R.id.workflowEmails;
      TextView workflowEmails = ViewBindings.findChildViewById(rootView, id);
      if (workflowEmails == null) {
        break missingId;
      }

      return new DialogWorkflowPickerBinding(rootView, comments, dialogButtonCancel,
          dialogButtonOK, dialogButtonPrior, emaillist, layoutWorkflowBottomContainer, searchView,
          workflowAddnlInfo, workflowDescr, workflowEmails);
    }
    // getResourceName turns the numeric id into its package:type/entry name, which makes the error
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
