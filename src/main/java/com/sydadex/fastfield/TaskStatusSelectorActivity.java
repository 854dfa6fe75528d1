/*
 * Hosts TaskStatusSelectorFragment so the user can pick a task status, then returns that status to
 * the calling activity. The fragment is added only on first creation, while the result listener is
 * registered on every onCreate. When the fragment posts "taskStatusSelectResult", a non-null
 * TaskStatus is put on the launching intent under the same key with RESULT_OK, and the activity
 * finishes either way.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sydadex.fastfield.model.TaskStatus;

import java.util.List;

public class TaskStatusSelectorActivity extends AppCompatActivity {
    private final static String TAG = "TaskStatusSelectorActiv";

    private List<TaskStatus> mStatusList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_status_selector);

        // setup the action bar
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
            appBar.setTitle(R.string.select_status);
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            // instantiate the status selector fragment
            FragmentManager fragMan = getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMan.beginTransaction();

            fragTrans.setReorderingAllowed(true)
                    .add(R.id.viewTaskSelectActivityFragContainer, TaskStatusSelectorFragment.class, null)
                    .commit();
        }

        // listen for the fragment result event coming from our created child fragment
        getSupportFragmentManager().setFragmentResultListener("taskStatusSelectResult", this, (requestKey, result) ->
        {
            TaskStatus selectedItemValue = result.getParcelable("taskStatusSelectResult");

            // add the result to this activity's intent and send it back to the prior activity
            if (selectedItemValue != null) {
                Intent intent = getIntent();
                intent.putExtra("taskStatusSelectResult", selectedItemValue);
                setResult(RESULT_OK, intent);
            }
            // When no status came back, nothing was set, so the caller receives RESULT_CANCELED.
            finish();
        });
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int itemId = item.getItemId();
        // Up finishes without a result; true is returned for every menu item.
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }
}
