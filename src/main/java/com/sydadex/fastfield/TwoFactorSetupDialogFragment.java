/*
 * Runs a non-cancelable dialog where the user turns three second-factor methods on or off: an
 * authenticator app (secret text and QR code, then a code to confirm), SMS (phone number, then a
 * texted code) and backup codes. On creation it starts a background load of the current server
 * state, and its onPostExecute sets each section's check box and views. Each check box or button
 * click starts a static nested AsyncTask that calls LibraryUtils off the UI thread. Its
 * onPostExecute then updates that section and the flags mGoogleCode, mSmsCode, isBackupCodesActive
 * and mSmsLastFour, which the listeners and view helpers share. When opened from login, backup
 * codes are hidden, and a Login button becomes enabled after a method is confirmed; it hands the
 * stored credentials to the host activity.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.hbb20.CountryCodePicker;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

/**
 * The host Activity must implement TwoFactorSetupDialogListener or onAttach throws. Create it
 * through newInstance so its inputs live in the arguments bundle, which Android keeps when it
 * re-creates the fragment.
 */
public class TwoFactorSetupDialogFragment extends DialogFragment {
    private static final String TAG = "TwoFactorSetupDialogFra";
    /**
     * The user name and password are read from the arguments in onCreateDialog. In this class they
     * are used only when Login is pressed, as the arguments of onTwoFactorLoginClick.
     */
    private String mUserName;
    private String mPassword;
    /**
     * The whole authenticator section: its verified message, its error text, its setup steps and
     * QR code, and the code entry part.
     */
    private LinearLayout mGoogleAuthLayout;
    /**
     * Holds the code field and validate button. It is hidden once the authenticator is verified
     * and shown again for a new setup.
     */
    private LinearLayout mGoogleAuthCodeLayout;
    private LinearLayout mSMSTextLayout;
    private LinearLayout mBackupCodesLayout;
    private CheckBox mGoogleAuthCheckBox;
    private CheckBox mSMSCheckBox;
    private CheckBox mBackupCodeCheckBox;
    private TextView mGoogleAuthValidTxt;
    private TextView mGoogleAuthInvalidTxt;
    private TextView mGoogleAuthStep1Txt;
    private TextView mGoogleAuthStep2Txt;
    private TextView mGoogleAuthStep3Txt;
    private ImageView mGoogleQRCode;
    private TextView mGoogleCodeTxt;
    private EditText mGoogleAuthCodeEdit;
    private Button mGoogleAuthValidateBtn;
    private CountryCodePicker mCountryCodePicker;
    private Button mSMSTextValidateBtn;
    private EditText mSMSTextCodeEdit;
    private EditText mEditTextCarrierNumber;
    private TextView mSMSTextValidTxt;
    private TextView mSMSTextErrorTxt;
    private TextView mSmsTitle;
    private Button mSMSTxtSubmitBtn;
    private Button mGenerateBackupCodesBtn;
    private TextView mBackupTextErrorTxt;
    private TextView mBackupCodesMsg;
    private TextView mBackupCodesTxt;
    private Button login;
    /**
     * True when the server reports the authenticator as active, or after a code validates here.
     * When the box is unchecked, it decides whether a removal prompt and server call are needed.
     */
    private Boolean mGoogleCode = false;
    /**
     * The SMS counterpart of mGoogleCode. It is set from the loaded state or by
     * ValidateSMSCodeTask, and cleared by a removal or by smsTextAuthenticationUnChecked.
     */
    private Boolean mSmsCode = false;
    /**
     * Comes from the loaded state and is cleared by backupAuthenticationUnChecked. It is read only
     * once, when the initial state is applied.
     */
    private Boolean isBackupCodesActive = false;
    /**
     * Starts empty and is filled either from the loaded state or from the last four characters of
     * a number just verified. It is shown only in smsTextAuthenticationChecked.
     */
    private String mSmsLastFour = "";
    /**
     * Chooses between the login variant (Login button, no backup codes) and the settings variant
     * (Done button, backup codes shown).
     */
    private Boolean mFromLogin = false;

    /**
     * Set in onAttach from the hosting context. Used only by the Login button.
     */
    private TwoFactorSetupDialogListener mListener;

    /**
     * The framework needs an empty public constructor to re-create the fragment. Inputs go through
     * newInstance instead.
     */
    public TwoFactorSetupDialogFragment() {

    }

