/*
 * Binds the task status selector layout, a LinearLayout holding a message text view and a fragment
 * container, to typed fields. The inflate overloads create the layout and pass its root to bind.
 * bind looks up both children and builds the object only if both exist; otherwise it throws with
 * the absent view's resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityTaskStatusSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtTaskSelectorMessage;

  /**
   * Only the container view is held; the binding keeps no reference to any fragment placed in it.
   */
  @NonNull
  public final FragmentContainerView viewTaskSelectActivityFragContainer;

  private ActivityTaskStatusSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtTaskSelectorMessage,
      @NonNull FragmentContainerView viewTaskSelectActivityFragContainer) {
    this.rootView = rootView;
    this.txtTaskSelectorMessage = txtTaskSelectorMessage;
    this.viewTaskSelectActivityFragContainer = viewTaskSelectActivityFragContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, because inflating with attach true returns the parent instead
    // of the new root. A true attachToParent therefore needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.activity_task_status_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskStatusSelectorBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so a break leaves it naming the view that was absent; the
    // message is checked first and reported first.
    missingId: {
      id = R.id.txtTaskSelectorMessage;
      TextView txtTaskSelectorMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskSelectorMessage == null) {
        break missingId;
      }

      id = R.id.viewTaskSelectActivityFragContainer;
      FragmentContainerView viewTaskSelectActivityFragContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewTaskSelectActivityFragContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, but only after both children
      // were found.
      return new ActivityTaskStatusSelectorBinding((LinearLayout) rootView, txtTaskSelectorMessage,
          viewTaskSelectActivityFragContainer);
    }
    // For the message view this yields com.sydadex.fastfield:id/txtTaskSelectorMessage in the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
