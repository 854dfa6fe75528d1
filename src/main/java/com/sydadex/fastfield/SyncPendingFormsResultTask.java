/*
 * Submits a list of pending forms in the background: for each form it uploads the form's media
 * files one at a time and then posts the form data, stopping at the first failure. doInBackground
 * runs the uploads and, on failure, records an ErrorType plus details in the task's fields.
 * onPostExecute, back on the UI thread, reads those fields to pick and show an error dialog, or
 * refreshes the library lists on success. A per-form error file stores the position of the media
 * file that failed, so the next run can skip files that already went up. Progress text flows
 * through publishProgress to a shared progress dialog that onPreExecute opens and onPostExecute or
 * onCancelled hides.
 */
package com.sydadex.fastfield;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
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

/**
 * The single parameter is an ArrayList<FormSimple>, progress values are display strings, and the
 * Boolean result is true only when every form in the list was submitted.
 */
public class SyncPendingFormsResultTask extends AsyncTask<Object, String, Boolean> {

    private final static String TAG = "SyncPendingFormsResultT";

    /**
     * Stays OTHER unless a failure path sets it, so a false result that sets nothing, such as
     * saveFormDataResult returning false or an unexpected exception, leads to the unknown-error
     * dialog.
     */
    private ErrorType error = ErrorType.OTHER;
    private int errorCode = 0;   // 0 = unknown
    /**
     * Holds the localized message naming the media file that failed to upload; the MEDIA dialog
     * inserts it into its text.
     */
    private String errorType = "";
    /**
     * Set only when the form-data post throws, and shown in place of the default dialog text only
     * for direct-post accounts.
     */
    private String exceptionMsg = "";
    /**
     * Together with errorMediaDirectory, lets onPostExecute check again whether the failed media
     * file still exists and choose between the two MEDIA dialogs.
     */
    private String errorFileName = "";
    private String errorMediaDirectory= "";
    /**
     * Set only when a media upload fails with an unmapped status and the file is gone from the
     * device; the Yes button of the missing-media dialog moves this form back to in progress.
     */
    private Form currentForm = null;
    /**
     * True when either a data-post or a media-post override URL is stored; a 401 from the
     * form-data post is then reported as DIRECT_POST instead of AUTHENTICATION.
     */
    private final boolean isDirectPostAccount;
    /**
     * Process-wide instance, shown in onPreExecute and hidden in onPostExecute or onCancelled.
     */
    private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
    /**
     * Weak, so the task does not keep the activity alive; UI steps check get() for null and for a
     * finishing or destroyed activity first.
     */
    private final WeakReference<FragmentActivity> fragmentActivity;
    /**
     * May be null; each use below checks it first.
     */
    private final LibraryDetailFragment libraryDetailFragment;


