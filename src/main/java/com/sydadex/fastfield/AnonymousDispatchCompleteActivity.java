/*
 * Shows the outcome of an anonymous form dispatch that arrives through a deep link, and opens the
 * form when one can be loaded. onCreate first copies any deep-link token into GlobalState.
 * processStart then either shows the status passed in the "Status" extra or runs
 * AnonDispatchProcessTask. The task checks the remote status, then the local status, then
 * authenticates the token and loads a local or remote form into GlobalState.currentForm, recording
 * its outcome in mStatusResult. onPostExecute then starts FormActivity or shows a status message
 * with the exit button, and clearAnonStatus resets the shared launch state after final outcomes.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.util.Locale;

@SuppressWarnings("unused")
public class AnonymousDispatchCompleteActivity extends AppCompatActivity {

    /**
     * The handler and dialog are built with the activity instance. The same dialog is handed to
     * every AnonDispatchProcessTask this activity starts and is hidden again in onDestroy.
     */
    private final Handler progressHandler = new Handler();
    private final TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, this);

    private static final String TAG = "AnonymousDispatchComple";
    private TextView mStatus;
    private Button editFormBtn;
    private Button exitBtn;
    /**
     * Written by the task on its background thread and read in onPostExecute. It is only consulted
     * when the task returns true without a form.
     */
    private String mStatusResult = "";

    /**
     * The deep-link host must equal this ignoring case. The lowercase URL is also searched for it
     * to find where the launch token starts.
     */
    private static final String ANON_DISPATCH = "anondispatch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anonymous_dispatch_complete);

        mStatus = findViewById(R.id.status);

        // Both buttons start hidden, and only the status branches decide which of them to show.
        editFormBtn = findViewById(R.id.editFromBtn);
        editFormBtn.setOnClickListener(this::editAppClick);
        editFormBtn.setVisibility(View.GONE);

        exitBtn = findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(this::exitAnonClick);
        exitBtn.setVisibility(View.GONE);

        // Must run before processStart, because the task reads the launch token from GlobalState,
        // which this call fills from the deep link. A LOGOUT finish() here does not stop the rest
        // of onCreate.
        processExtraData();
        // Placeholder text that stays until processStart or the task's result replaces it.
        mStatus.setText(R.string.loading_form_dispatch);
        setTitle(R.string.form_dispatch_loading);
        processStart();
    }

    /**
     * Matches the "Status" extra ignoring case. Success, Completed and InvalidAuthorization clear
     * the shared state and offer exit. Save keeps the state and offers edit and exit. Any other
     * value, a blank value or no extras at all runs the task. For example, "save" takes the Save
     * branch and leaves the token in GlobalState for editAppClick.
     */
    private void processStart() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String dispatchStatus = bundle.getString("Status");
            if (!Utilities.stringIsBlank(dispatchStatus)) {
                if (dispatchStatus.equalsIgnoreCase("Success")) {
                    mStatus.setText(R.string.your_form_submission_successful);
                    setTitle(R.string.form_dispatch_successful);
                    clearAnonStatus();
                    exitBtn.setVisibility(View.VISIBLE);
                } else if (dispatchStatus.equalsIgnoreCase("Completed")) {
                    mStatus.setText(R.string.form_already_completed);
                    setTitle(R.string.form_dispatch_complete);
                    clearAnonStatus();
                    exitBtn.setVisibility(View.VISIBLE);
                } else if (dispatchStatus.equalsIgnoreCase("Save")) {
                    mStatus.setText(R.string.form_saved_but_not_submitted_msg);
                    setTitle(R.string.form_dispatch_saved_locally);
                    // The launch token and form are left in GlobalState here so the edit button
                    // can rerun the task with the same token.
                    editFormBtn.setVisibility(View.VISIBLE);
                    exitBtn.setVisibility(View.VISIBLE);
                } else if (dispatchStatus.equalsIgnoreCase("InvalidAuthorization")) {
                    mStatus.setText(R.string.auth_failed_verify);
                    setTitle(R.string.form_dispatch_error);
                    clearAnonStatus();
                    exitBtn.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // execute() only queues the work. The catch covers failures while starting
                        // the task, while errors inside doInBackground arrive in onPostExecute as
                        // false.
                        new AnonDispatchProcessTask(this, progressDialog).execute();
                    } catch (Exception ex) {
                        mStatus.setText(R.string.form_dispatch_failed_verify);
                        setTitle(R.string.form_dispatch_error);
                        clearAnonStatus();
                        exitBtn.setVisibility(View.VISIBLE);
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("processStart(), exception : %s",
                                ex.getMessage()));
                    }
                }
            } else {
                try {
                    new AnonDispatchProcessTask(this, progressDialog).execute();
                } catch (Exception ex) {
                    mStatus.setText(R.string.form_dispatch_failed_verify);
                    setTitle(R.string.form_dispatch_error);
                    clearAnonStatus();
                    exitBtn.setVisibility(View.VISIBLE);
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("processStart(), exception : %s",
                            ex.getMessage()));
                }
            }
        } else {
            try {
                new AnonDispatchProcessTask(this, progressDialog).execute();
            } catch (Exception ex) {
                mStatus.setText(R.string.form_dispatch_failed_verify);
                setTitle(R.string.form_dispatch_error);
                clearAnonStatus();
                exitBtn.setVisibility(View.VISIBLE);
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("processStart(), exception : %s",
                        ex.getMessage()));
            }
        }
    }

    /**
     * Reruns the whole task, which rechecks the statuses and prefers a locally saved form. Unlike
     * processStart's error path, a failure to start here leaves GlobalState untouched.
     */
    public void editAppClick(View v) {
        Utilities.logInfo(TAG, "Reopening form");
        try {
            new AnonDispatchProcessTask(this, progressDialog).execute();
        } catch (Exception ex) {
            mStatus.setText(R.string.form_dispatch_failed_verify);
            exitBtn.setVisibility(View.VISIBLE);
            setTitle(R.string.form_dispatch_error);
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("editAppClick(), exception : %s", ex.getMessage()));
        }
    }

    /**
     * Does two things. With a LOGOUT extra of true it finishes the activity. For an ACTION_VIEW
     * link whose host equals anondispatch ignoring case, it Base64-decodes the text after the host
     * and stores it as the launch token with the launch flag set. Links with any other host leave
     * GlobalState unchanged.
     */
    private void processExtraData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // finish() only schedules the close, so the deep-link check below still runs.
                boolean logoutFlag = getIntent().getBooleanExtra("LOGOUT", false);
                if (logoutFlag) {
                    // nothing to do here, just close the activity.
                    finish();
                }
            }

            // check if we were called from the deep link.
            if (intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null && data.getHost() != null) {
                    String deepLinkIdentifier = data.getHost();
                    String deepLinkUrl = data.toString();
                    if (deepLinkIdentifier.equalsIgnoreCase(ANON_DISPATCH)) {
                        // normalize case variations of ANON_DISPATCH in the url.
                        deepLinkUrl = deepLinkUrl
                                .replace("AnonDispatch", ANON_DISPATCH)
                                .replace("ANONDISPATCH", ANON_DISPATCH);
                        // keep everything after the first occurrence of anondispatch, in any case, and the
                        // following separator; a link that ends at the host gives an empty token.
                        int tokenStart = deepLinkUrl.toLowerCase(Locale.ROOT).indexOf(ANON_DISPATCH) + ANON_DISPATCH.length() + 1;
                        String uuEncodedData = deepLinkUrl.substring(Math.min(tokenStart, deepLinkUrl.length()));
                        // the remaining data is the base64 encoded launch token.
                        String launchToken = Utilities.base64Decode(uuEncodedData);
                        // The task reads the token from GlobalState, not from the intent, so both
                        // values must be set here.
                        GlobalState.getInstance().setAnonDispatchLaunch(true);
                        GlobalState.getInstance().setLaunchToken(launchToken);
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only refreshes the launch globals from the new link; no task is started from here.
        setIntent(intent);
        // processExtraData reads getIntent(), so setIntent must come first or the previous link
        // would be parsed again.
        processExtraData();
    }

    /**
     * Sends the task to the background, drops the anonymous session from GlobalState, then
     * finishes and removes the task from the recent list.
     */
    public void exitAnonClick(View v) {
        moveTaskToBack(true);
        clearAnonStatus();
        finishAndRemoveTask();
    }

    /**
     * Resets the current form, the launch flag, the launch token and the logged-in flag, so no
     * value from this dispatch stays in the shared state.
     */
    private void clearAnonStatus() {
        GlobalState.getInstance().currentForm = null;
        GlobalState.getInstance().setAnonDispatchLaunch(false);
        GlobalState.getInstance().setLaunchToken(null);
        GlobalState.getInstance().setLoggedIn(false);
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Hides the dialog so it does not stay attached to a window that is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // hide the progress dialog, if it exists.
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }

    /**
     * Holds the activity through a WeakReference so a running task does not keep a destroyed
     * activity alive. onPreExecute, onPostExecute and onCancelled check get() for null before
     * touching it.
     */
    private static class AnonDispatchProcessTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Compared ignoring case with mStatusResult in onPostExecute to choose the
         * authorization-failure message.
         */
        private final String STATUS_RESULT_INVALID_AUTH;
        private final WeakReference<AnonymousDispatchCompleteActivity> activityRef;
        private final TaskProgressDialog progressDialog;
        private static final String TAG = "AnonDispatchProcessTask";

        AnonDispatchProcessTask(AnonymousDispatchCompleteActivity context, TaskProgressDialog progressDialog) {
            STATUS_RESULT_INVALID_AUTH = "InvalidAuthorization";
            activityRef = new WeakReference<>(context);
            this.progressDialog = progressDialog;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean processResult = false;
            String launchToken = GlobalState.getInstance().getLaunchToken();
            try {
                LibraryUtils libUtils = new LibraryUtils(activityRef.get());

                // get remote status
                publishProgress(activityRef.get().getString(R.string.checking_remote_dispatch_status));
                String dispatchStatus = libUtils.getRemoteAnonDispatchStatus(launchToken);
                // Keeps the raw remote status. Later steps overwrite it only when the local status
                // is submitted or authentication fails.
                activityRef.get().mStatusResult = dispatchStatus;
                // A null remote status is treated as not completed, and the local check still
                // runs.
                if (dispatchStatus != null) {
                    if (dispatchStatus.equalsIgnoreCase("Completed")) {
                        // already completed remotely, so there is no form to open.
                        GlobalState.getInstance().currentForm = null;
                        return true;
                    }
                }

                // check local status
                publishProgress(activityRef.get().getString(R.string.checking_local_dispatch_status));
                FormStatus localStatus = libUtils.getLocalFormStatusByRefId(launchToken);
                // Calling equals on the constant lets a null local status fall through to
                // authentication.
                if (FormStatus.SUBMITTED.equals(localStatus)) {
                    activityRef.get().mStatusResult = "Completed";
                    GlobalState.getInstance().currentForm = null;
                    return true;
                }

                // authenticate the anonymous dispatch
                publishProgress(activityRef.get().getString(R.string.authenticating));
                AuthenticateResult authResult = libUtils.authenticateAnonDispatch(launchToken);
                // A null result is reported as invalid authorization and returns true, so
                // onPostExecute shows the authorization message instead of the generic failure.
                if (authResult == null) {
                    activityRef.get().mStatusResult = STATUS_RESULT_INVALID_AUTH;
                    GlobalState.getInstance().currentForm = null;
                    return true;
                }

                // set account id and user id
                GlobalState.getInstance().setCurrentAccountId(authResult.getAccountId());
                GlobalState.getInstance().setCurrentUserId(0); // 0 for anon users.
                GlobalState.getInstance().setCurrentUserName(authResult.getEmail());

                publishProgress(activityRef.get().getString(R.string.retrieving_form_dispatch));

                // A locally stored copy is used before a remote fetch is tried, so a form saved
                // earlier on the Save path is reopened from the device.
                Form form = libUtils.retrieveLocalAnonDispatchForm(launchToken);
                if (form != null) {
                    Log.d(TAG, "Using local anon form instance.");
                    GlobalState.getInstance().currentForm = form;
                } else {
                    Log.d(TAG, "Using remote anon form instance.");
                    // get the remote anon form.
                    form = libUtils.retrieveRemoteAnonDispatchForm(launchToken, progressDialog);
                }

                // If neither source yields a form, processResult stays false and onPostExecute
                // shows the failure message.
                if (form != null) {

                    publishProgress(activityRef.get().getString(R.string.updating_remote_dispatch_status));

                    // update the status of the anon dispatch to "Started".
                    GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(launchToken, "Started");

                    // fill in the data for a new form.
                    form.setDispatchStatus("Started");
                    // The creation time is reset each time the form is opened, including for a
                    // reused local copy, as OffsetDateTime's ISO-8601 text with offset.
                    form.setCreationTimeStamp(OffsetDateTime.now().toString());

                    GlobalState.getInstance().currentForm = form;
                    processResult = true;
                }

            } catch (Exception ex) {
                // Any exception, including one from a network call, ends the task with false.
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("exception : %s", ex.getMessage()));
            }

            return processResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog only while the activity still exists.
            if (progressDialog != null && activityRef.get() != null)
                progressDialog.showProgress("");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (activityRef.get() != null) {

                progressDialog.hideProgress();

                if (result) {
                    // we have a form instance, so we open it up.
                    if (GlobalState.getInstance().currentForm != null) {
                        Intent intent = new Intent(activityRef.get(), FormActivity.class);
                        activityRef.get().startActivity(intent);
                    } else { // no form instance, so show the status
                        // If the status is blank, nothing on screen changes.
                        if (!Utilities.stringIsBlank(activityRef.get().mStatusResult)) {
                            if (activityRef.get().mStatusResult.equalsIgnoreCase("Success")) {
                                activityRef.get().mStatus.setText(R.string.your_form_submission_successful);
                                activityRef.get().setTitle(activityRef.get().getString(R.string.form_dispatch_successful));
                                activityRef.get().exitBtn.setVisibility(View.VISIBLE);
                            } else if (activityRef.get().mStatusResult.equalsIgnoreCase("Completed")) {
                                activityRef.get().mStatus.setText(R.string.form_already_completed_and_submitted);
                                activityRef.get().setTitle(activityRef.get().getString(R.string.form_dispatch_complete));
                                activityRef.get().exitBtn.setVisibility(View.VISIBLE);
                            } else if (activityRef.get().mStatusResult.equalsIgnoreCase(STATUS_RESULT_INVALID_AUTH)) {
                                activityRef.get().mStatus.setText(R.string.auth_failed_verify);
                                activityRef.get().setTitle(activityRef.get().getString(R.string.form_dispatch_error));
                                activityRef.get().exitBtn.setVisibility(View.VISIBLE);
                            } else {
                                activityRef.get().mStatus.setText(R.string.anon_unknown_error_verify);
                                activityRef.get().setTitle(activityRef.get().getString(R.string.form_dispatch_error));
                                activityRef.get().exitBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Reached on an exception or when neither the local nor the remote form was
                    // available.
                    activityRef.get().mStatus.setText(R.string.form_dispatch_failed_verify);
                    activityRef.get().setTitle(activityRef.get().getString(R.string.form_dispatch_error));
                    activityRef.get().exitBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread. Each publishProgress call here passes one string, so
            // values[0] is the latest step message.
            if (progressDialog != null)
                progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // When the activity is finishing, the dialog is hidden by onDestroy instead.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }
    }
}
