/*
 * Runs a settings screen that binds switches to stored preferences and buttons to maintenance,
 * export and diagnostic actions. Switch changes go through one SharedPreferences editor or
 * straight into GlobalState, and the destructive actions (clear cache, delete lists, delete
 * database) each wait for a confirmation dialog. Three exports read the internal storage tree: one
 * zips it and attaches the archive to an email chooser, one zips it in PostDeviceDataTask, uploads
 * it through GatekeeperApiClient and then opens an email chooser, and one copies each form
 * instance's media into a user-picked document tree through ExportMediaFilesTask. The two-factor
 * flow asks for the password, re-authenticates in AuthenticateTask, which writes mResult and
 * mAuthenticateError into the activity, and opens TwoFactorSetupDialogFragment only when no error
 * code was set.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.CrashTest;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Implements two listener interfaces: onOfflineToggleComplete moves the offline switch to the
 * value it is given, and onTwoFactorLoginClick has an empty body.
 */
@SuppressLint("NonConstantResourceId")
public class SettingsActivity extends AppCompatActivity implements TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener, OfflineToggleListener {
    private static final String TAG = "SettingsActivity";
    /**
     * Last authentication result; AuthenticateTask writes it from its background thread and the
     * anonymous onPostExecute in twoFactorAuthenticationClicked assigns it again.
     */
    private AuthenticateResult mResult;
    /**
     * Kept as a field, unlike the other switches, so onOfflineToggleComplete can reach it after
     * onCreate returns.
     */
    private SwitchCompat mSwitchOfflineMode;
    /**
     * Request code for the directory picker; onActivityResult does not compare against it and
     * forwards it only as params[0] of ExportMediaFilesTask, which reads params[1].
     */
    private final static int PICK_WITH_SDK_21 = 3;
    /**
     * Read once in onCreate; deleteExistingZipFiles compares subdirectory names of internal
     * storage against it, ignoring case.
     */
    private String storageDirectoryName = "";

    // Two Factor Authentication Code
    private int mAuthenticateError = 0;
    /**
     * Bundle key shared by onSaveInstanceState and onCreate so mAuthenticateError survives
     * recreation of the activity.
     */
    private final String AUTHENTICATION_ERROR_KEY = "authenticationError";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached before any button is wired, so deleteExistingZipFiles always sees a value set by
        // this call.
        storageDirectoryName = GlobalState.getInstance().getStorageDirectoryName();

        setContentView(R.layout.activity_settings);

        // database button binding
        Button btnClearCache = findViewById(R.id.btnClearCache);
        // Each button is bound to a private handler by method reference; none of the handlers
        // reads the View it receives.
        btnClearCache.setOnClickListener(this::clearCacheClicked);

        Button btnDeleteGlobalListAndPickerListDataButton = findViewById(R.id.btnDeleteLists);
        btnDeleteGlobalListAndPickerListDataButton.setOnClickListener(this::listsDeleteClicked);

        Button btnDeleteDatabase = findViewById(R.id.btnDeleteDatabase);
        btnDeleteDatabase.setOnClickListener(this::databaseDeleteClicked);

        Button btnExportDatabase = findViewById(R.id.btnEmailDatabaseAndData);
        btnExportDatabase.setOnClickListener(this::databaseAndDataEmailClicked);

        Button btnExportDatabaseCloud = findViewById(R.id.btnEmailDatabaseAndDataCloud);
        btnExportDatabaseCloud.setOnClickListener(this::databaseAndDataCloudClicked);

        Button btnExportMediaFiles = findViewById(R.id.btnExportMediaFiles);
        btnExportMediaFiles.setOnClickListener(this::onExportMediaFilesClick);

        Button btnTwoFactorAuthentication = findViewById(R.id.btnTwoFactorAuthentication);
        btnTwoFactorAuthentication.setOnClickListener(this::twoFactorAuthenticationClicked);

        // Bundle.getInt returns 0 when the key is absent, and a null bundle on first launch leaves
        // the field at its initial 0, which the two-factor flow treats as no error.
        if (savedInstanceState != null) {
            this.mAuthenticateError = savedInstanceState.getInt(AUTHENTICATION_ERROR_KEY);
        }

        // getSupportActionBar returns null when the theme provides no action bar; the up arrow
        // enabled here is handled as android.R.id.home in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        TextView txtView = findViewById(R.id.txtVersion);

        TextView screenDensity = findViewById(R.id.screenDensity);
        screenDensity.setText(String.format("%s: %s", this.getString(R.string.screen_density), Utilities.getDensityName(this)));

        txtView.setText(String.format("%s %s", this.getString(R.string.version), Utilities.getVersionName(this)));

        // shared preference switches binding
        SharedPreferences sharedPreferences = GlobalState.getInstance().getSharedPreferences();

        // One editor serves both the debug and auto-sync listeners; each apply() writes the change
        // to disk asynchronously without blocking the click.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        mSwitchOfflineMode = findViewById(R.id.offlinePicker);

        SwitchCompat autoSync = findViewById(R.id.syncFormsPicker);

        // A missing "offline" key reads as false, which both hides nothing by itself and leaves
        // the offline switch unchecked.
        boolean isOfflineMode = sharedPreferences.getBoolean("offline", false);

