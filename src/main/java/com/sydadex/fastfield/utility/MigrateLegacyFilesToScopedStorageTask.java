package com.sydadex.fastfield.utility;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * AsyncTask that copies any existing legacy files to the new internal storage location. If the
 * migration copy checks out as complete, the user is offered the option to delete the files in
 * the legacy external storage directory.
 */
public class MigrateLegacyFilesToScopedStorageTask extends AsyncTask<Object, String, Boolean> {

    private static final String TAG = "MigrateLegacyFilesToSco";
    private final WeakReference<StartActivity> mStartActivity;
    /**
     * This is a process-wide dialog. If it is already showing, showProgress only replaces its
     * message.
     */
    private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
    /**
     * Stays empty unless a failure sets it. It is shown between quotes in the error dialog.
     */
    private String mErrorMsg = "";

    public MigrateLegacyFilesToScopedStorageTask(StartActivity context) {
        mStartActivity = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Show Progress
        sharedProgressDialog.showProgress(mStartActivity.get(),
                String.format("%s %s", mStartActivity.get().getString(R.string.legacy_migration_migrating),
                        mStartActivity.get().getString(R.string.legacy_migration_migrating_app_files)));
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Update status of SharedProgressDialog.
        sharedProgressDialog.updateProgressMessage(progress[0]);

        super.onProgressUpdate(progress);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Returning false with no activity also makes onPostExecute bail out, so no dialog is
        // shown.
        if ((mStartActivity.get() == null) || (mStartActivity.get().isFinishing()) ||
                (mStartActivity.get().isDestroyed())) {
            // StartActivity destroyed or in the process of being destroyed. Bail out...
            return false;
        }

        try {
            int legacyFileCount = 0;
            int scopedStorageFileCount = 0;

            // Counted before the copy, so this reflects the source directory.
            legacyFileCount = Utilities.getFilesCount(
                    new File(Utilities.getLegacyExternalFileStorageDirectoryPath()));

            publishProgress(String.format("%s %s %s", mStartActivity.get().getString(R.string.legacy_migration_migrating),
                    legacyFileCount, mStartActivity.get().getString(R.string.legacy_migration_migrating_app_files)));

            // Now actually do the copy.
            Utilities.copyLegacyFilesToScopedStorage();

            // Run a post copy check of how many files were copied over.
            scopedStorageFileCount = Utilities.getFilesCount(
                    new File(Utilities.getInternalStorageDirectory()));

            // Only totals are compared, not names. With 120 legacy files, 118 copied fails, while
            // 125 passes. Files already in internal storage therefore count toward the total.
            Utilities.logInfo(TAG, String.format("doInBackground - legacyFileCount: %s, scopedStorageFileCount = %s",
                    legacyFileCount,scopedStorageFileCount));

            // An empty legacy directory or missing files post migration count as failure.
            if (legacyFileCount <= 0 || scopedStorageFileCount < legacyFileCount) {
                // The activity may have gone during the copy. In that case mErrorMsg stays empty.
                if ((mStartActivity.get() != null) &&
                        (!mStartActivity.get().isFinishing()) &&
                        (!mStartActivity.get().isDestroyed())) {
                    mErrorMsg = mStartActivity.get().getString(R.string.legacy_migration_file_count_mismatch);
                }
                return false;
            }
        }
        catch (Exception e){
            // This can be null, and the error dialog then shows "null".
            mErrorMsg = e.getMessage();
            Utilities.logError(TAG,String.format("doInBackground: %s",e.getMessage()));
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // With no usable activity, the progress dialog is not hidden and no completion is
        // reported.
        if ((mStartActivity.get() == null) ||
                (mStartActivity.get().isFinishing()) ||
                (mStartActivity.get().isDestroyed())) {
            // StartActivity destroyed or in the process of being destroyed. Bail out...
            return;
        }

        // Turn off progressDialog after we're done
        sharedProgressDialog.hideProgress();

        // Deletion needs two confirmations: a cleanup offer, then a warning that it is permanent.
        if (success) {
            Utilities.logInfo(TAG, "File migration copy successful. Proceeding to file cleanup choices...");

            // Now that copy operation has successfully completed we offer user the option to delete
            // all existing files in legacy external storage.
            new AlertDialog.Builder(mStartActivity.get())
                    .setCancelable(false)
                    .setTitle(R.string.update_complete)
                    .setMessage(String.format("%s '%s', %s", mStartActivity.get().getString(R.string.legacy_migration_complete_msg),
                            Utilities.getLegacyExternalFileStorageDirectoryPath(),
                            mStartActivity.get().getString(R.string.legacy_migration_complete_msg_contd)))
                    .setPositiveButton(R.string.cleanup_uc, (dialog, which) ->
                            // Now ensure they know what they're about to do is permanent.
                            new AlertDialog.Builder(mStartActivity.get())
                                    .setCancelable(false)
                                    .setTitle(R.string.confirm_file_delete)
                                    .setMessage(R.string.legacy_storage_cleanup_confirm)
                                    .setPositiveButton(R.string.cleanup_uc, (dialog1, which1) ->
                                            new MigrateLegacyFilesDeleteAfterCopyTask(mStartActivity.get()).execute())
                                    .setNegativeButton(R.string.keep_uc, (dialog1, which1) -> {
                                        // Keeping files after the warning ends the migration as
                                        // complete, the same as the first Keep button.
                                        Utilities.logInfo(TAG,"onPostExecute - User is canceling delete and keeping files.");
                                        cancel(true);
                                        mStartActivity.get().legacyMigrationComplete(true);
                                    })
                                    .show())
                    .setNegativeButton(R.string.keep_uc, (dialog, which) ->
                            mStartActivity.get().legacyMigrationComplete(true))
                    .show();
        } else {
            // Try again reports completion as false. Skip hands off to legacyMigrationErrorSkip.
            Utilities.logInfo(TAG, "Migration file copy failed. See previous error logs. Showing quit and try again message.");

            // Migration failure with chance to try again or skip the migration.
            new AlertDialog.Builder(mStartActivity.get())
                    .setCancelable(false)
                    .setTitle(R.string.legacy_migration_error)
                    .setMessage(String.format("%s '%s' %s '%s'.\n\n%s",
                            mStartActivity.get().getString(R.string.legacy_migration_error_msg),
                            Utilities.getLegacyExternalFileStorageDirectoryPath(),
                            mStartActivity.get().getString(R.string.legacy_migration_error_msg1),
                            mErrorMsg,
                            mStartActivity.get().getString(R.string.legacy_migration_error_msg2)))
                    .setPositiveButton(R.string.try_again, (dialog, which) ->
                            mStartActivity.get().legacyMigrationComplete(false))
                    .setNegativeButton(R.string.skip_migration, (dialog, which) ->
                            mStartActivity.get().legacyMigrationErrorSkip())
                    .show();
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation only hides the progress dialog. No completion callback fires.
        if ((mStartActivity.get() != null) &&
                (!mStartActivity.get().isFinishing())) {
            // Turn off progressDialog, if it's active
            sharedProgressDialog.hideProgress();
        }
    }
}
