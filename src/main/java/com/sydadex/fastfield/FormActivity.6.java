package com.sydadex.fastfield;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import com.sydadex.fastfield.dialog.FormSubmitDialog;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows one page of the form held in GlobalState.currentForm and handles its navigation, kiosk
 * exit and submit flow. It acts as the field, section and remote-lookup listener for the views it
 * creates.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private static final String TAG = "FormActivity";

    private String exceptionMsg;
    private boolean isDirectPostAccount;
    private int mSavedScrollX;
    private int mSavedScrollY;
    private int mPageIndex;
    private int mPageCount;

    private ErrorType errorType;

    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, Section> mSections;
    private LinkedHashMap<String, View> mFormFieldViews;
    private ArrayList<Field> mTriggers;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;

    private Boolean mEnableRules;
    private Boolean mEnableCalcs;
    private Boolean mEnableTriggers;
    private Boolean mRenderingForm;

    // Active instances
    private NestedScrollView mFormScrollView;
    private LinearLayout mFormLayout;

    private RuleUtilities ruleUtility;

    private void populateSection(Section section) {
        FormSection secView = new FormSection(this, section);

        // A section with no key but with a header gets a key from the header, e.g. "Site Details"
        // becomes "site_details". A later section with the same key replaces the earlier map
        // entry, but both views stay in the layout.
        if(Utilities.stringIsBlank(section.getSectionKey()) && !Utilities.stringIsBlank(section.getSectionHeader())) {
            section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
        }

        // Register the section view by its key so rules and other operations can reference it
        mFormFieldViews.put(section.getSectionKey(), secView);

        // Add content for this section to the UI
        mFormLayout.addView(secView);

        // Set section layout visibility based on designer input
        secView.setVisibility(section.isHidden() ? View.GONE : View.VISIBLE);

        // Prepare fields for rendering
        populateSectionFields(section, -1);
    }

    /**
     * Render the current page of the current form
     */
    private void renderForm() {
        // Calcs, rules and triggers stay off while sections are built, so populating fields does
        // not fire them one by one against a half-built page. mRenderingForm marks the pass, but
        // it is not reset if an exception escapes.
        mRenderingForm = true;

        // Disable calcs, rules and triggers
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        if(GlobalState.getInstance().currentForm != null) {
            // Get the form's metadata form name or table name
            String formName = GlobalState.getInstance().currentForm.getFormName();

            // Only the text before the first "~" is shown as the title, e.g. "Name~Extra" becomes
            // "Name".
            if(formName.contains("~")) {
                formName = formName.split("~")[0];
            }
            // Update the toolbar with the form name
            if(getSupportActionBar() != null) {
                if(GlobalState.getInstance().isKioskMode()) {
                    getSupportActionBar().setTitle(String.format("%s (%s)", getString(R.string.exit_kiosk),  formName));
                }
                else {
                    getSupportActionBar().setTitle(formName);
                }
            }

            // Map of all views of the page, keyed by section and field keys
            mFormFieldViews = new LinkedHashMap<>();

            // Views from the previously rendered page are dropped; mFormFieldViews was just
            // recreated to match.
            mFormLayout.removeAllViews();

            // Define page count
            mPageCount = GlobalState.getInstance().currentForm.getPage().size();
            // Set navigation button state
            this.setPageNavButtonState();

            // Fetch the form page to render
            Page page = null;

            // An out-of-range mPageIndex falls back to the first page. If that also fails, page
            // stays null and the error dialog below is shown instead.
            try {
                page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("renderForm() : error finding page %s", e.getMessage()));
                // reset the page to first page
                mPageIndex = 0;

                try {
                    page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
                } catch (Exception ex) {
                    Utilities.logError(TAG, String.format("renderForm() : error finding page defaulted to 0 - %s", e.getMessage()));
                }
            }

            if(page != null) {
                // Iterate all sections and add to the form layout
                for (Section section : page.getSection()) {
                    this.populateSection(section);
                }

                // Re-enable calcs, rules and triggers
                mEnableCalcs  = true;
                mEnableRules = true;
                mEnableTriggers = true;

                // Instantiate rule utility
                Form form = GlobalState.getInstance().currentForm;

                // Create referenced filter fields map to avoid null pointer
                if(mReferencedFilterFields == null) {
                    mReferencedFilterFields = new LinkedHashMap<>();
                }

                // Init Rule Utility with form and dependencies
                ruleUtility = new RuleUtilities(
                        form,
                        mFormFieldViews,
                        mFields,
                        mSections,
                        mTriggers,
                        mAssociatedRules,
                        form.getRules(),
                        form.getVariables(),
                        mVariablesConnectedToFields,
                        mReferencedFilterFields
                );

                // When this reports that remote lookups were performed, the load-time rule, calc
                // and trigger pass below is not run here.
                boolean remoteLookupsPerformed = performLookups(null);

                // The order matters. Form rules run first and again last, so the final pass sees
                // values set by calcs, field rules and triggers.
                if(!remoteLookupsPerformed) {
                    // Rules must be performed before form is visible
                    performFormRules();

                    // Perform any field calculations on form load
                    performCalculations(null);

                    // Rules must be performed before form is visible
                    performAllRules(null);

                    // Perform all triggers associated with a rule
                    ruleUtility.performAllTriggers(mEnableTriggers);

                    // Rules must be performed before form is visible
                    performFormRules();
                }

                // Restore the scroll position
                if(mSavedScrollX != 0 || mSavedScrollY != 0) {
                    mFormScrollView.scrollTo(mSavedScrollX, mSavedScrollY);
                    mSavedScrollX = 0;
                    mSavedScrollY = 0;
                }
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(R.string.form_error_page_not_found);

                Utilities.logError(TAG, String.format("renderForm() : error finding page - %s", GlobalState.getInstance().currentForm.getFormName()));

                alertDialog.setMessage(R.string.form_error_page_not_found_msg);

                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // do nothing
                });

                // Dialogs are shown only while the activity is neither finishing nor destroyed,
                // because showing a window on a dead activity throws.
                if(!this.isFinishing() && !this.isDestroyed()) {
                    alertDialog.show();
                }
            }

        }

        // Also reached when currentForm is null, so the flag never stays set after a normal
        // return.
        mRenderingForm = false;
    }

    private boolean permissionLocation() {
        return Utilities.permissionLocation(getApplicationContext());
    }

    /**
     * Maps the gatekeeper status code to errorType. The direct-post 401 check must stay ahead of
     * the generic 401. isMedia only decides the type for codes not listed, so a 401 during a media
     * upload is still AUTHENTICATION.
     */
    private void processGateKeepException(GatekeeperException ex, String exceptionMsgParam, boolean isMedia) {
        String postError;

        int errorCode = ex.getStatusCode();

        // The gatekeeper's own message is kept here, while the logged text uses exceptionMsgParam.
        this.exceptionMsg = ex.getErrorMessage();

        Utilities.logError(TAG, String.format("Submitting form FAILED, Error: %s", this.errorType));

        //<editor-fold desc="ERROR">
        if (isDirectPostAccount && ex.getStatusCode() == 401) {
            this.errorType = ErrorType.DIRECT_POST;
            postError = String.format("Error Saving Form : '%s'", exceptionMsgParam);
        } else if (errorCode == 301) {
            this.errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
            postError = String.format("Error Saving Form : '%s'", exceptionMsgParam);
        } else if (errorCode == 401) {
            this.errorType = ErrorType.AUTHENTICATION;
            postError = String.format("Error Saving Form : '%s'", exceptionMsgParam);
        } else if (errorCode == 403) {
            this.errorType = ErrorType.SESSION_BAD;
            postError = String.format("Error Saving Form : '%s'", exceptionMsgParam);
        } else if (errorCode == 429) {
            this.errorType = ErrorType.OVER_QUOTA;
            postError = String.format("Error Saving Form : '%s'", exceptionMsgParam);
        } else {
            if (isMedia) {
                postError = String.format("Error Saving Media : %s", exceptionMsgParam);
                this.errorType = ErrorType.MEDIA;
            } else {
                postError = String.format("Error Saving Form : '%s'; errorCode = %s", exceptionMsgParam, errorCode);
                this.errorType = ErrorType.FORM_DATA;
            }
        }

        Utilities.logError(TAG, String.format("Submitting form FAILED, ErrorMessage: %s", postError));
        //</editor-fold>
    }

    /**
     * super is never called, so the back key never closes this screen. In kiosk mode it asks for
     * the exit password.
     */
    @Override
    public void onBackPressed() {
        if(GlobalState.getInstance().isKioskMode()) {
            checkPasswordDialog();
        }
        // Otherwise the back press is ignored
    }

    /**
     * The dialog cannot be cancelled by touching outside it. A correct password clears both kiosk
     * settings before finishing. Retry opens a fresh copy of this dialog.
     */
    private void checkPasswordDialog() {
        // Show alert dialog input to get kiosk password
        // Set the inflated layout view object to the AlertDialog builder.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_kiosk_login, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);

        final EditText pwdEntered = (EditText) view.findViewById(R.id.kioskPassword);

        // Make it show the alert dialog on the screen.
        alertDialog.setCancelable(false).setTitle(R.string.exiting_kiosk_mode)
                .setMessage(R.string.kiosk_mode_exit_pwd)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Compare password
                    String kioskAttempt = pwdEntered.getText().toString();

                    // A blank entry is always rejected.
                    if(!Utilities.stringIsBlank(kioskAttempt) && kioskAttempt.equals(GlobalState.getInstance().getCurrentPassword())) {
                        // Close the form if the password is correct
                        GlobalState.getInstance().setKioskMode(false);
                        GlobalState.getInstance().setKioskFormId(0);

                        Utilities.hideKeyBoard(this, pwdEntered);
                        finish();
                    }else{
                        String msg = String.format("%s\n\n%s", getString(R.string.pwd_entered_is_incorrect),
                                getString(R.string.please_try_again));
                        // Wrong password
                        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
                        alertDialog1.setTitle(R.string.error);
                        alertDialog1.setMessage(msg);
                        alertDialog1.setNegativeButton(R.string.cancel_uc, null);
                        alertDialog1.setPositiveButton(R.string.retry_uc,
                                (dialog14, which14) -> checkPasswordDialog());
                        if(!this.isFinishing() && !this.isDestroyed()) {
                            alertDialog1.create().show();
                        }
                    }
                })
                //If user cancels the dialog, just dismiss the dialog
                .setNegativeButton(R.string.cancel_uc, (dialog, which) -> {
                    if(!this.isFinishing() && !this.isDestroyed()) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertDialog.create();

        if(!this.isFinishing() && !this.isDestroyed()) {
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumed here either way. In kiosk mode, leaving requires the password.
        if (id == android.R.id.home) {
            // If in kiosk mode, unlock password required to leave activity
            if(GlobalState.getInstance().isKioskMode()) {
                // Prompt for password
                checkPasswordDialog();
            }else {
                finish();
            }

            return true;
        }
        else if (id == R.id.action_formexit) {
            // Return to anonymous dispatch
            returnToAnonDispatch();

            return true;
        }
        else if (id == R.id.action_formclear) {
            // Reset the form

            // Show dialog to get user to confirm this action
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.clear_form);
            alertDialog.setMessage(R.string.form_delete_data_and_restart_msg);

            alertDialog.setPositiveButton(R.string.yes_uc, (dialog, which) -> {
                clearFormKiosk();
            });

            alertDialog.setNegativeButton(R.string.no_uc, (dialog, which) -> {
                // Do nothing, user wishes to continue editing the form
            });

            if(!this.isFinishing() && !this.isDestroyed()) {
                alertDialog.show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Submission runs in this order: session check, validation, offline-preview block, then either
     * the status picker or a plain confirmation. Both of the last two end in processSubmit.
     */
    private void onSubmitButtonClick() {
        Utilities.logInfo(TAG, "onSubmitButtonClick");

        // A missing current form means the session state is invalid
        if(GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState Invalid in onOptionsItemSelected action_form result. Forcing Logout");

            forceInvalidSessionLogout();

            return;
        }

        // Run validation on form
        ArrayList<ValidationItem> validations = validateForm();

        boolean allowSubmissionsWithErrors = GlobalState.getInstance().currentForm.getAllowFormSubmissionsWithErrors();

        // Validation errors block submission only when the form disallows submitting with errors.
        // Otherwise the form goes on to submit with them.
        if (validations.size() > 0 && !allowSubmissionsWithErrors) {
            // Fields that failed verification
            // Display a dialog to the user telling them about the verification errors
            AlertDialog.Builder alertErrorDialog = new AlertDialog.Builder(this);
            alertErrorDialog.setTitle(R.string.form_submit);
            alertErrorDialog.setMessage(R.string.form_submit_validation_errors_msg);

            alertErrorDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Show the validations
                showValidationErrors(validations);
            });

            if(!this.isFinishing() && !this.isDestroyed()) {
                alertErrorDialog.show();
            }
        } else {
            //Determine if form is a preview in offline work mode
            if(GlobalState.getInstance().currentForm.isPreview() && GlobalState.getInstance().isWorkOffline()) {
                // Show message indicating network and connection required to end preview
                AlertDialog.Builder alertErrorDialog =
                        new AlertDialog.Builder(this);
                alertErrorDialog.setTitle(R.string.cannot_end_preview);
                alertErrorDialog.setMessage(R.string.preview_end_needs_online_msg);

                alertErrorDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // do nothing
                });

                if(!this.isFinishing() && !this.isDestroyed()) {
                    alertErrorDialog.show();
                }
            }
            else {
                Form currentForm = GlobalState.getInstance().currentForm;

                // Stamped as soon as the prompt is reached, in ISO-8601 with offset. Cancelling
                // the prompt leaves the stamp set.
                currentForm.setEndFormTimeStamp(
                        OffsetDateTime.now().toString());

                boolean isFormStatusEnabled = GlobalState.getInstance().isFormStatusEnabled();
                boolean isTasksEnabled = GlobalState.getInstance().isTasksEnabled();

                boolean formTasksHaveStatuses = TasksUtils.currentFormHasStatuses(this);
                // With exactly one status override, the picker is skipped. That status is applied
                // when OK is pressed.
                boolean isExpecting1Status = currentForm.getFormStatusOverrides() != null && currentForm.getFormStatusOverrides().size() == 1;

                // The picker is used only when statuses or tasks are enabled, the form has
                // statuses, it is not a preview, and there is not exactly one override.
                if((isFormStatusEnabled || isTasksEnabled) && formTasksHaveStatuses && !currentForm.isPreview() && !isExpecting1Status) {
                    List<Task> taskList = currentForm.getTasks();
                    int taskListSize = 0;

                    if (!Utilities.stringOrListIsEmpty(taskList)) {
                        taskListSize = taskList.size();
                    }

                    FormSubmitDialog formSubmitDialog = new FormSubmitDialog(taskListSize);

                    formSubmitDialog.show(getSupportFragmentManager(), "FormSubmitDialog");
                    // A listener for the same key replaces any earlier one, so repeated submits do
                    // not stack callbacks. It is tied to this activity's lifecycle.
                    getSupportFragmentManager().setFragmentResultListener("taskStatusSelectResult", this,
                            (requestKey, result) -> {
                                TaskStatus taskStatus = result.getParcelable("taskStatusSelectResult");

                                // A missing status still submits, keeping whatever status the form
                                // already has. currentForm is checked again because the result
                                // arrives later.
                                if(taskStatus != null && GlobalState.getInstance().currentForm != null) {
                                    GlobalState.getInstance().currentForm.setFormStatus(taskStatus.getName());
                                }

                                processSubmit();
                    });
                }
                else {
                    AlertDialog.Builder alertErrorDialog = new AlertDialog.Builder(this);

                    // Present preview-specific language if applicable
                    if (currentForm.isPreview()) {
                        alertErrorDialog.setTitle(R.string.end_preview_prompt);
                        alertErrorDialog.setMessage(R.string.end_preview_confirmation);
                    }
                    else {
                        alertErrorDialog.setTitle(R.string.submit_prompt);
                        alertErrorDialog.setMessage(R.string.submit_form_prompt);
                    }

                    alertErrorDialog.setNegativeButton(R.string.cancel_uc, null);
                    alertErrorDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Only the first applicable status is used, and only if its name is not
                        // blank.
                        if (isExpecting1Status) {
                            List<TaskStatus> formStatuses = FormUtils.getApplicableFormStatuses(currentForm, this);

                            if (formStatuses != null && !formStatuses.isEmpty()) {
                                TaskStatus formStatus = formStatuses.get(0);

                                if (formStatus != null && !Utilities.stringIsBlank(formStatus.getName())) {
                                    GlobalState.getInstance().currentForm.setFormStatus(formStatus.getName());
                                }
                            }
                        }

                        // Submission starts before the dialog is dismissed.
                        processSubmit();

                        if (!this.isFinishing() && !this.isDestroyed() && !this.isFinishing() && !this.isDestroyed()) {
                            dialog.dismiss();
                        }
                    });

                    if(!this.isFinishing() && !this.isDestroyed()) {
                        alertErrorDialog.show();
                    }
                }
            }
        }
    }
}