        // hide the two factor settings when offline or when the user has no two factor
        if (isOfflineMode || !GlobalState.getInstance().isHasTwoFactor()) {
            LinearLayout twoFactorLayout = findViewById(R.id.two_factor_layout);
            View twoFactorSeparator = findViewById(R.id.two_factor_separator);

            // GONE rather than INVISIBLE removes the two-factor block and its separator from
            // layout, so no empty gap is left.
            twoFactorLayout.setVisibility(View.GONE);
            twoFactorSeparator.setVisibility(View.GONE);
        }

        // The checked state is set before the listener is attached, so loading the stored value
        // does not call toggleOfflineMode.
        mSwitchOfflineMode.setChecked(isOfflineMode);
        mSwitchOfflineMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The activity passes itself as the OfflineToggleListener, so the toggle can report
            // back through onOfflineToggleComplete.
            LibraryUtils.toggleOfflineMode(SettingsActivity.this, null, isChecked, this);
        });

        SwitchCompat debugMode = findViewById(R.id.debugPicker);

        // As with the offline switch, the initial state is set before the listener exists, so
        // restoring it writes nothing and logs nothing.
        debugMode.setChecked(sharedPreferences.getBoolean("debug", false));
        debugMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The new debug value is persisted, mirrored into GlobalState for the running process,
            // and reported through remote logging.
            editor.putBoolean("debug", isChecked);
            editor.apply();

            GlobalState.getInstance().setDebug(isChecked);

            Utilities.logRemote(TAG, String.format("User set debug mode to: %s", isChecked));
        });

        // Auto-sync defaults to true when no preference is stored, while the debug, offline and
        // email-on-submit switches default to false.
        autoSync.setChecked(sharedPreferences.getBoolean("autoSyncForms", true));
        autoSync.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editor.putBoolean("autoSyncForms", isChecked);
            editor.apply();

            GlobalState.getInstance().setAutoSyncForms(isChecked);

            Utilities.logRemote(TAG, String.format("User changing autoSyncForms mode: %s", isChecked));
        });

        final SwitchCompat emailOnSubmit = findViewById(R.id.emailOnSubmitPicker);

        // The initial state comes from preferences, but the listener below does not use editor; it
        // only calls GlobalState.setEmailOnSubmit.
        emailOnSubmit.setChecked(sharedPreferences.getBoolean("emailOnSubmit", false));
        emailOnSubmit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            GlobalState.getInstance().setEmailOnSubmit(isChecked);

            Utilities.logRemote(TAG, String.format("User changing emailOnSubmit mode: %s", isChecked));

            // Either branch shows a purely informational dialog whose OK listener is empty, so
            // pressing it just closes the dialog.
            if (isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.user_will_be_prompted_for_email);
                builder.setMessage(R.string.email_on_submit_msg);

                builder.setPositiveButton(R.string.ok, (dialog, id1) -> {
                });

                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.user_will_not_be_prompted_for_email);
                builder.setMessage(R.string.user_no_prompt_email_msg);

                builder.setPositiveButton(R.string.ok, (dialog, id1) -> {
                });

                builder.show();
            }
        });
    }

    @Override
    public void onOfflineToggleComplete(boolean mIsOfflineMode) {
        // Moves the switch to the mode value passed in by whoever finished the toggle.
        mSwitchOfflineMode.setChecked(mIsOfflineMode);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The error code is put into the bundle before super so it is saved together with the view
        // state.
        outState.putInt(this.AUTHENTICATION_ERROR_KEY, this.mAuthenticateError);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the whole storage archive and opens an email chooser with it as an attachment;
     * failures are only logged, so the user sees no dialog.
     */
    private void databaseAndDataEmailClicked(@NonNull View view) {
        // The storage tree is zipped off the main thread; the email chooser is started back on it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // Removes earlier archives from the matching subdirectory before a new one is
                // made.
                deleteExistingZipFiles();

                Utilities.logInfo(TAG, "databaseAndDataEmailClicked");

                // The name is year, abbreviated month, day, then hours, minutes and seconds joined
                // by underscores; SimpleDateFormat uses the default locale, so the month text
                // follows the device language.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMMdd_HH_mm_ss");
                Calendar calendar = Calendar.getInstance();
                String currentDateAndTime = formatter.format(calendar.getTime());
                String folderPath = Utilities.getInternalStorageDirectory();
                String zipFileName = String.format("%s.zip", currentDateAndTime);

                // The archive is written into folderPath, the same folder being zipped; the .zip
                // name checks in addFileToZip keep the growing archive out of itself.
                zipFolder(folderPath, zipFileName);

                File zipFile = new File(folderPath, zipFileName);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                try {
                    // set subject & content
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Database and Data Dump");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, Constants.SUPPORT_NOTIFICATION);
                    emailIntent.putExtra(Intent.EXTRA_CC, Constants.SUPPORT_NOTIFICATION_CC);
                    emailIntent.setType("application/octet-stream");
                    // The authority is the package name plus ".provider", which has to match a
                    // FileProvider declared for this app; getUriForFile throws if the file lies
                    // outside its configured paths, and that exception is caught and logged just
                    // below.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", zipFile));

                    // The lambda runs on a pool thread, so the chooser is started through
                    // runOnUiThread.
                    runOnUiThread(() -> startActivity(Intent.createChooser(emailIntent, getString(R.string.send_e_mail))));
                } catch (Exception e) {
                    Utilities.logError(TAG, e.getMessage());
                }
            } catch (Exception ex) {
                // Any failure while deleting, zipping or building the intent ends up here and is
                // logged twice, as an exception and as an error line.
                Utilities.logException(ex);

                Utilities.logError(TAG, String.format("Exception in databaseAndDataEmailClicked: %s", ex.getMessage()));
            }
        });
    }

    /**
     * Scans the internal storage root for a directory whose name equals storageDirectoryName
     * ignoring case and deletes its files ending in ".zip" or ".ZIP"; other case mixes such as
     * ".Zip" are kept and nested folders are not searched.
     */
    private void deleteExistingZipFiles() {
        File rootDir = new File(Utilities.getInternalStorageDirectory());
        File[] rootFiles = rootDir.listFiles();

        // only process files in the FastField dir
        for (File f : rootFiles) {
            if (f.isDirectory() && f.getName().equalsIgnoreCase(storageDirectoryName)) {
                // delete zip files
                File[] AppFiles = f.listFiles();
                for (File zf : AppFiles) {
                    String fn = zf.getName();
                    if (zf.isFile() && (fn.endsWith(".zip") || fn.endsWith(".ZIP"))) {
                        File file = new File(zf.getPath());
                        // The delete result is only logged, so a file that cannot be removed does
                        // not stop the export that follows.
                        boolean isDeleted = file.delete();
                        if (isDeleted) {
                            Log.i(TAG, String.format("Delete Zipped File - The file '%s' has been successfully deleted", fn));
                        } else {
                            Log.i(TAG, String.format("Error Deleting Zip File - The file '%s' Failed to be deleted", fn));
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs on the main thread but only picks the file name; zipping and uploading happen in
     * PostDeviceDataTask.
     */
    private void databaseAndDataCloudClicked(@NonNull View view) {
        try {
            deleteExistingZipFiles();

            Utilities.logInfo(TAG, "databaseAndDataCloudClicked");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMMdd_HH_mm_ss");
            Calendar calendar = Calendar.getInstance();
            String currentDateAndTime = formatter.format(calendar.getTime());
            String folderPath = Utilities.getInternalStorageDirectory();
            // The name is account id, user id and timestamp joined by underscores plus ".zip", so
            // archives from different accounts and users get different names.
            String zipFileName = String.format("%s_%s_%s.zip", GlobalState.getInstance().getCurrentAccountId(), GlobalState.getInstance().getCurrentUserId(), currentDateAndTime);

            //::: Init the zip file and asynchronously execute uploading it..
            File zipFile = new File(folderPath, zipFileName);
            // The File is only a path at this point; zipFolderCloud creates it on disk in
            // doInBackground.
            new PostDeviceDataTask(this).execute(zipFile);
        } catch (Exception ex) {
            Utilities.logException(ex);

            Utilities.logError(TAG, String.format("Exception in databaseAndDataEmailCloudClicked: %s", ex.getMessage()));
        }
    }

    /**
     * Writes folderPath/zipFileName; folderPath only sets where the archive goes, because the
     * source is always the internal storage directory.
     */
    public void zipFolder(@NonNull String folderPath, String zipFileName) throws Exception {
        FileOutputStream stream = new FileOutputStream(String.format("%s/%s", folderPath, zipFileName));

        ZipOutputStream zipStream = new ZipOutputStream(stream);

        //We will start zipping from the docs directory here onward.
        String docsDirPath = Utilities.getInternalStorageDirectory();
        // An empty path makes addFolderToZip use the root folder's own name as the top-level
        // prefix of every entry.
        this.addFolderToZip("", docsDirPath, zipStream);

        // Closing the ZipOutputStream writes the central directory, so the archive is only
        // readable after this close.
        zipStream.flush();
        zipStream.close();
        stream.close();
    }

    /**
     * Directories are recursed into with the unchanged path; files not ending in ".zip", ".ZIP" or
     * ".Zip" are copied in as one entry named path/fileName.
     */
    private void addFileToZip(String path, String srcFile, @NonNull ZipOutputStream zipStream) throws Exception {
        File file = new File(srcFile);

        if (file.isDirectory()) {
            this.addFolderToZip(path, srcFile, zipStream);
        } else if (!srcFile.endsWith(".zip") && !srcFile.endsWith(".ZIP") && !srcFile.endsWith(".Zip")) {
            // Copying uses a 1024-byte buffer, so a large file is streamed in chunks rather than
            // loaded whole.
            byte[] fileBuffer = new byte[1024];

            int bytesInFile;

            FileInputStream inputStream = new FileInputStream(srcFile);

            zipStream.putNextEntry(new ZipEntry(String.format("%s/%s", path, file.getName())));

            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((bytesInFile = inputStream.read(fileBuffer)) > 0) {
                zipStream.write(fileBuffer, 0, bytesInFile);
            }

            // No closeEntry call is made; ZipOutputStream.putNextEntry closes the previous entry
            // when the next one starts, and close() closes the last.
            inputStream.close();
        }
    }

    /**
     * Builds entry prefixes from the recursion: with root folder "files", addFolderToZip("",
     * ".../files") sends subfolder "x" to addFileToZip("files", ".../files/x"), which recurses to
     * addFolderToZip("files", ".../files/x"), so "y.jpg" becomes the entry "files/x/y.jpg".
     */
    @SuppressLint("DefaultLocale")
    private void addFolderToZip(String path, @NonNull String srcFolder, ZipOutputStream zipStream) throws Exception {
        File folder = new File(srcFolder);

        for (String fileName : folder.list()) {
            if (path.equals("")) {
                this.addFileToZip(folder.getName(), String.format("%s/%s", srcFolder, fileName), zipStream);
            } else {
                this.addFileToZip(String.format("%s/%s", path, folder.getName()), String.format("%s/%s", srcFolder, fileName), zipStream);
            }
        }
    }

    /**
     * Zips the storage tree, uploads it and then offers an email naming the upload; the activity
     * is held through a WeakReference so the running task does not keep a finished activity alive.
     */
    private static class PostDeviceDataTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<SettingsActivity> settingsActivity;
        /**
         * A shared singleton dialog: onPreExecute shows it, onProgressUpdate changes its text and
         * onPostExecute or onCancelled hides it.
         */
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        /**
         * Set in doInBackground and read in onPostExecute for the email text; AsyncTask makes
         * writes in doInBackground visible to onPostExecute.
         */
        private String filename = "";

        PostDeviceDataTask(SettingsActivity context) {
            settingsActivity = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Only the first value of each publishProgress call is shown.
            progressDialog.updateProgressMessage(progress[0]);
        }

        /**
         * Same archive layout as the activity's zipFolder, but driven by the Cloud helpers so
         * progress can be published.
         */
        private void zipFolderCloud(@NonNull String folderPath, String zipFileName) throws Exception {
            FileOutputStream stream = new FileOutputStream(String.format("%s/%s", folderPath, zipFileName));

            ZipOutputStream zipStream = new ZipOutputStream(stream);

            //We will start zipping from the docs directory here onward.
            String docsDirPath = Utilities.getInternalStorageDirectory();
            this.addFolderToZipCloud("", docsDirPath, zipStream);

            zipStream.flush();
            zipStream.close();
            stream.close();
        }

        /**
         * Differs from addFileToZip only by recursing into addFolderToZipCloud, so the extra name
         * filter and progress messages apply at every level.
         */
        private void addFileToZipCloud(String path, String srcFile, @NonNull ZipOutputStream zipStream) throws Exception {
            File file = new File(srcFile);

            if (file.isDirectory()) {
                this.addFolderToZipCloud(path, srcFile, zipStream);
            } else if (!srcFile.endsWith(".zip") && !srcFile.endsWith(".ZIP") && !srcFile.endsWith(".Zip")) {
                byte[] fileBuffer = new byte[1024];

                int bytesInFile;

                FileInputStream inputStream = new FileInputStream(srcFile);

                zipStream.putNextEntry(new ZipEntry(String.format("%s/%s", path, file.getName())));

                while ((bytesInFile = inputStream.read(fileBuffer)) > 0) {
                    zipStream.write(fileBuffer, 0, bytesInFile);
                }

                inputStream.close();
            }
        }

        /**
         * Unlike addFolderToZip, skips any entry ending in ".zip" or ".apk" in any letter case
         * before recursing, so whole folders with such names are skipped too.
         */
        @SuppressLint("DefaultLocale")
        private void addFolderToZipCloud(String path, @NonNull String srcFolder, ZipOutputStream zipStream) throws Exception {
            File folder = new File(srcFolder);

            for (String fileName : folder.list()) {
                if (!fileName.toLowerCase().endsWith(".zip") && !fileName.toLowerCase().endsWith(".apk")) {
                    // One progress message is published per entry, directories included, naming
                    // the file being zipped.
                    publishProgress(String.format("%s %s…", settingsActivity.get().getString(R.string.zipping_file), fileName));

                    if (path.equals("")) {
                        this.addFileToZipCloud(folder.getName(), String.format("%s/%s", srcFolder, fileName), zipStream);
                    } else {
                        this.addFileToZipCloud(String.format("%s/%s", path, folder.getName()), String.format("%s/%s", srcFolder, fileName), zipStream);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The dialog is hidden only while the activity still exists and is not finishing.
            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is up before any
            // zipping begins.
            progressDialog.showProgress(settingsActivity.get(), settingsActivity.get().getString(R.string.starting_zip_processing));
        }

        @NonNull
        @Override
        protected Boolean doInBackground(@NonNull Object... params) {
            try {
                // params[0] is the File built by databaseAndDataCloudClicked.
                File zipFile = (File) params[0];

                String folderPath = Utilities.getInternalStorageDirectory();

                if (zipFile != null) {
                    filename = zipFile.getName();

                    publishProgress(String.format("%s %s…", settingsActivity.get().getString(R.string.zipping_files_for), GlobalState.getInstance().getStorageDirectoryName()));

                    // The archive is created at folderPath/filename, the same path the upload call
                    // below reads from.
                    this.zipFolderCloud(folderPath, filename);

                    publishProgress(settingsActivity.get().getString(R.string.uploading_zip_file_msg));

                    // upload the original zip file to gatekeeper
                    JSONObject authResults = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParams(filename, "application/zip", false, "fastfield-device-downloads");
                    GatekeeperApiClient.getInstance().mediaAmazonUploadFileOriginal(authResults, folderPath, filename);
                } else {
                    Utilities.logError(TAG, "databaseAndDataCloudClicked() : Application Zip file Not Found for upload");
                }
            } catch (Exception ex) {
                Utilities.logError(TAG, String.format("databaseAndDataCloudClicked() doInBackground : Exception  %s", ex.getMessage()));
                Utilities.logException(ex);
                // Any failure in zipping or uploading returns false, which makes onPostExecute
                // show the upload-failed dialog instead of the email chooser.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(@NonNull Boolean result) {

            // The progress dialog is hidden first so the chooser or error dialog is not stacked
            // under it.
            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }

            // The email carries no attachment; its text names the user, the upload destination and
            // the file name, and message/rfc822 narrows the chooser to email apps.
            if (result && settingsActivity.get() != null) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Database and Data Dump to Cloud");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, Constants.SUPPORT_NOTIFICATION);
                emailIntent.putExtra(Intent.EXTRA_CC, Constants.SUPPORT_NOTIFICATION_CC);

                emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("The zip file for the user %s has been placed in the bucket %s with the name %s",
                        GlobalState.getInstance().getCurrentUserName(), "fastfield-device-downloads", filename));

                settingsActivity.get().startActivity(Intent.createChooser(emailIntent, settingsActivity.get().getString(R.string.send_e_mail)));
            } else {
                // The failure dialog is not cancelable, so only its OK button closes it.
                if (settingsActivity.get() != null && !settingsActivity.get().isFinishing()) {
                    Utilities.logError(TAG, "Database and Data Dump to Cloud result false. Displaying error dialog to user.");

                    AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity.get());

                    builder.setCancelable(false);
                    builder.setTitle(R.string.upload_failed);
                    builder.setMessage(R.string.upload_diags_failed_msg);

                    builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                    });

                    builder.show();
                }
            }
        }
    }

    /**
     * Authenticates again and writes mResult and mAuthenticateError straight into the activity,
     * where twoFactorAuthenticationClicked reads them in onPostExecute.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult> {
        /**
         * Weak link to the activity whose mResult and mAuthenticateError fields the task writes.
         */
        private final WeakReference<SettingsActivity> settingsActivity;
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();


        AuthenticateTask(SettingsActivity context) {
            settingsActivity = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(@NonNull String... progress) {
            // Only the first string is shown; this task publishes no progress itself.
            progressDialog.updateProgressMessage(progress[0]);
        }

        @NonNull
        @Override
        protected AuthenticateResult doInBackground(@NonNull Object... params) {
            Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask:doInBackground()");

            // The error is reset before each attempt so a code from an earlier try does not
            // survive a successful one.
            settingsActivity.get().mAuthenticateError = 0;

            // Arguments are read by position as user name, password and two-factor code;
            // twoFactorAuthenticationClicked passes an empty code.
            String email = (String) params[0];
            String password = (String) params[1];
            String twoFactor = (String) params[2];
            try {
                LibraryUtils utils = new LibraryUtils(settingsActivity.get());

                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()");

                // The result is stored on the activity itself, which is what later code reads.
                settingsActivity.get().mResult = utils.authenticate(email, password, twoFactor);

                // Three result codes are mapped to their AUTHENTICATE_ error codes; any other code
                // leaves the error at 0, which callers treat as success.
                if (settingsActivity.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
                    Utilities.logRemoteDebug(TAG, String.format("=== DEBUG === AuthenticateTask() - %s - Need Two Factor code", LibraryUtils.ACCOUNT_NEED_TWOFACTOR));
                    settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR;
                } else if (settingsActivity.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
                    Utilities.logRemoteDebug(TAG, String.format("=== DEBUG === AuthenticateTask() - %s - Need Two Factor Setup", LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP));
                    settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP;
                } else if (settingsActivity.get().mResult.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
                    Utilities.logRemoteDebug(TAG, String.format("=== DEBUG === AuthenticateTask() - %s code, password expired", LibraryUtils.ACCOUNT_PASSWORD_EXPIRED));
                    settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED;
                } else {
                    settingsActivity.get().mAuthenticateError = 0;
                }

                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - after authenticate()");

            } catch (GatekeeperException e) {
                // A GatekeeperException's status code becomes the error value, so it is non-zero
                // to callers whenever that code is.
                settingsActivity.get().mAuthenticateError = e.getStatusCode();
                if (Utilities.stringIsBlank(e.getErrorMessage())) {
                    e.getMessage();
                }
            } catch (Exception e) {
                // Any other exception sets the generic AUTHENTICATE_OTHER code.
                settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_OTHER;
            }

            // After an exception mResult was not reassigned, so this returns whatever value it
            // held before.
            return settingsActivity.get().mResult;
        }
    }

    /**
     * Copies each form instance's media files for the current user into a folder of the picked
     * document tree, showing a horizontal progress bar with a Cancel button.
     */
    private static class ExportMediaFilesTask extends AsyncTask<Object, Object, Boolean> {
        private final WeakReference<SettingsActivity> settingsActivity;
        /**
         * Created in onPreExecute on the main thread and used by every later callback.
         */
        private ProgressDialog progressDialog;

        ExportMediaFilesTask(SettingsActivity context) {
            settingsActivity = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Skips building the dialog when the task was cancelled before it started.
            if (!isCancelled()) {
                // Create Dialog & add Cancel Option
                progressDialog = new ProgressDialog(settingsActivity.get());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMessage(settingsActivity.get().getString(R.string.exporting_media_files));
                progressDialog.setCancelable(false);

                // Cancel calls cancel(true), which interrupts the background thread and makes
                // AsyncTask call onCancelled instead of onPostExecute.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, settingsActivity.get().getString(R.string.cancel_uc),
                        (dialog, which) -> {
                            cancel(true);
                            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing() && !settingsActivity.get().isDestroyed()) {
                                dialog.dismiss();
                            }
                        });

                // The dialog is shown only while the activity is alive, avoiding a window attached
                // to a finished activity.
                if (settingsActivity.get() != null && !settingsActivity.get().isFinishing() && !settingsActivity.get().isDestroyed()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
            // Progress values come as message, position, maximum; position and maximum are applied
            // only when present and of type Integer.
            if (!isCancelled() && settingsActivity.get() != null && !settingsActivity.get().isFinishing() && progress != null) {
                if (progress[0] instanceof String) {
                    progressDialog.setMessage((String) progress[0]);
                    if (progress.length > 1 && progress[1] instanceof Integer) {
                        progressDialog.setProgress((Integer) progress[1]);
                    }
                    if (progress.length > 2 && progress[2] instanceof Integer) {
                        progressDialog.setMax((Integer) progress[2]);
                    }
                }
            }
        }

        @NonNull
        @Override
        protected Boolean doInBackground(@NonNull Object... params) {
            boolean result = true;

            // params[1] is the Intent from the picker; params[0], the request code, is not used
            // here.
            Intent data = (Intent) params[1];

            // Maps each form instance id to the file names that must not be copied.
            Map<String, List<String>> exportDirectories = getExportDirectoriesAndExcludeFiles();
            // One progress step per instance, so three instances give updates (0,3), (1,3) and
            // (2,3).
            int maxProgress = exportDirectories.size();
            int positionProgress = 0;

            try {
                // Wraps the tree URI the user picked; this can return null, in which case every
                // instance is skipped.
                DocumentFile bbContainerDir = DocumentFile.fromTreeUri(settingsActivity.get(), data.getData());

                for (Map.Entry<String, List<String>> m : exportDirectories.entrySet()) {
                    // The message shows the total instance count, while the bar shows the current
                    // position.
                    publishProgress(String.format("%s %s %s…", settingsActivity.get().getString(R.string.exporting_files_from), maxProgress, settingsActivity.get().getString(R.string.form_instances)), positionProgress, maxProgress);

                    // Each instance's files live in a folder named by its id directly under
                    // internal storage.
                    String filesPath = String.format("%s%s%s", Utilities.getInternalStorageDirectory(), File.separatorChar, m.getKey());
                    File sourceFolder = new File(filesPath);

                    if (bbContainerDir != null) {
                        try {
                            List<File> exportFiles = getExportFilesListFromCurrentDirectory(sourceFolder, m.getValue());
                            if (!exportFiles.isEmpty()) {
                                // An existing folder with the instance id is reused, otherwise one
                                // is created in the picked tree.
                                DocumentFile msgDir = bbContainerDir.findFile(m.getKey());
                                if (msgDir == null) {
                                    msgDir = bbContainerDir.createDirectory(m.getKey());
                                }
                                if (msgDir != null) {
                                    for (File file : exportFiles) {
                                        // Files already present under the same name are not copied
                                        // again, so repeating an export only adds new files.
                                        DocumentFile fileDir = msgDir.findFile(file.getName());
                                        if (fileDir == null) {
                                            // The MIME type is guessed from the file URI, and the
                                            // copy only runs when the document was created.
                                            fileDir = msgDir.createFile(Utilities.getMimeType(Uri.fromFile(file)), file.getName());
                                            if (fileDir != null) {
                                                Utilities.copyFile(file, fileDir.getUri());
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure inside one instance is logged and the loop moves on; the
                            // overall result stays true.
                            Utilities.logError(TAG, String.format("Error exporting files in submission %s, error: %s", m.getKey(), e.getMessage()));
                        }
                    }
                    // Incremented even when the instance failed or was skipped, so the bar always
                    // advances.
                    positionProgress++;
                }
            } catch (Exception e) {
                // Only failures outside the per-instance block, such as reading the tree URI, mark
                // the whole export as failed.
                Utilities.logError(TAG, String.format("Error exporting files: %s", e.getMessage()));
                result = false;
            }

            return result;
        }

        /**
         * Max and progress are read before dismissing; on failure the progress value is reported
         * as the instance number that was last announced.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && settingsActivity.get() != null && !settingsActivity.get().isFinishing()) {
                int maxProgress = progressDialog.getMax();
                int currentInstance = progressDialog.getProgress();

                if (settingsActivity.get() != null && !settingsActivity.get().isFinishing() && !settingsActivity.get().isDestroyed()) {
                    progressDialog.dismiss();
                }

                String title = result ? settingsActivity.get().getString(R.string.media_export_complete) : settingsActivity.get().getString(R.string.media_export_error);
                String message = result ?
                        String.format("%s %s %s.", settingsActivity.get().getString(R.string.exporting_files_from), maxProgress, settingsActivity.get().getString(R.string.form_instances))
                        :
                        String.format("%s #%s. %s", settingsActivity.get().getString(R.string.media_export_error_on_form_instance), currentInstance, settingsActivity.get().getString(R.string.please_check_available_device_space));

                new AlertDialog.Builder(settingsActivity.get())
                        .setTitle(title)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, id) -> {

                        }).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Dismisses the progress dialog when the user pressed Cancel, as long as the activity
            // is still alive.
            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing() && !settingsActivity.get().isDestroyed()) {
                progressDialog.dismiss();
            }
            super.onCancelled();
        }

        /**
         * Loads every form instance of the current user and builds its exclude list; a HashMap
         * gives no fixed processing order.
         */
        private Map<String, List<String>> getExportDirectoriesAndExcludeFiles() {
            Map<String, List<String>> result = new HashMap<>();
            DBAdapter db = new DBAdapter(settingsActivity.get());

            List<String> instances = db.getFormInstanceListForUser(GlobalState.getInstance().getCurrentUserId());
            // With no instances the map stays empty, the copy loop never runs and the completion
            // dialog reports 0.
            if (!instances.isEmpty()) {
                for (String instanceId : instances) {
                    Form instance = db.formInstanceGet(instanceId);
                    result.put(instanceId, getExportExcludeFilesList(instance));
                }
            }

            return result;
        }

        /**
         * Collects the values of signature and inline photo fields, plus each inline photo's
         * default value, from top-level fields and one level down inside sub-form pickers.
         */
        private List<String> getExportExcludeFilesList(@NonNull Form instance) {
            List<FieldType> fieldToCheck = new ArrayList<>();
            fieldToCheck.add(FieldType.SIGNATURE_CAPTURE);
            fieldToCheck.add(FieldType.INLINE_PHOTO);

            List<String> result = new ArrayList<>();

            for (Page page : instance.getPage()) {
                for (Section section : page.getSection()) {
                    for (Field field : section.getField()) {
                        FieldType fieldType = field.getFieldType();
                        if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                            if (field.getSubformPages() != null) {
                                for (SubForm subForm : field.getSubformPages()) {
                                    for (Section subFormSection : subForm.getSection()) {
                                        for (Field subFormField : subFormSection.getField()) {
                                            // Sub-form fields are included only when their value
                                            // is non-null, and the value is cast to String.
                                            if (fieldToCheck.contains(subFormField.getFieldType()) && subFormField.getValue() != null) {
                                                if (subFormField.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                                                    String photoDefault = subFormField.getDefaultValue();
                                                    result.add(photoDefault);
                                                }
                                                result.add((String) subFormField.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (fieldToCheck.contains(fieldType)) {
                            if (field.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                                String photoDefault = field.getDefaultValue();
                                result.add(photoDefault);
                            }
                            if (field.getValue() instanceof String) {
                                result.add((String) field.getValue());
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Keeps files not in the exclude list and not matching fixed name rules: "photo1.jpg" is
         * kept unless listed, while "thumb_photo1.jpg", "pending.marker" and "report.PDF" are
         * dropped; the extension checks have no dot, so "xpdf" is dropped too.
         */
        private List<File> getExportFilesListFromCurrentDirectory(@NonNull File currentDirectory, List<String> excludeFilesList) {
            File[] files = currentDirectory.listFiles();
            List<File> result = new ArrayList<>();

            // listFiles returns null when the folder does not exist, which gives an empty list
            // here.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!excludeFilesList.contains(file.getName()) && !file.getName().startsWith("overlay_") && !file.getName().startsWith("thumb_") &&
                            !file.getName().equalsIgnoreCase("pending.marker") && !file.getName().toLowerCase().endsWith("pdf") && !file.getName().toLowerCase().endsWith("json") &&
                            !file.getName().toLowerCase().endsWith("html") && !file.getName().toLowerCase().endsWith("htm")) {
                        result.add(file);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Asks for confirmation, then opens the system folder picker wrapped in a chooser; the picked
     * tree comes back through onActivityResult.
     */
    private void onExportMediaFilesClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.export_media_files)
                .setCancelable(false)
                .setMessage(R.string.export_media_files_option)
                .setPositiveButton(R.string.export_uc, (dialog, id) -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.export_select_directory)), PICK_WITH_SDK_21);
                })
                .setNegativeButton(R.string.cancel_uc, (dialog, id) -> {
                }).show();
    }

    /**
     * Any result other than RESULT_CANCELED starts the media export, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_CANCELED) {
            new ExportMediaFilesTask(this).execute(requestCode, data);
        }
    }

    /**
     * The cache is cleared only after the user confirms; Cancel has a null listener and just
     * closes the dialog.
     */
    private void clearCacheClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.clear_cache_prompt);
        builder.setNegativeButton(R.string.cancel_uc, null);
        builder.setMessage(R.string.clear_cache_confirmation);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            LibraryUtils lu = new LibraryUtils(this);
            lu.clearCache();
        });

        builder.show();
    }

    /**
     * Not cancelable, so only the two buttons close it; after deletion finishAffinity closes this
     * task's activities and System.exit(0) ends the process.
     */
    private void databaseDeleteClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.delete_database_prompt);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel_uc, null);
        builder.setMessage(R.string.delete_database_message);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            LibraryUtils.deleteDatabase();
            this.finishAffinity();
            System.exit(0);
        });

        builder.show();
    }

    /**
     * After deleting the lists, a second dialog confirms the deletion to the user.
     */
    private void listsDeleteClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.delete_global_and_lookup_lists_prompt);
        builder.setNegativeButton(R.string.cancel_uc, null);
        builder.setMessage(R.string.delete_global_and_lookup_lists_message);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            Utilities.logInfo(TAG, "listsDeleteClicked - User requesting to delete all global lists and lookup list entries from DB");
            LibraryUtils lu = new LibraryUtils(this);
            lu.deleteGlobalAndLookupLists();

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

            builder1.setTitle(R.string.lists_deleted);
            builder1.setMessage(R.string.lists_deleted_message);

            builder1.setPositiveButton(R.string.ok, (dialog1, id1) -> {
            });

            builder1.show();
        });

        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow arrives as android.R.id.home and simply closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == R.id.settings_whats_new) {
            Intent whatsNewIntent = new Intent(this, WhatsNewActivity.class);
            startActivity(whatsNewIntent);
            return true;
        } else if (id == R.id.settings_action_force_crash) {
            // These two menu items hand off to CrashTest, one for a forced crash and one for a
            // non-fatal exception.
            CrashTest.forceCrash();
            return true;
        } else if (id == R.id.settings_action_log_exception) {
            CrashTest.forceNonFatalException();
            return true;
        } else if (id == R.id.settings_reset_in_app_review_trigger){
            // Message shown when the in-app review reset succeeds.
            StringBuilder message = new StringBuilder();
            message.append("FOR TESTING USE ONLY - In App Review - The last review request date has been ");
            message.append("reset and the form submit count has been set so two more ");
            message.append("form submissions should trigger an App Review request.");
            message.append("\nIf a review has been submitted and not deleted, no new review request will be triggered.");

            // ret starts as the success message and is replaced by the error text if the reset
            // throws.
            StringBuilder ret = message;

            try {
                // reset the last review date and adjust the form submit count
                InAppReview.adjustSubmitCountAndResetLastReviewDate_forTesting(this);
            } catch(Exception e) {
                ret = new StringBuilder("Reset failed. Error: ");
                ret.append(e.getMessage());
            }
            // Shows either message in a non-cancelable dialog; this branch then falls through to
            // super.onOptionsItemSelected.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Setting Reset")
                    .setMessage(ret)
                    .setPositiveButton("OK", (dialog, id1) -> {
                    })
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    //region Two Factor Authentication
    private void twoFactorAuthenticationClicked(View view) {
        // Builds a password prompt whose OK button checks the password by re-authenticating before
        // opening the two-factor setup dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.two_factor_authentication_settings);
        builder.setNegativeButton(R.string.cancel_uc, null);

        //::: Setup the input field
        final EditText input = new EditText(this);
        // Masked text input so the password is not shown on screen.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setMessage(R.string.please_enter_pwd);

        // An empty listener still creates the OK button, which is replaced after show() because
        // AlertDialog.getButton returns null before the dialog is shown.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // override the positive button so the dialog stays open when validation fails
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(view1 -> {
            String password = input.getText().toString();
            String userName = GlobalState.getInstance().getCurrentUserName();

            // The password must be non-blank and longer than 4 characters, and a user name must
            // exist; "abcd" is ignored, leaving the dialog open, while "abcde" is sent.
            if (!Utilities.stringIsBlank(password) && password.length() > 4 && !Utilities.stringIsBlank(userName)) {
                // onPostExecute runs after doInBackground has finished, so mAuthenticateError and
                // mResult have been written by AuthenticateTask by the time they are read below.
                // Arguments are user name, password and an empty two-factor code, in the order
                // doInBackground casts them.
                new AuthenticateTask(SettingsActivity.this) {
                    @Override
                    protected void onPostExecute(AuthenticateResult result) {
                        super.onPostExecute(result);
                        // Copies the returned result into mResult again on the main thread.
                        mResult = result;
                        try {
                            // Zero means none of the mapped failure codes was seen and no
                            // exception was thrown.
                            if (mAuthenticateError == 0) {
                                if (!SettingsActivity.this.isFinishing() && !SettingsActivity.this.isDestroyed()) {
                                    dialog.dismiss();
                                }//dismiss the simple password dialog that had the OK btn hi-jacked

                                // The setup dialog is opened with empty strings and false.
                                TwoFactorSetupDialogFragment newFragment = TwoFactorSetupDialogFragment.newInstance("", "", false);
                                newFragment.show(getSupportFragmentManager(), "twoFactorSetupSettings");
                            } else {
                                // On failure the dialog stays open with a retry message and the
                                // password field cleared.
                                TextView tv = dialog.findViewById(android.R.id.message);
                                if (tv != null) {
                                    tv.setText(R.string.invalid_authentication_please_retry);
                                }
                                input.setText("");
                            }
                        } catch (Exception ex) {
                            // Any exception while handling the result shows a generic retry
                            // message instead.
                            TextView tv = dialog.findViewById(android.R.id.message);
                            if (tv != null) {
                                tv.setText(R.string.error_validating_try_again);
                            }
                            input.setText("");
                        }
                    }
                }.execute(userName, password, "");
            }
        });
    }

    /**
     * Required by TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener; this screen does
     * nothing with it.
     */
    @Override
    public void onTwoFactorLoginClick(String userName, String twoFactorCode) {
    }
    //endregion
}
