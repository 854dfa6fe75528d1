/*
 * Holds typed references to the views of the task-creation layout so callers read them as fields
 * instead of looking each one up. A binding is built only through the static inflate or bind
 * methods. Inflate turns R.layout.activity_task_create into a view tree, optionally adds it to a
 * parent, and hands the root to bind, which finds every required view by id and passes them all to
 * the private constructor. Once built, the binding does not change, and every field points into
 * the one view tree whose top getRoot returns. If any required view is absent, bind throws instead
 * of returning a partial binding.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

/**
 * All fields are final, assigned once in the constructor and marked non-null, and bind keeps that
 * promise by refusing to construct when any lookup returns null.
 */
public final class ActivityTaskCreateBinding implements ViewBinding {
    /**
     * Top of the inflated tree, and the same object as layoutActivityTaskCreate, since bind fills
     * both from the root it is given.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final BottomAppBar activityTaskCreateBottomBar;

    @NonNull
    public final BottomNavigationView activityTaskCreateBottomNavigation;

    @NonNull
    public final MaterialButton btnTaskCreateStatus;

    @NonNull
    public final MaterialButton btnTaskPriorityHigh;

    @NonNull
    public final MaterialButton btnTaskPriorityLow;

    @NonNull
    public final MaterialButton btnTaskPriorityMedium;

    @NonNull
    public final MaterialButton btnTaskPriorityNa;

    @NonNull
    public final TextInputEditText editTextTaskCreateDueDate;

    @NonNull
    public final TextInputEditText editTextTaskCreateNotes;

    @NonNull
    public final TextInputEditText editTextTaskCreateTitle;

    @NonNull
    public final TextInputEditText editTxtTaskCreateAssignTo;

    @NonNull
    public final TextInputEditText editTxtTaskCreateLocation;

    @NonNull
    public final TextInputEditText editTxtTaskCreateProject;

    @NonNull
    public final FloatingActionButton fabTaskCreateSave;

    /**
     * Not looked up by id: bind casts the root itself into this field, so it is the same instance
     * getRoot returns.
     */
    @NonNull
    public final CoordinatorLayout layoutActivityTaskCreate;

    @NonNull
    public final TextInputLayout textInputLayoutTaskAssignTo;

    @NonNull
    public final TextInputLayout textInputLayoutTaskDueDate;

    @NonNull
    public final TextInputLayout textInputLayoutTaskLocation;

    @NonNull
    public final TextInputLayout textInputLayoutTaskNotes;

    @NonNull
    public final TextInputLayout textInputLayoutTaskProject;

    @NonNull
    public final TextInputLayout textInputLayoutTaskTitle;

    @NonNull
    public final MaterialButtonToggleGroup toggleBtnTaskPriority;

    @NonNull
    public final TextView txtStatus;

    @NonNull
    public final TextView txtTaskPriority;

    /**
     * Private so that instances come only from bind, the one place that checks each view for null;
     * it only stores its arguments, in the same order as the fields.
     */
    private ActivityTaskCreateBinding(@NonNull CoordinatorLayout rootView,
            @NonNull BottomAppBar activityTaskCreateBottomBar,
            @NonNull BottomNavigationView activityTaskCreateBottomNavigation,
            @NonNull MaterialButton btnTaskCreateStatus, @NonNull MaterialButton btnTaskPriorityHigh,
            @NonNull MaterialButton btnTaskPriorityLow, @NonNull MaterialButton btnTaskPriorityMedium,
            @NonNull MaterialButton btnTaskPriorityNa, @NonNull TextInputEditText editTextTaskCreateDueDate,
            @NonNull TextInputEditText editTextTaskCreateNotes,
            @NonNull TextInputEditText editTextTaskCreateTitle, @NonNull TextInputEditText editTxtTaskCreateAssignTo,
            @NonNull TextInputEditText editTxtTaskCreateLocation,
            @NonNull TextInputEditText editTxtTaskCreateProject, @NonNull FloatingActionButton fabTaskCreateSave,
            @NonNull CoordinatorLayout layoutActivityTaskCreate,
            @NonNull TextInputLayout textInputLayoutTaskAssignTo,
            @NonNull TextInputLayout textInputLayoutTaskDueDate,
            @NonNull TextInputLayout textInputLayoutTaskLocation,
            @NonNull TextInputLayout textInputLayoutTaskNotes,
            @NonNull TextInputLayout textInputLayoutTaskProject,
            @NonNull TextInputLayout textInputLayoutTaskTitle,
            @NonNull MaterialButtonToggleGroup toggleBtnTaskPriority, @NonNull TextView txtStatus,
            @NonNull TextView txtTaskPriority) {
        this.rootView = rootView;
        this.activityTaskCreateBottomBar = activityTaskCreateBottomBar;
        this.activityTaskCreateBottomNavigation = activityTaskCreateBottomNavigation;
        this.btnTaskCreateStatus = btnTaskCreateStatus;
        this.btnTaskPriorityHigh = btnTaskPriorityHigh;
        this.btnTaskPriorityLow = btnTaskPriorityLow;
        this.btnTaskPriorityMedium = btnTaskPriorityMedium;
        this.btnTaskPriorityNa = btnTaskPriorityNa;
        this.editTextTaskCreateDueDate = editTextTaskCreateDueDate;
        this.editTextTaskCreateNotes = editTextTaskCreateNotes;
        this.editTextTaskCreateTitle = editTextTaskCreateTitle;
        this.editTxtTaskCreateAssignTo = editTxtTaskCreateAssignTo;
        this.editTxtTaskCreateLocation = editTxtTaskCreateLocation;
        this.editTxtTaskCreateProject = editTxtTaskCreateProject;
        this.fabTaskCreateSave = fabTaskCreateSave;
        this.layoutActivityTaskCreate = layoutActivityTaskCreate;
        this.textInputLayoutTaskAssignTo = textInputLayoutTaskAssignTo;
        this.textInputLayoutTaskDueDate = textInputLayoutTaskDueDate;
        this.textInputLayoutTaskLocation = textInputLayoutTaskLocation;
        this.textInputLayoutTaskNotes = textInputLayoutTaskNotes;
        this.textInputLayoutTaskProject = textInputLayoutTaskProject;
        this.textInputLayoutTaskTitle = textInputLayoutTaskTitle;
        this.toggleBtnTaskPriority = toggleBtnTaskPriority;
        this.txtStatus = txtStatus;
        this.txtTaskPriority = txtTaskPriority;
    }

