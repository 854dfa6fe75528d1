/*
 * Wraps the inflated task status selector layout, a LinearLayout root holding one RecyclerView, so
 * callers reach that list through a typed field instead of a lookup. Both inflate overloads read
 * the layout and hand the root to bind. bind looks up the list once and either builds the
 * immutable holder or throws, naming the absent ID.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FragmentTaskStatusSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewTaskStatusList;

  private FragmentTaskStatusSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewTaskStatusList) {
    this.rootView = rootView;
    this.recyclerViewTaskStatusList = recyclerViewTaskStatusList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are resolved against it. Attaching is
    // left to the next step, and with attachToParent true a null parent fails at addView with
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_task_status_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskStatusSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.recyclerViewTaskStatusList;
      RecyclerView recyclerViewTaskStatusList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTaskStatusList == null) {
        break missingId;
      }

      return new FragmentTaskStatusSelectorBinding((LinearLayout) rootView,
          recyclerViewTaskStatusList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
