package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity
        implements FieldListener, SectionListener, RemoteLookupListener {
    /**
     * Shared with the submit task, which shows and hides it and updates its message.
     */
    private final SharedProgressDialog progressDialog;

    /**
     * Submits the current form in the background. The activity is held only weakly, and failure
     * details (errorType, errorMediaDirectory, errorFileName, exceptionMsg, missingField) are
     * passed back through its fields for onPostExecute to read. A result of true means the form
     * was submitted or a preview was ended.
     */
    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<FormActivity> formActivity;
        private final SharedProgressDialog progressDialog;
        private final boolean doAppReviewCheck;

        SubmitFormResultTask(FormActivity fa, SharedProgressDialog progressDialog, boolean doAppReviewCheck) {
            this.formActivity = new WeakReference<>(fa);
            this.progressDialog = progressDialog;
            this.doAppReviewCheck = doAppReviewCheck;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            // Only the first string of each progress update is shown.
            progressDialog.updateProgressMessage(strings[0]);
        }

        @Override
        protected void onCancelled() {
            // Hiding is skipped when the activity is gone or finishing.
            if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Assumes currentForm and the activity are both non-null when the task starts.
            if (GlobalState.getInstance().currentForm.isPreview()) {
                this.progressDialog.showProgress(formActivity.get(), formActivity.get().getString(R.string.ending_form_preview));
            } else {
                this.progressDialog.showProgress(formActivity.get(), formActivity.get().getString(R.string.submitting_form));
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean status = false;
            Form form = (Form) params[0];
            int accountId = GlobalState.getInstance().getCurrentAccountId();
            int userId = GlobalState.getInstance().getCurrentUserId();

            // An account id of 0 always fails. A user id of 0 is accepted only for an anonymous
            // dispatch launch. No exception is raised here, so SESSION_BAD is the only signal
            // onPostExecute gets. It is set only while the activity is alive.
            if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) {
                Utilities.logError("FormActivity", String.format("SubmitFormResultTask - Submit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s", accountId, userId));

                if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                    formActivity.get().errorType = ErrorType.SESSION_BAD;
                }

                return false;
            }

            try {
                if (!form.isPreview()) {
                    LibraryUtils lu = new LibraryUtils(formActivity.get().getApplicationContext());
                    ArrayList<String> mediaFileNames = form.formMediaFiles(); // media files for this form
                    // Fetched once, even when there is no media, and reused for every media upload
                    // and for the form data submit below. If this throws, the outer catch handles
                    // it and nothing is uploaded.
                    JSONObject uploadParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();

                    // Check for media to upload first
                    if (mediaFileNames != null && mediaFileNames.size() > 0) {
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : uploading %s media files", mediaFileNames.size()));
                        // upload in sorted order
                        Collections.sort(mediaFileNames);
                        publishProgress(formActivity.get().getString(R.string.uploading_media));

                        int numMediaFiles = mediaFileNames.size();
                        // Starts at 1 so the progress reads "1 of N". It only advances after a
                        // successful upload, so on failure it names the failing file. For example,
                        // a failure on the third of 5 files logs "3 of 5".
                        int currentMediaFileNum = 1;

                        for (String mediaFileName : mediaFileNames) {
                            publishProgress(String.format("%s, %s %s %s %s\n%s \"%s\"",
                                    formActivity.get().getString(R.string.uploading_media),
                                    currentMediaFileNum,
                                    formActivity.get().getString(R.string.of),
                                    numMediaFiles,
                                    formActivity.get().getString(R.string.media_files),
                                    formActivity.get().getString(R.string.for_form),
                                    form.getFormName()));

                            try {
                                lu.saveFormMedia(accountId, uploadParams, form, mediaFileName, currentMediaFileNum, numMediaFiles);
                                currentMediaFileNum++;
                            } catch (GatekeeperException gke) {
                                formActivity.get().processGateKeepException(gke, form.getFormName(), true);
                                String errorMsg = gke.getMessage();
                                formActivity.get().errorMediaDirectory = form.mediaDirectory();
                                formActivity.get().errorFileName = mediaFileName;

                                Utilities.logError("FormActivity", String.format("SubmitFormResultTask : upload of media files failed, Error: %s, Error Message: %s, FileName = %s, %s of %s media files", formActivity.get().errorType, errorMsg, mediaFileName, currentMediaFileNum, numMediaFiles));
                                return status;
                            }
                        }

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading media files SUCCESSFUL");
                    }
                } else {
                    // A preview only recalls its dispatch and reports success. No media or data is
                    // uploaded, and onPostExecute treats it like a normal submit.
                    LibraryUtils lu = new LibraryUtils(formActivity.get().getApplicationContext());
                    lu.formDispatchRecall(form.getDispatchId());
                    return true; // if preview, don't submit form
                }

                publishProgress(String.format("%s \n\"%s\"", formActivity.get().getString(R.string.submitting_data_for_form), form.getFormName()));

                try {
                    Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Submitting form, has workflow : %s", form.getWorkflow() != null));
                    // A false result without an exception leaves errorType as it was, and
                    // onPostExecute builds its error dialog from that.
                    status = LibraryUtils.saveFormDataResult(uploadParams, form, false, formActivity.get(), accountId, userId);
                    Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Form Submit Status = %s", status));
                } catch (GatekeeperException gke) {
                    formActivity.get().processGateKeepException(gke, form.getFormName(), false);
                    return status;
                }
            } catch (GatekeeperException gke) {
                if (formActivity.get() != null) {
                    formActivity.get().processGateKeepException(gke, form.getFormName(), false);
                } else {
                    Utilities.logError("FormActivity", String.format("SubmitFormResultTask : doInBackground, GatekeeperException: %s", gke.getMessage()));
                }
                return status;
            } catch (Exception e) {
                Utilities.logError("FormActivity", String.format("SubmitFormResultTask : doInBackground, Error: %s", e.getMessage()));
                return status;
            }

            return status;
        }

        /**
         * Centralized function for finishing the activity and checking Kiosk Mode status. Helpful for Email PDF onclick method.
         */
        private void finishActivityAndCheckKiosk() {
            if (formActivity.get() != null) {
                if (this.doAppReviewCheck) {
                    Intent data = new Intent();
                    data.putExtra("doAppReviewCheck", this.doAppReviewCheck);
                    formActivity.get().setResult(RESULT_OK, data);
                }

                formActivity.get().finish();

                if (GlobalState.getInstance().isKioskMode()) {
                    GlobalState.getInstance().currentForm = null;
                    Intent intent = new Intent();
                    intent.setClass(formActivity.get().getBaseContext(), KioskCompleteActivity.class);
                    formActivity.get().startActivity(intent);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent returnUrlIntent = null;
                boolean showReturnUrl = false; //default false, true only if all conditions are met to show the return url prompt
                boolean returnUrlCanResolve = false; //default false, true only if the return url is resolvable and can be opened in a browser
                // Runs only once per enable, because the flag is cleared below. The URL gets the
                // submission id as a query, as "<returnUrl>?SubmissionId=<id>".
                if (GlobalState.getInstance().isReturnToURLOnSubmit() && GlobalState.getInstance().currentForm != null) {
                    String submissionId = GlobalState.getInstance().currentForm.getSubmissionId();
                    String returnUrl = GlobalState.getInstance().getReturnUrl();
                    returnUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?SubmissionId=%s", returnUrl, submissionId)));
                    // Needed so the browser opens in its own task, since the URL may be started
                    // after this activity has finished.
                    returnUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    showReturnUrl = true;
                    //make sure some activity can handle this url
                    returnUrlCanResolve = formActivity.get().getPackageManager().queryIntentActivities(returnUrlIntent, 0).size() > 0;
                    GlobalState.getInstance().setReturnToURLOnSubmit(false); //disable it so it is only launched once
                }

                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    this.progressDialog.hideProgress();
                }

                // Finishes the activity at once. Because of that, the email prompt below is never
                // shown in this mode, since the check before show() sees isFinishing().
                if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                    GlobalState.getInstance().currentForm = null;
                    formActivity.get().finish();
                    Intent intent = new Intent();
                    intent.setClass(formActivity.get().getBaseContext(), AnonymousDispatchCompleteActivity.class);
                    intent.putExtra("Status", "Success");
                    formActivity.get().startActivity(intent);
                }

                if (GlobalState.getInstance().isEmailOnSubmit()) { // offer to email the PDF
                    AlertDialog.Builder alert = new AlertDialog.Builder(formActivity.get());
                    alert.setTitle(R.string.email_pdf);
                    alert.setMessage(R.string.email_pdf_prompt);

                    //make these final variables so the below dialog listeners can access them.
                    final boolean finalShowReturnUrl = showReturnUrl;
                    final Intent finalReturnUrlIntent = returnUrlIntent;
                    final boolean finalReturnUrlCanResolve = returnUrlCanResolve;
                    alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        try {
                            final DownloadPDFTask downloadPDFTask = new DownloadPDFTask(formActivity.get(), progressDialog);
                            // get() blocks the calling thread, here the main thread inside the
                            // click handler, until the PDF download finishes. A null result skips
                            // the email but still finishes in the finally block.
                            final String localPdfFileUri = downloadPDFTask.execute().get();
                            if (localPdfFileUri != null) {
                                final File pdfFile = new File(localPdfFileUri);
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                final String formName;

                                if (GlobalState.getInstance().currentForm != null) {
                                    formName = GlobalState.getInstance().currentForm.getFormName();
                                } else {
                                    formName = "";
                                }

                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", formActivity.get().getString(R.string.form_pdf_for), formName));
                                emailIntent.setType("application/octet-stream");
                                // attach the PDF through the app's FileProvider
                                final Uri pdfAttachmentUri = FileProvider.getUriForFile(
                                        formActivity.get(),
                                        String.format("%s.provider", formActivity.get().getApplicationContext().getPackageName()),
                                        pdfFile);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, pdfAttachmentUri);
                                formActivity.get().startActivity(Intent.createChooser(emailIntent, formActivity.get().getString(R.string.send_e_mail)));
                            }
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("FormActivity", String.format("Error in Email PDF onClick: %s", ex.getMessage()));
                        } finally {
                            finishActivityAndCheckKiosk();

                            if (finalShowReturnUrl && finalReturnUrlCanResolve) {
                                GlobalState.getInstance().currentForm = null;
                                formActivity.get().startActivity(finalReturnUrlIntent);
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.cancel_email, (dialog, whichButton) -> {
                        // Finish the activity
                        finishActivityAndCheckKiosk();

                        if (finalShowReturnUrl && finalReturnUrlCanResolve) {
                            GlobalState.getInstance().currentForm = null;
                            formActivity.get().startActivity(finalReturnUrlIntent);
                        }
                    });
                    // If the dialog is not shown, neither button runs. In that case
                    // finishActivityAndCheckKiosk is never called and the return URL is not
                    // opened.
                    if (!formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                        alert.create().show();
                    }
                } else {
                    finishActivityAndCheckKiosk();

                    if (showReturnUrl && returnUrlCanResolve && formActivity.get() != null) {
                        GlobalState.getInstance().currentForm = null;
                        formActivity.get().startActivity(returnUrlIntent);
                    }
                }
            } else {
                // The error dialogs need a running activity
                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    this.progressDialog.hideProgress();

                    AlertDialog.Builder alert = new AlertDialog.Builder(formActivity.get());
                    alert.setCancelable(false);
                    // The server message is shown only for direct-post accounts. For all other
                    // accounts it is blank, so each case below falls back to a string resource.
                    String exceptionMsg = Utilities.stringIsBlank(formActivity.get().exceptionMsg) || !formActivity.get().isDirectPostAccount ? "" : formActivity.get().exceptionMsg;
                    switch (formActivity.get().errorType) {
                        case MEDIA: // let user know the media file is missing
                            // A locally missing file means the media was lost on the device. If
                            // the file exists, the upload itself failed, and that case goes to the
                            // logout dialog.
                            File mediaFile = new File(formActivity.get().errorMediaDirectory, formActivity.get().errorFileName);

                            if (!mediaFile.exists()) {
                                // A null result means no field refers to the file, so the user can
                                // only be told to contact support.
                                formActivity.get().missingField = GlobalState.getInstance().currentForm.findMissingMedia(formActivity.get().errorFileName);
                                if (formActivity.get().missingField == null) {
                                    String errMsg = String.format("%s \"%s\" %s. %s %s",
                                            formActivity.get().getString(R.string.the_media_file),
                                            formActivity.get().errorFileName,
                                            formActivity.get().getString(R.string.cannot_be_found),
                                            formActivity.get().getString(R.string.the_field_cannot_be_found_either),
                                            formActivity.get().getString(R.string.please_contact_support_for_assistance));
                                    Utilities.logError("FormActivity", String.format("Form Submit Error: %s", errMsg));
                                    alert.setTitle(R.string.form_submit_error);
                                    alert.setMessage(errMsg);
                                    alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    });

                                    if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                                        try {
                                            alert.show();
                                        } catch (Exception ex) {
                                            Utilities.logError("FormActivity", String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                                        }
                                    }
                                } else {
                                    String errMsg = String.format("%s \"%s : %s\" %s\n%s",
                                            formActivity.get().getString(R.string.the_media_file_for_the_field),
                                            formActivity.get().missingField.getFieldName(),
                                            formActivity.get().missingField.getFieldType(),
                                            formActivity.get().getString(R.string.media_not_found_msg),
                                            formActivity.get().getString(R.string.please_fix_by_recapturing_media));
                                    Utilities.logError("FormActivity", String.format("Form Submit Error: %s", errMsg));
                                    alert.setTitle(R.string.form_submit_error);
                                    alert.setMessage(errMsg);
                                    // Yes puts the instance back to IN_PROGRESS so the media can
                                    // be recaptured. No leaves its status unchanged. Both close
                                    // the form.
                                    alert.setPositiveButton(R.string.yes_uc, (dialog, whichButton) -> {
                                        LibraryUtils lu = new LibraryUtils(formActivity.get());
                                        lu.changeFormInstanceStatus(FormStatus.IN_PROGRESS, GlobalState.getInstance().currentForm.getSubmissionId());
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    });
                                    alert.setNegativeButton(R.string.no_uc, (dialog, whichButton) -> {
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    });

                                    if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                                        try {
                                            alert.show();
                                        } catch (Exception ex) {
                                            Utilities.logError("FormActivity", String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                                        }
                                    }
                                }
                            } else {
                                String exceptionMsgShown = exceptionMsg;
                                if (Utilities.stringIsBlank(exceptionMsgShown)) {
                                    // include the error type in the message
                                    exceptionMsgShown = String.format("%s. %s. %s", GlobalState.getInstance().getRes().getString(R.string.form_submit_error), formActivity.get() != null ? formActivity.get().errorType : "", GlobalState.getInstance().getRes().getString(R.string.form_submit_error_possible_causes));
                                }

                                Utilities.logError("FormActivity", exceptionMsgShown);
                                forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error), exceptionMsgShown);
                            }

                            break;

                        case OVER_QUOTA:
                            Utilities.logError("FormActivity", "Form Submit Error: Over Quota");
                            alert.setTitle(R.string.form_submit_error);
                            alert.setMessage(R.string.form_submit_error_quota_exceeded);
                            alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                GlobalState.getInstance().currentForm = null;
                                formActivity.get().finish();
                            });

                            if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                                try {
                                    alert.show();
                                } catch (Exception ex) {
                                    Utilities.logError("FormActivity", String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                                }
                            }
                            break;

                        case DIRECT_POST:
                            String formSubmitDirectPostMsg;
                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitDirectPostMsg = GlobalState.getInstance().getRes().getString(R.string.direct_post_error_msg);
                            } else {
                                formSubmitDirectPostMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Direct Post: %s", formSubmitDirectPostMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.direct_post_error), formSubmitDirectPostMsg);
                            break;

                        // Both authentication error types share one message and the logout path.
                        case CLIENT_PROTOCOL_AUTH:
                        case AUTHENTICATION:
                            String formSubmitAuthMsg;

                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitAuthMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_auth_msg);
                            } else {
                                formSubmitAuthMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Authentication: %s", formSubmitAuthMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_auth), formSubmitAuthMsg);
                            break;

                        case SESSION_BAD:
                            String formSubmitSessionMsg;

                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitSessionMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_auth_msg);
                            } else {
                                formSubmitSessionMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Session: %s", formSubmitSessionMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_session), formSubmitSessionMsg);
                            break;

                        case FORM_DATA:
                            String formSubmitDataMsg;

                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitDataMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_data_msg);
                            } else {
                                formSubmitDataMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Unknown: %s", formSubmitDataMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_data), formSubmitDataMsg);
                            break;

                        default:
                            String formSubmitUnknownMsg = "";
                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitUnknownMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_unknown_msg);
                            } else {
                                formSubmitUnknownMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Unknown: %s", formSubmitUnknownMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_unknown), formSubmitUnknownMsg);
                            break;
                    }
                } else { // formActivity null or finishing
                    // This branch is reached only when the activity is null or finishing.
                    // forceInvalidSessionLogout shows nothing in either state, so in effect only
                    // the error is logged.
                    String msg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_unknown_msg);
                    Utilities.logError("FormActivity", "Error Submitting Form - onPostExecute, FormActivity null or finishing.");
                    forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error), msg);
                }
            }
        }

        /**
         * Shows an error dialog whose OK button logs the user out.
         */
        private void forceInvalidSessionLogout(String title, String message) {
            if (formActivity.get() != null) {
                String sessionStateStr = formActivity.get().getString(R.string.session_state);
                String timeoutMsg = formActivity.get().getString(R.string.session_timeout_msg);
                String shareContactSupportStr = formActivity.get().getString(R.string.if_issue_persists_no_share_contact_support);

                String defaultDialogMsg = String.format("%s\n\n%s\nRef: FA2", timeoutMsg, shareContactSupportStr);

                AlertDialog.Builder alert = new AlertDialog.Builder(formActivity.get());
                alert.setCancelable(false);
                alert.setTitle(Utilities.stringIsBlank(title) ? sessionStateStr : title);
                alert.setMessage(Utilities.stringIsBlank(message) ? defaultDialogMsg : message);
                alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    Intent intent = new Intent();
                    intent.putExtra("type", "logout");
                    intent.setClass(formActivity.get().getBaseContext(), StartActivity.class);
                    formActivity.get().startActivity(intent);
                    formActivity.get().finish();
                });

                // isActivityRunning is checked as well, so a paused or stopped activity gets no
                // dialog.
                if (!formActivity.get().isFinishing() && !formActivity.get().isDestroyed() && formActivity.get().isActivityRunning) {
                    alert.show();
                }
            }
        }
    }

    //Items needed to avoid Memory Leaks when saving the form instance to the DB
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        /**
         * A weak reference, so the task does not keep the context alive. get() may return null by
         * the time the save runs.
         */
        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (!GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().currentForm != null
                        && !GlobalState.getInstance().isSubmitted()) {

                    LibraryUtils.saveFormInstanceToLocalDb(context.get(), GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity", String.format("SaveFormInstanceTask.doInBackground(), Error: %s", ex.getMessage()));
                return false;
            }

            // Returns true both when the form was saved and when the save was skipped. Only an
            // exception returns false.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                boolean isKiosk = GlobalState.getInstance().isKioskMode();

                // Re-reads kiosk mode and currentForm when this runs, not at save time, so the log
                // line reflects the state at that moment.
                if (result  && !isKiosk && GlobalState.getInstance().currentForm != null) { // Check if form instance was saved
                    Utilities.logInfo("FormActivity", "Form Instance Saved to local db");
                } else {
                    Utilities.logInfo("FormActivity", String.format("Form Instance NOT Saved. Current form null or Kiosk mode (isKioskMode: %s), or previous logged error during save.", isKiosk));
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity", String.format("SaveFormInstanceTask.onPostExecute() Error: %s", ex.getMessage()));
            }
        }
    }
}
