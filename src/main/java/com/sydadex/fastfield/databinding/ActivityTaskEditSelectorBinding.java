/*
 * Holds typed references to the three required views of the task-edit selector layout. Inflate
 * builds the tree from R.layout.activity_task_edit_selector and optionally attaches it, then bind
 * checks each view by id before the private constructor stores them. A missing view makes bind
 * throw instead of returning a partial binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class ActivityTaskEditSelectorBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnTaskEditSelectAdd;

    @NonNull
    public final ConstraintLayout layoutTaskEditSelectFooter;

    @NonNull
    public final RecyclerView recyclerViewTaskEditSelectList;

    private ActivityTaskEditSelectorBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialButton btnTaskEditSelectAdd,
            @NonNull ConstraintLayout layoutTaskEditSelectFooter,
            @NonNull RecyclerView recyclerViewTaskEditSelectList) {
        this.rootView = rootView;
        this.btnTaskEditSelectAdd = btnTaskEditSelectAdd;
        this.layoutTaskEditSelectFooter = layoutTaskEditSelectFooter;
        this.recyclerViewTaskEditSelectList = recyclerViewTaskEditSelectList;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null. Inflating with attach false and adding
     * afterwards keeps the inflated root, not parent, as the view passed to bind.
     */
    @NonNull
    public static ActivityTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_task_edit_selector, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityTaskEditSelectorBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // A failed lookup leaves its id in id and breaks out. With this order, a missing button is
        // reported before the footer or the list are checked.
        missingId: {
            id = R.id.btnTaskEditSelectAdd;
            MaterialButton btnTaskEditSelectAdd = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskEditSelectAdd == null) {
                break missingId;
            }

            id = R.id.layoutTaskEditSelectFooter;
            ConstraintLayout layoutTaskEditSelectFooter = ViewBindings.findChildViewById(rootView, id);
            if (layoutTaskEditSelectFooter == null) {
                break missingId;
            }

            id = R.id.recyclerViewTaskEditSelectList;
            RecyclerView recyclerViewTaskEditSelectList = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewTaskEditSelectList == null) {
                break missingId;
            }

            // The root itself is cast, so it must be a ConstraintLayout. Unlike the lookups, a
            // wrong type here throws ClassCastException rather than the NullPointerException
            // below.
            return new ActivityTaskEditSelectorBinding((ConstraintLayout) rootView,
                    btnTaskEditSelectAdd, layoutTaskEditSelectFooter, recyclerViewTaskEditSelectList);
        }
        // Builds the message from the resource name of the first missing id; for example, a
        // missing list gives a name ending in id/recyclerViewTaskEditSelectList.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
