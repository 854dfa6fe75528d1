package com.sydadex.fastfield;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Screen for filling in one form page by page. Field models and their rendered views are both
 * keyed by field key, and mPageIndex is the zero-based page shown; picker results come back
 * through onActivityResult and re-run lookups, calculations and rules.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {
    private int mPageCount, mPageIndex;
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, View> mFormFieldViews;
    private MenuItem mBtnNext, mBtnPrev;
    private NestedScrollView mFormScrollView;

    private RuleUtilities ruleUtility;
    private boolean creatingForm;
    private Boolean mRenderingForm;
    private String debugRuleScript, debugCalcScript;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handled before the mFields check and returns at once, so none of the later lookup, rule
        // or save steps run for document viewer results.
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            if (resultCode != RESULT_CANCELED) {
                // The active viewer key is read and deleted in one call, so a later result cannot
                // target the same viewer again.
                if (GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey") != null) {
                    DocumentViewer docView = (DocumentViewer)mFormFieldViews.get(GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey"));
                    if (docView != null) {
                        docView.processFileChooserResult(data);
                    }
                }
            } else {
                // On cancel the stored key is still removed so it does not carry over to the next
                // document viewer request.
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
            }
            return;
        }

        // Every later step reads mFields, so a missing field map or a result code of 7600 ends the
        // session instead of continuing.
        if (resultCode == 7600 || mFields == null) {
            Utilities.logError("FormActivity", "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        Field currentField = null;
        FieldType fieldType = null;
        Bundle extras;
        String fieldKey = null, fieldValueString;
        boolean runScripts = true;

        if (data != null) {
            extras = data.getExtras();
        } else {
            extras = null;
        }

        if (extras != null) { // get the field key value
            fieldKey = extras.getString("fieldKey");
        }

        // 1400 and 1450 are the task create/edit request codes
        if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE || requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE || requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE || requestCode == 1400 || requestCode == 1450 || (resultCode != RESULT_OK && resultCode != Constants.FIELD_BARCODE_CODE && resultCode != Constants.FIELD_NFC_CODE)) {
            // The photo editor sets no value here; only the timestamp and location are stamped.
            if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
                if (!Utilities.stringIsBlank(fieldKey)) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                        setTimeStampGeoLocation(currentField);
                    }
                }
            } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
                fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        currentField.setValue(fieldValueString);
                        fieldType = currentField.getFieldType();
                    }
                }
            } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {

                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();

                        // Memory list pickers save their selection under the parent field key when
                        // there is one, otherwise under their own key, so it can be reused.
                        if (currentField.getIsMemoryField() && (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), currentField.getParentFieldKey() != null ? currentField.getParentFieldKey() : currentField.getFieldKey(), (ArrayList)currentField.getValue());
                        }

                        // fire other filtered fields
                        ArrayList<Field> filteredFields = getReferencedFilterFields(currentField.getFieldKey());

                        for (Field necessaryFilterField : filteredFields) {
                            // The value is cleared on the page's field object and on the one
                            // mapped under the same key in mFields.
                            necessaryFilterField.setValue(null);
                            Field refreshedField = mFields.get(necessaryFilterField.getFieldKey());

                            if (refreshedField != null) {
                                refreshedField.setValue(null);
                            }

                            View fieldView = mFormFieldViews.get(necessaryFilterField.getFieldKey());

                            if (fieldView != null) {
                                String limitFilter = null;

                                if (currentField.getValue() != null) {
                                    ArrayList<DataSource> lookup = (ArrayList<DataSource>)currentField.getValue();

                                    if (lookup != null && lookup.size() > 0) {
                                        limitFilter = lookup.get(0).getValue();
                                    }
                                }

                                ((FieldRefreshFilterListener)fieldView).render(necessaryFilterField, limitFilter);
                            }
                        }

                        performLookups(fieldKey);
                    }
                }

            } else if (requestCode == Constants.FIELD_SUBFORMPICKER_REQUEST_CODE) {
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }
                } else {
                    // With no field key, every sub form picker on the current page is re-rendered
                    // instead of a single field.
                    if (GlobalState.getInstance().currentForm == null) {
                        Utilities.logError("FormActivity", "GlobalState Invalid on SubForm Picker request return. Forcing Logout");
                        forceInvalidSessionLogout();
                        return;
                    } else {
                        Page page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);

                        for (Section section : page.getSection()) {

                            for (Field pageField : section.getField()) {
                                if (pageField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                    View fieldView = mFormFieldViews.get(pageField.getFieldKey());

                                    if (fieldView != null) {
                                        ((FieldRefreshListener)fieldView).render(pageField);
                                    }
                                }
                            }

                            if (section.isRepeatable() && section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                                for (Section repeatSection : page.getSection()) {

                                    for (Field repeatField : repeatSection.getField()) {
                                        if (repeatField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                            View fieldView = mFormFieldViews.get(repeatField.getFieldKey());

                                            if (fieldView != null) {
                                                ((FieldRefreshListener)fieldView).render(repeatField);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Lookups, calculations and rules run here with no field key. runScripts is then
                // cleared so the per-field scripts in the shared stage do not run again.
                performLookups(null);
                performCalculations(null);
                performAllRules(null);
                runScripts = false;
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
                Boolean noLocation = null;

                if (extras != null) {
                    noLocation = (Boolean)extras.get("nolocation");
                }

                // The no-location alert is shown only while the activity is alive; the new photos
                // are still added below either way.
                if (noLocation != null && noLocation && !isFinishing() && !isDestroyed()) {
                    final AlertDialog.Builder noLocationAlert = new AlertDialog.Builder(this);

                    noLocationAlert.setTitle(R.string.no_location_service);
                    noLocationAlert.setMessage(R.string.no_location_service_photo_msg);

                    noLocationAlert.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
                    noLocationAlert.show();
                }

                if (data != null) {
                    // New photo paths are added to the field's existing list, each with an empty
                    // comment. For example, 2 saved photos plus 3 returned gives 5.
                    String[] photos = data.getStringArrayExtra("photos");
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }

                    ArrayList<MultiPhoto> fieldValue;

                    if (currentField != null && currentField.getValue() != null) {
                        fieldValue = (ArrayList<MultiPhoto>)currentField.getValue();
                    } else {
                        fieldValue = new ArrayList<MultiPhoto>();
                    }

                    for (String newPhoto : photos) {
                        MultiPhoto newMultiPhoto = new MultiPhoto();
                        newMultiPhoto.setPhoto(newPhoto);
                        newMultiPhoto.setComment("");
                        fieldValue.add(newMultiPhoto);
                    }

                    if (currentField != null) {
                        currentField.setValue(fieldValue);
                    }

                    // The form is saved to disk after each media result so added media is kept
                    // even if the screen is left before the next save.
                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
                if (!Utilities.stringIsBlank(fieldKey)) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }

                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
                fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        currentField.setValue(fieldValueString);
                        fieldType = currentField.getFieldType();
                    }

                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) {
                fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        currentField.setValue(fieldValueString);
                        fieldType = currentField.getFieldType();
                    }

                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == 1400 || requestCode == 1450) {
                Form form = GlobalState.getInstance().currentForm;

                if (form != null) {
                    if (!Utilities.stringIsBlank(fieldKey)) {
                        currentField = mFields.get(fieldKey);
                    }

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }

                    // The helper returns the key of the task field it updated, and that field's
                    // task button is rebuilt to show the result.
                    String taskFieldKey = TasksUtils.handleTaskCreateActivityResult(data);

                    if (!Utilities.stringIsBlank(taskFieldKey)) {
                        Field taskField = mFields.get(taskFieldKey);
                        View fieldView = mFormFieldViews.get(taskFieldKey);

                        if (fieldView != null) {
                            FieldUtils.initializeTaskButton((ViewGroup)fieldView, form, taskField, this);
                        }
                    }

                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute();
                }
            }
        } else {
            // OK, barcode and NFC results for requests not listed above: the returned string
            // becomes the field value.
            if (extras != null) { // get the field input value
                fieldValueString = extras.getString("fieldValueString");
            } else {
                fieldValueString = null;
            }

            Utilities.logInfo("FormActivity", String.format("onActivityResult - fieldKey: %s, fieldValue: %s", fieldKey, fieldValueString));

            // get the field and set the incoming value
            currentField = mFields.get(fieldKey);

            if (currentField != null) {
                fieldType = currentField.getFieldType();

                if (!fieldType.equals(FieldType.LOCATION_PICKER)) { // location picker field returning from add a location
                    currentField.setValue(fieldValueString);
                }

                if (resultCode == Constants.FIELD_BARCODE_CODE || resultCode == Constants.FIELD_NFC_CODE) { // need to check if fields reference the value of the returned field as part of the lookup filter and refresh them
                    ArrayList<Field> filteredFields = getReferencedFilterFields(currentField.getFieldKey());

                    for (Field necessaryFilterField : filteredFields) {
                        Utilities.logInfo("FormActivity", String.format("onActivityResult - processing filter field: %s", necessaryFilterField.getFieldKey()));
                        necessaryFilterField.setValue(null);
                        Field refreshedField = mFields.get(necessaryFilterField.getFieldKey());

                        if (refreshedField != null) {
                            refreshedField.setValue(null);
                        }

                        View fieldView = mFormFieldViews.get(necessaryFilterField.getFieldKey());

                        // Dependent fields get the filtered value as filter, or an empty string
                        // when the scanned field has no value. This differs from the list picker
                        // branch, which passes null.
                        if (fieldView != null) {
                            ((FieldRefreshFilterListener)fieldView).render(necessaryFilterField, currentField.getValue() != null ? currentField.getFilteredValue() : "");
                        }
                    }
                }

                performLookups(fieldKey);
            }
        }

        // Location pickers get only a capture timestamp, set only if enabled. Every other field
        // gets the timestamp and location stamp.
        if (!Utilities.stringIsBlank(fieldKey)) {
            if (currentField != null) {

                if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    if (currentField.isCaptureTimeStamp()) {
                        currentField.setTimestamp(OffsetDateTime.now().toString());
                    }
                } else {
                    setTimeStampGeoLocation(currentField);
                }

                // Order is calculations, rules, triggers, then form rules. Reordering changes
                // which updated values each later step reads.
                if (runScripts) {
                    // calculations

                    if (currentField.isUsedInCalc()) {
                        performCalculations(fieldKey);
                    }

                    // rules

                    if (currentField.isUsedInRule()) {
                        performAllRules(fieldKey);
                    }

                    // triggers

                    if (currentField.hasTriggers()) {
                        ruleUtility.executeTrigger(currentField);
                    }

                    // form rules

                    if (currentField.isUsedInFormRule()) {
                        performFormRules();
                    }
                }

                // Action buttons are rebuilt only for visible fields that show them, so they match
                // the new value.
                if (!currentField.getHidden() && currentField.isShowActionButtons()) {
                    View taskView = mFormFieldViews.get(currentField.getFieldKey());

                    if (taskView != null) {
                        FieldUtils.initializeTaskButton((ViewGroup)taskView, GlobalState.getInstance().currentForm, currentField, this);
                    }
                }
            }

            // refresh the view of the updated field

            View fieldView = mFormFieldViews.get(fieldKey);

            // Only views that implement FieldRefreshListener can be re-rendered with the new
            // value.
            if (currentField != null && fieldView instanceof FieldRefreshListener) {
                ((FieldRefreshListener)fieldView).render(currentField);
            }
        }

        // Logged remotely for every result that gets past the early returns.
        Utilities.logRemote("FormActivity", String.format("onActivityResult() done - fieldKey: %s, fieldType: %s, requestCode: %s", fieldKey, fieldType, Integer.valueOf(requestCode)));
    }

    private void onBtnIndexClicked() {
        if (GlobalState.getInstance().currentForm != null) {
            showFormIndex(GlobalState.getInstance().currentForm.retrieveFormIndex());
        }
    }

    /**
     * Shows the validation list, or a "no errors" dialog when the list is empty.
     */
    private void onBtnValidationClicked() {
        ArrayList<ValidationItem> validationItems = validateForm();

        if (validationItems.size() > 0) {
            showValidationErrors(validationItems);
        } else {
            final AlertDialog.Builder noErrorsAlert = new AlertDialog.Builder(this);

            noErrorsAlert.setTitle(R.string.no_validation_errors);
            noErrorsAlert.setMessage(R.string.form_valid_no_errors);

            noErrorsAlert.setPositiveButton(R.string.ok, (dialog, which) -> {});
            if (!isFinishing() && !isDestroyed()) {
                noErrorsAlert.show();
            }
        }
    }

    /**
     * Four cases. Debug items plus at least one script give a chooser with a rules button and a
     * button per script present. Only debug items open the rules view directly. No items and no
     * scripts show a warning. Only scripts give a chooser without the rules button.
     */
    private void onBtnDebugClicked() {
        if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0 && (!Utilities.stringIsBlank(debugRuleScript) || !Utilities.stringIsBlank(debugCalcScript))) {
            final AlertDialog.Builder debugScriptAlert = new AlertDialog.Builder(this);

            debugScriptAlert.setTitle(R.string.set_up_debug);
            debugScriptAlert.setMessage(R.string.set_up_debug_msg);

            debugScriptAlert.setPositiveButton(R.string.form_rules, (dialog, which) -> {
                // Dismissing is skipped once the activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    dialog.dismiss();
                }

                showRulesDebug(ruleUtility.getRuleDebugItems());
            });

            if (!Utilities.stringIsBlank(debugCalcScript)) {
                debugScriptAlert.setNegativeButton(R.string.calc_scripts, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugCalcScript, getString(R.string.calc));
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript)) {
                debugScriptAlert.setNeutralButton(R.string.rule_scripts, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugRuleScript, getString(R.string.rule));
                });
            }

            if (!isFinishing() && !isDestroyed()) {
                debugScriptAlert.show();
            }
        } else if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0) {
            showRulesDebug(ruleUtility.getRuleDebugItems());
        } else if (Utilities.stringIsBlank(debugRuleScript) && Utilities.stringIsBlank(debugCalcScript)) {
            final AlertDialog.Builder warningAlert = new AlertDialog.Builder(this);

            warningAlert.setTitle(R.string.no_debug_info_available);
            warningAlert.setMessage(R.string.form_has_no_rules_vars_scripts);

            warningAlert.setPositiveButton(R.string.ok, (dialog, which) -> {});
            if (!isFinishing() && !isDestroyed()) {
                warningAlert.show();
            }
        } else {

            final AlertDialog.Builder debugScriptAlert = new AlertDialog.Builder(this);

            debugScriptAlert.setTitle(R.string.set_up_debug);
            debugScriptAlert.setMessage(R.string.set_up_debug_msg);

            if (!Utilities.stringIsBlank(debugCalcScript)) {
                debugScriptAlert.setNegativeButton(R.string.calc_scripts, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugCalcScript, getString(R.string.calc));
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript)) {
                debugScriptAlert.setNeutralButton(R.string.rule_scripts, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugRuleScript, getString(R.string.rule));
                });
            }

            if (!isFinishing() && !isDestroyed()) {
                debugScriptAlert.show();
            }
        }
    }

    private void onBtnCommentsClicked() {
        if (mRenderingForm) { // do not open comments page until the initial render is done
            return;
        }

        Form form = GlobalState.getInstance().currentForm;

        // Comments exist only as workflow stages, so with no stages the button does nothing.
        if (form != null && form.getWorkflow() != null && form.getWorkflow().getStages() != null && form.getWorkflow().getStages().size() > 0) {
            final AlertDialog.Builder priorCommentsAlert = new AlertDialog.Builder(this);
            final ListAdapter commentAdapter = new WorkflowCommentsAdapter(this, R.layout.dialog_workflow_prior_comments, form.getWorkflow().getStages());

            priorCommentsAlert.setAdapter(commentAdapter, null);
            priorCommentsAlert.setTitle(R.string.prior_form_comments);

            priorCommentsAlert.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (!isFinishing() && !isDestroyed()) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing() && !isDestroyed()) {
                priorCommentsAlert.show();
            }
        }
    }

    private void onBtnDispatchAttachmentsClicked() {
        Form form = GlobalState.getInstance().currentForm;

        // Attachments are passed together with the form's media folder, found by submission id, so
        // the list screen can resolve their files.
        if (form != null && !Utilities.stringOrListIsEmpty(form.getDispatchAttachments())) {
            Intent taskDetailActivityIntent = new Intent();
            taskDetailActivityIntent.setClass(this, DispatchAttachmentListActivity.class);
            taskDetailActivityIntent.putParcelableArrayListExtra("dispatchAttachmentListKey", (ArrayList)form.getDispatchAttachments()); // load the field and forms attachment list
            taskDetailActivityIntent.putExtra("dispatchAttachmentsPath", Utilities.getFormMediaDirectoryPath(form.getSubmissionId())); // path to form media folder
            startActivity(taskDetailActivityIntent);
        }
    }

    private void onBtnSummaryClicked() {
        Intent summaryActivityIntent = new Intent();
        summaryActivityIntent.setClass(this, SummaryActivity.class);

        // Failing to open the summary is treated as an unexpected error and ends the session.
        try {
            startActivity(summaryActivityIntent);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("onBtnSummaryClicked: %s", ex.getMessage()));
            forceUnexpectedErrorLogout(null, null);
        }
    }

    private void onBtnPrevClicked() {
        creatingForm = true;

        // Taps during a render are ignored so the page index cannot change mid-render.
        if (mRenderingForm) {
            return;
        }

        // The form is saved before the index moves, then the new page is rendered and scrolled to
        // the top.
        if (mPageIndex > 0) {
            // save form
            new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute();
            mPageIndex--;
            renderForm();
            // move the scroll view back to the top
            mFormScrollView.scrollTo(0, 0);
        }

        creatingForm = false;
    }

    private void onBtnNextClicked() {
        creatingForm = true;

        if (mRenderingForm) {
            return;
        }

        // True only when a next page exists. With 3 pages, index 1 gives 3 <= 3 and moves to index
        // 2; index 2 gives 4 <= 3 and stays.
        if (mPageIndex + 2 <= mPageCount) {
            // save form
            new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute();
            mPageIndex++;
            renderForm();
            // move the scroll view back to the top
            mFormScrollView.scrollTo(0, 0);
        }

        creatingForm = false;
    }

    /**
     * Button titles name the neighbouring page, 1-based. With 3 pages, index 0 shows Next as "Page
     * 2"; index 2 shows Prev as "Page 2" with Next disabled. A single page disables both.
     */
    private void setPageNavButtonState() {
        if (mPageCount > 1) {
            int currentPageNumber = mPageIndex + 1;

            if (mPageIndex == 0) {
                mBtnPrev.setEnabled(false);
                mBtnPrev.setTitle(R.string.prev);

                mBtnNext.setEnabled(true);
                mBtnNext.setTitle(String.format("%s %s", getString(R.string.page), currentPageNumber + 1));
            } else if (currentPageNumber >= mPageCount) {
                mBtnPrev.setEnabled(true);
                mBtnPrev.setTitle(String.format("%s %s", getString(R.string.page), currentPageNumber - 1));

                mBtnNext.setEnabled(false);
                mBtnNext.setTitle(R.string.next);
            } else {
                mBtnPrev.setEnabled(true);
                mBtnPrev.setTitle(String.format("%s %s", getString(R.string.page), currentPageNumber - 1));
                mBtnNext.setEnabled(true);
                mBtnNext.setTitle(String.format("%s %s", getString(R.string.page), currentPageNumber + 1));
            }
        } else {
            mBtnPrev.setEnabled(false);
            mBtnPrev.setTitle(R.string.prev);
            mBtnNext.setEnabled(false);
            mBtnNext.setTitle(R.string.next);
        }
    }

    /**
     * Searches only the current page's sections and skips empty filter keys. Returns an empty
     * list, never null, when there is no current form.
     */
    private ArrayList<Field> getReferencedFilterFields(String fieldKey) {
        ArrayList<Field> referencedFields = new ArrayList<Field>();

        if (GlobalState.getInstance().currentForm != null) {
            Page page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);

            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty() && field.getFieldFilterKey().equalsIgnoreCase(fieldKey)) {
                        referencedFields.add(field);
                    }
                }
            }
        }

        return referencedFields;
    }
}
