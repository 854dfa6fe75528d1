/*
 * Runs the app's start and login flow. A first creation records a device id, applies a logout
 * request, reads launch-link flags, runs the legacy file migration if needed, then calls
 * `continueStart`. Login dialogs call `login`, whose `LoginTask` result goes to
 * `onAuthenticateResult`. That method opens a two-factor, setup or password-reset dialog, or
 * reaches `onLoginSuccess`, which fills `GlobalState` and runs `LoadFormSimpleListingStartTask`.
 * The task's callback `onAsyncTaskResult` leads to `proceedAfterLogin`, which opens terms or the
 * library list in a cleared task. Single sign-on goes through `SSOActivity` and re-enters at
 * `login`. Session data lives in `GlobalState` and shared preferences, with terms keys per user
 * id.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.databinding.ActivityStartBinding;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MigrateLegacyFilesToScopedStorageTask;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

/**
 * Login and launch screen. Migrates legacy files if needed, then goes straight on while the session
 * is valid, otherwise asks for a login (password, offline or single sign-on, with two-factor steps).
 * After a login the form listing is loaded and the terms or the library list open. A VIEW link that
 * starts it names what the library list opens after the login (see readLaunchLink).
 */
public class StartActivity extends AppCompatActivity implements LoginDialogFragment.LoginDialogListener,
        TwoFactorDialogFragment.TwoFactorDialogListener, TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener,
        AsyncResultListener {

    private static final String TAG = "StartActivity";
    private static final String LOGIN_DIALOG_TAG = "login";

    /**
     * Request code for `SSOActivity`; its result is handled in `onActivityResult`.
     */
    public static final int SINGLE_SIGN_ON_REQUEST = 1200;

    /**
     * One dialog shared by `LoginTask` and the listing task, hidden in each task's `onPostExecute`
     * and in `onDestroy`.
     */
    private final TaskProgressDialog progressDialog = new TaskProgressDialog(new Handler(), this);

    /**
     * The credentials of the login in progress; the two-factor steps reuse them.
     */
    private String mUsername;
    /**
     * Cleared on cancel; on success copied into `GlobalState` as the current password.
     */
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStartBinding binding = ActivityStartBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.loginButton.setOnClickListener(v -> showLogin());
        binding.versionNumber.setText(String.format("%s %s", getString(R.string.version), GlobalState.getInstance().getAppVersion()));
        binding.devMode.setVisibility(Constants.DEV_MODE ? View.VISIBLE : View.GONE);
        binding.devFeatureMode.setVisibility(Constants.DEV_FEATURE_MODE ? View.VISIBLE : View.GONE);

        if (GlobalState.getInstance().isWhiteLabel()) {
            binding.startTrialButton.setVisibility(View.GONE);
        } else {
            binding.startTrialButton.setText(R.string.start_trial);
            binding.startTrialButton.setOnClickListener(v ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.START_TRIAL_URL))));
        }

        SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
        // The id is created only when missing, so it stays the same across launches and logins.
        // The description is "<manufacturer> <model>".
        if (!prefs.contains(Constants.DEVICE_ID_KEY)) {
            prefs.edit().putString(Constants.DEVICE_ID_KEY, UUID.randomUUID().toString())
                    .putString(Constants.DEVICE_DESCRIPTION_KEY, String.format("%s %s", Build.MANUFACTURER, Build.MODEL))
                    .apply();
        }

        // A logout request drops the gatekeeper authorization and the in-memory session, menus and
        // open form before anything else runs.
        if ("logout".equals(getIntent().getStringExtra("type"))) {
            Utilities.logInfo(TAG, "onCreate - logout");
            GatekeeperApiClient.getInstance().clearAuthorization();
            GlobalState.getInstance().setLoggedIn(false);
            GlobalState.getInstance().setCustomMenus(null);
            GlobalState.getInstance().currentForm = null;
        }

        // A recreated activity keeps its restored dialogs.
        if (savedInstanceState != null) {
            // A recreated activity also skips the link, the migration and `continueStart`, which
            // already ran on first creation.
            return;
        }
        // Flags are set before the migration choice, so they hold on both paths.
        readLaunchLink(getIntent().getData());

        // Migration runs only while not yet marked done and the legacy directory exists. In that
        // case `continueStart` runs only later, from `legacyMigrationComplete(true)` or
        // `legacyMigrationErrorSkip`.
        if (!prefs.getBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, false)
                && new File(Utilities.getLegacyExternalFileStorageDirectoryPath()).exists()) {
            new MigrateLegacyFilesToScopedStorageTask(this).execute();
        } else {
            continueStart();
        }
    }

    /**
     * Goes straight on with a valid session (never after a logout, which cleared it), otherwise
     * shows the login.
     */
    private void continueStart() {
        // A stored user id above 0 and a valid token are both required; otherwise a login is
        // needed.
        if (GlobalState.getInstance().getCurrentUserId() > 0 && GatekeeperApiClient.getInstance().isSessionTokenValid()) {
            Utilities.logInfo(TAG, "continueStart - session valid, going on");
            GlobalState.getInstance().setLoggedIn(true);
            proceedAfterLogin();
        } else {
            showLogin();
        }
    }

    /**
     * Sets the launch flags LibraryListActivity.checkRemoteOpen acts on from a VIEW link (schemes
     * https and fastfield, as for anonymous dispatches): host "openform" with the library form id
     * as its path and field values as query parameters (key = field key), "dispatchref" with the
     * dispatch reference id as its path, or "inbox".
     */
    private void readLaunchLink(Uri link) {
        if (link == null || link.getHost() == null) {
            return;
        }
        GlobalState gs = GlobalState.getInstance();
        switch (link.getHost()) {
            case "openform":
                HashMap<String, String> fields = new HashMap<>();
                // One map entry per parameter name; for a repeated name `getQueryParameter` gives
                // the first value.
                for (String key : link.getQueryParameterNames()) {
                    fields.put(key, link.getQueryParameter(key));
                }
                gs.setDeepLinkOpenFormFields(fields);
                gs.setOpenFormLaunch(true);
                // Null when the link has no path segment.
                gs.setLaunchToken(link.getLastPathSegment());
                break;
            case "dispatchref":
                gs.setDispatchRefLaunch(true);
                gs.setLaunchToken(link.getLastPathSegment());
                break;
            case "inbox":
                gs.setOpenInBox(true);
                break;
        }
    }

    /**
     * Single sign-on, while configured, replaces the native login dialog.
     */
    private void showLogin() {
        // Guards the error dialog's OK and the SSO result from opening UI on a closing activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (Utilities.isSingleSignOn()) {
            startActivityForResult(new Intent(this, SSOActivity.class), SINGLE_SIGN_ON_REQUEST);
        } else if (getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_TAG) == null) {
            new LoginDialogFragment().show(getSupportFragmentManager(), LOGIN_DIALOG_TAG);
        }
    }

    public void legacyMigrationComplete(boolean success) {
        if (success) {
            // Once marked, the migration check in `onCreate` is false on every later start.
            GlobalState.getInstance().getSharedPreferences().edit().putBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, true).apply();
            continueStart();
        } else {
            // "Try again"
            new MigrateLegacyFilesToScopedStorageTask(this).execute();
        }
    }

    public void legacyMigrationErrorSkip() {
        Utilities.logInfo(TAG, "legacyMigrationErrorSkip - user skipped the migration");
        // Skipping marks the migration done too, so the user is not asked again.
        GlobalState.getInstance().getSharedPreferences().edit().putBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, true).apply();
        continueStart();
    }

    @Override
    public void onLoginClick(String username, String password) {
        // A first attempt carries no two-factor code.
        login(username, password, null);
    }

    @Override
    public void onLoginCredentialsEmptyClick() {
        // Empty fields are reported as invalid credentials without starting a login task.
        showLoginError(LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID, null);
    }

    /**
     * Called by the login dialog (twice when its cancel button is used) and by the two-factor
     * dialog; the start screen stays with its login button.
     */
    @Override
    public void onLoginCancelClick() {
        Utilities.logInfo(TAG, "onLoginCancelClick");
        mPassword = null;
    }

    @Override
    public void onTwoFactorClickResult(AuthenticateResult result) {
        if (result == null) {
            showLoginError(LibraryUtils.AUTHENTICATE_ACCOUNT_TWOFACTOR_ERROR, getString(R.string.auth_code_validation_error));
        } else {
            // Error code 0 makes `onAuthenticateResult` dispatch on the result's code, so a passed
            // two-factor check continues like any login.
            onAuthenticateResult(result, 0, null);
        }
    }

    @Override
    public void onTwoFactorLoginClick(String username, String password) {
        // Retries the login with the given credentials and no code.
        login(username, password, null);
    }

    private void login(String username, String password, String authCode) {
        // Stored before the task starts, because the two-factor dialogs and `onLoginSuccess` read
        // them afterwards.
        mUsername = username;
        mPassword = password;
        new LoginTask(this).execute(username, password, authCode);
    }

    private void onAuthenticateResult(AuthenticateResult result, int errorCode, String errorMessage) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // A non-zero error code wins over any result.
        if (errorCode != 0) {
            showLoginError(errorCode, errorMessage);
        } else if (result == null) {
            // offline: no stored user matches
            showLoginError(LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID, null);
        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            // The dialog gets the login credentials and the three method flags from the result.
            TwoFactorDialogFragment.newInstance(mUsername, mPassword, result.getHasGA(), result.getHasSMS(), result.getHasBU())
                    .show(getSupportFragmentManager(), "twoFactor");
        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
            TwoFactorSetupDialogFragment.newInstance(mUsername, mPassword, true)
                    .show(getSupportFragmentManager(), "twoFactorSetup");
        } else if (result.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
            PasswordResetDialogFragment.newInstance(mUsername, getString(R.string.password_expired_msg))
                    .show(getSupportFragmentManager(), "passwordReset");
        } else {
            // Every other result code counts as a successful login.
            onLoginSuccess(result);
        }
    }

    private void onLoginSuccess(AuthenticateResult result) {
        GlobalState gs = GlobalState.getInstance();
        // With single sign-on mUsername holds the SSO token, so the server's user name is kept.
        String userName = (Utilities.isSingleSignOn() && !Utilities.stringIsBlank(result.getUserName())) ? result.getUserName() : mUsername;
        Utilities.logInfo(TAG, String.format("onLoginSuccess - user %s, offline: %s", userName, gs.isWorkOffline()));

        gs.setCurrentUserId(result.getUserId());
        gs.setCurrentAccountId(result.getAccountId());
        gs.setCurrentUserName(userName);
        gs.setCurrentPassword(mPassword);
        // Blank parts become empty and the join is trimmed. First "Ann" with a blank last name
        // gives "Ann"; both blank give "".
        gs.setFullName(String.format("%s %s", Utilities.stringIsBlank(result.getFirstName()) ? "" : result.getFirstName(),
                Utilities.stringIsBlank(result.getLastName()) ? "" : result.getLastName()).trim());
        gs.setLoggedIn(true);
        // Records in preferences that a login has succeeded on this device.
        gs.getSharedPreferences().edit().putBoolean(Constants.HAS_LOGGED_IN_KEY, true).apply();

        // Offline results come from the stored user and carry no account settings.
        if (!gs.isWorkOffline()) {
            gs.setDaysToKeepSubmittedForms(result.getDaysToKeepSubmittedForms());
            Utilities.saveDataPostOverrideUrl(this, result.getDataPostURLOverride());
            Utilities.saveMediaPostOverrideUrl(this, result.getMediaPostURLOverride());
            gs.setDataPostSecurityMethod(result.getDataPostSecurityMethod());
            gs.setDataPostUserName(result.getDataPostUserName());
            gs.setDataPostPassword(result.getDataPostPassword());
            gs.setDataPostAPIKey(result.getDataPostAPIKey());
            // Kept beside "<userId>_termsAccepted", so a later start with the same session asks too.
            gs.getSharedPreferences().edit().putString(String.format("%s_termsUrl", result.getUserId()), result.getTermsAndConditionsURL()).apply();
        }

        // This activity is the listener, so the task ends in `onAsyncTaskResult` rather than
        // opening the library list itself.
        new LoadFormSimpleListingStartTask(this, progressDialog, this).execute();
    }

    @Override
    public void onAsyncTaskResult(int resultCode, String message) {
        // The status code is not examined; the start always proceeds.
        proceedAfterLogin();
    }

    /**
     * Terms first when the user has a terms URL not yet accepted, else the library list, which also
     * acts on the launch flags GlobalState holds.
     */
    private void proceedAfterLogin() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
        // Both keys use the current user id, so each user's terms state is kept apart.
        String termsKey = String.format("%s_termsAccepted", GlobalState.getInstance().getCurrentUserId());
        String termsUrl = prefs.getString(String.format("%s_termsUrl", GlobalState.getInstance().getCurrentUserId()), null);
        Intent intent;
        // Terms open only for a non-blank URL that the preference does not mark as accepted.
        if (!Utilities.stringIsBlank(termsUrl) && !prefs.getBoolean(termsKey, false)) {
            intent = new Intent(this, TermsActivity.class);
            intent.putExtra("mTermsUrl", termsUrl);
        } else {
            intent = new Intent(this, LibraryListActivity.class);
        }
        // Clearing the task removes this screen, so Back from the next screen does not return to
        // the login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginError(int errorCode, String errorMessage) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Utilities.logInfo(TAG, String.format("showLoginError - code: %s, message: %s", errorCode, errorMessage));

        String message;
        // A 401 status from the gatekeeper is shown like wrong credentials.
        if (errorCode == LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID || errorCode == 401) {
            message = getString(R.string.invalid_authentication_please_retry);
        } else if (errorCode == LibraryUtils.AUTHENTICATE_NO_CONNECTION || errorCode == LibraryUtils.AUTHENTICATE_LIMITED_CONNECTION) {
            message = getString(R.string.no_internet_connection_msg);
        } else {
            // Other errors show the server's message when present, else a generic one.
            message = !Utilities.stringIsBlank(errorMessage) ? errorMessage : getString(R.string.unexpected_error);
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> showLogin())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SINGLE_SIGN_ON_REQUEST) {
            Utilities.logInfo(TAG, String.format("onActivityResult - SSO result: %s", resultCode));
            // SSOActivity leaves the SSO token (on success) or the stored login user (offline) as
            // the current user name.
            String ssoUser = GlobalState.getInstance().getCurrentUserName();

            // A usable SSO result needs a user name. `RESULT_OK` turns offline mode off, while the
            // offline result leaves it as it is. The login then runs with an empty password.
            if ((resultCode == RESULT_OK || resultCode == SSOActivity.RESULT_OFFLINE) && !Utilities.stringIsBlank(ssoUser)) {
                if (resultCode == RESULT_OK) {
                    // With an online SSO result, `LibraryUtils.authenticate` runs in online mode.
                    GlobalState.getInstance().setWorkOffline(false);
                }
                login(ssoUser, "", null);
            } else if (!Utilities.isSingleSignOn()) {
                // single sign-on was reset: back to the native login
                showLogin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the dialog so it does not outlive this window.
        progressDialog.hideProgress();
        super.onDestroy();
    }

    /**
     * Authenticates through LibraryUtils (online or against the stored user) and hands the result
     * or the error code to the activity. Params: user name, password, two-factor code.
     */
    private static class LoginTask extends AsyncTask<String, String, AuthenticateResult> {

        /**
         * Weak reference so a pending login does not keep a destroyed activity alive.
         */
        private final WeakReference<StartActivity> startActivity;
        /**
         * Filled in `doInBackground` and read in `onPostExecute`; 0 means no error.
         */
        private int mErrorCode = 0;
        private String mErrorMessage = null;

        LoginTask(StartActivity activity) {
            startActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (startActivity.get() != null) {
                startActivity.get().progressDialog.showProgress(startActivity.get().getString(R.string.authenticating));
            }
        }

        @Override
        protected AuthenticateResult doInBackground(String... params) {
            AuthenticateResult result = null;
            try {
                // `params[2]` is the two-factor code, null on a first attempt.
                result = new LibraryUtils(startActivity.get()).authenticate(params[0], params[1], params[2]);
            } catch (GatekeeperException e) {
                // A zero status becomes `AUTHENTICATE_OTHER`, because `onAuthenticateResult`
                // treats only a non-zero code as an error.
                mErrorCode = e.getStatusCode() != 0 ? e.getStatusCode() : LibraryUtils.AUTHENTICATE_OTHER;
                mErrorMessage = e.getErrorMessage();
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoginTask: %s", e.getMessage()));
                // Any other failure is logged and reported as `AUTHENTICATE_OTHER` with no
                // message, so the generic error text is shown.
                mErrorCode = LibraryUtils.AUTHENTICATE_OTHER;
            }
            return result;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            StartActivity activity = startActivity.get();
            // A result that arrives after the activity closed is dropped together with the dialog
            // hide.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.progressDialog.hideProgress();
                activity.onAuthenticateResult(result, mErrorCode, mErrorMessage);
            }
        }
    }

    /**
     * Loads the form listing of the current account (when online) and the user's groups, then
     * hands the sync status code to the listener, or without one opens the library list. Also run
     * by LibraryListActivity after an account switch.
     */
    public static class LoadFormSimpleListingStartTask extends AsyncTask<Void, String, Integer> {

        /**
         * Weak reference so the running task does not keep the activity it was started from alive.
         */
        private final WeakReference<Activity> mActivity;
        private final TaskProgressDialog mProgressDialog;
        /**
         * Null makes `onPostExecute` open the library list itself.
         */
        private final AsyncResultListener mListener;

        public LoadFormSimpleListingStartTask(Activity activity, TaskProgressDialog progressDialog, AsyncResultListener listener) {
            mActivity = new WeakReference<>(activity);
            mProgressDialog = progressDialog;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (mActivity.get() != null) {
                mProgressDialog.showProgress(mActivity.get().getString(R.string.loading_form_library));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Activity activity = mActivity.get();
            if (activity == null) {
                // Activity already collected: nothing is loaded.
                return 0;
            }

            int statusCode = 0;
            try {
                // Offline, the server sync and both remote fetches are skipped; user groups load
                // into `GlobalState` in both cases.
                if (!GlobalState.getInstance().isWorkOffline()) {
                    statusCode = new LibraryUtils(activity).syncAndReturnFormLibrary(mProgressDialog);
                    LibraryUtils.retrieveAndStoreRemoteUserGroupUsers(activity);
                    TasksUtils.retrieveAndStoreRemoteTaskStatuses(activity);
                }
                LibraryUtils.loadCurrentUserGroupsToGlobalState(activity);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("LoadFormSimpleListingStartTask: %s", e.getMessage()));
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            Activity activity = mActivity.get();
            // Nothing follows once the activity is gone, so neither the listener nor the library
            // list runs.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            mProgressDialog.hideProgress();

            if (mListener != null) {
                mListener.onAsyncTaskResult(statusCode, null);
            } else {
                // The new task replaces the calling activity.
                Intent intent = new Intent(activity, LibraryListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