    /**
     * Returns the root passed to bind, typed as CoordinatorLayout rather than View so callers need
     * no cast.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching. With a null parent, LayoutInflater does not
     * apply the root element's layout_ attributes, so whoever later adds the root to a container
     * supplies its layout parameters.
     */
    @NonNull
    public static ActivityTaskCreateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because it is
     * dereferenced to add the root.
     */
    @NonNull
    public static ActivityTaskCreateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false even when attaching is wanted. The parent is still given so its
        // LayoutParams type is used for the root's layout attributes, but inflate then returns the
        // inflated root itself rather than the parent, and bind needs that root.
        View root = inflater.inflate(R.layout.activity_task_create, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Attaching happens before binding, so if bind throws, the root has already been added to
        // parent.
        return bind(root);
    }

    /**
     * Accepts a root already inflated from this layout. The root must be a CoordinatorLayout or
     * the casts below throw ClassCastException, and each required id must be found beneath it.
     */
    @NonNull
    public static ActivityTaskCreateBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each failed lookup breaks out of this labelled block with id still holding the id that
        // failed, so the code after the block knows which view was missing. The successful path
        // returns from inside the block and never reaches the throw.
        missingId: {
            // ViewBindings.findChildViewById searches the root's children and their descendants,
            // not the root itself. Lookups run in field order and stop at the first missing view,
            // so only that one is reported even when several are absent.
            id = R.id.activity_task_create_bottom_bar;
            BottomAppBar activityTaskCreateBottomBar = ViewBindings.findChildViewById(rootView, id);
            if (activityTaskCreateBottomBar == null) {
                break missingId;
            }

            id = R.id.activity_task_create_bottom_navigation;
            BottomNavigationView activityTaskCreateBottomNavigation = ViewBindings.findChildViewById(rootView, id);
            if (activityTaskCreateBottomNavigation == null) {
                break missingId;
            }

            id = R.id.btnTaskCreateStatus;
            MaterialButton btnTaskCreateStatus = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskCreateStatus == null) {
                break missingId;
            }

