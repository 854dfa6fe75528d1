/*
 * Shows the statuses that apply to the current form as a vertical list of colored buttons, and
 * reports a tapped status to the parent fragment manager as a fragment result. onViewCreated loads
 * the list and builds the adapter. The adapter holds the same list object, so the fragment's
 * select and unselect methods change items in place and then ask the adapter to redraw them. A
 * listener set before the view is created is told once the list has loaded.
 */
package com.sydadex.fastfield;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;

import java.util.List;

public class TaskStatusSelectorFragment extends Fragment {
    /**
     * Optional callback. It must be set before onViewCreated runs, since that is the only place it
     * is invoked, and it is skipped when null.
     */
    private TaskStatusListener mTaskStatusListener;
    private StatusAdapter mStatusAdapter = null;
    private List<TaskStatus> mStatusList = null;
    private final String mCheckmark = "\u2713 ";

    public TaskStatusSelectorFragment() { }

    public void setTaskStatusListener(TaskStatusListener listener) {
        this.mTaskStatusListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_status_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewTaskStatusList);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Statuses come from the form held in the global state. When the list is empty no adapter
        // is attached and the listener is not called, which leaves mStatusAdapter null.
        mStatusList = FormUtils.getApplicableFormStatuses(GlobalState.getInstance().currentForm, getContext());
        if (!mStatusList.isEmpty()) {
            mStatusAdapter = new StatusAdapter(mStatusList, TaskStatusSelectorFragment.this);
            recyclerView.setAdapter(mStatusAdapter);

            if (this.mTaskStatusListener != null) {
                this.mTaskStatusListener.onTaskStatusDataLoaded();
            }
        }
    }

    /**
     * Called from each button's click listener with the adapter position. The result goes to the
     * parent fragment manager under "taskStatusSelectResult" and carries the status and its index,
     * for whichever parent has registered for that key.
     */
    private void handleClickSelection(View v, int position) {
        TaskStatus status = this.mStatusList != null && this.mStatusList.get(position) != null ? this.mStatusList.get(position) : null;

        Bundle result = new Bundle();
        result.putParcelable("taskStatusSelectResult", status);
        result.putInt("taskStatusSelectedPosition", position);
        getParentFragmentManager().setFragmentResult("taskStatusSelectResult", result);
    }

    /**
     * Greys every status, clears its selection in place, then redraws the whole list. The
     * non-empty check also guards the adapter, which onViewCreated creates whenever the list is
     * non-empty.
     */
    public void setAllButtonsToUnselected() {
        if (this.mStatusList != null && !this.mStatusList.isEmpty()) {
            for (TaskStatus status : mStatusList) {
                status.setColor("#bbbbbb");
                status.setSelected(false);
            }
            mStatusAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks one status selected, restores its original color and redraws only that row. It does
     * not clear other selections, so calling setAllButtonsToUnselected first keeps a single
     * checked button. The position must lie within the list or List.get throws.
     */
    public void setStatusButtonChecked(int position) {
        if (this.mStatusList != null && !this.mStatusList.isEmpty()) {
            TaskStatus status = this.mStatusList.get(position);
            status.setSelected(true);
            status.setColor(status.getOriginalColor());
            mStatusAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Binds each status to a button row. The list is shared with the fragment, so changes made
     * there appear after a notify call.
     */
    private static class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {
        List<TaskStatus> mTaskStatusList;
        TaskStatusSelectorFragment fragment;
        private final String mCheckmark = "\u2713";

        public static class StatusViewHolder extends RecyclerView.ViewHolder {
            MaterialButton mBtnStatusButton;

            public StatusViewHolder(View v) {
                super(v);
                mBtnStatusButton = v.findViewById(R.id.btnTaskStatusSelector);
            }
        }

        public StatusAdapter(List<TaskStatus> taskStatusList, TaskStatusSelectorFragment fragment) {
            this.mTaskStatusList = taskStatusList;
            this.fragment = fragment;
        }

        @Override
        public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_task_status_selector, parent, false);
            return new StatusViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StatusViewHolder holder, int position) {
            // A selected status shows a check mark and a space before its name: a status named
            // Done shows as the mark followed by " Done".
            TaskStatus status = mTaskStatusList.get(position);
            if (status.isSelected()) {
                holder.mBtnStatusButton.setText(String.format("%s %s", mCheckmark, status.getName()));
            } else {
                holder.mBtnStatusButton.setText(status.getName());
            }

            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // each status color must be in a form it accepts, as "#bbbbbb" is.
            holder.mBtnStatusButton.setBackgroundColor(Color.parseColor(status.getColor()));
            // The lambda captures the position at bind time, and the fragment uses it to look up
            // the status.
            holder.mBtnStatusButton.setOnClickListener(v -> fragment.handleClickSelection(v, position));
        }

        @Override
        public int getItemCount() {
            return this.mTaskStatusList.size();
        }
    }

    /**
     * Lets the host know the status list has been loaded and attached.
     */
    public interface TaskStatusListener {
        void onTaskStatusDataLoaded();
    }
}
