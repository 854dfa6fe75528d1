/*
 * Binds the task attachment selection screen: a ConstraintLayout root with a RecyclerView list, a
 * message text, a no-files text, a nested footer layout and a done button. Inflating produces the
 * tree and hands it to bind. bind resolves the five children by id in order and either returns a
 * binding with every field set or throws, naming the first missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class ActivityTaskAttachmentSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTaskAttachmentDone;

  @NonNull
  public final ConstraintLayout layoutTaskAttachmentFooter;

  @NonNull
  public final RecyclerView recyclerViewTaskAttachmentList;

  @NonNull
  public final TextView txtTaskAttachmentMessage;

  @NonNull
  public final TextView txtTaskAttachmentNoFiles;

  private ActivityTaskAttachmentSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTaskAttachmentDone,
      @NonNull ConstraintLayout layoutTaskAttachmentFooter,
      @NonNull RecyclerView recyclerViewTaskAttachmentList,
      @NonNull TextView txtTaskAttachmentMessage, @NonNull TextView txtTaskAttachmentNoFiles) {
    this.rootView = rootView;
    this.btnTaskAttachmentDone = btnTaskAttachmentDone;
    this.layoutTaskAttachmentFooter = layoutTaskAttachmentFooter;
    this.recyclerViewTaskAttachmentList = recyclerViewTaskAttachmentList;
    this.txtTaskAttachmentMessage = txtTaskAttachmentMessage;
    this.txtTaskAttachmentNoFiles = txtTaskAttachmentNoFiles;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskAttachmentSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskAttachmentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the root detached while parent still shapes its layout parameters; the
    // explicit addView below attaches it only on request.
    View root = inflater.inflate(R.layout.activity_task_attachment_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskAttachmentSelectBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // id is updated before each lookup, so the break leaves it on the failing view; for example, a
    // layout without txtTaskAttachmentMessage stops there and reports that name, and
    // txtTaskAttachmentNoFiles is never searched.
    missingId: {
      id = R.id.btnTaskAttachmentDone;
      MaterialButton btnTaskAttachmentDone = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskAttachmentDone == null) {
        break missingId;
      }

      id = R.id.layoutTaskAttachmentFooter;
      // Unlike the root, the footer is a nested ConstraintLayout that must be found by id; a view
      // with this id but of another class throws ClassCastException on assignment.
      ConstraintLayout layoutTaskAttachmentFooter = ViewBindings.findChildViewById(rootView, id);
      if (layoutTaskAttachmentFooter == null) {
        break missingId;
      }

      id = R.id.recyclerViewTaskAttachmentList;
      RecyclerView recyclerViewTaskAttachmentList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTaskAttachmentList == null) {
        break missingId;
      }

      id = R.id.txtTaskAttachmentMessage;
      TextView txtTaskAttachmentMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskAttachmentMessage == null) {
        break missingId;
      }

      id = R.id.txtTaskAttachmentNoFiles;
      TextView txtTaskAttachmentNoFiles = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskAttachmentNoFiles == null) {
        break missingId;
      }

      // The root is cast unchecked here, so it must be a ConstraintLayout; getRoot later returns
      // this same object.
      return new ActivityTaskAttachmentSelectBinding((ConstraintLayout) rootView,
          btnTaskAttachmentDone, layoutTaskAttachmentFooter, recyclerViewTaskAttachmentList,
          txtTaskAttachmentMessage, txtTaskAttachmentNoFiles);
    }
    // getResourceName converts the int id to its resource name, which concat appends to the
    // message of the NullPointerException thrown to the caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
