/*
 * Lists the repeated instances (pages) of one subform field of the form held in GlobalState, and
 * lets the user open, add, copy or delete them. The field is looked up by the "fieldKey" extra,
 * and its page list is handed directly to SubFormMultiAdapter, so the rows refresh when that list
 * is edited and notifyDataSetChanged is called. Opening or adding an instance goes through
 * subFormItemSelected, which records the index in GlobalState and starts SubFormActivity with the
 * same key and index, where -1 means a new instance; returning from it redraws the list. Copies
 * and deletions change the in-memory form and then persist it in the background with
 * SaveFormInstanceTask.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.adapters.SubFormMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubFormMultiListActivity extends AppCompatActivity {
    private static final String TAG = "SubFormMultiActivity";

    /**
     * Key of the subform field being listed, read from the launching intent's extras; it stays
     * null when there are no extras.
     */
    private String mFieldKey;
    /**
     * The field resolved from the current form. Most handlers check it for null and otherwise
     * finish with RESULT_GLOBAL_STATE_INVALID.
     */
    private Field mField;
    private SubFormMultiAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_form_multi_list);

        Utilities.hideKeyBoard(this);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mFieldKey = extras.getString("fieldKey");
        }

        // When the shared form has been lost, the helper may finish this activity; the return
        // stops setup only in that case.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) {
                return;
            }
        }

        mField = GlobalState.getInstance().currentForm.getField(mFieldKey);

        setupNavMenu();

        if (mField != null) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null && mField != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(String.format("%s %s", mField.getFieldName(), this.getString(R.string.items)));
            }

            ListView listOfItems = findViewById(R.id.listSubFormMultiItems);

            listOfItems.setOnItemClickListener((parent, view, position, id) -> subFormItemSelected(position));

            // Makes sure the adapter receives a real list, so later add and remove calls on
            // getSubformPages() change the same list the rows are drawn from.
            if (mField.getSubformPages() == null || mField.getSubformPages().size() == 0) {
                mField.setSubformPages(new ArrayList<>());
            }
            mAdapter = new SubFormMultiAdapter(this, R.layout.row_subform_multi, mField.getSubformPages(), mField);
            listOfItems.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            listOfItems.setLongClickable(true);

            // A long press offers copy (index 0) or delete (index 1) for the pressed row, each
            // behind a confirmation dialog that cannot be cancelled by tapping outside.
            listOfItems.setOnItemLongClickListener((parent, view, position, id) -> {

                final List<String> menuItems = new ArrayList<>();
                menuItems.add(this.getString(R.string.copy_subform));
                menuItems.add(this.getString(R.string.delete_subform));

                final CharSequence[] itemArray = menuItems.toArray(new CharSequence[0]);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.copy_or_delete_this_subform);
                builder.setItems(itemArray, (dialog, which) -> {
                    if (which == 0) {

                        AlertDialog.Builder confirmCopySubFormBuilder = new AlertDialog.Builder(this);
                        confirmCopySubFormBuilder.setCancelable(false);
                        confirmCopySubFormBuilder.setTitle(R.string.copy_subform);
                        confirmCopySubFormBuilder.setMessage(R.string.copy_subform_confirm);
                        confirmCopySubFormBuilder.setNegativeButton(R.string.cancel_uc, null);
                        confirmCopySubFormBuilder.setPositiveButton(R.string.copy_uc, (dialog1, which1) -> {
                            ArrayList<SubForm> subformPages = mField.getSubformPages();
                            if (subformPages.size() > 0) {
                                // The copy is made by serializing the chosen page to JSON with
                                // Gson and building a new SubForm from that text, rather than
                                // adding the source page object a second time.
                                String subformJson = subformToJSonString(subformPages.get(position));
                                SubForm newSubFormInstance;
                                try {
                                    JSONObject parser = new JSONObject(subformJson);
                                    newSubFormInstance = new SubForm(parser);
                                    SubForm.initSubFormCopy(newSubFormInstance);
                                    // The copy is appended, so it becomes the last row; with 3
                                    // pages, for example, it lands at index 3.
                                    subformPages.add(newSubFormInstance);
                                }catch (Exception e) {
                                    Utilities.logException(e);
                                    Utilities.logError(TAG, String.format("onItemLongClick() : error copying subform for %s, %s", mFieldKey, e.getMessage()));
                                }
                            }

                            if (mAdapter !=null) {
                                mAdapter.notifyDataSetChanged();
                            }

                            // Saving runs off the main thread; the in-memory form is already
                            // updated when the task starts.
                            new SaveFormInstanceTask(this, mFieldKey).execute();

                            // Opens the last page, which is the new copy when copying succeeded.
                            subFormItemSelected(subformPages.size()-1);

                        });

                        confirmCopySubFormBuilder.show();

                    } else if (which == 1) {

                        AlertDialog.Builder confirmDeleteSubFormBuilder = new AlertDialog.Builder(this);
                        confirmDeleteSubFormBuilder.setCancelable(false);
                        confirmDeleteSubFormBuilder.setTitle(R.string.delete_subform_row);
                        confirmDeleteSubFormBuilder.setMessage(R.string.delete_subform_row_confirm);
                        confirmDeleteSubFormBuilder.setNegativeButton(R.string.cancel_uc, null);
                        confirmDeleteSubFormBuilder.setPositiveButton(R.string.delete_uc, (dialog1, which1) -> {

                            Utilities.logInfo(TAG, String.format("click - Delete SubForm Row %s", position));

                            ArrayList<SubForm> subformPages = mField.getSubformPages();
                            if (subformPages.size() > 0) {

                                // First, remove any Tasks associated with this SubForm

                                List<Section> subFormSectionContents = subformPages.get(position).getSection();
                                if (!Utilities.stringOrListIsEmpty(subFormSectionContents)) {
                                    // Tasks are found by the GUID of the subform's first section,
                                    // so a subform with no sections has no tasks removed.
                                    String subFormGuid = subFormSectionContents.get(0).getGuid();
                                    TasksUtils.deleteTasksBySubFormGuid(GlobalState.getInstance().currentForm, subFormGuid);
                                }

                                // if the field.getValue() is a List, delete the instance from this field.
                                Object fieldValue = mField.getValue();
                                // The field value is treated as a list parallel to the pages only
                                // when both have the same length. With 4 values and 4 pages,
                                // deleting position 2 removes value 2 along with page 2; a size
                                // mismatch leaves the value untouched.
                                if ( (fieldValue instanceof List) && (((List<?>) fieldValue).size() == subformPages.size() )) {
                                    ((List<?>)fieldValue).remove(position);
                                }

                                // Now, delete the SubForm
                                subformPages.remove(position);

                            }
                            if (mAdapter !=null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            new SaveFormInstanceTask(this, mFieldKey).execute();
                        });

                        confirmDeleteSubFormBuilder.show();
                    }

                });

                // The positive button acts as a plain cancel; neither it nor a back-press changes
                // anything.
                builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> {

                    // do nothing;

                });

                builder.setOnCancelListener(dialog -> {

                    // do nothing;

                });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            });

            //if the subform has no pages, start the add item processing
            if (mField.getSubformPages() == null || mField.getSubformPages().size() == 0) {
                // Same launch as subFormItemSelected(-1), written out inline; -1 tells
                // SubFormActivity to create a new instance.
                GlobalState.getInstance().setCurrentSubformIndex(-1);
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                bundle.putInt("itemIndex", -1);
                Intent intent = new Intent(SubFormMultiListActivity.this, SubFormActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
            }
        } else {
            Utilities.logError(TAG, "mField NULL in onCreate.");
        }
    }

    private void setupNavMenu() {
        BottomNavigationView bnv = findViewById(R.id.activity_sub_form_multi_list_bottom_navigation);

        // show the menu icons in their own colors
        bnv.setItemIconTintList(null);

        // Bottom-menu selections are accepted without any action.
        bnv.setOnNavigationItemSelectedListener(item -> {

            return true;
        });

        FloatingActionButton fabAddSubFormInstance = findViewById(R.id.fab_sub_form_multi_list_add_instance);
        // The add button opens a new instance with index -1 and shows the toast at once, before
        // the user has entered anything.
        fabAddSubFormInstance.setOnClickListener(view -> {

            subFormItemSelected(-1);

            Boast.makeText(this, this.getString(R.string.new_item_created), Toast.LENGTH_SHORT).show();
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        GlobalState gs = GlobalState.getInstance();

        if (gs.currentForm != null) {
            // Only the submission id of the shared form is stored in the bundle, not the form's
            // contents.
            savedInstanceState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        Utilities.hideKeyBoard(this);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Returning from SubFormActivity with the shared form or field gone also ends this screen
        // and passes RESULT_GLOBAL_STATE_INVALID to the caller. Otherwise the rows are redrawn to
        // show edits made there.
        if ((GlobalState.getInstance().currentForm == null) || (mField == null)) {
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            this.finish();
        } else {
            if (mAdapter!= null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void subFormItemSelected(int itemIndex) {
        // The index is stored globally as well as passed in the intent; -1 means a new instance.
        GlobalState.getInstance().setCurrentSubformIndex(itemIndex);

        if (mField == null) {
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            this.finish();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putInt("itemIndex", itemIndex);

            Intent intent = new Intent(SubFormMultiListActivity.this, SubFormActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);

        }
    }

    /**
     * Saves the whole current form from GlobalState to the local database with IN_PROGRESS status,
     * and reports true whenever the save call returns.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final String fieldKey;

        // only retain a weak reference to the activity
        SaveFormInstanceTask(Context context, String fieldKey) {
            this.context = new WeakReference<>(context);
            this.fieldKey = fieldKey;
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo(TAG, "SaveFormInstanceTask");
        }

        @Override
        protected Boolean doInBackground(Object...args) {
            // context.get() returns null if the activity has been collected before this runs. The
            // form saved is whatever GlobalState holds at that moment, not a snapshot from when
            // the task was created.
            LibraryUtils.saveFormInstanceToLocalDb(context.get(), GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Utilities.logInfo(TAG, "Form Instance Saved");
            }
        }
    }

    private String subformToJSonString(SubForm subForm) {
        // Gson normally rejects NaN and infinite doubles; this option writes them out instead of
        // throwing.
        return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(subForm);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // The Up arrow closes this screen without saving; copies and deletions were already saved
        // when they were made.
        if (id == android.R.id.home) {
            finish(); //return from wherever you came from without further processing
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