    public SyncPendingFormsResultTask(FragmentActivity activity, LibraryDetailFragment libraryDetailFragment) {
        fragmentActivity = new WeakReference<>(activity);
        this.libraryDetailFragment = libraryDetailFragment;
        // Dereferences the activity right away, so the constructor needs a non-null activity.
        // Either override URL being non-blank is enough to count as direct post.
        this.isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(fragmentActivity.get().getApplicationContext())) || !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(fragmentActivity.get().getApplicationContext()));
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Only the first string of each publishProgress call is shown.
        sharedProgressDialog.updateProgressMessage(progress[0]);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the dialog opened in
        // onPreExecute is hidden here when the activity can still host it.
        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
            sharedProgressDialog.hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
            sharedProgressDialog.showProgress(fragmentActivity.get(), fragmentActivity.get().getString(R.string.sync_submitting_forms));
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean successFormSubmit = false;
        String currentMediaFile ;
        // params[0] must be the ArrayList<FormSimple> of forms to submit, handled in list order.
        ArrayList<FormSimple> pendingForms = (ArrayList<FormSimple>) params[0];
        int totalMediaFiles, loopCounter;
        // One-based number of the form being processed, used only in progress text; it advances
        // after a form is fully submitted.
        int formCounter = 1;

        try {
            LibraryUtils libraryUtils = new LibraryUtils(fragmentActivity.get());
            int accountId = GlobalState.getInstance().getCurrentAccountId();
            int userId = GlobalState.getInstance().getCurrentUserId();
            // Refuses to submit without an account, and without a user unless this is an anonymous
            // dispatch launch; SESSION_BAD then shows the authentication dialog.
            if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) { // Security check
                Utilities.logError(TAG, "Sync Pending Forms FAILED. accountId and/or userId was 0");
                error = ErrorType.SESSION_BAD;
                return successFormSubmit;
            }

            // Fetched once and reused for every media upload and form-data post in this run; a
            // GatekeeperException here lands in the outer catch.
            JSONObject authParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();
            int totalForms = pendingForms.size();

            for (FormSimple pendingForm : pendingForms) {
                // Each pending form is loaded in full by instance id; the loop stops at the first
                // failure, so later forms in the list stay pending.
                Form form = LibraryUtils.retrieveFormInstanceForm(pendingForm.getInstanceId(), fragmentActivity.get());
                form.getSubmissionId();
                ArrayList<String> mediaFiles = form.formMediaFiles();

                // The error file lives in the form's own media directory, so each form keeps its
                // own resume position; it is deleted once the form data posts successfully.
                String errorFileLocation = String.format("%s/errorFile.txt", form.mediaDirectory());

                if (mediaFiles != null && mediaFiles.size() > 0) {
                    Utilities.logRemote(TAG, String.format("Uploading %s media files", mediaFiles.size()));
                    // Sorting gives the same order on every run for the same file names, which
                    // keeps the stored position pointing at the same file when a later run
                    // resumes.
                    Collections.sort(mediaFiles);
                    totalMediaFiles = mediaFiles.size();
                    // An existing error file means an earlier run stopped partway; the resume
                    // branch skips files before the stored position.
                    if (libraryUtils.isErrorFile(errorFileLocation)) {
                        int errorFileCount = libraryUtils.getErrorFileCount(errorFileLocation);
                        loopCounter = 1;
                        for (String mediaFile : mediaFiles) {
                            currentMediaFile = mediaFile;
                            // Skips while the stored count is greater than loopCounter, so a count
                            // of k skips files 1 through k-1 and retries file k. With k = 3 and
                            // five files, files 1 and 2 are skipped and files 3, 4 and 5 are
                            // uploaded; k of 1 or less skips nothing.
                            if (errorFileCount > loopCounter) {
                                // uploaded before the last failure; skip to next file
                                loopCounter += 1;
                            } else {
                                // upload the file; record its position in the error file on failure
                                String progressUpdate = String.format("%s %s, ...%s %s %s %s\n%s \"%s\"", fragmentActivity.get().getString(R.string.uploading_media), formCounter, loopCounter, fragmentActivity.get().getString(R.string.of), totalMediaFiles, fragmentActivity.get().getString(R.string.media_files), fragmentActivity.get().getString(R.string.for_form), form.getFormName());
                                // The text carries the form number, the file position, the file
                                // total and the form name; for form 2 and the third of five files
                                // it shows 2, 3 and 5.
                                publishProgress(progressUpdate);
                                // loopCounter is advanced before the upload, so in the catch
                                // loopCounter - 1 is the one-based position of the file that
                                // failed.
                                loopCounter += 1;
                                try {
                                    libraryUtils.saveFormMedia(accountId, authParams, form, currentMediaFile, loopCounter, totalMediaFiles);
                                } catch (GatekeeperException ex) {
                                    // 301, 401, 403 and 429 each get their own ErrorType, matching
                                    // the form-data mapping; any other code counts as a media
                                    // failure.
                                    errorCode = ex.getStatusCode();
                                    if (errorCode == 301) {
                                        error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                    } else if (errorCode == 401) {
                                        error = ErrorType.AUTHENTICATION;
                                    } else if (errorCode == 403) {
                                        error = ErrorType.SESSION_BAD;
                                    } else if (errorCode == 429) {
                                        error = ErrorType.OVER_QUOTA;
                                    } else {
                                        // For other codes the file's presence decides the
                                        // follow-up: if it is still on disk its position is saved
                                        // so the next run resumes at it; if it is gone, the form
                                        // is remembered so the user can move it back to in
                                        // progress.
                                        File file = new File(form.mediaDirectory(), currentMediaFile);
                                        if (file.exists()) {
                                            error = ErrorType.MEDIA;
                                            // Example: a failure on the fourth sorted file has
                                            // loopCounter at 5 here, so 4 is written, and the next
                                            // run skips files 1 to 3 and retries file 4.
                                            libraryUtils.createErrorFile(loopCounter - 1, errorFileLocation);
                                        } else {
                                            error = ErrorType.MEDIA;
                                            currentForm = form;
                                        }
                                    }
                                    Utilities.logError(TAG, String.format("Submitting form FAILED, Error: %s", error));
                                    // These details are written for the mapped codes too, though
                                    // only the MEDIA dialog reads them.
                                    errorType = String.format("%s %s", fragmentActivity.get().getString(R.string.could_not_submit_media_file), currentMediaFile);
                                    errorFileName = currentMediaFile;
                                    errorMediaDirectory = form.mediaDirectory();
                                    // Returning here stops this form and all later forms; the form
                                    // data is not posted when any of its media failed.
                                    return successFormSubmit;
                                }
                            }
                        }

                        Utilities.logRemote(TAG, "Uploading media files SUCCESSFUL");
                    } else {
                        // No error file: every media file is uploaded, starting at position 1.
                        loopCounter = 1;
                        for (String mediaFile : mediaFiles) {
                            currentMediaFile = mediaFile;
                            // upload the file and create an error file if necessary
                            String progressUpdate = String.format("%s %s, ...%s %s %s %s\n%s \"%s\"", fragmentActivity.get().getString(R.string.uploading_media), formCounter, loopCounter, fragmentActivity.get().getString(R.string.of), totalMediaFiles, fragmentActivity.get().getString(R.string.media_files), fragmentActivity.get().getString(R.string.for_form), form.getFormName());
                            publishProgress(progressUpdate);
                            loopCounter += 1;
                            try {
                                libraryUtils.saveFormMedia(accountId, authParams, form, currentMediaFile, loopCounter, totalMediaFiles);
                            } catch (GatekeeperException ex) {
                                // Same mapping and recording as the resume branch, so a failure
                                // here creates the error file that a later run resumes from.
                                errorCode = ex.getStatusCode();
                                if (errorCode == 301) {
                                    error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                } else if (errorCode == 401) {
                                    error = ErrorType.AUTHENTICATION;
                                } else if (errorCode == 403) {
                                    error = ErrorType.SESSION_BAD;
                                } else if (errorCode == 429) {
                                    error = ErrorType.OVER_QUOTA;
                                } else {
                                    File file = new File(form.mediaDirectory(), currentMediaFile);
                                    if (file.exists()) {
                                        error = ErrorType.MEDIA;
                                        // This uses the same position rule as the resume branch.
                                        // As there, a failed file that still exists is reported
                                        // as MEDIA, and errorType holds the localized text naming
                                        // the file.
                                        libraryUtils.createErrorFile(loopCounter - 1, errorFileLocation);
                                    } else {
                                        error = ErrorType.MEDIA;
                                        currentForm = form;
                                    }
                                }
                                Utilities.logError(TAG, String.format("Submitting form FAILED, Error: %s", error));
                                errorType = String.format("%s %s", fragmentActivity.get().getString(R.string.could_not_submit_media_file), currentMediaFile);
                                errorFileName = currentMediaFile;
                                errorMediaDirectory = form.mediaDirectory();
                                return successFormSubmit;
                            }
                        }
                    }
                    // Reached only after every listed file was handled without an exception.
                    Utilities.logRemote(TAG, "Uploading media files SUCCESSFUL");
                }

                // Now process the actual form submission...
                String progressUpdate = String.format("%s %s, %s %s %s\n%s \"%s\"", fragmentActivity.get().getString(R.string.submitting_form_data), formCounter, fragmentActivity.get().getString(R.string.of), totalForms, fragmentActivity.get().getString(R.string.forms), fragmentActivity.get().getString(R.string.for_form), form.getFormName());
                // This progress text uses formCounter and totalForms, for example form 2 of 3.
                publishProgress(progressUpdate);
                boolean formSaved;
                try {
                    Utilities.logRemote(TAG, "Submitting form ");
                    // A GatekeeperException is mapped below, while a plain false return ends the
                    // run with error still OTHER.
                    formSaved = LibraryUtils.saveFormDataResult(authParams, form, true, fragmentActivity.get(), accountId, userId);
                    Utilities.logRemote(TAG, "Form Submit SUCCESS");
                } catch (GatekeeperException ex) {
                    // exceptionMsg is kept from this catch only; onPostExecute shows it to
                    // direct-post accounts in place of the default text.
                    exceptionMsg = ex.getErrorMessage();
                    errorCode = ex.getStatusCode();
                    Utilities.logError(TAG, "Submitting form FAILED");
                    // The direct-post test comes first, so for those accounts a 401 becomes
                    // DIRECT_POST and never AUTHENTICATION; unmapped codes become FORM_DATA rather
                    // than MEDIA or OTHER.
                    if (isDirectPostAccount && ex.getStatusCode() == 401) {
                        error = ErrorType.DIRECT_POST;
                    } else if (errorCode == 301) {
                        error = ErrorType.CLIENT_PROTOCOL_AUTH;
                    } else if (errorCode == 401) {
                        error = ErrorType.AUTHENTICATION;
                    } else if (errorCode == 403) {
                        error = ErrorType.SESSION_BAD;
                    } else if (errorCode == 429) {
                        error = ErrorType.OVER_QUOTA;
                    } else {
                        error = ErrorType.FORM_DATA;
                    }
                    return successFormSubmit;
                }
                if (!formSaved) {
                    // Returns without setting error, so the unknown-error dialog follows; the
                    // error file is kept and formCounter does not advance.
                    return false;
                }
                // all done here
                libraryUtils.deleteErrorFile(errorFileLocation);
                formCounter += 1;
            }
        } catch (GatekeeperException ex) {
            // Reached for GatekeeperExceptions thrown outside the inner catches, such as while
            // fetching authParams or loading a form; unmapped codes become OTHER here.
            errorCode = ex.getStatusCode();
            if (errorCode == 301) {
                error = ErrorType.CLIENT_PROTOCOL_AUTH;
            } else if (errorCode == 401) {
                error = ErrorType.AUTHENTICATION;
            } else if (errorCode == 403) {
                error = ErrorType.SESSION_BAD;
            } else if (errorCode == 429) {
                error = ErrorType.OVER_QUOTA;
            } else {
                error = ErrorType.OTHER;
            }
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("Submitting form during sync FAILED; Error Code: %s, Error: %s", errorCode, error));
            return successFormSubmit;  // successFormSubmit == false
        } catch (Exception ex) {
            // error is normally still OTHER at this point, so the unknown-error dialog follows.
            Utilities.logException(ex);
            Utilities.logError(TAG, ex.getMessage());
            return successFormSubmit;
        }
        // Reached only when every form had its media uploaded and its data posted.
        return true;
    }


    @Override
    protected void onPostExecute(final Boolean success) {
        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
            sharedProgressDialog.hideProgress();
        }

        // Cleared whether the run succeeded or not.
        GlobalState.getInstance().currentForm = null;
        if (fragmentActivity.get() != null) {
            if (success) {
                if (fragmentActivity.get().getResources() != null) {
                    // The library list is refreshed by a separate task, and the detail listing
                    // reloads only when getMenuCurrentSelection returns 4.
                    new LibraryListFragmentRefreshTask(fragmentActivity.get()).execute();
                }
                if (libraryDetailFragment != null) {
                    if (libraryDetailFragment.getMenuCurrentSelection() == 4) {
                        // current listing is out of date; reload
                        libraryDetailFragment.loadFormsListing();
                    }
                }
            } else {
                String errorMessage = "";
                // Starts with the server's message only for direct-post accounts; each case below
                // falls back to its own default text when this stays blank.
                if (!Utilities.stringIsBlank(exceptionMsg) && isDirectPostAccount) {
                    errorMessage = exceptionMsg;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity.get());

                // error picks the dialog; the MEDIA case splits again on whether the failed file
                // still exists.
                switch (error) {
                    case MEDIA:
                        // Rechecked from the recorded directory and name, so the dialog reflects
                        // the file's state at the end of the run.
                        File file = new File(errorMediaDirectory, errorFileName);
                        if (file.exists()) {
                            // the media file is still on the device; report the submit error
                            if (Utilities.stringIsBlank(errorMessage)) {
                                // Joins the submit-error text, errorType naming the file, and the
                                // possible-causes text, separated by ". ".
                                errorMessage = String.format("%s. %s. %s", fragmentActivity.get().getString(R.string.form_submit_error), errorType, fragmentActivity.get().getString(R.string.form_submit_error_possible_causes));
                            }
                            Utilities.logError(TAG, String.format("Form Submit Error: %s", errorMessage));
                            builder.setTitle(R.string.form_submit_error);
                            builder.setMessage(errorMessage);
                            // OK reloads the detail listing and refreshes the library list, but
                            // only while the activity is alive and the fragment is set.
                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                if (fragmentActivity.get() != null && !fragmentActivity.get().isDestroyed() && !fragmentActivity.get().isFinishing()) {
                                    if (libraryDetailFragment != null) {
                                        // reload forms
                                        libraryDetailFragment.loadFormsListing();
                                        new LibraryListFragmentRefreshTask(fragmentActivity.get()).execute();
                                    }
                                }
                            });
                        } else {
                            // the media file is missing; offer to move the form back to in progress
                            String messageTag = TAG;
                            // Here errorMessage is always replaced, even for a direct-post account
                            // with a server message.
                            errorMessage = fragmentActivity.get().getString(R.string.form_submit_error_media_msg);
                            Utilities.logError(messageTag, String.format("Form Sync Error - Media: %s", errorMessage));
                            builder.setTitle(R.string.form_sync_error_media);
                            builder.setMessage(errorMessage);
                            // Yes moves the remembered form back to in progress by its submission
                            // id and reloads both lists; currentForm is cleared after use.
                            builder.setPositiveButton(R.string.yes_uc, (dialog, which) -> {
                                if (fragmentActivity.get() != null && libraryDetailFragment != null) {
                                    // change status to in-progress on current form & reload forms list
                                    LibraryUtils libraryUtils = new LibraryUtils(fragmentActivity.get());
                                    libraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, currentForm.getSubmissionId());
                                    currentForm = null;
                                    libraryDetailFragment.loadFormsListing();
                                    if (fragmentActivity.get() != null && !fragmentActivity.get().isDestroyed() && !fragmentActivity.get().isFinishing()) {
                                        new LibraryListFragmentRefreshTask(fragmentActivity.get()).execute();
                                    }
                                }
                            });
                            // No leaves the form status unchanged and only reloads the lists.
                            builder.setNegativeButton(R.string.no_uc, (dialog, which) -> {
                                if (fragmentActivity.get() == null || libraryDetailFragment == null)
                                    return;
                                libraryDetailFragment.loadFormsListing();
                                if (fragmentActivity.get().getResources() != null) {
                                    new LibraryListFragmentRefreshTask(fragmentActivity.get()).execute();
                                }
                            });
                        }
                        // Wrapped so an exception from show() is logged instead of escaping
                        // onPostExecute.
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                    // Only reachable for direct-post accounts that got a 401 on the form-data
                    // post.
                    case DIRECT_POST:
                        if (Utilities.stringIsBlank(errorMessage)) {
                            errorMessage = fragmentActivity.get().getString(R.string.direct_post_error_msg2);
                        }
                        Utilities.logError(TAG, String.format("Form Sync Error - Direct Post: %s", errorMessage));
                        builder.setTitle(R.string.form_sync_error_direct_post);
                        builder.setMessage(errorMessage);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Direct Post error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                    // Reached for a 301 status; it uses the same title and default text as the
                    // authentication case but logs a different message.
                    case CLIENT_PROTOCOL_AUTH:
                        if (Utilities.stringIsBlank(errorMessage)) {
                            errorMessage = fragmentActivity.get().getString(R.string.form_submit_error_auth_msg2);
                        }
                        Utilities.logError(TAG, String.format("Error Sync Form - Authentication, Session Invalidated: %s", errorMessage));
                        builder.setTitle(R.string.form_sync_error_auth);
                        builder.setMessage(errorMessage);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Authentication, Session Invalidated error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                    // AUTHENTICATION and SESSION_BAD share one dialog; SESSION_BAD covers both a
                    // 403 and the missing account or user check.
                    case AUTHENTICATION:
                    case SESSION_BAD:
                        if (Utilities.stringIsBlank(errorMessage)) {
                            errorMessage = fragmentActivity.get().getString(R.string.form_submit_error_auth_msg2);
                        }
                        Utilities.logError(TAG, String.format("Form Sync Error - Authentication: %s", errorMessage));
                        builder.setTitle(R.string.form_sync_error_auth);
                        builder.setMessage(errorMessage);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying authentication error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                    // Reached when the form-data post failed with a code outside the mapped set.
                    case FORM_DATA:
                        if (Utilities.stringIsBlank(errorMessage)) {
                            errorMessage = fragmentActivity.get().getString(R.string.form_submit_error_data_msg);
                        }
                        Utilities.logError("Form Sync Error - Form Data", errorMessage);
                        builder.setTitle(R.string.form_sync_error_data);
                        builder.setMessage(errorMessage);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Form Data error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                    // The quota dialog always uses its fixed message and ignores errorMessage,
                    // even a direct-post server message.
                    case OVER_QUOTA:
                        Utilities.logError(TAG, "Form Sync Error: Over Quota");
                        builder.setTitle(R.string.form_sync_error_quota);
                        builder.setMessage(R.string.form_submit_error_quota_exceeded);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                    // Covers OTHER, including a false result from saveFormDataResult and any
                    // unexpected exception.
                    default: // OTHER
                        if (Utilities.stringIsBlank(errorMessage)) {
                            errorMessage = fragmentActivity.get().getString(R.string.form_submit_error_unknown_msg);
                        }
                        Utilities.logError(TAG, String.format("Form Sync Error - Unknown: %s", errorMessage));
                        builder.setTitle(R.string.form_sync_error_unknown);
                        builder.setMessage(errorMessage);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
                            try {
                                builder.show();
                            } catch (Exception ex) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Default error dialog: %s", ex.getMessage()));
                            }
                        }
                        break;
                }
            }
        }

        // Logged after every run, with the current time in milliseconds.
        Log.i(TAG, String.format("startupPerformance - onPostExecute: Complete; %s", System.currentTimeMillis()));
    }
}
