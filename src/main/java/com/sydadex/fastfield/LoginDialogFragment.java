/*
 * Builds the login dialog, which collects a username and password and reports the outcome to the
 * host activity; onAttach checks that the activity implements LoginDialogListener. The login
 * button passes the lowercased username and the password to onLoginClick, or calls
 * onLoginCredentialsEmptyClick when either field is empty; the cancel button and cancelling the
 * dialog both call onLoginCancelClick. The dialog also restores and saves the remember-login
 * choice and the credentials in shared preferences, switches an offline flag, and opens the
 * password reset dialog. For single sign-on it asks for an organization code, turns it into a URL
 * in SsoConfigureTask, stores the URL and starts SSOActivity.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

public class LoginDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = "LoginDialogFragment";

    private EditText mUsername;
    private EditText mPassword;
    private CheckBox mRememberLogin;

    // Use this instance of the interface to deliver action events
    private LoginDialogListener mListener;

    /**
     * Callbacks the host activity implements: a login with both fields filled, a login tapped with
     * a field empty, and cancellation.
     */
    public interface LoginDialogListener {
        public void onLoginClick(String username, String password);
        public void onLoginCredentialsEmptyClick();
        public void onLoginCancelClick();
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        builder.setView(root)
               .setPositiveButton(R.string.login, (dialog, which) -> {
                    // Both fields must be non-empty. The remember choice is saved before the
                    // callback, so stored credentials match what was submitted; the username is
                    // lowercased and the password sent as typed.
                    if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
                        persistLoginChecked(mRememberLogin.isChecked());
                        mListener.onLoginClick(mUsername.getText().toString().toLowerCase(), mPassword.getText().toString());
                    } else {
                        mListener.onLoginCredentialsEmptyClick();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    mListener.onLoginCancelClick();
                    // getDialog returns null once the fragment has no dialog, hence the check
                    // before dismissing.
                    if (LoginDialogFragment.this.getDialog() != null)
                        LoginDialogFragment.this.getDialog().dismiss();
                });

        builder.setTitle(R.string.account_login);

        Button configureSso = root.findViewById(R.id.configureSSO);
        configureSso.setPaintFlags(configureSso.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        configureSso.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Connectivity is checked when the code dialog opens and again when OK is tapped,
                // since the network may drop in between.
                if (!Utilities.deviceHasConnectivity()) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setTitle(R.string.sso_validation_no_internet);
                    builder1.setMessage(R.string.sso_validation_no_internet_msg);
                    builder1.setPositiveButton(R.string.ok, (dialog2, id) -> {
                    });
                    builder1.show();
                } else {

                    // Bring up custom dialog for collecting the organization code
                    final AppCompatDialog ssoDialog = new AppCompatDialog(getActivity());
                    ssoDialog.setContentView(R.layout.dialog_sso_configure);
                    ssoDialog.setTitle(R.string.sso_org_code);
                    ssoDialog.setCancelable(true);
                    final EditText ssoCode = ssoDialog.findViewById(R.id.ssoCode);

                    Button ok = ssoDialog.findViewById(R.id.sso_ok);
                    ok.setOnClickListener(v1 -> {
                        if (getActivity() != null) {
                            if (!Utilities.deviceHasConnectivity()) {
                                AlertDialog.Builder noInternetBuilder = new AlertDialog.Builder(getActivity());
                                noInternetBuilder.setTitle(R.string.sso_validation_no_internet);
                                noInternetBuilder.setMessage(R.string.sso_validation_no_internet_msg);
                                noInternetBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                });
                                noInternetBuilder.show();
                            } else {
                                String orgCode = ssoCode.getText().toString();
                                // A blank organization code shows a notice instead of starting the
                                // request.
                                if (!Utilities.stringIsBlank(orgCode)) {
                                    try {
                                        // The task's own onPostExecute, called through super,
                                        // hides progress and reports an empty URL. This override
                                        // then saves a non-blank URL as ssoUrl, closes the code
                                        // dialog and starts SSOActivity.
                                        new SsoConfigureTask(this) {
                                            @Override
                                            protected void onPostExecute(String ssoUrl) {
                                                super.onPostExecute(ssoUrl);
                                                if (!Utilities.stringIsBlank(ssoUrl) && getActivity() != null) {
                                                    SharedPreferences.Editor editor = GlobalState.getInstance().getSharedPreferences().edit();
                                                    editor.putString("ssoUrl", ssoUrl);
                                                    editor.apply();

                                                    // These activity-state checks guard the dialog shows
                                                    // and dismisses here, because a window can't be
                                                    // attached to a finishing or destroyed activity.
                                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                                        ssoDialog.dismiss();

                                                    Intent ssoIntent = new Intent(getActivity(), SSOActivity.class);
                                                    // Started from the activity, so the result goes to
                                                    // the activity with SINGLE_SIGN_ON_REQUEST, not to
                                                    // this fragment.
                                                    getActivity().startActivityForResult(ssoIntent, StartActivity.SINGLE_SIGN_ON_REQUEST);
                                                }
                                            }
                                        }.execute(orgCode);
                                    } catch (Exception e) {
                                        Utilities.logError(TAG, e.getMessage());
                                    }
                                } else {
                                    AlertDialog.Builder noOrgCodeBuilder = new AlertDialog.Builder(getActivity());
                                    noOrgCodeBuilder.setTitle(R.string.sso_no_org_code_entered);
                                    noOrgCodeBuilder.setMessage(R.string.sso_no_org_code_entered_msg);
                                    noOrgCodeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                    });
                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                        noOrgCodeBuilder.show();
                                }
                            }
                        }

                    });

                    Button cancel = ssoDialog.findViewById(R.id.sso_cancel);
                    if (cancel != null) {
                        cancel.setOnClickListener(v2 -> {
                            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                                ssoDialog.dismiss();
                        });
                    }

                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                        ssoDialog.show();
                }
            }
        });

        Button resetPassword = root.findViewById(R.id.resetPassword);
        resetPassword.setPaintFlags(resetPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        resetPassword.setOnClickListener(v -> showPasswordResetDialog(getString(R.string.do_you_want_to_reset_your_pwd)));

        mUsername       = root.findViewById(R.id.username);
        mPassword       = root.findViewById(R.id.password);
        mRememberLogin  = root.findViewById(R.id.remeberLogin);

        mRememberLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        // Must run after the username, password and remember views are found, because it writes
        // into them.
        initPersistedLogin();

        final CheckBox mWorkOffline = root.findViewById(R.id.workOffline);

        final SharedPreferences sharedPreferences = GlobalState.getInstance().getSharedPreferences();
        boolean offline = sharedPreferences.getBoolean("offline", false);

        boolean hasLoggedIn = sharedPreferences.getBoolean("hasLoggedIn", false);

        // The offline box appears only if the user is already offline or has logged in before.
        // Each change is saved as offline in preferences and pushed to global state, and turning
        // it on shows an explanation.
        if (offline || hasLoggedIn) {
            mWorkOffline.setChecked(offline);
            mWorkOffline.setOnCheckedChangeListener((buttonView, isChecked) -> {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("offline", isChecked);
                editor.apply();
                GlobalState.getInstance().setWorkOffline(isChecked);

                if (isChecked) {
                    AlertDialog.Builder workOfflineBuilder = new AlertDialog.Builder(getActivity());
                    workOfflineBuilder.setTitle(R.string.working_offline);
                    workOfflineBuilder.setMessage(R.string.work_offline_message);
                    workOfflineBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    workOfflineBuilder.show();
                }
            });
        } else {
            mWorkOffline.setVisibility(View.GONE);
        }

        // White-label setups hide the single sign-on link.
        if (GlobalState.getInstance().isWhiteLabel()) {
            configureSso.setVisibility(View.GONE);
        }

        AlertDialog dialog = builder.create();

        // mutate gives this dialog its own drawable state, so the tint doesn't spread to other
        // users of the same resource.
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.account_circle).mutate();
        DrawableCompat.setTint(icon, getResources().getColor(R.color.navigation_bar));
        DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
        dialog.setIcon(icon);

        // Shown before styling because getButton returns null until the dialog has been shown; the
        // null check still covers a missing button.
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (positiveButton != null) {
            positiveButton.setBackgroundColor(getResources().getColor(R.color.login_button_default));
            positiveButton.setTextColor(Color.parseColor("#ffffff"));
            positiveButton.setTypeface(null, Typeface.BOLD);
        }

        return dialog;
    }

    /**
     * The reset dialog is prefilled with the trimmed username and shown only while this fragment
     * is added, since the parent fragment manager is needed to show it.
     */
    private void showPasswordResetDialog(String resetMsg) {
        PasswordResetDialogFragment newFragment = PasswordResetDialogFragment.newInstance(mUsername.getText().toString().trim(), resetMsg);

        if (isAdded()) {
            newFragment.show(getParentFragmentManager(), "passwordReset");
        }
    }

    /**
     * When checked, stores the persisted flag, the lowercased username and the password; when
     * unchecked, sets the flag false and blanks both strings. apply writes them in the background.
     */
    private void persistLoginChecked(Boolean isChecked) {
        Utilities.logInfo(TAG, String.format("onCheckedChanged: %s", isChecked));
        if (getActivity() != null) {
            SharedPreferences.Editor editor = GlobalState.getInstance().getSharedPreferences().edit();
            if (isChecked) {
                editor.putBoolean("loginPersisted", true); // Persist user login on activity restart.
                editor.putString("loginUser", mUsername.getText().toString().toLowerCase());
                editor.putString("loginPass", mPassword.getText().toString());
            } else {
                editor.putBoolean("loginPersisted", false);
                editor.putString("loginUser", "");
                editor.putString("loginPass", "");
            }
            editor.apply();
        }
    }

    /**
     * Fills the fields and checks the box only when loginPersisted is true; otherwise the form
     * starts empty.
     */
    private void initPersistedLogin() {
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = GlobalState.getInstance().getSharedPreferences();
            if (sharedPreferences.getBoolean("loginPersisted", false)) {
                mRememberLogin.setChecked(true);
                mUsername.setText(sharedPreferences.getString("loginUser", null));
                mPassword.setText(sharedPreferences.getString("loginPass", null));
            }
        }
    }

    // Override the Fragment.onAttach() method to instantiate the LoginDialogListener
    @Override
    public void onAttach(Context context) {
        // Throws if the host doesn't implement LoginDialogListener, so the callbacks can use
        // mListener without a further check.
        super.onAttach(context);
        try {
            mListener = (LoginDialogListener)context;
        } catch (ClassCastException e) {
            Utilities.logException(e);
            throw new ClassCastException(String.format("%s must implement LoginDialogListener", context.toString()));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog is reported the same way as the cancel button.
        mListener.onLoginCancelClick();
    }

    /**
     * Static, with a weak reference so the running request doesn't keep the fragment alive. It
     * shows the shared progress dialog, fetches the URL for the organization code in the
     * background, then hides progress and shows an error if no URL came back.
     */
    private static class SsoConfigureTask extends AsyncTask<String, String, String> {

        private static final String TAG = "SsoConfigureTask";

        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        /**
         * Holds the status code of an API exception raised while fetching the URL.
         */
        private int mErrorCode = 0;

        private final WeakReference<LoginDialogFragment> loginDialogFragment;

        SsoConfigureTask(LoginDialogFragment context) {
            loginDialogFragment = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(loginDialogFragment.get().getActivity(), loginDialogFragment.get().getString(R.string.preparing_sso_login));
        }

        @Override
        protected String doInBackground(String... orgCode) {
            try {
                GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
                // Returns the URL for the code; any exception leads to null, which onPostExecute
                // treats as a failure.
                return apiClient.retrieveSSOUrl(orgCode[0]);
            } catch (GatekeeperException e) {
                mErrorCode = e.getStatusCode();
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("doInBackground: %s", e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(String ssoUrl) {
            // Progress is hidden and the error shown only while the activity exists and isn't
            // finishing.
            if (loginDialogFragment.get().getActivity() != null && !loginDialogFragment.get().getActivity().isFinishing()) {
                progressDialog.hideProgress();
                if (Utilities.stringIsBlank(ssoUrl)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(loginDialogFragment.get().getActivity());
                    builder.setTitle(R.string.sso_login_error);
                    builder.setMessage(R.string.sso_login_error_msg);
                    builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                    });

                    builder.show();
                }
            }
        }
    }
}
