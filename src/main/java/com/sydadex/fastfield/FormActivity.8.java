package com.sydadex.fastfield;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.StringPair;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LookupMappingCommon;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class is responsible for the form's fields, lookups, calculations and rules.  
 *
 */
public class FormActivity extends AppCompatActivity
    implements FieldListener, SectionListener, RemoteLookupListener {

    private Boolean mEnableTriggers;  // used by rules.  If True, tells rules to evaluate triggers, if False, tell rules to ignore triggers.


    private LinkedHashMap<String, View> mFormFieldViews;  //contains a reference to the current fields on the form (key = field key)
    private LinkedHashMap<String, Field> mFields;  // contains a reference to the underlying field models

    private RuleUtilities ruleUtility;    // this makes rules run
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules; //contains a list key-value pairs of field to field relationships between rule values and rule targets
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations; //contains a list key-value pairs of field relationships between calculation values and calculation targets

    private boolean lookupsExecuted;  //used to track if any lookups have executed, if so calculations and rules will be executed
    private boolean mHaveShownInvalidLookupMappingsAlert;  // true when we have already shown conflict alert message in current session


    /**
     * Returns true when calculation variables and rule scripts were rebuilt. That happens when a
     * field of the section has a rule script or calculation formula, or when the parent section
     * key is connected to a rule or calculation.
     */
    private boolean rebuildScripts(Section section) {
        boolean rebuildScripts = false;
        // Check if section fields have calc. formula or rule script
        for (Field sectionField : section.getField()) {
            if (!Utilities.stringIsBlank(sectionField.getRuleScript()) || !Utilities.stringIsBlank(sectionField.getCalculationFormula())) {
                rebuildScripts = true;
                break;
            }
        }

        // Check if fields are connected to any other field's rule script or calc. formula
        if (!rebuildScripts) {
            // Only the parent section key is checked here, not the keys of the individual fields.
            if (mFieldsConnectedToRules.containsKey(section.getParentSectionKey())|| mFieldsConnectedToCalculations.containsKey(section.getParentSectionKey())) {
                rebuildScripts = true;
            }
        }

        // Re-process all scripts to reflect new formula and data
        if (rebuildScripts) {
            buildCalcVariables();
            buildRuleScripts(true);
        }

        return rebuildScripts;
    }


    private void resetLookupRepeatingSection(LookupField lookupField, Section secton){
        if (lookupField != null) {
            ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();
            if (displayFields != null && displayFields.size() > 0) {
                // get related display fields
                ArrayList<String> resetFields = getFields(displayFields);
                // reset fields
                resetLookupFieldsRepeatingSection(resetFields, secton);
            }
        }
    }

    private void resetLookup(LookupField lookupField){
        if (lookupField != null) {
            ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();
            if (displayFields != null && displayFields.size() > 0) {
                // get related display fields
                ArrayList<String> resetFields = getFields(displayFields);
                // reset fields
                resetLookupFields(resetFields);
            }
        }
    }

    /**
     * Remote lookups need a network connection. When offline, only a non-cancelable alert is
     * shown, and remote lookups never set lookupsExecuted.
     */
    private void executeLookup(LookupField lookupField, boolean onlyProcessEmpty){
        if(lookupField.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookup(lookupField, onlyProcessEmpty);
            } else {
                // display error to user
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.cannot_retrieve_remote_lookup)
                        .setIcon(R.drawable.wifi_off_red)
                        .setCancelable(false)
                        .setMessage(R.string.remote_lookup_unavailable_offline_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> { /* nothing to do except dismiss */ })
                        .create();

                // Shows the alert only while the activity is not finishing.
                if(!isFinishing()){
                    alertDialog.show();
                }
            }
        } else {
            executeNormalLookup(lookupField, onlyProcessEmpty);
        }
    }

    /**
     * Sends a request only when at least one mapped key field's filtered value differs, ignoring
     * case, from the value last sent. The stored lookup value is updated before the request is
     * made, so calling again with unchanged values sends nothing, even if the earlier request
     * produced no result.
     */
    private void executeRemoteLookup (LookupField lookupField, boolean onlyProcessEmpty){
        boolean lookupHasData = false;
        if (lookupField.getRemoteFieldMappings() != null){
            // go through the values of RemoteFieldData objects and update these values to match the form values of the selected PK fields
            for (LookupRemoteFieldData lookupFieldData : lookupField.getRemoteFieldMappings()){
                Field pkField = mFields.get(lookupFieldData.getFieldKey());
                // getFilteredValue must not be null here. Because the comparison ignores case,
                // changing "ABC" to "abc" does not start a new request.
                if (pkField != null && !(pkField.getFilteredValue().equalsIgnoreCase(pkField.getLookupValue()))){
                    // update RemoteFieldMapping model
                    pkField.setLookupValue(pkField.getFilteredValue());
                    lookupFieldData.setValue(pkField.getFilteredValue());
                    lookupHasData = true;
                }
            }
        }

        // this will only run if the lookup mapping pk fields have data or if these fields have changed
        if (lookupHasData) {
            try{
                // get form id
                Form currentForm = GlobalState.getInstance().currentForm;
                // A null current form throws here. The catch below only logs it, and no request is
                // made.
                int formId = currentForm.getFormId();

                // execute asynchronous task to an api svc to get the data
                RemoteLookupTask remoteLookupTask = new RemoteLookupTask(lookupField, this, formId, onlyProcessEmpty, null);
                remoteLookupTask.execute();
            } catch (Exception e){
                Utilities.logException(e);
                Utilities.logRemote("FormActivity", String.format("executeRemoteLookup() : %s", e.getMessage()));
            }
        }
    }

    /**
     * Result keys are field keys without a section suffix. A non-blank appendedTag is concatenated
     * with no separator, so key K with tag T becomes KT. A null resultMap is ignored, and keys
     * with no matching field are skipped.
     */
    @Override
    public void onRemoteLookupComplete(Map<String, String> resultMap, LookupField lookupField, boolean onlyProcessEmpty, String appendedTag) {
        if(resultMap != null) {

            // this is to get around the problem of not being able to update the map values while looping through the map
            ArrayList<String> arrayList = new ArrayList<>(resultMap.keySet());

            // process field result mappings
            for(String returnFieldName : arrayList){
                String fieldKey;
                // if appended is blank there is no repeating section
                if(Utilities.stringIsBlank((appendedTag))){
                    fieldKey = returnFieldName;
                } else {    // this field is in a repeating section so append the appended tag
                    fieldKey = String.format("%s%s", returnFieldName, appendedTag);
                }

                Field field = mFields.get(fieldKey);
                if(field != null){        // precaution against a null field object
                    processLookupResult(lookupField, field, fieldKey, resultMap.get(returnFieldName), onlyProcessEmpty);
                }
            }
        }

    }

    private void executeLookupRepeatingSection(LookupField lookupField, Section secton, boolean onlyProcessEmpty){
        if(lookupField.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookupField, secton, onlyProcessEmpty);
            } else {
                // display error to user
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.cannot_retrieve_remote_lookup)
                        .setIcon(R.drawable.wifi_off_red)
                        .setCancelable(false)
                        .setMessage(R.string.remote_lookup_unavailable_offline_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> { /* nothing to do except dismiss */ })
                        .create();

                if(!isFinishing()){
                    alertDialog.show();
                }
            }
        } else {
            executeNormalLookupRepeatingSection(lookupField, secton, onlyProcessEmpty);
        }
    }

    /**
     * Key fields inside the section are read under their section-suffixed keys. Values are written
     * onto the mapping objects of the LookupField itself, and the same LookupField is passed for
     * every repeating section it runs in.
     */
    private void executeRemoteLookupRepeatingSection(LookupField lookupField, Section section, boolean onlyProcessEmpty){

        // Get current value of this remote field mapping and see if it is different
        boolean lookupHasData = false;
        if (lookupField.getRemoteFieldMappings() != null){
            // go through the values of RemoteFieldData objects and update these values to match the form values of the selected PK fields
            for (LookupRemoteFieldData lookupFieldData : lookupField.getRemoteFieldMappings()){
                String updatedFieldKey = getRepeatingSectionField(lookupFieldData.getFieldKey(), section);

                if(!Utilities.stringIsBlank(updatedFieldKey)){
                    Field pkField = mFields.get(updatedFieldKey);
                    if (pkField != null && !(pkField.getFilteredValue().equalsIgnoreCase(pkField.getLookupValue()))){
                        // update RemoteFieldMapping model
                        pkField.setLookupValue(pkField.getFilteredValue());
                        lookupFieldData.setValue((pkField.getFilteredValue()));
                        lookupHasData = true;
                    }
                }
            }
        }

        // this will only run if the lookup mapping pk fields have data
        if (lookupHasData) {
            try{
                // get form id
                Form currentForm = GlobalState.getInstance().currentForm;
                int formId = currentForm.getFormId();

                // execute asynchronous task to an api svc to get the data
                RemoteLookupTask remoteLookupTask = new RemoteLookupTask(lookupField, this, formId, onlyProcessEmpty, section.getAppended());
                remoteLookupTask.execute();
            } catch (Exception e){
                Utilities.logException(e);
                Utilities.logRemote("FormActivity", String.format("executeRemoteLookup() : %s", e.getMessage()));
            }
        }
    }


    /**
     * Needs at least one search mapping and one display mapping. In triggered mode
     * (onlyProcessEmpty false), an empty search or a query with no match clears all display
     * fields. Cascaded mode leaves them as they are.
     */
    private void executeNormalLookup(LookupField lookupField, boolean onlyProcessEmpty){

        if (lookupField == null) {
            return;
        }

        ArrayList<LookupFieldData> searchFields = lookupField.getSearchMappings();

        ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();
        if (searchFields == null || searchFields.size() <= 0 || displayFields == null || displayFields.size() <= 0) {
            return;
        }

        // get related display fields
        ArrayList<String> relatedDisplayFields = getFields(displayFields);
        ArrayList<String> relatedSearchFields = getFields(searchFields);

        // get related display columns
        ArrayList<String> relatedDisplayColumns = getColumns(displayFields);
        ArrayList<String> relatedSearchColumns= getColumns(searchFields);

        // get search data
        ArrayList<String> searchData = getSearchData(relatedSearchFields);

        if (searchData.size() > 0) {
            // Set before the result is checked, so calculations and rules still run when the query
            // matches nothing.
            lookupsExecuted = true;
            DBAdapter dbAdapter = new DBAdapter(FormActivity.this);
            HashMap<String, String> lookupResult = dbAdapter.getLookupData(lookupField.getLookupListId(), relatedSearchColumns, relatedDisplayColumns, searchData, relatedDisplayFields);
            if (lookupResult != null && lookupResult.size() > 0) {
                // process field result mappings
                for (String fieldName : relatedDisplayFields) {
                    // Fields missing from mFields arrive as null and are ignored by
                    // processLookupResult.
                    processLookupResult(lookupField, mFields.get(fieldName), fieldName, lookupResult.get(fieldName), onlyProcessEmpty);
                }
            } else {
                // nothing found in lookup
                if (!onlyProcessEmpty) {
                    resetLookupFields(relatedDisplayFields);
                }
            }
        } else {
            if (!onlyProcessEmpty) {
                resetLookupFields(relatedDisplayFields);
            }
        }

        // Update list fields connected to lookup fields via field filter key (only if we are doing triggered lookups insetad of cascaded ones)
        if (!onlyProcessEmpty) {
            // reset connected fields
            LinkedHashMap<String, Field> formListpickerFields = FormUtils.getListTypeFields(mFields);
            for (Map.Entry<String, Field> entry : formListpickerFields.entrySet()) {

                if (entry != null && entry.getValue() != null &&
                        !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) && relatedDisplayFields.contains(entry.getValue().getFieldFilterKey())) {
                    entry.getValue().setValue(null); //remove value
                    FieldRefreshListener refreshField = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());
                    if (refreshField != null) {
                        refreshField.render(entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * appendedFieldName carries the looked-up value that is written into the field. A null field
     * is ignored.
     */
    private void processLookupResult(LookupField lookupField, Field field, String fieldKey, String appendedFieldName, boolean onlyProcessEmpty) {
        if(field != null) {
            // In cascaded mode a field that already has a value is left untouched.
            if (onlyProcessEmpty && !Utilities.stringIsBlank(field.getFilteredValue())) {
                return;
            }
            // List-picker types take the value converted through convertListValueToDataSource,
            // using their current filtered value. All other types take the raw string, which may
            // be null when the result lacks the key.
            if (!field.getFieldType().equals(FieldType.LIST_PICKER) && !field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                field.setValue(appendedFieldName);
                setTimeStampGeoLocation(field);
            } else {
                field.setValue(Field.convertListValueToDataSource(field, appendedFieldName, field.getFilteredValue()));
                setTimeStampGeoLocation(field);
            }
            // update control
            if (mFormFieldViews.get(fieldKey) != null) {
                FieldRefreshListener refreshField = (FieldRefreshListener) mFormFieldViews.get(fieldKey);
                refreshField.render(field);
                // process any rules connected to these fields
                performNonLookupRules(fieldKey, field);
            }
            // look for lookup mappings which have this returning field as part of the searching key
            LookupField stackedLookupFieldMapping = resultInAnotherLookup(lookupField, field.getFieldKey());
            if (stackedLookupFieldMapping != null) {
                // found another lookup mapping, re-run stacked mapping
                performLookups(field.getFieldKey());
            }
        }
    }


    /**
     * Clears each field under its section-suffixed key. List-picker types are set to null and
     * other types to an empty string.
     */
    private void resetLookupFieldsRepeatingSection(ArrayList<String> resetFields, Section secton) {
        // for each field in fields to reset, check if value in field

        for (String field : resetFields) {
            String updatedField= String.format("%s%s", field, secton.getAppended());

            Field f = mFields.get(updatedField);
            if (f != null) {
                // reset field
                if (!f.getFieldType().equals(FieldType.LIST_PICKER) && !f.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !f.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    f.setValue("");
                } else {
                    f.setValue(null);
                }
                // update control
                if (mFormFieldViews.get(field) != null) {
                    FieldRefreshListener refreshField = (FieldRefreshListener) mFormFieldViews.get(updatedField);
                    refreshField.render(f);
                    // process any rules connected to these fields
                    performNonLookupRules(updatedField, f);
                }
            }
        }
    }

    /**
     * List-picker types are cleared to null and other types to an empty string.
     */
    private void resetLookupFields(ArrayList<String> resetFields) {
        // for each field in fields to reset, check if value in field
        for (String field : resetFields) {
            Field f = mFields.get(field);
            if (f != null) {
                // reset field
                if (!f.getFieldType().equals(FieldType.LIST_PICKER) && !f.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !f.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    f.setValue("");
                } else {
                    f.setValue(null);
                }
                // update control
                if (mFormFieldViews.get(field) != null) {
                    FieldRefreshListener refreshField = (FieldRefreshListener) mFormFieldViews.get(field);
                    refreshField.render(f);
                    // process any rules connected to these fields
                    performNonLookupRules(field, f);
                }
            }
        }
    }

    /**
     * Search fields that belong to this section are read under section-suffixed keys. Display
     * fields outside the section, for example in a parent section, keep their plain keys. Unlike
     * executeNormalLookup, an empty search or a query with no match leaves the display fields
     * unchanged.
     */
    private void executeNormalLookupRepeatingSection(LookupField lookupField, Section section, boolean onlyProcessEmpty) {
        if (lookupField == null) {
            return;
        }

        ArrayList<LookupFieldData> searchFields = lookupField.getSearchMappings();
        ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();

        if (searchFields == null || searchFields.size() <= 0 || displayFields == null || displayFields.size() <= 0) {
            return;
        }

        // get related display fields
        ArrayList<String> relatedDisplayFields = getFields(displayFields);
        ArrayList<String> relatedSearchFields = getRepeatingSectionFields(searchFields, section);

        // get related display columns
        ArrayList<String> relatedDisplayColumns = getColumns(displayFields);
        ArrayList<String> relatedSearchColumns= getColumns(searchFields);

        // get search data
        ArrayList< String> searchData = getSearchData(relatedSearchFields);

        if (searchData.size() > 0) {
            lookupsExecuted = true;
            DBAdapter dbAdapter = new DBAdapter(this);
            HashMap<String, String> lookupResult = dbAdapter.getLookupData(lookupField.getLookupListId(), relatedSearchColumns, relatedDisplayColumns, searchData, relatedDisplayFields);
            if (lookupResult != null && lookupResult.size() > 0) {
                // process field result mappings
                for (String fieldName : relatedDisplayFields) {
                    String appendedField = String.format("%s%s", fieldName, section.getAppended());

                    // The field may not be part of the current section - maybe it is part of a parent section.
                    if(!section.fieldInSection(fieldName)){
                        appendedField = fieldName;
                    }

                    Field field = mFields.get(appendedField);

                    if(field != null) {     // precaution against a null field object
                        processLookupResult(lookupField, field, appendedField, lookupResult.get(fieldName), onlyProcessEmpty);
                    }
                }
            }
        }

        // Update list fields connected to lookup fields via field filter key (only if we are doing triggered lookups insetad of cascaded ones)
        if (!onlyProcessEmpty) {

            // get the appended values of the relatedDisplayFields
            List<String> appendedDisplayFields = new ArrayList<>();
            for(String relatedDisplayField : relatedDisplayFields){
                // Filter keys are matched against the section-suffixed display keys.
                appendedDisplayFields.add(String.format("%s%s", relatedDisplayField, section.getAppended()));
            }

            // reset connected fields
            LinkedHashMap<String, Field> formListpickerFields = FormUtils.getListTypeFields(mFields);
            for (Map.Entry<String, Field> entry : formListpickerFields.entrySet()) {

                if (entry != null && entry.getValue() != null &&
                        !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) && appendedDisplayFields.contains(entry.getValue().getFieldFilterKey())) {
                    entry.getValue().setValue(null); //remove value
                    FieldRefreshListener refreshField = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());
                    if (refreshField != null) {
                        refreshField.render(entry.getValue());
                    }
                }
            }
        }
    }


    /**
     * Re-renders every field whose filter refers to fieldName, passing the changed field's
     * filtered value, or null when changedField is null. Each such field must have a view in
     * mFormFieldViews that implements FieldRefreshFilterListener.
     */
    private void performNonLookupRules(String fieldName, Field changedField) {
        ArrayList<Field> connectedFields;

        connectedFields = getReferencedFilterFields(fieldName);

        for (Field f : connectedFields) {
            FieldRefreshFilterListener refreshField = (FieldRefreshFilterListener) mFormFieldViews.get(f.getFieldKey());
            String fieldFilterKey = null;
            if (changedField != null) {
                fieldFilterKey = changedField.getFilteredValue();
            }
            refreshField.render(f, fieldFilterKey);
        }
    }

    /**
     * Returns the first repeatable section holding a search field, so the order of the mappings
     * decides which section is used.
     */
    private Section anyRepeatingSection(ArrayList<LookupFieldData> fields) {
        if (fields != null) {
            Form currentForm = GlobalState.getInstance().currentForm;
            for (LookupFieldData field : fields) {
                Section tempSection = currentForm.getFieldSection(field.getFieldKey());
                if (tempSection != null && tempSection.isRepeatable()) {
                    return tempSection;
                }
            }
        }
        return null;
    }

    /*
    * Returns the first repeatable section that holds one of the fields of the remote lookup mappings, or null if there is none.
    */
    private Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> fields) {
        if (fields != null) {
            Form currentForm = GlobalState.getInstance().currentForm;
            for (LookupRemoteFieldData field : fields) {
                Section tempSection = currentForm.getFieldSection(field.getFieldKey());
                if (tempSection != null && tempSection.isRepeatable()) {
                    return tempSection;
                }
            }
        }
        return null;
    }

    /*
    * This function will look through all of the lookups of the current form.  If the field being searched for is part of any other lookup then that lookup is returned.
    */
    private LookupField resultInAnotherLookup(LookupField currentLookupField, String fieldKey) {
        Form currentForm = GlobalState.getInstance().currentForm;
        ArrayList<LookupField> lookupFields = currentForm.getLookupMappings();
        if (fieldKey != null && lookupFields != null && lookupFields.size() > 0) {
            for (LookupField lookupField : lookupFields) {
                // Compared by reference, so only the exact lookup just processed is skipped.
                if (lookupField != currentLookupField && LookupField.isFieldInLookup(lookupField, fieldKey)) { // skip the lookup field just processed
                    return lookupField;
                }
            }
        }
        return null;
    }

    /**
     * A non-null fieldKey runs triggered lookups: only lookups that use that field run, and
     * display fields are cleared when the field is empty. A null fieldKey runs a cascade over
     * every lookup that fills only empty fields. Returns true only when a local lookup query ran.
     * A null current form forces logout and returns false.
     */
    private boolean performLookups(String fieldKey) {
        Form currentForm = GlobalState.getInstance().currentForm;
        if (currentForm == null) {
            forceInvalidSessionLogout();
            return false;
        }

        lookupsExecuted = false;
        ArrayList<LookupField> lookupFields = currentForm.getLookupMappings();

        if (fieldKey != null && lookupFields != null && lookupFields.size() > 0) {
            for (LookupField lookupField : lookupFields) {
                if (LookupField.isFieldInLookup(lookupField, fieldKey) && !isInvalidLookup(lookupField, lookupFields, currentForm.getFormId())) {
                    Field field = mFields.get(fieldKey);

                    Section tempSection = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                    if (tempSection != null && tempSection.isRepeatable()) {
                        // trigger a repeating lookup
                        if (field != null && (field.getValue() == null || (field.getValue() instanceof List && Utilities.stringOrListIsEmpty(field.getValue())))) {
                            // reset repeating lookup if the field value is empty
                            resetLookupRepeatingSection(lookupField, tempSection);
                        } else {
                            // this will be a triggered lookup
                            executeLookupRepeatingSection(lookupField, tempSection, false);
                        }
                    } else {
                        // A field key missing from mFields falls through to running the lookup.
                        if (field != null && Utilities.stringIsBlank(field.getFilteredValue())) {
                            // reset lookup; field value is blank
                            resetLookup(lookupField);
                        } else {
                            // this will be a triggered lookup
                            executeLookup(lookupField, false);     // false = load data even if a field already has a value

                        }
                    }
                }
            }
        } else if (lookupFields != null && fieldKey == null) {
            for (LookupField lookupField : lookupFields) {
                // A cascaded lookup is being triggered here.  If the current lookup field mapping is processed in a repeating section, then all of the stacked lookup field mappings in the repeating section should be processed as well.
                if (!isInvalidLookup(lookupField, lookupFields, currentForm.getFormId())) {
                    Section tempSection;

                    // Remote lookups find their repeating section through their remote mappings,
                    // and local ones through their search mappings.
                    if(lookupField.isRemote() == true) {
                        tempSection = anyRemoteRepeatingSection(lookupField.getRemoteFieldMappings());
                    } else {
                        tempSection = anyRepeatingSection(lookupField.getSearchMappings());
                    }


                    if (tempSection != null && tempSection.isRepeatable()) {
                        executeLookupRepeatingSection(lookupField, tempSection, true);
                        // run all the lookups associated with inner repeating sections
                        if(tempSection.getRepeatingSections() != null && tempSection.getRepeatingSections().size() > 0){
                            for(Section repeatingSection : tempSection.getRepeatingSections()){
                                executeLookupRepeatingSection(lookupField, repeatingSection, true);
                            }
                        }
                    } else {
                        executeLookup(lookupField, true);     // true = only load data for fields that are empty
                    }
                }
            }
        }

        // After a local query, calculations run first, then field rules, then triggers, then form
        // rules. Reordering these changes which values the later steps see.
        if (lookupsExecuted) {
            performCalculations(null);
            performAllRules(null);

            Log.i("RULES","**** PERFORM LOOKUPS ****");
            ruleUtility.performAllTriggers(mEnableTriggers);
            performFormRules();

        }
        return lookupsExecuted;
    }

    /**
     * Any conflicting pair blocks this lookup on every call. The alert and the log entry appear
     * only once per activity instance, while the activity is alive.
     */
    private boolean isInvalidLookup(LookupField lookupField, List<LookupField> lookupFields, int formId) {
        // check for lookup conflicts - if any are found, then dont let this lookup execute
        Set<StringPair> conflictMap = LookupMappingCommon.ConflictingMappingsExist(lookupField, lookupFields);

        if (!conflictMap.isEmpty()) {
            StringBuilder conflictMapStringListBuilder = new StringBuilder();
            StringBuilder alertMessage = new StringBuilder();

            alertMessage.append(getString(R.string.lookup_mapping_conflicts));

            for (StringPair pair : conflictMap) {
                // Each conflicting pair is shown quoted on its own line under the message.
                alertMessage.append("\n'").append(pair.firstItem).append("' & '").append(pair.secondItem).append("'");
                conflictMapStringListBuilder.append(pair.firstItem).append("-").append(pair.secondItem).append(" ");
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.warning)
                    .setTitle(getString(R.string.lookup_mapping_conflicts_title))
                    .setMessage(alertMessage)
                    .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    })
                    .create();

            if (!mHaveShownInvalidLookupMappingsAlert && !isFinishing() && !isDestroyed()) {
                Utilities.logInfo("FormActivity", String.format("processLookupResult: Lookup Mapping Conflicts Detected, FormId: %s; Conflicting mapping pairs: %s", formId, conflictMapStringListBuilder));
                alertDialog.show();
                mHaveShownInvalidLookupMappingsAlert = true;
            }

            return true;
        }

        return false;
    }

    /*
     * Returns the field key with the appended section tag.   Will return the field key as is if the field is not in the section.
     */
    private String getRepeatingSectionField(String fieldKey, Section section) {
        if(section.fieldInSection(fieldKey)){
            return String.format("%s%s", fieldKey, section.getAppended());
        }

        return fieldKey;
    }

    /*
    * Returns a list of field keys with the appended section tag.   If any of the existing field keys are not in the section then the field key should be returned as is.
    */
    private ArrayList<String> getRepeatingSectionFields(ArrayList<LookupFieldData> fields, Section section){
        ArrayList<String> updatedFields = new ArrayList<>();

        for(LookupFieldData fieldData : fields){
            if(section.fieldInSection(fieldData.getFieldKey())){
                // Concatenated with no separator: key A with tag T gives AT.
                updatedFields.add(fieldData.getFieldKey() + section.getAppended());
            } else {
                updatedFields.add(fieldData.getFieldKey());
            }
        }

        return updatedFields;
    }

    /*
     * This function will retrieve a list of all of the field keys from the lookup mappings list for a specific lookup.
     */
    private ArrayList<String> getFields(ArrayList<LookupFieldData> source){
        ArrayList<String> results = new ArrayList<>();

        for(LookupFieldData d : source){
            results.add(d.getFieldKey());
        }

        return results;
    }

    /*
     * This function will retrieve a list of all of the column names from the lookup mappings list for a specific lookup.
     */
    private ArrayList<String> getColumns(ArrayList<LookupFieldData> source) {
        ArrayList<String> results = new ArrayList<>();

        for(LookupFieldData d : source){
            // Columns keep mapping order, so index i matches index i of getFields for the same
            // list.
            results.add(d.getColumnName());
        }

        return results;
    }
}
