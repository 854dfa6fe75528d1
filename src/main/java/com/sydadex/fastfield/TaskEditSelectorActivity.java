package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the field's existing tasks so one can be edited, or lets the user add a new one. Whatever
 * TaskCreationActivity returns is passed back to this activity's caller.
 */
public class TaskEditSelectorActivity extends AppCompatActivity {
    private final static String TAG = "TaskEditSelectorActivit";

    private ArrayList<Task> mTasks;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_edit_selector);

        MaterialButton btnAddTask = findViewById(R.id.btnTaskEditSelectAdd);
        btnAddTask.setOnClickListener(this::onTaskAddClick);

        RecyclerView recView = findViewById(R.id.recyclerViewTaskEditSelectList);

        // load into a dictionary all the possible priority constants and their mapped statically-defined display colors
        Map<String, Integer> priorityColorMap = new HashMap<>();
        // Keys must match the raw values of Task.getPriority(). The bind step unboxes the
        // looked-up color, so every non-blank priority shown must be one of these four.
        priorityColorMap.put("N/A", getResources().getColor(R.color.formListPriorityNone));
        priorityColorMap.put("Low", getResources().getColor(R.color.formListPriorityLow));
        priorityColorMap.put("Medium", getResources().getColor(R.color.formListPriorityMedium));
        priorityColorMap.put("High", getResources().getColor(R.color.formListPriorityHigh));

        // setup the action bar
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
            appBar.setTitle(R.string.task_select_task);
        }

        // enable fixed size mode for increased performance (since we know all of our items have the
        // same size)
        recView.setHasFixedSize(true);

        // we want a simple list layout
        recView.setLayoutManager(new LinearLayoutManager(this));

        // restore our member variable from the last saved instance state, if it's there
        if (savedInstanceState != null) {
            // A restored list wins over the intent extra.
            mTasks = savedInstanceState.getParcelableArrayList("taskListKey");
        }

        // get the intent following navigation from the previous activity
        Intent thisIntent = getIntent();
        if ((thisIntent != null) && (mTasks == null)) {
            mTasks = thisIntent.getParcelableArrayListExtra("taskListKey");
        }

        TaskEditListAdapter taskListAdapter = null;
        if ((mTasks != null) && (!mTasks.isEmpty())) {
            taskListAdapter = new TaskEditListAdapter(mTasks, priorityColorMap);

            // set the adapter for the list
            recView.setAdapter(taskListAdapter);
        }

        // set up the listener to respond to clicks on recycler entries
        if (taskListAdapter != null) {
            // Rows are clickable only when there is a non-empty list with an adapter attached.
            taskListAdapter.setOnItemClickListener((view, position) ->
            {
                if (mTasks.get(position) != null) {
                    Task selectedItem = mTasks.get(position);

                    // This activity's own intent is retargeted, so the field and subform extras it
                    // received go along with the chosen task. Request code 1450 marks an edit and
                    // 1400 marks an add; both are handled alike on return.
                    Intent intent = getIntent();
                    intent.setClass(this, TaskCreationActivity.class);
                    intent.putExtra("taskObjectKey", selectedItem);
                    startActivityForResult(intent, Constants.TASK_EDIT_REQUEST_CODE);
                }
            });
        }
    }


    /**
     * A fresh intent is built that copies only the field key and whichever subform extras were
     * actually supplied.
     */
    private void onTaskAddClick(View view) {
        String parentFieldKey = null;
        String formFieldKeyOfSubForm = null;
        String subFormInstanceGuid = null;
        Integer subFormInstanceNumber = null;

        // get the 'fieldKey' argument passed into the activity
        Bundle args = getIntent().getExtras();
        if (args != null) {
            parentFieldKey = args.getString("fieldKey");
            formFieldKeyOfSubForm = args.getString("fieldKeyOfSubForm");

            if (args.containsKey("subFormInstanceNumber")) {
                // need to wrap this up as a Java object so we can tell if it was actually provided in the
                // argument bundle
                subFormInstanceNumber = args.getInt("subFormInstanceNumber");
            }

            if (args.containsKey("subFormInstanceGuid")) {
                subFormInstanceGuid = args.getString("subFormInstanceGuid");
            }
        }

        Intent i = new Intent(this, TaskCreationActivity.class);
        i.putExtra("fieldKey", parentFieldKey);

        // A blank key is treated as absent and not forwarded.
        if (!Utilities.stringIsBlank(formFieldKeyOfSubForm)) {
            // the task trigger is in a subform, if this argument is present
            i.putExtra("fieldKeyOfSubForm", formFieldKeyOfSubForm);
        }

        // Forwarded only when supplied, so that downstream an absent number stays distinct from 0.
        if (subFormInstanceNumber != null) {
            i.putExtra("subFormInstanceNumber", subFormInstanceNumber);
        }

        if (subFormInstanceGuid != null) {
            i.putExtra("subFormInstanceGuid", subFormInstanceGuid);
        }

        startActivityForResult(i, Constants.TASK_CREATION_REQUEST_CODE);
    }


    /**
     * Every result, including a cancel or null data, is forwarded unchanged, and this screen
     * closes either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // bubble the result up to the originating activity
        setResult(resultCode, data);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * An adapter implementation that will package the list of task option items for viewing in the
     * recycler view.
     */
    private static class TaskEditListAdapter extends RecyclerView.Adapter<TaskEditListAdapter.TaskViewHolder>
    {
        // create a wrapper view holder object to encapsulate the row layout
        public class TaskViewHolder extends RecyclerView.ViewHolder
        {
            MaterialButton      btnTaskCurrentPriority;
            TextView            txtTaskTitle;
            TextView            txtTaskStatus;
            TextView            txtTaskLinkedField;
            TextView            txtTaskDueDate;
            TextView            txtTaskProject;
            TextView            txtTaskAssignTo;
            TextView            txtTaskDescription;

            public TaskViewHolder(View itemView)
            {
                super(itemView);
                btnTaskCurrentPriority = itemView.findViewById(R.id.btnTaskEditCurrentPriority);
                txtTaskTitle = itemView.findViewById(R.id.txtTaskEditTaskTitle);
                txtTaskDescription = itemView.findViewById(R.id.txtTaskEditDescription);
                txtTaskAssignTo = itemView.findViewById(R.id.txtTaskEditAssignTo);
                txtTaskProject = itemView.findViewById(R.id.txtTaskEditProject);
                txtTaskDueDate = itemView.findViewById(R.id.txtTaskEditDueDate);
                txtTaskLinkedField = itemView.findViewById(R.id.txtTaskEditLinkedField);
                txtTaskStatus = itemView.findViewById(R.id.txtTaskEditStatus);

                // An inner, not static, class so that it can read the adapter's listener. The
                // listener is read at click time, so it may be set after holders exist.
                // NO_POSITION covers taps on a row that is being removed or rebound.
                itemView.setOnClickListener((v) ->
                {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                });
            }
        }


        // define a listener interface that will be set into this adapter
        public interface OnItemClickListener
        {
            void onItemClick(View itemView, int position);
        }


        private final List<Task>                mTaskList;
        private final DateTimeFormatter         mDateTimeFormatter;
        Map<String, Integer>                    priorityColorMap;
        private OnItemClickListener             listener;


        public TaskEditListAdapter(List<Task> pTaskList, Map<String, Integer> pPriorityColorMap)
        {
            // The date part comes from the global default format and a 12-hour time is appended,
            // producing for example "… 2:05 PM".
            mDateTimeFormatter = DateTimeFormatter.ofPattern(GlobalState.getInstance().getDefaultDateFormat() + " h:mm a");
            mTaskList = pTaskList;
            priorityColorMap = pPriorityColorMap;
        }


        @NonNull
        @Override
        public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_task_edit_selector, parent, false);
            return new TaskViewHolder(v);
        }


        @Override
        public void onBindViewHolder(@NonNull TaskViewHolder holder, int position)
        {
            Task task = mTaskList.get(position);

            // setup the priority indication widget
            if (!Utilities.stringIsBlank(task.getPriority())) {
                holder.btnTaskCurrentPriority.setVisibility(View.VISIBLE);
                holder.btnTaskCurrentPriority.setBackgroundColor(priorityColorMap.get(task.getPriority()));
            }
            else {
                holder.btnTaskCurrentPriority.setVisibility(View.INVISIBLE);
            }

            holder.btnTaskCurrentPriority.setText(task.getPriorityLocalized());
            holder.txtTaskTitle.setText(task.getTitle());
            holder.txtTaskStatus.setText(task.getWorkflowStatus());
            holder.txtTaskLinkedField.setText(task.getTriggerFieldKey());

            // A non-blank due date must be a zoned ISO-8601 date-time; anything else makes
            // ZonedDateTime.parse throw.
            if (!Utilities.stringIsBlank(task.getDueDate())) {
                holder.txtTaskDueDate.setText(mDateTimeFormatter.format(ZonedDateTime.parse(task.getDueDate())));
            }
            else {
                holder.txtTaskDueDate.setText("");
            }

            holder.txtTaskProject.setText(task.getProject());
            holder.txtTaskAssignTo.setText(task.getAssignedTo());
            holder.txtTaskDescription.setText(task.getDescription());
        }


        @Override
        public int getItemCount()
        {
            return mTaskList.size();
        }

        // allow external classes to set the click listener on our adapter, in a similar way to what is done
        // with a traditional list view
        public void setOnItemClickListener(final OnItemClickListener listener)
        {
            this.listener = listener;
        }
    }
}
