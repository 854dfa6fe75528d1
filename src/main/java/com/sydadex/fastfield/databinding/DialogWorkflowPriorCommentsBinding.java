/*
 * Binds the four text views of the prior workflow comments layout to typed fields whose root is a
 * LinearLayout. A caller either inflates the layout through inflate, which then calls bind, or
 * passes an already inflated view to bind directly. The fields stay fixed after construction.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogWorkflowPriorCommentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentdate;

  @NonNull
  public final TextView stage;

  @NonNull
  public final TextView stagecomments;

  @NonNull
  public final TextView txtWorkflowCommentsName;

  private DialogWorkflowPriorCommentsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentdate, @NonNull TextView stage, @NonNull TextView stagecomments,
      @NonNull TextView txtWorkflowCommentsName) {
    this.rootView = rootView;
    this.commentdate = commentdate;
    this.stage = stage;
    this.stagecomments = stagecomments;
    this.txtWorkflowCommentsName = txtWorkflowCommentsName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWorkflowPriorCommentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is created detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWorkflowPriorCommentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params and the
    // returned view is the layout's own root rather than the parent. Attaching is done separately
    // below. Passing attachToParent as true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.dialog_workflow_prior_comments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds the four text views in order and exits at the first missing one. The root itself must be
   * a LinearLayout: the constructor call casts it, and any other type throws ClassCastException.
   */
  @NonNull
  public static DialogWorkflowPriorCommentsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.commentdate;
      TextView commentdate = ViewBindings.findChildViewById(rootView, id);
      if (commentdate == null) {
        break missingId;
      }

      id = R.id.stage;
      TextView stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.stagecomments;
      TextView stagecomments = ViewBindings.findChildViewById(rootView, id);
      if (stagecomments == null) {
        break missingId;
      }

      id = R.id.txt_workflow_comments_name;
      TextView txtWorkflowCommentsName = ViewBindings.findChildViewById(rootView, id);
      if (txtWorkflowCommentsName == null) {
        break missingId;
      }

      return new DialogWorkflowPriorCommentsBinding((LinearLayout) rootView, commentdate, stage,
          stagecomments, txtWorkflowCommentsName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
