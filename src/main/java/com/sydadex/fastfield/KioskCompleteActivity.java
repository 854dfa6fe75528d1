/*
 * Screen shown after a kiosk form is finished, offering only a button to start the next one. The
 * click runs LoadFormByIdentifierTask with the kiosk form id from GlobalState. The task fetches
 * the library form in the background and gives it a fresh creation time, then onPostExecute starts
 * the instance and opens FormActivity. Back presses do nothing, and the shared progress dialog is
 * hidden when the activity is destroyed.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;

public class KioskCompleteActivity extends AppCompatActivity {
    private static final String TAG = "KioskCompleteActivity";

    /**
     * This is the same singleton dialog the task shows and hides, so hiding it in onDestroy also
     * clears a dialog the task left open.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    private void startNewKioskFormClick(View v) {
        Utilities.logInfo(TAG, "Starting new kiosk form");

        // Start a new kiosk form
        new LoadFormByIdentifierTask(this, progressDialog).execute(GlobalState.getInstance().getKioskFormId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_complete);

        findViewById(R.id.btn_kiosk_start_new).setOnClickListener(this::startNewKioskFormClick);
    }

    @Override
    protected void onDestroy() {
        if(progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }

    /**
     * The empty body without a super call makes Back do nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The task is static and holds the activity weakly, so a running load does not keep a
     * destroyed activity alive.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private final WeakReference<KioskCompleteActivity> kioskCompleteActivity;
        private final SharedProgressDialog progressDialog;

        LoadFormByIdentifierTask(KioskCompleteActivity kioskCompleteActivity, SharedProgressDialog progressDialog) {
            this.kioskCompleteActivity = new WeakReference<>(kioskCompleteActivity);
            this.progressDialog = progressDialog;
        }

        protected void onCancelled() {
            if (null != kioskCompleteActivity.get() && !kioskCompleteActivity.get().isFinishing() && !kioskCompleteActivity.get().isDestroyed()) {
                progressDialog.hideProgress();
            }
        }

        protected void onPreExecute() {
            if (null != kioskCompleteActivity.get() && !kioskCompleteActivity.get().isFinishing() && !kioskCompleteActivity.get().isDestroyed()) {
                progressDialog.showProgress(kioskCompleteActivity.get(), kioskCompleteActivity.get().getString(R.string.loading_forms));
            }
        }

        @Override
        protected Form doInBackground(Object... params) {
            // params[0] must be the int form id passed to execute.
            int formId = (int) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(kioskCompleteActivity.get());
                Form form = libraryUtils.retrieveLibraryForm(formId);

                // Stamping the current time with its offset makes each kiosk run a new creation
                // time.
                form.setCreationTimeStamp(OffsetDateTime.now().toString());

                return form;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoadFormByIdentifierTask: %s", e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Form form) {
            // If the activity is gone, nothing runs and the dialog is left to onDestroy.
            if (kioskCompleteActivity.get() == null) {
                return;
            }
            if (form != null) {
                // The form instance is started before the Intent is built; the Intent itself
                // carries no extras.
                LibraryUtils.startFormInstance(form, kioskCompleteActivity.get());

                Intent formIntent = new Intent(kioskCompleteActivity.get(), FormActivity.class);
                // Hide dialog
                if (!kioskCompleteActivity.get().isFinishing()) {
                    progressDialog.hideProgress();
                }
                kioskCompleteActivity.get().startActivity(formIntent);
            } else if (!kioskCompleteActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }
    }
}
