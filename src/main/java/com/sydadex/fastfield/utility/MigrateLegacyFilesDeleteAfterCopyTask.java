/*
 * Deletes the legacy external storage directory on a background thread while a dialog with a
 * Cancel button is shown over StartActivity. onPreExecute builds and shows the dialog.
 * doInBackground counts the files, publishes that count as the dialog message, then deletes the
 * directory. onPostExecute or onCancelled dismisses the dialog and reports back through
 * legacyMigrationComplete(true). The activity is held only through a weak reference, so the dialog
 * show and teardown steps first check that it still exists and is not finishing or destroyed.
 */
package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * AsyncTask that shows progress dialog with cancel option allowing user to back out of delete.
 */
public class MigrateLegacyFilesDeleteAfterCopyTask extends AsyncTask<Void, String, Boolean> {

    private static final String TAG = "MigrateLegacyFilesDelet";
    /**
     * Weak so the task does not keep a closed activity alive; get() can return null at any point.
     */
    private final WeakReference<StartActivity> mStartActivity;
    /**
     * Assigned only in onPreExecute when the task is not cancelled, otherwise it stays null.
     */
    private ProgressDialog progressDialog;

    public MigrateLegacyFilesDeleteAfterCopyTask(StartActivity context) {
        mStartActivity = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Cancelling here means doInBackground returns at once, and AsyncTask then runs
        // onCancelled instead of onPostExecute.
        if (mStartActivity == null || mStartActivity.get() == null ||
                mStartActivity.get().isFinishing()){
            cancel(true);
        } else {
            if (!isCancelled()) {

                progressDialog = new ProgressDialog(mStartActivity.get());

                progressDialog.setMessage(mStartActivity.get().getString(R.string.legacy_storage_cleaning));

                // Back presses and outside taps cannot dismiss the dialog, so the Cancel button is
                // the only way out, and it also cancels the task.
                progressDialog.setCancelable(false);
                // Now setup cancel/Cancel button.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mStartActivity.get().getString(R.string.cancel), (dialog, which) -> {
                    // cancel(true) may interrupt the worker thread, and routes completion to
                    // onCancelled rather than onPostExecute.
                    cancel(true);
                    if ((mStartActivity.get() != null) &&
                            (!mStartActivity.get().isFinishing()) &&
                            (!mStartActivity.get().isDestroyed())) {
                        dialog.dismiss();
                    }
                });

                // Now pop up the progressDialog.
                if ((mStartActivity.get() != null) &&
                        (!mStartActivity.get().isFinishing()) &&
                        (!mStartActivity.get().isDestroyed())) {
                    progressDialog.show();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (progressDialog != null) {
            // Only the first string is used, since doInBackground publishes one message per call.
            progressDialog.setMessage(progress[0]);
        }

        super.onProgressUpdate(progress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // True when onPreExecute already cancelled the task.
        if (isCancelled()) {
            // Nothing to do.
            return true;
        }
        try {
            String deletePath = Utilities.getLegacyExternalFileStorageDirectoryPath();

            // The count is taken before deleting and is used only for the message, e.g. 12 files
            // gives "<cleaning up text> 12 <app files text>".
            int legacyFileCount = Utilities.getFilesCount(new File(deletePath));
            publishProgress(String.format("%s %s %s", mStartActivity.get().getString(R.string.legacy_storage_cleaning_up),
                    legacyFileCount, mStartActivity.get().getString(R.string.legacy_storage_cleaning_up_app_files)));

            // Delete all files in external file storage root.
            Utilities.deleteDirectory(new File(deletePath));
        }
        catch (Exception e){
            Utilities.logError(TAG, String.format("doInBackground: %s", e.getMessage()));
            // False only skips the success log in onPostExecute; the dialog is still dismissed and
            // completion still reported.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // Successfully completed delete
            Utilities.logInfo(TAG, "onPostExecute: Legacy file migration delete successfully completed.");
        }

        if ((mStartActivity.get() != null) &&
                (!mStartActivity.get().isFinishing()) &&
                (!mStartActivity.get().isDestroyed())) {
            // Turn off progressDialog, if it's active
            progressDialog.dismiss();
            // Reports true whatever the delete result was.
            mStartActivity.get().legacyMigrationComplete(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if ((mStartActivity.get() != null) &&
                (!mStartActivity.get().isFinishing()) &&
                (!mStartActivity.get().isDestroyed())) {
            // Turn off progressDialog, if it's active
            progressDialog.dismiss();
            // A cancelled delete ends through the same completion call as a finished one.
            mStartActivity.get().legacyMigrationComplete(true);
        }
    }

}