    /**
     * The keys "userName", "password" and "fromLogin" must match the ones onCreateDialog reads
     * back from getArguments().
     */
    public static TwoFactorSetupDialogFragment newInstance(String userName, String password, boolean fromLogin) {
        TwoFactorSetupDialogFragment fragment = new TwoFactorSetupDialogFragment();
        Bundle args = new Bundle();
        args.putString("userName", userName);
        args.putString("password", password);
        args.putBoolean("fromLogin", fromLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener) context;
        } catch (ClassCastException e) {
            Utilities.logException(e);
            throw new ClassCastException(String.format("%s must implement TwoFactorSetupDialogListener", context.toString()));
        }
    }

    /**
     * Starts the state load, builds the dialog, looks up every view and wires every listener. The
     * order of the state load and the view lookups holds because onPostExecute can only run after
     * this method returns on the UI thread.
     */
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        // Without arguments, the user name and password stay null and mFromLogin stays false,
        // which gives the settings variant.
        if (getArguments() != null) {
            mUserName = getArguments().getString("userName");
            mPassword = getArguments().getString("password");
            mFromLogin = getArguments().getBoolean("fromLogin");
        }

        // The try covers only creating and starting the task. Failures inside doInBackground are
        // caught there and arrive as a null result.
        try {
            // The current two-factor state is fetched in the background and applied in
            // onPostExecute, which runs only after onCreateDialog has returned. A null authResult
            // leaves all three methods shown as inactive.
            new TwoFactorSetupDialogFragment.TwoFactorTask(this.getActivity()) {
                @Override
                protected void onPostExecute(AuthenticateResult authResult) {
                    super.onPostExecute(authResult);
                    // If the fragment was detached before the load finished, the views may belong
                    // to a dismissed dialog, so nothing is updated.
                    if (!isAdded()) {
                        return;
                    }
                    if (authResult != null) {
                        mGoogleCode = authResult.getHasGA();
                        mSmsCode = authResult.getHasSMS();
                        isBackupCodesActive = authResult.getHasBU();
                        mSmsLastFour = authResult.getSmsLastFour();
                    }

                    // These helpers touch views from every section, all looked up by the time
                    // onPostExecute runs.
                    if(mGoogleCode) {
                        mGoogleAuthCheckBox.setChecked(true);
                        googleAuthenticationCheckedValid();
                    } else {
                        googleAuthenticationUnChecked();
                    }

                    if(mSmsCode) {
                        mSMSCheckBox.setChecked(true);
                        smsTextAuthenticationChecked();
                    } else {
                        smsTextAuthenticationUnChecked();
                    }

                    // In the login variant, backup codes are always shown unchecked and their flag
                    // is cleared, whatever the server reports.
                    if(isBackupCodesActive && !mFromLogin) {
                        backupAuthenticationChecked();
                    } else {
                        backupAuthenticationUnChecked();
                    }
                }
            }.execute();
        } catch (Exception e) {
            // The failure is reported both remotely and in the local log, and the dialog still
            // opens with the default, unchecked state.
            Utilities.logRemote(TAG, "twoFactorSetting error");
            Utilities.logError(TAG, String.format("twoFactorSetting error %s",e.getMessage()));
        }

        // The dialog inflates its own layout, so every view below is found through
        // dialog.findViewById, not through a fragment view.
        AppCompatDialog dialog = new AppCompatDialog(this.getActivity());
        dialog.setContentView(R.layout.dialog_setup_two_factor);
        dialog.setTitle(R.string.two_factor_setup);
        // Back presses and taps outside do not dismiss. Only the Cancel/Done and Login buttons
        // close the dialog.
        setCancelable(false);
        mGoogleAuthLayout = dialog.findViewById(R.id.google_auth_layout);
        mGoogleAuthCodeLayout = dialog.findViewById(R.id.google_auth_code_layout);
        mSMSTextLayout = dialog.findViewById(R.id.sms_text_layout);
        mBackupCodesLayout = dialog.findViewById(R.id.backup_codes_layout);

        // Google Authenticator Setup
        mGoogleAuthCheckBox = dialog.findViewById(R.id.google_auth_setup);
        // In a click listener, isChecked() already reflects the new state, so true means the user
        // has just checked the box.
        mGoogleAuthCheckBox.setOnClickListener(v -> {
            if (mGoogleAuthCheckBox.isChecked()) {
                try {
                    // Asks the server for a new authenticator secret and QR image. The setup steps
                    // appear when the result arrives, not at the moment of the click.
                    new TwoFactorSetupDialogFragment.GetGoogleAuthenticatorTask(this.getActivity()) {
                        @Override
                        protected void onPostExecute(GoogleAuthenticatorResult result) {
                            super.onPostExecute(result);
                            // A null result leaves the code text and QR image as they were, but
                            // the setup steps are still shown below.
                            if (result != null) {
                                mGoogleCodeTxt.setText(result.getGoogleCode());
                                mGoogleQRCode.setImageBitmap(result.getGoogleQRcode());
                            }
                            googleAuthenticationCheckedNotValid();
                        }
                    }.execute();
                } catch (Exception e) {
                    // A failure to start the fetch leaves the box checked and shows the retrieval
                    // error instead of the setup steps.
                    mGoogleAuthCheckBox.setChecked(true);
                    mGoogleAuthInvalidTxt.setText(R.string.google_auth_retrieval_error);
                    mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                }
            } else {
                // Only an authenticator that is verified needs a server removal, behind a Yes/No
                // prompt. An unverified one is just hidden.
                if (mGoogleCode) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
                    alert.setTitle(R.string.google_auth_removal_prompt);
                    // No restores the check mark and makes no server call. The section's views are
                    // left as they were.
                    alert.setNegativeButton(R.string.no_uc, (dialogInterface, i) -> mGoogleAuthCheckBox.setChecked(true));
                    alert.setMessage(R.string.google_auth_removal_confirmation);
                    alert.setPositiveButton(R.string.yes_uc, (dialogInterface, i) -> {
                        try {
                            // The removal runs in the background. False, or a failure to start
                            // it, keeps the box checked and shows the removal error.
                            new RemoveGoogleAuthenticatorTask(this.getActivity()) {
                                @Override
                                protected void onPostExecute(Boolean isDeleted) {
                                    super.onPostExecute(isDeleted);
                                    if (isDeleted) {
                                        mGoogleCode = false;
                                        // Clearing the field fires the TextWatcher, and with
                                        // length 0 below 6 it disables and dims the validate
                                        // button for the next setup.
                                        mGoogleAuthCodeEdit.setText("");
                                        googleAuthenticationUnChecked();
                                    } else {
                                        mGoogleAuthCheckBox.setChecked(true);
                                        mGoogleAuthInvalidTxt.setText(R.string.google_auth_removal_error);
                                        mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                                    }
                                }
                            }.execute();
                        } catch (Exception e) {
                            mGoogleAuthCheckBox.setChecked(true);
                            mGoogleAuthInvalidTxt.setText(R.string.google_auth_removal_error);
                            mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                        }
                    });
                    alert.show();
                } else {
                    googleAuthenticationUnChecked();
                }
            }
        });

        mSMSCheckBox = dialog.findViewById(R.id.sms_text_setup);
        mSMSCheckBox.setOnClickListener(v -> {
            // Checking only reveals the section. Its inner views are already in the phone-entry
            // stage set by smsTextAuthenticationUnChecked.
            if (mSMSCheckBox.isChecked()) {
                mSMSTextLayout.setVisibility(View.VISIBLE);
            } else {
                // A verified phone needs a server removal after confirmation. An unverified one
                // only hides the section.
                if (mSmsCode) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
                    alert.setTitle(R.string.sms_remove_phone_prompt);
                    alert.setNegativeButton(R.string.no_uc, (dialogInterface, i) -> mSMSCheckBox.setChecked(true));
                    alert.setMessage(R.string.sms_remove_confirmation);
                    alert.setPositiveButton(R.string.yes_uc, (dialogInterface, i) -> {
                        try {
                            // The removal runs in the background. False, or a failure to start
                            // it, keeps the box checked and shows the deletion error.
                            new RemoveSMSAuthenticatorTask(this.getActivity()) {
                                @Override
                                protected void onPostExecute(Boolean isDeleted) {
                                    super.onPostExecute(isDeleted);
                                    if (isDeleted) {
                                        mSmsCode = false;
                                        // Both fields are cleared here, and
                                        // smsTextAuthenticationUnChecked clears them again along
                                        // with the error and verified texts before hiding the
                                        // section.
                                        mSMSTextCodeEdit.setText("");
                                        mEditTextCarrierNumber.setText("");
                                        smsTextAuthenticationUnChecked();
                                    } else {
                                        mSMSCheckBox.setChecked(true);
                                        mSMSTextErrorTxt.setText(R.string.sms_error_deleting);
                                        mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                                    }
                                }
                            }.execute();
                        } catch (Exception e) {
                            mSMSCheckBox.setChecked(true);
                            mSMSTextErrorTxt.setText(R.string.sms_error_deleting);
                            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    });
                    alert.show();
                } else {
                    // Without a verified phone the section is simply hidden. Choosing No on the
                    // removal prompt restores the check mark and the section stays shown.
                    mSMSTextLayout.setVisibility(View.GONE);
                }
            }
        });

        mBackupCodeCheckBox = dialog.findViewById(R.id.backup_code_setup);
        // Checking the box generates a new set of codes at once, with no confirmation step. The
        // network check comes first so an offline tap shows an error instead of starting a task.
        mBackupCodeCheckBox.setOnClickListener(v -> {
            if (mBackupCodeCheckBox.isChecked()) {
                if (Utilities.isNetworkAvailable()) {
                    try {
                        new TwoFactorSetupDialogFragment.GenerateBackupCodesTask(this.getActivity()) {
                            @Override
                            protected void onPostExecute(String backupCodes) {
                                super.onPostExecute(backupCodes);
                                // A null or blank result is treated as a failed generation. Any
                                // text is shown as it is in mBackupCodesTxt.
                                if (!Utilities.stringIsBlank(backupCodes)) {
                                    mBackupCodesMsg.setText(R.string.backup_codes_save_someplace_safe);
                                    mBackupCodesMsg.setVisibility(View.VISIBLE);
                                    mBackupCodesTxt.setText(backupCodes);
                                    mBackupCodesTxt.setVisibility(View.VISIBLE);
                                    mBackupTextErrorTxt.setText("");
                                    mBackupTextErrorTxt.setVisibility(View.GONE);
                                } else {
                                    mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        }.execute();
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Exception in setOnClickListener(), mBackupCodeCheckBox : %s", e.getMessage()));
                        mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    mBackupTextErrorTxt.setText(R.string.backup_codes_no_network_on_create);
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }


                // The section is revealed in every checked path, so a network or generation error
                // shows inside it.
                mBackupCodesLayout.setVisibility(View.VISIBLE);
            } else {
                if (Utilities.isNetworkAvailable()) {
                    // This runs before the user answers the prompt, so the section is hidden and
                    // isBackupCodesActive is cleared at once.
                    backupAuthenticationUnChecked();
                    AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
                    alert.setTitle(R.string.backup_codes_removal_prompt);
                    // No re-checks the box and shows the section again, undoing the immediate
                    // uncheck above.
                    alert.setNegativeButton(R.string.no_uc, (dialogInterface, i) -> backupAuthenticationChecked());
                    alert.setMessage(R.string.backup_codes_removal_confirmation);
                    alert.setPositiveButton(R.string.yes_uc, (dialogInterface, i) -> {
                        try {
                            new RemoveBackupCodesTask(this.getActivity()) {
                                @Override
                                protected void onPostExecute(Boolean isDeleted) {
                                    super.onPostExecute(isDeleted);
                                    // On success the section is already hidden, since it was
                                    // unchecked before the prompt. Clearing the texts makes a
                                    // later check start without the old codes on screen.
                                    if (isDeleted) {
                                        mBackupCodesMsg.setText("");
                                        mBackupCodesMsg.setVisibility(View.GONE);
                                        mBackupCodesTxt.setText("");
                                        mBackupCodesTxt.setVisibility(View.GONE);
                                        mBackupTextErrorTxt.setText("");
                                        mBackupTextErrorTxt.setVisibility(View.GONE);
                                    } else {
                                        // A failed removal checks the box again and reopens the
                                        // section, so the codes remain marked active next to the
                                        // deletion error.
                                        backupAuthenticationChecked();
                                        mBackupTextErrorTxt.setText(R.string.backup_codes_error_deleting);
                                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                                    }
                                }
                            }.execute();
                        } catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError(TAG, String.format("Exception in setOnClickListener(), mBackupCodeCheckBox : %s", e.getMessage()));
                            // A failure to start the removal is handled the same way as a false
                            // result: the box is checked again and the deletion error shows.
                            backupAuthenticationChecked();
                            mBackupTextErrorTxt.setText(R.string.backup_codes_error_deleting);
                            mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    });
                    alert.show();
                } else {
                    // Without network no prompt appears, and the box stays checked.
                    backupAuthenticationChecked();
                    mBackupTextErrorTxt.setText(R.string.backup_codes_no_network_on_delete);
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        mGoogleAuthCodeEdit = dialog.findViewById(R.id.google_auth_code);
        mGoogleAuthValidateBtn = dialog.findViewById(R.id.google_auth_validate);
        // The button starts disabled, with its background alpha at 128 of 255 (half opacity),
        // until the TextWatcher sees enough characters.
        mGoogleAuthValidateBtn.setEnabled(false);
        mGoogleAuthValidateBtn.getBackground().setAlpha(128);
        mGoogleAuthValidTxt = dialog.findViewById(R.id.google_auth_valid);
        mGoogleAuthInvalidTxt = dialog.findViewById(R.id.google_auth_invalid);
        mGoogleAuthStep1Txt = dialog.findViewById(R.id.google_auth_step1);
        mGoogleAuthStep2Txt = dialog.findViewById(R.id.google_auth_step2);
        mGoogleAuthStep3Txt = dialog.findViewById(R.id.google_auth_step3);
        mGoogleQRCode = dialog.findViewById(R.id.google_qr_code);
        mGoogleCodeTxt = dialog.findViewById(R.id.google_code);
        mGoogleAuthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable sequence) {
                // Six or more characters enable the button. For example, "12345" leaves it
                // disabled at alpha 128, and "123456" enables it at alpha 255. Length is the only
                // check here; there is no upper limit or digit test.
                boolean activate = mGoogleAuthCodeEdit.getText().toString().length() >= 6;
                if(activate){
                    mGoogleAuthValidateBtn.getBackground().setAlpha(255);
                }
                else{
                    mGoogleAuthValidateBtn.getBackground().setAlpha(128);
                }
                mGoogleAuthValidateBtn.setEnabled(activate);
            }
        });

        mGoogleAuthValidateBtn.setOnClickListener(v -> {
            if (Utilities.isNetworkAvailable()) {
                try {
                    // The result arrives in onPostExecute. A failure inside the task arrives there
                    // as false, not as an exception.
                    new ValidateGoogleAuthTask(this.getActivity()) {
                        @Override
                        protected void onPostExecute(Boolean authentic) {
                            super.onPostExecute(authentic);
                            // On success the flag is set, the section collapses to its verified
                            // message, and loginReady re-checks whether Login can be enabled.
                            if (authentic) {
                                mGoogleCode = true;
                                googleAuthenticationCheckedValid();
                                loginReady();
                            } else {
                                mGoogleAuthInvalidTxt.setText(R.string.google_auth_invalid_code_entered);
                                mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                            }
                        }
                    }.execute(mGoogleAuthCodeEdit.getText().toString());
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Exception in setOnClickListener(), googleAuthenticationCheckedValid : %s", e.getMessage()));
                    mGoogleAuthInvalidTxt.setText(R.string.google_auth_error_validating);
                    mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                }
            } else {
                mGoogleAuthInvalidTxt.setText(R.string.google_auth_no_network_on_validate);
                mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
            }
        });

        mCountryCodePicker = dialog.findViewById(R.id.sms_text_ccp);
        mSMSTextValidateBtn = dialog.findViewById(R.id.sms_text_validate);
        mSMSTextCodeEdit = dialog.findViewById(R.id.sms_text_code);
        mSMSTextValidTxt = dialog.findViewById(R.id.sms_text_valid);
        mSMSTextErrorTxt = dialog.findViewById(R.id.sms_text_error);
        mSmsTitle = dialog.findViewById(R.id.sms_title);
        mEditTextCarrierNumber = dialog.findViewById(R.id.editText_carrierNumber);
        // Registering the field lets the picker's getFullNumberWithPlus combine the selected
        // country code with the typed carrier number.
        mCountryCodePicker.registerCarrierNumberEditText(mEditTextCarrierNumber);
        // These countries are listed first in the picker, and the starting country is detected
        // automatically.
        mCountryCodePicker.setCountryPreference("US,UK,NZ,AU");
        mCountryCodePicker.setAutoDetectedCountry(true);
        mSMSTextValidateBtn.setOnClickListener(v -> {
            if (Utilities.isNetworkAvailable()) {
                String TwoFactorCode = mSMSTextCodeEdit.getText().toString();
                // A blank code is ignored with no message, so the button does nothing until a code
                // is typed.
                if (!Utilities.stringIsBlank(TwoFactorCode)) {
                    try {
                        // As with the other calls, this task is not waited on. Its result is
                        // handled in onPostExecute on the UI thread, so this catch covers only
                        // failures while starting it.
                        new ValidateSMSCodeTask(this.getActivity(), TwoFactorSetupDialogFragment.this, mSMSTextErrorTxt)
                                .execute(TwoFactorCode);
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Exception in setOnClickListener(), mSMSTextValidateBtn : %s", e.getMessage()));
                        mSMSTextErrorTxt.setText(R.string.sms_error_validating_code);
                        mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mSMSTextErrorTxt.setText(R.string.sms_no_network_on_code_validation);
                mSMSTextErrorTxt.setVisibility(View.VISIBLE);
            }
        });

        mSMSTxtSubmitBtn = dialog.findViewById(R.id.sms_text_submit);
        mSMSTxtSubmitBtn.setOnClickListener(v -> {
            if (Utilities.isNetworkAvailable()) {
                String twoFactorPhone = mCountryCodePicker.getFullNumberWithPlus();
                // A blank full number is ignored with no message.
                if (!Utilities.stringIsBlank(twoFactorPhone)) {
                    try {
                        new ValidateSMSPhoneNumberTask(this.getActivity()) {
                            @Override
                            protected void onPostExecute(Boolean validNumber) {
                                super.onPostExecute(validNumber);
                                // An accepted number reveals the code field and its validate
                                // button and clears any earlier error. A rejected one leaves them
                                // hidden and shows the invalid-number text.
                                if (validNumber) {
                                    mSMSTextValidateBtn.setVisibility(View.VISIBLE);
                                    mSMSTextCodeEdit.setVisibility(View.VISIBLE);
                                    mSMSTextErrorTxt.setText("");
                                    mSMSTextErrorTxt.setVisibility(View.GONE);
                                } else {
                                    mSMSTextErrorTxt.setText(R.string.sms_invalid_phone_number);
                                    mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        }.execute(twoFactorPhone);
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Exception in setOnClickListener(), mSMSTxtSubmitBtn : %s", e.getMessage()));
                        mSMSTextErrorTxt.setText(R.string.sms_error_validating_phone_number);
                        mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mSMSTextErrorTxt.setText(R.string.sms_no_network_on_phone_validation);
                mSMSTextErrorTxt.setVisibility(View.VISIBLE);
            }
        });

        // Regenerates codes on demand. Success, failure and offline are handled exactly as when
        // the box is checked.
        mGenerateBackupCodesBtn = dialog.findViewById(R.id.generate_backup_codes);
        mGenerateBackupCodesBtn.setOnClickListener(v -> {
            if (Utilities.isNetworkAvailable()) {
                try {
                    new TwoFactorSetupDialogFragment.GenerateBackupCodesTask(this.getActivity()) {
                        @Override
                        protected void onPostExecute(String backupCodes) {
                            super.onPostExecute(backupCodes);
                            if (!Utilities.stringIsBlank(backupCodes)) {
                                mBackupCodesMsg.setText(R.string.backup_codes_save_someplace_safe);
                                mBackupCodesMsg.setVisibility(View.VISIBLE);
                                mBackupCodesTxt.setText(backupCodes);
                                mBackupCodesTxt.setVisibility(View.VISIBLE);
                                mBackupTextErrorTxt.setText("");
                                mBackupTextErrorTxt.setVisibility(View.GONE);
                            } else {
                                mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                                mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                            }
                        }
                    }.execute();
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Exception in setOnClickListener(), mGenerateBackupCodesBtn : %s",  e.getMessage()));
                    mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }
            } else {
                mBackupTextErrorTxt.setText(R.string.backup_codes_no_network_on_create);
                mBackupTextErrorTxt.setVisibility(View.VISIBLE);
            }
        });
        // These views are looked up after the listeners that use them are registered. That works
        // because the listeners read the fields only when clicked, after this method has finished.
        mBackupTextErrorTxt = dialog.findViewById(R.id.backup_text_error);
        mBackupCodesMsg = dialog.findViewById(R.id.backup_codes_txt);
        mBackupCodesTxt = dialog.findViewById(R.id.backup_codes);

        // style dialog title
        TextView title = dialog.findViewById(android.R.id.title);
        if (title != null) {
            title.setGravity(Gravity.CENTER);
        }

        Button cancel = dialog.findViewById(R.id.two_factor_auth_cancel);
        login = dialog.findViewById(R.id.two_factor_auth_login);
        // If either button is missing from the layout, neither gets a listener and the
        // login/settings variant setup below is skipped.
        if(cancel != null && login != null) {
            cancel.setOnClickListener(view -> {
                // Dismissal is skipped when the activity is gone, finishing or destroyed, so the
                // dialog is only closed on a live activity.
                if (this.getActivity() != null && !this.getActivity().isFinishing() && !this.getActivity().isDestroyed()) {
                    dialog.dismiss();
                }
            });
            login.setOnClickListener(view -> {
                // The listener is called before any dismissal and even when the activity is
                // finishing. It receives the credentials from the arguments.
                mListener.onTwoFactorLoginClick(mUserName, mPassword);
                if (this.getActivity() != null && !this.getActivity().isFinishing() && !this.getActivity().isDestroyed()) {
                    dialog.dismiss();
                }
            });

            // In the login variant, Login is shown but disabled and dimmed to alpha 128 until
            // loginReady finds a checked method.
            if(mFromLogin) {
                // Only show Google Auth and SMS Text options for Two Factor Login
                mBackupCodeCheckBox.setVisibility(View.GONE);
                mBackupCodesLayout.setVisibility(View.GONE);
                login.setVisibility(View.VISIBLE);
                login.getBackground().setAlpha(128);
                login.setEnabled(false);
                cancel.setText(R.string.cancel);
            } else {
                login.setVisibility(View.GONE);
                cancel.setText(R.string.done);
            }
        }

        return dialog;
    }

    /**
     * The host activity implements this to continue logging in after a method is set up. It
     * receives the same user name and password that were passed to newInstance.
     */
    public interface TwoFactorSetupDialogListener {
        void onTwoFactorLoginClick(String username, String password);
    }

    /**
     * Does nothing outside the login variant. It looks at the check boxes, not the verified flags;
     * for example, SMS checked and authenticator unchecked gives hasAuth true, alpha 255 and an
     * enabled Login. It is called only after a successful authenticator or SMS code validation.
     */
    private void loginReady() {
        if (mFromLogin) {
            boolean hasAuth = mSMSCheckBox.isChecked() || mGoogleAuthCheckBox.isChecked();
            if (hasAuth) {
                login.getBackground().setAlpha(255);
            } else {
                login.getBackground().setAlpha(128);
            }
            login.setEnabled(hasAuth);
        }
    }

    /**
     * Collapses the authenticator section to its verified message, hiding the steps, secret, QR
     * code and code entry. The check box and mGoogleCode are left to the caller.
     */
    private void googleAuthenticationCheckedValid() {
        mGoogleAuthValidTxt.setVisibility(View.VISIBLE);
        mGoogleAuthInvalidTxt.setVisibility(View.GONE);
        mGoogleAuthStep1Txt.setVisibility(View.GONE);
        mGoogleAuthStep2Txt.setVisibility(View.GONE);
        mGoogleAuthStep3Txt.setVisibility(View.GONE);
        mGoogleCodeTxt.setVisibility(View.GONE);
        mGoogleQRCode.setVisibility(View.GONE);
        mGoogleAuthCodeLayout.setVisibility(View.GONE);
        mGoogleAuthLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the full setup: the three steps, the secret text, the QR image and the code entry.
     * Both the verified and the error messages are hidden, so an earlier error disappears once a
     * new secret arrives.
     */
    private void googleAuthenticationCheckedNotValid() {
        mGoogleAuthValidTxt.setVisibility(View.GONE);
        mGoogleAuthInvalidTxt.setVisibility(View.GONE);
        mGoogleAuthStep1Txt.setVisibility(View.VISIBLE);
        mGoogleAuthStep2Txt.setVisibility(View.VISIBLE);
        mGoogleAuthStep3Txt.setVisibility(View.VISIBLE);
        mGoogleCodeTxt.setVisibility(View.VISIBLE);
        mGoogleQRCode.setVisibility(View.VISIBLE);
        mGoogleAuthCodeLayout.setVisibility(View.VISIBLE);
        mGoogleAuthLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the verified flag and hides the section but leaves the check box unchanged. Callers
     * react to a click that already unchecked it, or to the initial state.
     */
    private void googleAuthenticationUnChecked() {
        mGoogleCode = false;
        mGoogleAuthLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the phone and code entry and shows the verified label with mSmsLastFour. It does not
     * set mSmsCode, which callers set beforehand when needed.
     */
    private void smsTextAuthenticationChecked() {
        mSMSTextValidateBtn.setVisibility(View.GONE);
        mSMSTextCodeEdit.setVisibility(View.GONE);
        mSMSTextErrorTxt.setVisibility(View.GONE);
        mEditTextCarrierNumber.setVisibility(View.GONE);
        mCountryCodePicker.setVisibility(View.GONE);
        mSmsTitle.setVisibility(View.GONE);
        mSMSTxtSubmitBtn.setVisibility(View.GONE);
        // The stored last four digits follow ten asterisks, so "1234" is shown as "**********1234"
        // after the verified label. They come from the loaded state or from the number just
        // verified; with neither, mSmsLastFour is empty and only the asterisks appear.
        String displayMessage = String.format("%s : **********%s", getString(R.string.verified_and_active), mSmsLastFour);
        mSMSTextValidTxt.setText(displayMessage);
        mSMSTextValidTxt.setVisibility(View.VISIBLE);
        mSMSTextLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets SMS to the phone-entry stage: the flag and all texts are cleared, the phone entry is
     * made visible and the code entry hidden. The whole section is then hidden, so the next check
     * shows it at that stage.
     */
    private void smsTextAuthenticationUnChecked() {
        mSmsCode = false;
        mEditTextCarrierNumber.setText("");
        mEditTextCarrierNumber.setVisibility(View.VISIBLE);
        mSMSTxtSubmitBtn.setVisibility(View.VISIBLE);
        mCountryCodePicker.setVisibility(View.VISIBLE);
        mSmsTitle.setVisibility(View.VISIBLE);
        mSMSTextCodeEdit.setText("");
        mSMSTextCodeEdit.setVisibility(View.GONE);
        mSMSTextErrorTxt.setText("");
        mSMSTextErrorTxt.setVisibility(View.GONE);
        mSMSTextValidateBtn.setVisibility(View.GONE);
        mSMSTextValidTxt.setText("");
        mSMSTextValidTxt.setVisibility(View.GONE);
        mSMSTextLayout.setVisibility(View.GONE);
    }

    /**
     * Changing the check state in code does not fire the OnClickListener, so restoring the box
     * here never starts another code generation.
     */
    private void backupAuthenticationChecked() {
        mBackupCodeCheckBox.setChecked(true);
        mBackupCodesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unchecking in code likewise fires no click listener, so no removal prompt appears when this
     * runs from the initial state or before the prompt.
     */
    private void backupAuthenticationUnChecked() {
        isBackupCodesActive = false;
        mBackupCodeCheckBox.setChecked(false);
        mBackupCodesLayout.setVisibility(View.GONE);
    }

    /**
     * Loads the current two-factor state. It takes no parameters, and any exception is logged and
     * turned into a null result.
     */
    private static class TwoFactorTask extends AsyncTask<Object, String, AuthenticateResult> {
        /**
         * The Context is held weakly so the background work does not keep the activity alive. Each
         * task in this class does the same.
         */
        private final WeakReference<Context> context;

        TwoFactorTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            AuthenticateResult authResult = null;
            try {
                LibraryUtils utils = new LibraryUtils(context.get());
                authResult = utils.twoFactorSetting();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("TwoFactorTask() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return authResult;
        }
    }

    /**
     * Takes the typed code as params[0]. The result starts false and stays false if the library
     * call throws.
     */
    private static class ValidateGoogleAuthTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> contex;

        ValidateGoogleAuthTask(Context context) {
            this.contex = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean authentic = false;
            String twoFactorCode = (String) params[0];
            try {
                LibraryUtils utils = new LibraryUtils(contex.get());
                authentic = utils.validateGoogleAuthenticator(twoFactorCode);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("googleAuthValidateTask() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return authentic;
        }
    }

    /**
     * Removes the authenticator on the server. Any exception gives false, which the caller shows
     * as a removal error.
     */
    private static class RemoveGoogleAuthenticatorTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        RemoveGoogleAuthenticatorTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean isDeleted = false;
            try {
                LibraryUtils utils = new LibraryUtils(context.get());
                isDeleted = utils.deleteGoogleAuthenticator();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("removeGoogleAuthenticator() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return isDeleted;
        }
    }

    /**
     * Removes SMS authentication on the server. Any exception gives false, and the caller keeps
     * the box checked.
     */
    private static class RemoveSMSAuthenticatorTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        RemoveSMSAuthenticatorTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean isDeleted = false;
            try {
                LibraryUtils utils = new LibraryUtils(context.get());
                isDeleted = utils.deleteSMSAuthentication();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("RemoveSMSAuthenticatorTask() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return isDeleted;
        }
    }

    /**
     * Deletes the backup codes on the server. Any exception gives false, and the caller reopens
     * the section with an error.
     */
    private static class RemoveBackupCodesTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        RemoveBackupCodesTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean isDeleted = false;
            try {
                LibraryUtils utils = new LibraryUtils(context.get());
                isDeleted = utils.deleteBackupCodes();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("RemoveBackupCodesTask() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return isDeleted;
        }
    }

    /**
     * Fetches a new authenticator secret and QR bitmap. Any exception gives null, and the caller
     * still shows the setup steps.
     */
    private static class GetGoogleAuthenticatorTask extends AsyncTask<Object,String,GoogleAuthenticatorResult> {
        private final WeakReference<Context> context;

        GetGoogleAuthenticatorTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected GoogleAuthenticatorResult doInBackground(Object... params) {
            GoogleAuthenticatorResult res = null;
            try {
                LibraryUtils utils = new LibraryUtils(context.get());
                res = utils.getGoogleAuthenticator();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("removeGoogleAuthenticator() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return res;
        }
    }

    /**
     * The number is cast from params[0] inside the try, so a bad or missing argument is logged and
     * gives false like any other failure.
     */
    private static class ValidateSMSPhoneNumberTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        ValidateSMSPhoneNumberTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean validNumber = false;
            try {
                String twoFactorPhone = (String) params[0];
                LibraryUtils utils = new LibraryUtils(context.get());
                validNumber = utils.validateSMSPhoneNumber(twoFactorPhone);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("ValidateSMSPhoneNumberTask() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return validNumber;
        }
    }

    /**
     * Unlike the other tasks, it handles its own result: it keeps a direct reference to the
     * fragment to set its SMS state, and holds the error view weakly.
     */
    private static class ValidateSMSCodeTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TextView> mTxtSmsError;
        private final TwoFactorSetupDialogFragment fragment;
        /**
         * This TAG hides the outer class's TAG, so this task's log lines carry its own tag.
         */
        private static final String TAG = "ValidateSMSCodeTask";

        ValidateSMSCodeTask(Context context, TwoFactorSetupDialogFragment fragment, TextView txTextView) {
            this.context = new WeakReference<Context>(context);
            mTxtSmsError = new WeakReference<TextView>(txTextView);
            this.fragment = fragment;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean isValid = false;
            try {
                String twoFactorCode = (String) params[0];
                LibraryUtils utils = new LibraryUtils(context.get());
                isValid = utils.validateSMSCode(twoFactorCode);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return isValid;
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            super.onPostExecute(isValid);
            if (isValid) {
                this.fragment.mSmsCode = true;
                String verifiedPhone = this.fragment.mCountryCodePicker.getFullNumberWithPlus();
                // Takes the last four characters of the full number, so "+6412345678" gives
                // "5678". Math.max keeps a number shorter than four characters whole instead of
                // giving a negative index.
                this.fragment.mSmsLastFour = verifiedPhone.substring(Math.max(0, verifiedPhone.length() - 4));
                // mSmsLastFour is set first, so the verified label built here shows the number
                // just confirmed.
                this.fragment.smsTextAuthenticationChecked();
                mTxtSmsError.get().setText("");
                mTxtSmsError.get().setVisibility(View.GONE);
                // Once SMS is verified, loginReady can enable Login in the login variant.
                this.fragment.loginReady();
            } else {
                mTxtSmsError.get().setText(R.string.sms_invalid_code);
                mTxtSmsError.get().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the generated codes as one string, or null after any exception. Callers treat null
     * and blank the same way, as a failed generation.
     */
    private static class GenerateBackupCodesTask extends AsyncTask<Object, String, String> {
        private final WeakReference<Context> context;

        GenerateBackupCodesTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected String doInBackground(Object... params) {
            String backupCodes = null;
            try {
                LibraryUtils utils = new LibraryUtils(context.get());
                backupCodes = utils.generateBackupCodes();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("GenerateBackupCodesTask() doInBackground : Exception  %s", e.getMessage()));
                Utilities.logException(e);
            }
            return backupCodes;
        }
    }

}
