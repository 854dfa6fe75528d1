package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import com.sydadex.fastfield.adapters.WorkflowAdapter;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {
    private final SharedProgressDialog progressDialog;

    private LinkedHashMap<String, Field> mFields; // Member access by key.

    // used to determine the uid of the next user in the workflow
    private int mWorkflowPosition;

    private Field missingField; // info about any missing values in workflowField

    /**
     * Looks up workflow info for the given form off the main thread. Any exception is logged and
     * yields a null result.
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {
        private static final String TAG = "WorkflowTask";

        @Override
        protected WorkflowWrapper doInBackground(Object... params) {
            WorkflowWrapper result = null;

            try {
                result = WorkflowUtility.checkForWorkflowInfo((Form) params[0]);
            } catch (Exception e) {
                Utilities.logError(TAG, e.getMessage());
            }

            return result;
        }

    }

    private void processSubmit() {

        // A missing current form is treated as an invalid session, and the user is logged out
        // instead of submitting.
        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError("FormActivity", "GlobalState current form null on submit click. Forcing Logout.");
            forceInvalidSessionLogout();
            return;
        }

        new LibraryUtils(getApplicationContext());

        // In offline mode, a workflow that cannot run offline is kept IN_PROGRESS, or PREVIEWED
        // for a preview, which also closes the form. With email on submit, OK keeps it IN_PROGRESS
        // while "no email" queues it as SYNC and closes. Otherwise the form is queued.
        if (GlobalState.getInstance().isWorkOffline()) {
            if (GlobalState.getInstance().currentForm.getWorkflow() != null && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.working_offline);
                if (GlobalState.getInstance().currentForm.isPreview()) {
                    adb.setMessage(R.string.preview_offline_will_end_it);
                } else {
                    adb.setMessage(R.string.workflow_no_internet_msg);
                }
                // A non-preview form stays open after being saved IN_PROGRESS, so the user can
                // keep working on it.
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (GlobalState.getInstance().currentForm.isPreview()) {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                        GlobalState.getInstance().currentForm = null;
                        finish();
                    } else {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                    }

                });

                // Showing a dialog on a finishing or destroyed activity throws, so every show and
                // dismiss in this class is guarded this way.
                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }

            } else if (GlobalState.getInstance().isEmailOnSubmit()) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.working_offline);
                adb.setMessage(R.string.form_submit_offline_email_msg);
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                });

                adb.setNegativeButton(R.string.no_email, (dialog, which) -> {
                    LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                    GlobalState.getInstance().currentForm = null;
                    finish();
                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }

            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.working_offline);
                if (GlobalState.getInstance().currentForm.isPreview()) {
                    adb.setMessage(R.string.preview_offline_will_end_it);
                } else {
                    adb.setMessage(R.string.form_submit_offline_msg);
                }
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The current form is checked again because it may have been cleared between
                    // showing the dialog and the OK tap.
                    if (GlobalState.getInstance().currentForm == null) {
                        Utilities.logError("FormActivity", "GlobalState Invalid in Working Offline form result. Forcing Logout");
                        forceInvalidSessionLogout();
                    } else {
                        if (GlobalState.getInstance().currentForm.isPreview()) {
                            if (GlobalState.getInstance().isKioskMode()) {
                                LibraryUtils.createFormInstanceKiosk(this, GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                            } else {
                                LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                            }
                        } else {
                            if (GlobalState.getInstance().isKioskMode()) {
                                LibraryUtils.createFormInstanceKiosk(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            } else {
                                LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            }
                        }
                        // The global form is cleared before finishing. In kiosk mode the
                        // completion screen is started after this activity finishes.
                        GlobalState.getInstance().currentForm = null;
                        finish();
                        if (GlobalState.getInstance().isKioskMode()) {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                            startActivity(intent);
                        }
                    }


                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }
            }
        } else {
            // Online mode with no network falls back to local saving. Workflows that cannot run
            // offline stay IN_PROGRESS, and the rest are queued as SYNC.
            if (!Utilities.isNetworkAvailable()) {
                if (GlobalState.getInstance().currentForm.getWorkflow() != null && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.no_internet_connection);
                    adb.setMessage(R.string.form_submit_offline_multi_stage_msg);
                    adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                    });

                    if (!isFinishing() && !isDestroyed()) {
                        adb.show();
                    }

                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.no_internet_connection);
                    adb.setMessage(R.string.form_submit_no_network_msg);
                    adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (GlobalState.getInstance().isKioskMode()) {
                            LibraryUtils.createFormInstanceKiosk(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                        } else {
                            LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                        }
                        GlobalState.getInstance().currentForm = null;
                        finish();
                        if (GlobalState.getInstance().isKioskMode()) {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                            startActivity(intent);
                        }
                    });


                    if (!isFinishing() && !isDestroyed()) {
                        adb.show();
                    }

                }

            } else {
                if (GlobalState.getInstance().currentForm.getWorkflow() != null) {
                    try {
                        // get() blocks the calling thread until checkForWorkflowInfo returns. The
                        // result is null when that call threw.
                        WorkflowWrapper workflowWrapper = new WorkflowTask().execute(GlobalState.getInstance().currentForm).get();
                        ArrayList<Stage> stages = GlobalState.getInstance().currentForm.getWorkflow().getStages();

                        // A field-driven recipient always prompts. With no stages and no
                        // recipients, the submitter is recorded as the only stage and the form
                        // goes out directly. With stages and any workflow info, the user is
                        // prompted.
                        if (workflowWrapper != null && workflowWrapper.isUseFieldForUsername()) {
                            promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm, workflowWrapper.getRecipients(), GlobalState.getInstance().currentForm.getWorkflow().getStages());
                        } else if (stages == null || stages.size() == 0) {
                            if (workflowWrapper != null && workflowWrapper.getRecipients() != null && workflowWrapper.getRecipients().size() != 0) {
                                promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm, workflowWrapper.getRecipients(), GlobalState.getInstance().currentForm.getWorkflow().getStages());
                            } else { // 1st stage of current workflow, no recipients  set submitter and current timestamp
                                // The auto-recorded stage has an empty comment, the current
                                // timestamp, forwardTo 0 and an empty forward email. A blank full
                                // name is replaced by the not_provided text.
                                Stage stage = new Stage(
                                        GlobalState.getInstance().currentForm.getWorkflow().getStage(),
                                        "",
                                        OffsetDateTime.now().toString(),
                                        GlobalState.getInstance().getCurrentUserName(),
                                        GlobalState.getInstance().getCurrentUserId(),
                                        Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? getString(R.string.not_provided) : GlobalState.getInstance().getFullName(),
                                        0,
                                        "");
                                // The workflow may hold no stage list yet, so a new one is created
                                // and set back below.
                                if (stages == null) {
                                    stages = new ArrayList<>();
                                }
                                stages.add(stage);
                                GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);

                                // The local SYNC save comes first, so a stored copy exists before
                                // the upload task starts.
                                LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                new SubmitFormResultTask(this, progressDialog, true).execute(GlobalState.getInstance().currentForm);

                            }
                        } else { // stages exist
                            if (workflowWrapper != null) {
                                promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm, workflowWrapper.getRecipients(), GlobalState.getInstance().currentForm.getWorkflow().getStages());
                            } else { // no workflow info, set submitter and current timestamp
                                Stage stage = new Stage(
                                        GlobalState.getInstance().currentForm.getWorkflow().getStage(),
                                        "",
                                        OffsetDateTime.now().toString(),
                                        GlobalState.getInstance().getCurrentUserName(),
                                        GlobalState.getInstance().getCurrentUserId(),
                                        Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? getString(R.string.not_provided) : GlobalState.getInstance().getFullName(),
                                        0,
                                        "");
                                stages.add(stage);
                                GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);

                                LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                new SubmitFormResultTask(this, progressDialog, true).execute(GlobalState.getInstance().currentForm);

                            }
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("FormActivity", String.format("processSubmit() : Error prompting the user for workflow information: %s", e.getMessage()));
                    }
                } else {  // no workflow
                    try {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                        new SubmitFormResultTask(this, progressDialog, true).execute(GlobalState.getInstance().currentForm);
                    } catch (Exception e) {
                        Utilities.logError("FormActivity", String.format("onOptionsItemSelected() Submitting %s", e.getMessage()));
                    }
                }
            }
        }


    }

    /**
     * Shows the forwarding dialog for the current workflow stage: optional recipient picker,
     * comments, prior-stage comments and cancel. workflowRecipients may be null or empty, and
     * workflowStages may be null.
     */
    private void promptUserForWorkflowInfo(final Context context, final Form form, final ArrayList<WorkflowInfo> workflowRecipients, final ArrayList<Stage> workflowStages) {
        WorkflowWrapper workflowWrapper;

        try {
            // The workflow info is fetched again here. A null result throws on the next line and
            // is caught below, so no dialog appears.
            workflowWrapper = new WorkflowTask().execute(GlobalState.getInstance().currentForm).get();

            boolean useFieldForUsername = workflowWrapper.isUseFieldForUsername();
            Field workflowField = mFields.get(workflowWrapper.getFieldKey());

            final AppCompatDialog appCompatDialog = new AppCompatDialog(context);
            appCompatDialog.setContentView(R.layout.dialog_workflow_picker);
            appCompatDialog.setTitle(R.string.workflow);
            // The dialog cannot be dismissed by back or outside taps. Leaving goes through the
            // cancel button and its confirmation.
            appCompatDialog.setCancelable(false);

            TextView workflowAddnlInfo = appCompatDialog.findViewById(R.id.workflowAddnlInfo);
            workflowAddnlInfo.setText(String.format("%s - %s", getResources().getString(R.string.additional_info_needed), form.getWorkflow().getStage()));
            TextView workflowEmails = appCompatDialog.findViewById(R.id.workflowEmails);
            EditText workflowComments = appCompatDialog.findViewById(R.id.comments);
            SearchView searchView = appCompatDialog.findViewById(R.id.search_view);

            workflowComments.setHint(R.string.add_comments_here);
            ListView emailList = appCompatDialog.findViewById(R.id.emaillist);
            emailList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            final Button forwardButton = appCompatDialog.findViewById(R.id.dialogButtonOK);
            final Button cancelButton = appCompatDialog.findViewById(R.id.dialogButtonCancel);
            final Button priorButton = appCompatDialog.findViewById(R.id.dialogButtonPrior);

            // With no earlier stages there are no prior comments to show.
            if (workflowStages == null || workflowStages.size() == 0) {
                priorButton.setVisibility(View.GONE);
            }
            priorButton.setOnClickListener(v -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setAdapter(new WorkflowCommentsAdapter(context, R.layout.dialog_workflow_prior_comments, workflowStages), null);
                adb.setTitle(R.string.prior_form_comments);
                adb.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }
                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }
            });

            // Cancelling after confirmation only closes the dialogs. Nothing is saved or sent from
            // here.
            cancelButton.setOnClickListener(v -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle(R.string.cancelling_submit);
                adb.setMessage(R.string.cancelling_submit_msg);
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                        appCompatDialog.dismiss();
                    }
                });
                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }
            });

            forwardButton.setOnClickListener(v -> {

                Workflow workflow1 = form.getWorkflow();
                ArrayList<Stage> stages = null;
                Stage oldStage = null;
                if (workflow1 != null) {
                    stages = workflow1.getStages();

                    if (stages != null) {
                        for (Stage s : workflow1.getStages()) {
                            // Stages are matched to the current stage by trimmed name, and the
                            // first match wins. If no stage matches, a new one is appended below
                            // instead of reusing one.
                            if (s.getName().trim().equals(workflow1.getStage().trim())) {
                                oldStage = s;
                                break;
                            }
                        }
                    } else {
                        // The new list is set back on the workflow so the stage appended below is
                        // stored with it.
                        stages = new ArrayList<>();
                        workflow1.setStages(stages);
                    }
                }

                WorkflowInfo selectedWorkflowInfo = null;

                // Only non-negative positions pick a recipient. -1 leaves selectedWorkflowInfo
                // null.
                if (mWorkflowPosition >= 0 && mWorkflowPosition <= workflowRecipients.size()) {
                    selectedWorkflowInfo = workflowRecipients.get(mWorkflowPosition);
                }

                if (oldStage == null) {
                    // The new stage takes the typed comment and the current user. A blank full
                    // name becomes the not_provided text.
                    Stage newStage = new Stage(workflow1.getStage(), workflowComments.getText().toString(),
                            OffsetDateTime.now().toString(),
                            GlobalState.getInstance().getCurrentUserName(),
                            GlobalState.getInstance().getCurrentUserId(),
                            Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? getString(R.string.not_provided) : GlobalState.getInstance().getFullName(),
                            selectedWorkflowInfo == null ? 0 : selectedWorkflowInfo.getUserId(),
                            selectedWorkflowInfo == null ? "" : selectedWorkflowInfo.getEmail());
                    stages.add(newStage);

                } else {

                    oldStage.setComment(workflowComments.getText().toString());
                    oldStage.setCreationTimeStamp(OffsetDateTime.now().toString());
                    oldStage.setUserName(GlobalState.getInstance().getCurrentUserName());
                    oldStage.setUserId(GlobalState.getInstance().getCurrentUserId());
                    oldStage.setFullName("");
                    oldStage.setForwardTo(selectedWorkflowInfo == null ? 0 : selectedWorkflowInfo.getUserId());
                    oldStage.setForwardToEmail(selectedWorkflowInfo == null ? "" : selectedWorkflowInfo.getEmail());
                }

                // When a form field supplies the recipient, only the forward email comes from the
                // field's filtered value. forwardTo is left as it was.
                if (useFieldForUsername && workflowField != null) {
                    workflow1.setForwardToEmail(workflowField.getFilteredValue());
                } else {
                    workflow1.setForwardTo(selectedWorkflowInfo == null ? 0 : selectedWorkflowInfo.getUserId());
                    workflow1.setForwardToEmail(selectedWorkflowInfo == null ? "" : selectedWorkflowInfo.getEmail());
                }

                try {
                    // get() waits for the save to finish, so the submit task starts only after the
                    // instance is stored.
                    new SaveFormInstanceTask(getApplicationContext()).execute().get();
                    new SubmitFormResultTask(FormActivity.this, progressDialog, false).execute(form);
                } catch (Exception e) {
                    Utilities.logError("FormActivity", String.format("forwardButton.setOnClickListener(), Submitting %s", e.getMessage()));
                }

                if (!isFinishing() && !isDestroyed()) {
                    appCompatDialog.dismiss();
                }
            });

            // The field meant to name the next user is empty. The missing-value alert replaces the
            // picker, and missingField holds that field for the alert.
            if (useFieldForUsername && workflowField != null && Utilities.stringOrListIsEmpty(workflowField.getValue())) {
                missingField = workflowField;
                AlertDialog.Builder ad = missingWorkflowFieldKey();
                ad.setCancelable(false);
                if (!isFinishing() && !isDestroyed()) {
                    ad.show();
                    return;
                }
            }

            // The configured field key matched no entry in mFields.
            if (useFieldForUsername && workflowField == null) {
                AlertDialog.Builder ad = failedWorkflowFieldKey();
                ad.setCancelable(false);
                if (!isFinishing() && !isDestroyed()) {
                    ad.show();
                    return;
                }
            }

            // Without a recipient list, or when the field names the user, the picker is hidden and
            // forwarding is allowed straight away.
            if (workflowRecipients == null || workflowRecipients.size() == 0 || useFieldForUsername) {
                workflowEmails.setVisibility(View.GONE);
                emailList.setVisibility(View.GONE);
                forwardButton.setEnabled(true);
                // A position of -1 means no picked recipient. The forward handler's range check
                // then leaves selectedWorkflowInfo null, so the stage and workflow get forwardTo 0
                // and an empty email.
                mWorkflowPosition = -1;
                searchView.setVisibility(View.GONE);
            } else if (workflowRecipients.size() == 1) {
                WorkflowInfo workflowInfo = workflowRecipients.get(0);
                String emailString = String.format("<b>%s:</b><br/>%s%s",
                        getString(R.string.this_form_will_be_forwarded_to),
                        !Utilities.stringIsBlank(workflowInfo.getFullName()) ? String.format("%s - ", workflowInfo.getFullName()) : "",
                        workflowInfo.getEmail());
                // The label is HTML so the heading renders bold above the recipient's name and
                // email.
                workflowEmails.setText(Html.fromHtml(emailString));
                emailList.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                // A single recipient is preselected and the forward button stays enabled, so no
                // list tap is needed.
                mWorkflowPosition = 0;

            } else {
                workflowEmails.setTypeface(null, Typeface.BOLD);
                // With several recipients, forwarding stays disabled until a row is tapped.
                forwardButton.setEnabled(false);

                ArrayList<String> emails = new ArrayList<>();
                for (WorkflowInfo workflowInfo : workflowRecipients) {
                    String emailString = String.format("%s %s",
                            Utilities.stringIsBlank(workflowInfo.getFullName()) ? "" : String.format("%s -", workflowInfo.getFullName()),
                            workflowInfo.getEmail());
                    emails.add(emailString);
                }

                final WorkflowAdapter workflowAdapter = new WorkflowAdapter(context, android.R.layout.simple_list_item_1, emails);
                emailList.setAdapter(workflowAdapter);
                emailList.setOnItemClickListener((parent, view, position, id) -> {

                    forwardButton.setEnabled(true);

                    // clear the selector View background color from non-checked items
                    for (int index = 0; index < emailList.getAdapter().getCount(); index++) {
                        // getChildAt indexes only the rows currently laid out, not adapter
                        // positions. Rows outside the visible range return null and are skipped.
                        View item = emailList.getChildAt(index);
                        if (item != null) {
                            item.setBackgroundColor(Color.WHITE);
                        }
                    }

                    WorkflowAdapter adapter = (WorkflowAdapter) emailList.getAdapter();
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                    if (adapter.getOriginalValues() == null) {
                        mWorkflowPosition = position;
                    } else {
                        // Filtering changes list positions, so the clicked text is looked up in
                        // the adapter's original values to get an index into workflowRecipients.
                        // This works because emails was built in recipient order. indexOf returns
                        // the first match, so two recipients with identical display text both
                        // resolve to the earlier one.
                        mWorkflowPosition = adapter.getOriginalValues().indexOf(parent.getItemAtPosition(position));
                    }
                    adapter.setMainSelectedPosition(mWorkflowPosition);

                    // The toast shows the text at the tapped position of the possibly filtered
                    // list.
                    Toast.makeText(context, String.format("%s: %s", getString(R.string.when_submitted_form_submitted_to), parent.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // A non-blank query clears both selections and disables forwarding, since
                        // positions in the filtered list no longer match the earlier choice. A
                        // blank query only refilters and keeps the current selection state.
                        if (newText != null && !newText.trim().isEmpty()) {
                            workflowAdapter.setSelectedPosition(-1L);
                            workflowAdapter.setMainSelectedPosition(-1L);
                            forwardButton.setEnabled(false);
                        }
                        workflowAdapter.getFilter().filter(newText);
                        return true;
                    }
                });

            }

            if (!isFinishing() && !isDestroyed()) {
                appCompatDialog.show();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", String.format("promptUserForWorkflowInfo() : Error prompting the user for workflow information: %s", e.getMessage()));
        }
    }


    /**
     * Builds one string per search key, in order, from the current field values. A missing field
     * or a failing conversion adds "". A null value, an empty list or an unsupported type adds
     * nothing, so the result can be shorter than searchFields.
     */
    private ArrayList<String> getSearchData(final ArrayList<String> searchFields) {
        ArrayList<String> returnData = new ArrayList<>();

        for (String searchField : searchFields) {
            try {
                Field thisField = mFields.get(searchField);

                if (thisField != null) {
                    Object thisObject = thisField.getValue();
                    if (thisObject != null) {
                        // A DataSource value is unwrapped to its own value before the type checks
                        // below.
                        if (thisObject instanceof DataSource) {
                            DataSource dataSource = (DataSource) thisObject;
                            thisObject = dataSource.getValue();
                        }

                        if (thisObject instanceof String) {
                            String temp = (String) thisObject;
                            returnData.add(temp.trim());
                        } else if (thisObject instanceof Integer) {
                            // Numbers are turned into text, e.g. Integer 42 gives "42" and Double
                            // 3.0 gives "3.0".
                            int temp = (Integer) thisObject;
                            returnData.add(("" + temp).trim());
                        } else if (thisObject instanceof Double) {
                            double temp = (Double) thisObject;
                            returnData.add(("" + temp).trim());
                        } else if (thisObject instanceof ArrayList) {
                            // Only the first list element is used, and a DataSource element with a
                            // null value adds nothing.
                            if (((ArrayList) thisObject).size() > 0) {
                                Object tmp = ((ArrayList) thisObject).get(0);
                                if (tmp instanceof DataSource) {
                                    DataSource dataSource = (DataSource) tmp;
                                    if (dataSource.getValue() != null) {
                                        returnData.add(dataSource.getValue().trim());
                                    }
                                } else {
                                    // A non-DataSource element is cast to String. Any other type
                                    // throws and is caught below, adding "".
                                    returnData.add(((String) tmp).trim());
                                }
                            }
                        }
                    }
                } else {
                    returnData.add("");
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", String.format("getSearchData() : Search/Lookup data error for %s not found. %s", searchField, e.getMessage()));
                returnData.add("");
            }
        }
        return returnData;
    }

}
