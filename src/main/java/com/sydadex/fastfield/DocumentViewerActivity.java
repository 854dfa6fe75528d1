/*
 * Shows a PDF attached to a form field by resolving its file path and handing it to
 * PDFReportActivity, rather than rendering it on this screen. onCreate reads the intent extras and
 * picks one of three loaders: a device-captured file in the current form's media directory, a
 * preloaded file looked up in the download cache and fetched through GatekeeperApiClient when
 * absent, or an explicit local path. Each loader sets mMediaPath before viewDocument runs, and the
 * share menu item reads the same field. A name that does not end in "pdf" gets a dialog that
 * closes the activity.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class DocumentViewerActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {
    private static final String TAG = "DocumentViewerActivity";

    private PDFView mPdfView;
    private String mMediaKey; // key of the media file; downloaded into the cache if not present locally
    private String mMediaPath; // used for local mediaFiles loaded directly from disk
    private boolean isPreloadedMediaField = true; // false means the media field was captured on device

    /**
     * Singleton dialog shared with the download task; onDestroy hides it so the spinner does not
     * stay up after this screen is gone.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    /**
     * Frees the PDF view and finishes the activity whenever it leaves the foreground. Opening
     * PDFReportActivity from viewDocument pauses this screen, so it closes and is no longer in the
     * back stack.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo(TAG, "onPause");
        if (mPdfView != null) {
            mPdfView.recycle();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        GlobalState gs = GlobalState.getInstance();

        // With no current form, the shared handler may finish the activity; returning here skips
        // the rest of setup in that case.
        if (gs.currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing())
                return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.document_viewer);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMediaKey = extras.getString("mediaKey");
            mMediaPath = extras.getString("mediaPath");
            // allowDeviceUpload arrives as a string. Only a case-insensitive "true" marks the file
            // as device-captured; null or any other value keeps the preloaded path.
            String allowDeviceUpload = extras.getString("allowDeviceUpload");
            mPdfView = findViewById(R.id.pdfView_document_viewer);
            //-- determine who called the viewer ---
            if (allowDeviceUpload != null && (allowDeviceUpload.equalsIgnoreCase("true"))) {
                isPreloadedMediaField = false;
            }
            // Branch order matters: the device-captured case wins even with a blank key, and a
            // preloaded field with a null or empty key falls through to the direct path loader.
            if (!isPreloadedMediaField) {    // Called by a form control with allowDeviceUpload = true, load the document from the form's media directory
                 loadLocalDocumentByMediaKey();
            } else if (mMediaKey != null && (!mMediaKey.isEmpty())) // This is a preloaded field with a mediaKey
                loadDocumentByMediaKey();
              else
                loadDocumentByMediaPath();

        } else {
            // Without extras there is nothing to show, so the caller gets
            // RESULT_GLOBAL_STATE_INVALID and the activity closes.
            Utilities.logError(TAG, "Intent Extras Null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
        }
    }

    //---  Save the current form's id so the form state can be restored ---
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        GlobalState gs = GlobalState.getInstance();
        // Nothing is saved when no form is loaded.
        if (gs.currentForm != null)
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        super.onSaveInstanceState(outState);
    }

    //----------------- GUI---------------------

    // Called if the media field was captured on the device (not preloaded)
    private void loadLocalDocumentByMediaKey() {
        // The type check is a case-sensitive suffix test with no dot, so "scan.pdf" passes and
        // "scan.PDF" shows the invalid-type dialog. If the file is not on disk nothing is opened,
        // and exceptions are logged rather than thrown.
        try {
            // First determine if its a valid file type (currently only pdf)
            if (mMediaKey.endsWith("pdf") ) {
                // Builds the path as the form's media directory joined with the key, for example
                // <mediaDirectory>/scan.pdf.
                mMediaPath = GlobalState.getInstance().currentForm.mediaDirectory() + File.separator + mMediaKey;
                File mediaFile = new File(mMediaPath);
                if (mediaFile.exists())
                    viewDocument();
            } else {
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Checks the download cache first. On a miss it starts the download task, whose onPostExecute
     * calls viewDocument using the cache path already stored in mMediaPath here.
     */
    private void loadDocumentByMediaKey() {
        try {
            if (mMediaKey.endsWith("pdf")) {
              //----- See if the file exists locally in downloads ---
                mMediaPath = String.format("%s%s%s", Utilities.downloadCacheStorageDirectory(), File.separator, mMediaKey);
                File mediaFile = new File(mMediaPath);
                if (mediaFile.exists()) {
                    viewDocument();
                } else {
                    // The key and the cache directory go in as untyped params, in that order,
                    // matching the casts in doInBackground.
                    new AmazonDownloadFileTask(this, progressDialog).execute(mMediaKey, Utilities.downloadCacheStorageDirectory());
                }
            } else {
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    // A media field with a local path already exists, so just view it
    private void loadDocumentByMediaPath () {
        try {
            // A null path is only logged, leaving the screen open with nothing shown.
            if (mMediaPath != null) {
                if (mMediaPath.endsWith("pdf")) {
                    File mediaFile = new File(mMediaPath);
                    if (mediaFile.exists()) {
                        viewDocument();
                    } else {
                        Utilities.logError(TAG, String.format("Media file not found, but should exist: %s", mMediaPath));
                    }
                } else {
                    showInvalidFileTypeDialogAndExit();
                }
            } else {
                Utilities.logInfo(TAG, "loadDocumentByMediaPat - mMediaPath is null");
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }

    }

    /**
     * Passes the resolved path as the pdfFilePath extra. Once the report activity is in front,
     * onPause finishes this one.
     */
    private void viewDocument () {
        try {

            // Use the multipage document viewer for all files
            Bundle bundle = new Bundle();
            bundle.putString("pdfFilePath", mMediaPath);
            Intent reportIntent = new Intent(this.getApplicationContext(), PDFReportActivity.class);
            reportIntent.putExtras(bundle);
            startActivity(reportIntent);

        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Required by OnPageChangeListener; page changes need no handling here.
     */
    public void onPageChanged(int page, int pageCount) {
    }

    /**
     * Only logs; the page count is unused.
     */
    public void loadComplete(int nbPages) {
        Utilities.logInfo(TAG, "PDFViewer loadComplete");
    }

    //--- Options menu ---
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.document_viewer, menu);
        return true;
    }

    // Handle action bar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_doc_viewer_action_share) {

           // Shares mMediaPath as a content URI from the FileProvider whose authority is the
           // package name plus ".provider", typed as application/pdf. Any failure, such as a file
           // outside the provider's roots, is only logged.
           try {
               Intent shareIntent = new Intent(Intent.ACTION_SEND);
               File reportFile = new File(mMediaPath);
               Uri fileUri = FileProvider.getUriForFile(this, String.format("%s.provider", getApplicationContext().getPackageName()), reportFile);
               shareIntent.setType("application/pdf");
               shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
               startActivity(shareIntent);
           } catch (Exception e) {
               Utilities.logError(TAG, e.getMessage());
           }
        }
        // The share branch does not return early, so it also falls through to the superclass,
        // whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK dismisses it while the
     * activity is alive and then finishes the activity. If the activity is already finishing or
     * destroyed, the dialog is not shown.
     */
    private void showInvalidFileTypeDialogAndExit() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog;

        builder.setCancelable(false)
                .setTitle(R.string.cannot_open_document)
                .setMessage(R.string.only_pdf_files_can_be_previewed)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (!(DocumentViewerActivity.this.isFinishing() || DocumentViewerActivity.this.isDestroyed())) {
                        dialog.dismiss();
                    }
                    DocumentViewerActivity.this.finish();
                });

        alertDialog = builder.create();

        if (!(DocumentViewerActivity.this.isFinishing() || DocumentViewerActivity.this.isDestroyed())) {
            alertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the shared progress dialog so it does not remain on screen after the activity is
        // destroyed.
        if (progressDialog != null)
            progressDialog.hideProgress();
        super.onDestroy();
    }

    /**
     * Downloads the file off the UI thread while the shared progress dialog is shown, then opens
     * it. The activity is held through a WeakReference so the task does not keep a closed activity
     * in memory. The completion steps run only if the activity still exists and is not finishing.
     */
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<DocumentViewerActivity> documentViewerActivity;
        private final SharedProgressDialog progressDialog;

        AmazonDownloadFileTask(DocumentViewerActivity activity, SharedProgressDialog progressDialog) {
            documentViewerActivity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
        }

        /**
         * Shows the first published string as the dialog message.
         */
        protected void onProgressUpdate(String... progress) {
            // this method executes on the UI thread, it is safe to update the UI here.
            progressDialog.updateProgressMessage(progress[0]);
        }

        /**
         * Hides the dialog only while the activity is still live.
         */
        protected void onCancelled() {
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        /**
         * Runs on the UI thread before the download and uses the activity both as the dialog's
         * context and for the message text.
         */
        protected void onPreExecute() {
            progressDialog.showProgress(documentViewerActivity.get(), documentViewerActivity.get().getString((R.string.downloading_file)));
        }

        /**
         * Returns true once downloadS3File returns. onPostExecute does not check the result and
         * always tries viewDocument.
         */
        protected Boolean doInBackground(Object... params) {
            String mediaKey = (String) params[0];
            String downloadDirectory = (String) params[1];
            GatekeeperApiClient.getInstance().downloadS3File( mediaKey, downloadDirectory);
            return true;
        }


        protected void onPostExecute(Boolean result) {
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing()) {
                progressDialog.hideProgress();
                documentViewerActivity.get().viewDocument();
            }
        }
    }

}
