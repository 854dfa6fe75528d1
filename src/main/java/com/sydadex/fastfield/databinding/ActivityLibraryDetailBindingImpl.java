/*
 * Builds the binding for activity_library_detail: the constructor maps the view tree into a
 * six-slot array, hands the typed views to the abstract parent, and then schedules a first rebind.
 * The layout declares no variables and observes no fields, so the dirty flag only records whether
 * that first rebind, or one forced by invalidateAll, is still pending, and executeBindings just
 * clears it.
 */
package com.sydadex.fastfield.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

public class ActivityLibraryDetailBindingImpl extends ActivityLibraryDetailBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; slot 0 is the root LinearLayout,
        // which needs no entry here.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.activity_library_detail_tabs, 1);
        sViewsWithIds.put(R.id.inbox_tab_my_tasks, 2);
        sViewsWithIds.put(R.id.inbox_tab_group_tasks, 3);
        sViewsWithIds.put(R.id.library_detail_container, 4);
        sViewsWithIds.put(R.id.library_detail_bottom_navigation, 5);
    }
    @NonNull
    private final LinearLayout rootLayout;

    public ActivityLibraryDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is the slot count: the root plus the five views with ids listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivityLibraryDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: the group-tasks tab is slot 3 and the my-tasks
        // tab slot 2, so each index must follow sViewsWithIds and not the field order.
        super(bindingComponent, root, 0
            , (TabLayout) bindings[1]
            , (TabItem) bindings[3]
            , (TabItem) bindings[2]
            , (BottomNavigationView) bindings[5]
            , (FrameLayout) bindings[4]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        // The root's tag is cleared, and then setRootTag records this binding on root so later
        // lookups on the same view can return it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used; setting it marks the whole layout stale before requestRebind
                // schedules executeBindings.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout has no variables, so nothing is stored and the result is true for any id.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is registered and no field change can cause
        // a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With nothing to bind, running the bindings only clears the pending flag, so
            // hasPendingBindings turns false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