            id = R.id.btnTaskPriorityHigh;
            MaterialButton btnTaskPriorityHigh = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskPriorityHigh == null) {
                break missingId;
            }

            id = R.id.btnTaskPriorityLow;
            MaterialButton btnTaskPriorityLow = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskPriorityLow == null) {
                break missingId;
            }

            id = R.id.btnTaskPriorityMedium;
            MaterialButton btnTaskPriorityMedium = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskPriorityMedium == null) {
                break missingId;
            }

            id = R.id.btnTaskPriorityNa;
            MaterialButton btnTaskPriorityNa = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskPriorityNa == null) {
                break missingId;
            }

            id = R.id.editTextTaskCreateDueDate;
            TextInputEditText editTextTaskCreateDueDate = ViewBindings.findChildViewById(rootView, id);
            if (editTextTaskCreateDueDate == null) {
                break missingId;
            }

            id = R.id.editTextTaskCreateNotes;
            TextInputEditText editTextTaskCreateNotes = ViewBindings.findChildViewById(rootView, id);
            if (editTextTaskCreateNotes == null) {
                break missingId;
            }

            id = R.id.editTextTaskCreateTitle;
            TextInputEditText editTextTaskCreateTitle = ViewBindings.findChildViewById(rootView, id);
            if (editTextTaskCreateTitle == null) {
                break missingId;
            }

            id = R.id.editTxtTaskCreateAssignTo;
            TextInputEditText editTxtTaskCreateAssignTo = ViewBindings.findChildViewById(rootView, id);
            if (editTxtTaskCreateAssignTo == null) {
                break missingId;
            }

            id = R.id.editTxtTaskCreateLocation;
            TextInputEditText editTxtTaskCreateLocation = ViewBindings.findChildViewById(rootView, id);
            if (editTxtTaskCreateLocation == null) {
                break missingId;
            }

            id = R.id.editTxtTaskCreateProject;
            TextInputEditText editTxtTaskCreateProject = ViewBindings.findChildViewById(rootView, id);
            if (editTxtTaskCreateProject == null) {
                break missingId;
            }

            id = R.id.fab_task_create_save;
            FloatingActionButton fabTaskCreateSave = ViewBindings.findChildViewById(rootView, id);
            if (fabTaskCreateSave == null) {
                break missingId;
            }

            // Needs no null check because it is the non-null root itself; the cast throws
            // ClassCastException if the root is some other view type.
            CoordinatorLayout layoutActivityTaskCreate = (CoordinatorLayout) rootView;

            id = R.id.textInputLayoutTaskAssignTo;
            TextInputLayout textInputLayoutTaskAssignTo = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayoutTaskAssignTo == null) {
                break missingId;
            }

            id = R.id.textInputLayoutTaskDueDate;
            TextInputLayout textInputLayoutTaskDueDate = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayoutTaskDueDate == null) {
                break missingId;
            }

            id = R.id.textInputLayoutTaskLocation;
            TextInputLayout textInputLayoutTaskLocation = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayoutTaskLocation == null) {
                break missingId;
            }

            id = R.id.textInputLayoutTaskNotes;
            TextInputLayout textInputLayoutTaskNotes = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayoutTaskNotes == null) {
                break missingId;
            }

            id = R.id.textInputLayoutTaskProject;
            TextInputLayout textInputLayoutTaskProject = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayoutTaskProject == null) {
                break missingId;
            }

            id = R.id.textInputLayoutTaskTitle;
            TextInputLayout textInputLayoutTaskTitle = ViewBindings.findChildViewById(rootView, id);
            if (textInputLayoutTaskTitle == null) {
                break missingId;
            }

            id = R.id.toggleBtnTaskPriority;
            MaterialButtonToggleGroup toggleBtnTaskPriority = ViewBindings.findChildViewById(rootView, id);
            if (toggleBtnTaskPriority == null) {
                break missingId;
            }

            id = R.id.txt_status;
            TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
            if (txtStatus == null) {
                break missingId;
            }

            id = R.id.txtTaskPriority;
            TextView txtTaskPriority = ViewBindings.findChildViewById(rootView, id);
            if (txtTaskPriority == null) {
                break missingId;
            }

            // Reached only when all twenty-three lookups succeeded. The root is cast again for the
            // rootView field, so rootView and layoutActivityTaskCreate refer to the same view.
            return new ActivityTaskCreateBinding((CoordinatorLayout) rootView,
                    activityTaskCreateBottomBar, activityTaskCreateBottomNavigation,
                    btnTaskCreateStatus, btnTaskPriorityHigh, btnTaskPriorityLow,
                    btnTaskPriorityMedium, btnTaskPriorityNa, editTextTaskCreateDueDate,
                    editTextTaskCreateNotes, editTextTaskCreateTitle, editTxtTaskCreateAssignTo,
                    editTxtTaskCreateLocation, editTxtTaskCreateProject, fabTaskCreateSave,
                    layoutActivityTaskCreate, textInputLayoutTaskAssignTo, textInputLayoutTaskDueDate,
                    textInputLayoutTaskLocation, textInputLayoutTaskNotes, textInputLayoutTaskProject,
                    textInputLayoutTaskTitle, toggleBtnTaskPriority, txtStatus, txtTaskPriority);
        }
        // Resolves the id to its full name for the message. For example, if txt_status is absent
        // the message reads "Missing required view with ID:
        // com.sydadex.fastfield:id/txt_status".
        String missingId = rootView.getResources().getResourceName(id);
        // Throws rather than returning null, so callers of bind and inflate receive either a
        // complete binding or an exception; getResourceName above throws
        // Resources.NotFoundException instead if the id has no name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
