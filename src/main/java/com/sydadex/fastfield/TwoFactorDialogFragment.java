/*
 * Runs the second login step as a dialog. The user picks an available method (authenticator app,
 * SMS text or backup code) and types a code, which is sent with the stored username and password
 * to authenticate. The three has-flags from newInstance decide which radio buttons show and which
 * one starts checked. Each method's handler clears the code field and sets the hint line, and only
 * the SMS path starts a five-minute countdown and shows the resend button. Two AsyncTasks do the
 * network work and write their outcome back into this fragment's fields, and a final result
 * reaches the host activity through TwoFactorDialogListener.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class TwoFactorDialogFragment extends DialogFragment {
    /**
     * Argument keys under which newInstance stores the credentials and method flags that
     * onCreateDialog reads back.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String HAS_GOOGLE_CODE = "hasGoogleCode";
    private static final String HAS_SMS = "hasSms";
    private static final String HAS_BACKUP_CODE = "hasBackupCode";
    private static final String TAG = "TwoFactorDialogFragment";
    private String mUsername;
    private String mPassword;
    /**
     * Last submitted code, read from the field only when submit is tapped.
     */
    private String mCode = "";
    /**
     * Outcome code set by AuthenticateTask. A value of 0 means no special case; otherwise it holds
     * one of the LibraryUtils AUTHENTICATE_ constants that onPostExecute branches on.
     */
    private int mAuthenticateError = 0;
    private String mAuthenticateErrorMessage = "";
    /**
     * Set by ResendCodeTask to choose between showing the error row and restarting the SMS flow.
     */
    private Boolean mIsResendError = false;
    private Boolean mHasGoogleCode = false;
    private Boolean mHasSmsCode = false;
    private Boolean mHasBackupCode = false;
    private EditText mEditTextCode = null;
    private TextView mTxtErrorMessages = null;
    private TextView mTxtTimeRemaining = null;
    private Button mBtnResend;
    /**
     * Holds the SMS countdown. It is cancelled when the user switches method and in onDestroyView,
     * so it stops updating the dialog's views.
     */
    private CountDownTimer mCountDownTimer = null;
    /**
     * Filled by AuthenticateTask and passed to the listener. It stays null if authentication
     * threw.
     */
    private AuthenticateResult mResult;
    private LinearLayout errorLayout;
    private TwoFactorDialogListener mListener;
    private GlobalState mGlobalState = GlobalState.getInstance();

    public TwoFactorDialogFragment() { }

    /**
     * Packs everything into the arguments bundle so it is restored with the fragment;
     * onCreateDialog unpacks it.
     */
    public static TwoFactorDialogFragment newInstance(String username, String password, boolean hasGoogleCode, boolean hasSms, boolean hasBackupCode) {
        TwoFactorDialogFragment fragment = new TwoFactorDialogFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(PASSWORD, password);
        args.putBoolean(HAS_GOOGLE_CODE, hasGoogleCode);
        args.putBoolean(HAS_SMS, hasSms);
        args.putBoolean(HAS_BACKUP_CODE, hasBackupCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments all three flags stay false, so the backup-code option is the one
        // chosen below.
        if (getArguments() != null) {
            mUsername = this.getArguments().getString(USERNAME);
            mPassword = this.getArguments().getString(PASSWORD);
            mHasGoogleCode = this.getArguments().getBoolean(HAS_GOOGLE_CODE);
            mHasSmsCode = this.getArguments().getBoolean(HAS_SMS);
            mHasBackupCode = this.getArguments().getBoolean(HAS_BACKUP_CODE);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_two_factor);

        errorLayout = dialog.findViewById(R.id.two_factor_error_layout);
        RadioGroup radioGroup = dialog.findViewById(R.id.two_factor_type);
        // Each switch of method resets the code field and the hint line; see the three handlers
        // below.
        radioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            if (checkedId == R.id.google_auth) {
                googleAuthentication();
            } else if (checkedId == R.id.sms_text) {
                smsTextAuthentication();
            } else if (checkedId == R.id.backup_code) {
                backupAuthentication();
            }
        });

        RadioButton googleButton = dialog.findViewById(R.id.google_auth);
        RadioButton smsButton = dialog.findViewById(R.id.sms_text);
        RadioButton backupButton = dialog.findViewById(R.id.backup_code);

        this.mBtnResend = dialog.findViewById(R.id.btn_request_new_code);
        // Resend is visible only for SMS. With no network the request is not started and the
        // no-network message shows instead. The error row is hidden as soon as the task starts.
        this.mBtnResend.setOnClickListener(view -> {
            if (Utilities.isNetworkAvailable()) {
                try {
                    ResendCodeTask resendCodeTask = new ResendCodeTask(this);
                    resendCodeTask.execute();
                    errorLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Exception in setOnClickListener(), resendCode : %s", e.getMessage()));
                    mTxtErrorMessages.setText(R.string.auth_code_request_error_mgs);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mTxtErrorMessages.setText(R.string.auth_code_request_no_network);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        Button btnSubmitAuthCode = dialog.findViewById(R.id.btn_submit_auth_code);
        // Submit starts disabled and half-transparent (alpha 128 of 255) until the text watcher
        // sees at least six characters.
        btnSubmitAuthCode.setEnabled(false);
        btnSubmitAuthCode.getBackground().setAlpha(128);
        btnSubmitAuthCode.setOnClickListener(view -> {
            if (Utilities.isNetworkAvailable()) {
                mCode = mEditTextCode.getText().toString();
                try {
                    // Parameters go in the order doInBackground reads them: username, password,
                    // code, then the activity used to build LibraryUtils.
                    AuthenticateTask authenticateTask = new AuthenticateTask(this, dialog);
                    authenticateTask.execute(mUsername, mPassword, mCode, getActivity());
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Exception in setOnClickListener(), sendCode : %s", e.getMessage()));
                    mTxtErrorMessages.setText(R.string.auth_code_validation_error);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mTxtErrorMessages.setText(R.string.auth_code_request_no_network);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        Button btnCancel = dialog.findViewById(R.id.btn_two_factor_cancel);
        btnCancel.setOnClickListener(view -> {
            // Skips the cancel when the host is gone or closing. Otherwise the dialog is dismissed
            // first and the host is told through StartActivity; a host of another type makes the
            // cast throw, which is only logged.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }

            dialog.dismiss();
            try {
                StartActivity sa = (StartActivity)getActivity();
                sa.onLoginCancelClick();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("cancel click: %s", e.getMessage()));
            }
        });

        //the code for the edit text for the authentication code
        mEditTextCode = dialog.findViewById(R.id.two_factor_code);
        mEditTextCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit hides the previous error. Typing "12345" keeps submit disabled, and the
                // sixth digit enables it and makes it fully opaque; longer codes are also
                // accepted.
                errorLayout.setVisibility(View.GONE);
                boolean ready = (mEditTextCode.getText().toString().length() >= 6);

                if (ready) {
                    btnSubmitAuthCode.getBackground().setAlpha(255);
                } else {
                    btnSubmitAuthCode.getBackground().setAlpha(128);
                }

                btnSubmitAuthCode.setEnabled(ready);
            }
        });

        // These two views are looked up after the listeners above are set. The method handlers use
        // them, so they must be assigned before the initial selection below.
        mTxtTimeRemaining = dialog.findViewById(R.id.remaining_time);
        mTxtErrorMessages = dialog.findViewById(R.id.txt_two_factor_error);

        // Only the methods the account has set up are offered.
        if (!mHasGoogleCode) {
            googleButton.setVisibility(View.GONE);
        }

        if (!mHasBackupCode) {
            backupButton.setVisibility(View.GONE);
        }

        if (!mHasSmsCode) {
            smsButton.setVisibility(View.GONE);
        }

        // Preference order is authenticator app, then SMS, then backup code. Checking a button
        // also fires the group listener above, so the SMS branch gets its timer and resend button
        // from that listener.
        if (mHasGoogleCode) {
            // Google Auth is checked initially if the user has established it.
            googleButton.setChecked(true);
            googleAuthentication();
        } else if (mHasSmsCode) {
            smsButton.setChecked(true);
        } else {
            // If the user does not have Google Auth established and has no SMS number,
            // then they must use the Backup Code.
            backupButton.setChecked(true);
            backupAuthentication();
        }

        return dialog;
    }

    /**
     * An authenticator code needs no resend, so the button is hidden and any SMS countdown is
     * cancelled.
     */
    private void googleAuthentication() {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText(R.string.google_auth_code_valid_time);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mBtnResend.setVisibility(View.GONE);
    }

    private void smsTextAuthentication() {
        mEditTextCode.setText("");
        // Shows a zero time until the first tick replaces it. Any previous timer is cancelled
        // before a fresh one starts, so a method switch or a resend does not leave two timers
        // writing to the label.
        mTxtTimeRemaining.setText(String.format("%s : 00:00", mGlobalState.getString(R.string.time_remaining)));
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = newTimer();
        mBtnResend.setVisibility(View.VISIBLE);
    }

    private void backupAuthentication() {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText(R.string.backup_codes_enter_provided);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mBtnResend.setVisibility(View.GONE);
    }

    /**
     * Starts a five-minute countdown that ticks every second. Each tick splits the remaining
     * milliseconds into minutes and zero-padded seconds: 125000 ms gives 125000 / 60 / 1000 = 2
     * minutes and (125000 - 120000) / 1000 = 5 seconds, shown as "2:05". When the countdown ends,
     * the code field is cleared and the expired message shows.
     */
    private CountDownTimer newTimer() {
        return new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long l) {
                long MINUTES = 60L;
                long SECONDS = 1000L;
                long remainingMinutes = l / MINUTES / SECONDS;
                long remainingSeconds = (l - 60L * remainingMinutes * 1000L) / SECONDS;
                mTxtTimeRemaining.setText(String.format("     %s: %s:%s", mGlobalState.getString(R.string.time_remaining), remainingMinutes, String.format("%02d", remainingSeconds)));
            }

            @Override
            public void onFinish() {
                mEditTextCode.setText("");
                mTxtTimeRemaining.setText(R.string.auth_code_expired);
            }
        }.start();
    }

    /**
     * Implemented by the host activity to receive the authentication result.
     */
    public interface TwoFactorDialogListener {
        void onTwoFactorClickResult(AuthenticateResult result);
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown before the views go away, so no tick writes to a destroyed dialog.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement TwoFactorDialogListener; otherwise attaching fails with a
        // ClassCastException that names the context.
        try {
            mListener = (TwoFactorDialogListener) context;
        } catch (ClassCastException exception) {
            Utilities.logException(exception);
            throw new ClassCastException(String.format("%s must implement TwoFactorDialogListener", context.toString()));
        }
    }

    /**
     * Reaches the fragment through a weak reference and writes the error code, message and result
     * straight into the fragment's fields, which onPostExecute then reads.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult> {
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;
        private final Dialog mDialog;
        private final GlobalState mGlobalState;

        AuthenticateTask(TwoFactorDialogFragment fragment, Dialog dialog) {
            this.twoFactorDialogFragment = new WeakReference<>(fragment);
            this.mDialog = dialog;
            this.mGlobalState = GlobalState.getInstance();
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            // Clears the previous attempt's outcome so a stale error or result does not carry
            // over.
            twoFactorDialogFragment.get().mAuthenticateError = 0;
            twoFactorDialogFragment.get().mAuthenticateErrorMessage = "";
            twoFactorDialogFragment.get().mResult = null;

            String username = (String)params[0];
            String password = (String)params[1];
            String token = (String)params[2];
            Activity activity = (Activity)params[3];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(activity);
                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()");
                twoFactorDialogFragment.get().mResult = libraryUtils.authenticate(username, password, token);
                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - after authenticate()");
                // Maps the server code to the fragment's error code. Still needing two-factor (the
                // code was not accepted), needing two-factor setup and an expired password each
                // get their own constant and message; anything else counts as 0.
                if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
                    twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Code";
                } else if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
                    twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Setup";
                } else if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
                    Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_PASSWORD_EXPIRED + " code, password expired");
                    twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Password is Expired";
                } else {
                    twoFactorDialogFragment.get().mAuthenticateError = 0;
                }
            } catch (GatekeeperException e) {
                // A GatekeeperException leaves mResult null and marks the error as
                // AUTHENTICATE_OTHER.
                twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_OTHER;
            }

            return twoFactorDialogFragment.get().mResult;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            super.onPostExecute(result);

            // Only the still-needs-two-factor case keeps the dialog open, clears the code and
            // shows the invalid-code message so the user can retry. Every other outcome closes the
            // dialog and hands the result to the listener; this includes setup needed, an expired
            // password, and AUTHENTICATE_OTHER with a null result.
            if (twoFactorDialogFragment.get().mAuthenticateError == LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR) {
                twoFactorDialogFragment.get().mTxtErrorMessages.setText(R.string.invalid_code_entered);
                twoFactorDialogFragment.get().mEditTextCode.setText("");
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
            } else {
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.GONE);
                if (twoFactorDialogFragment.get() != null
                        && twoFactorDialogFragment.get().getActivity() != null
                        && !twoFactorDialogFragment.get().getActivity().isFinishing() && !twoFactorDialogFragment.get().getActivity().isDestroyed()) {
                    this.mDialog.dismiss();
                }
                twoFactorDialogFragment.get().mListener.onTwoFactorClickResult(twoFactorDialogFragment.get().mResult);
                // The global two-factor flag is set for every outcome handled in this branch.
                mGlobalState.setHasTwoFactor(true);
            }
        }
    }

    /**
     * Asks the server to send a new SMS code while a shared progress dialog shows, then either
     * shows the error or restarts the SMS countdown.
     */
    private static class ResendCodeTask extends AsyncTask<Object, String, GatekeeperResult> {
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;
        private final GlobalState mGlobalState;
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

        ResendCodeTask(TwoFactorDialogFragment fragment) {
            twoFactorDialogFragment = new WeakReference<>(fragment);
            mGlobalState = GlobalState.getInstance();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(twoFactorDialogFragment.get().getActivity(),  mGlobalState.getString(R.string.requesting_auth_code));
        }

        @Override
        protected GatekeeperResult doInBackground(Object... params) {
            GatekeeperResult gatekeeperResult = null;
            // The path is appended to the Gatekeeper base URL with no separator added between
            // them.
            String url = String.format("%sapi/resendcode", GatekeeperApiClient.getBaseUrl());
            // The username is quoted and escaped as a JSON string value.
            String jsonBody = String.format("{ \"username\" : %s }", JSONObject.quote(twoFactorDialogFragment.get().mUsername));
            try {
                // Any exception is swallowed and leaves the result null, which onPostExecute
                // reports with the generic request error.
                gatekeeperResult = GatekeeperApiClient.getInstance().httpPostOrPut(url, "POST", jsonBody, "ResendCodeTask:doInBackground()");
            } catch (Exception ignored) {}

            return gatekeeperResult;
        }

        @Override
        protected void onPostExecute(GatekeeperResult result) {
            // The progress dialog is hidden only while the activity is not finishing.
            if (twoFactorDialogFragment.get().getActivity() != null && !twoFactorDialogFragment.get().getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
            twoFactorDialogFragment.get().mIsResendError = false;

            if (result != null){
                // A result whose code is not 200 shows the server's error text, and a null result
                // shows the generic message.
                if (result.getCode() != 200) {
                    twoFactorDialogFragment.get().mIsResendError = true;
                    twoFactorDialogFragment.get().mTxtErrorMessages.setText(result.getError());
                }
            } else {
                twoFactorDialogFragment.get().mIsResendError = true;
                twoFactorDialogFragment.get().mTxtErrorMessages.setText(R.string.auth_code_request_error_mgs);
            }
            if (twoFactorDialogFragment.get().mIsResendError) {
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
            } else {
                // On success the SMS flow restarts: the code field is cleared and a fresh
                // five-minute timer begins.
                twoFactorDialogFragment.get().smsTextAuthentication();
            }
        }
    }
}
