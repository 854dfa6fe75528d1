/*
 * Dialog that asks for a username and requests a password-reset email from the Gatekeeper API.
 * onCreateDialog wires up the views, and the Yes button, once the username watcher enables it,
 * starts PasswordResetTask to post the request in the background. The task's onPostExecute stores
 * the outcome in mResetError and calls showResetResult. That method either replaces this dialog
 * with a confirmation alert or shows an error inside it.
 */
package com.sydadex.fastfield;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class PasswordResetDialogFragment extends DialogFragment {

    private String mUsername;
    /**
     * Set by PasswordResetTask just before showResetResult reads it. It is true when the request
     * failed or returned an error status.
     */
    private Boolean mResetError = false;
    private TextView mErrorMessages = null;
    private LinearLayout mErrorLayout;
    private EditText mUsernameEdit = null;
    private Button mYesButton = null;

    private static final String TAG = "PasswordResetDialogFrag";

    public PasswordResetDialogFragment() {
    }

    /**
     * The values are read back in onCreateDialog, and because they are stored as arguments they
     * survive the framework recreating the fragment.
     */
    public static PasswordResetDialogFragment newInstance(String username, String message) {
        PasswordResetDialogFragment frag = new PasswordResetDialogFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        String message = null;

        if (getArguments() != null) {
            mUsername = getArguments().getString("username");
            message = getArguments().getString("message");
        }

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.dialog_password_reset);

        // Set some properties of your dialog like title, cancelable, etc
        dialog.setTitle(R.string.reset_password);
        // The dialog can't be cancelled, so it closes only through the No button or after a
        // successful reset.
        dialog.setCancelable(false);

        mErrorLayout = dialog.findViewById(R.id.password_reset_error_layout);
        TextView textViewMessage = dialog.findViewById(R.id.reset_message);
        if (textViewMessage != null)
            textViewMessage.setText(message);
        mErrorMessages = dialog.findViewById(R.id.password_reset_error);
        mYesButton = dialog.findViewById(R.id.yes_reset);

        if (mYesButton != null) {
            // mUsernameEdit is assigned further down, but the lambda reads the field at click
            // time, after onCreateDialog has set it. The username sent is taken from the editor,
            // not the argument, so any edits are what gets posted.
            mYesButton.setOnClickListener(view -> {
                mErrorLayout.setVisibility(View.GONE);
                // Without a network the request is never started, and the error row says why.
                if (Utilities.isNetworkAvailable()) {
                    mUsername = mUsernameEdit.getText().toString();
                    try {
                        PasswordResetTask passwordResetTask = new PasswordResetTask(this);
                        // The result is handled in onPostExecute() once the background request completes.
                        passwordResetTask.execute(mUsername, getActivity());
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Exception in setOnClickListener(), PasswordResetTask() : %s", e.getMessage()));
                        mErrorMessages.setText(R.string.reset_password_error);
                        mErrorLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mErrorMessages.setText(R.string.reset_pwd_no_network);
                    mErrorLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        mUsernameEdit = dialog.findViewById(R.id.username_reset);
        // Yes is enabled only for six or more characters. For example, "abcde" leaves it disabled
        // with a half-opacity background, while "abcdef" enables it at full opacity. Any edit also
        // hides the previous error.
        mUsernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mErrorLayout.setVisibility(View.GONE);
                boolean enable = mUsernameEdit.getText().toString().length() >= 6;
                if (enable) {
                    mYesButton.getBackground().setAlpha(255);
                } else {
                    mYesButton.getBackground().setAlpha(128);
                }
                mYesButton.setEnabled(enable);
            }
        });

        // Setting the text here runs the watcher above, so a prefilled username of six or more
        // characters starts with Yes enabled.
        if (!Utilities.stringIsBlank(mUsername))
            mUsernameEdit.setText(mUsername);

        Button noButton = dialog.findViewById(R.id.no_reset);
        noButton.setOnClickListener(view -> dialog.dismiss());

        TextView tv = dialog.findViewById(android.R.id.title);
        if (tv != null)
            tv.setGravity(Gravity.CENTER);

        return dialog;
    }

    /**
     * Called from the task's onPostExecute on the UI thread. On success the confirmation is shown
     * as a separate alert on the activity, and this dialog is dismissed with state loss allowed
     * because the request may finish after the activity has saved its state.
     */
    private void showResetResult() {
        if (!mResetError) {
            try {
                final AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.reset_email_sent)
                        .setMessage(R.string.reset_email_sent_msg)
                        .setPositiveButton(android.R.string.ok, (d, id) -> {
                        })
                        .setIcon(android.R.drawable.ic_dialog_email)
                        .show();
                dismissAllowingStateLoss();
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("Exception in setOnClickListener(), sendCode : %s", e.getMessage()));
                mErrorMessages.setText(R.string.reset_pwd_send_error);
                mErrorLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mErrorMessages.setText(R.string.reset_pwd_send_error);
            mErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the reset request off the UI thread and shows the shared progress dialog in the
     * meantime. It holds the fragment weakly so the running request does not keep it alive.
     */
    private static class PasswordResetTask extends AsyncTask<Object, String, GatekeeperResult> {

        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private final WeakReference<PasswordResetDialogFragment> passwordResetDialogFragment;

        PasswordResetTask(PasswordResetDialogFragment context) {
            passwordResetDialogFragment = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(passwordResetDialogFragment.get().getActivity(),
                    passwordResetDialogFragment.get().getString(R.string.resetting_password));
        }

        @Override
        protected GatekeeperResult doInBackground(Object... params) {
            // params[0] is the username passed to execute(). The endpoint is the Gatekeeper base
            // url followed by api/user/resetpass.
            String userName = (String) params[0];
            String gatekeeperApi = GatekeeperApiClient.getBaseUrl();
            String gatekeeperResourceUrl = String.format("%sapi/user/resetpass", gatekeeperApi);

            String httpRequestMethod = "POST";
            // The user name is quoted and escaped so it cannot break out of the JSON string
            String requestBody = String.format("{ \"email\" : %s }", JSONObject.quote(userName));

            GatekeeperResult gatekeeperResult = null;
            try {
                GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
                // Any exception leaves the result null, which onPostExecute reports as a failed
                // reset.
                gatekeeperResult = gatekeeperApiClient.httpPostOrPut(
                        gatekeeperResourceUrl, httpRequestMethod, requestBody,
                        "PasswordResetTask:doInBackground()");
            } catch (Exception ex) {
            }

            return gatekeeperResult;
        }

        @Override
        protected void onPostExecute(GatekeeperResult gatekeeperResult) {
            // The progress dialog is hidden only while the fragment is attached to an activity
            // that is not finishing.
            if (passwordResetDialogFragment.get().isAdded() && passwordResetDialogFragment.get().getActivity() != null && !passwordResetDialogFragment.get().getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

            // Success means a non-null result with a code of at most 201. For example, 201 counts
            // as sent, while 202 or 404 set the error flag.
            passwordResetDialogFragment.get().mResetError = gatekeeperResult == null || gatekeeperResult.getCode() > 201;
            // showResetResult uses the activity and this dialog's views, so it runs only while the
            // fragment is added.
            if (passwordResetDialogFragment.get().isAdded())
                passwordResetDialogFragment.get().showResetResult();
        }
    }
}
