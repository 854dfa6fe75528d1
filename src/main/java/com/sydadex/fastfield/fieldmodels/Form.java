/*
 * Holds one form definition together with the values entered into it and its submission state. The
 * JSON constructor fills the metadata and builds the page tree. It then adds stage, variable, rule
 * and current-user fields to the first page. Most other methods walk pages, then sections, then
 * fields, with repeating section copies and subform pickers as side branches; they find or set
 * fields, build dependency maps between fields, rules, variables and calculations, and collect,
 * clear or locate media files. formValuesToJSONObject builds the submission payload from the
 * per-section writer, saveSubFormData, alerts, summary sections and workflow stages, while
 * formToJSonString serialises the whole object with Gson. Shared state goes through GlobalState:
 * the constructor writes the sub-form flag and the location flag, and subform lookups read the
 * current subform index.
 */
package com.sydadex.fastfield.fieldmodels;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert results are read and written through getAlertResults and setAlertResults, which this class
 * does not declare, so they come from CommonForm or one of its supertypes; the FormsListItem
 * overrides below are plain field getters, except getCreatedAt.
 */
public class Form extends CommonForm implements FormsListItem {

    private static final String TAG = "Form";
    public static final int NOT_BY_POSITION = -1;

    /**
     * Defaults to 0, and formValuesToJSONObject writes "sequenceNumber" only when the value is not
     * 0. This means a stored 0 and a missing value look the same in the payload.
     */
    private int sequenceNumber = 0;
    private String userName;
    private int userId;
    private String formName;
    private String reportTemplatePdf;
    private int formId;
    private String mediaUploadEndpoint;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Read from the "version" key by the JSON constructor and sent in the submission as
     * "formVersion".
     */
    private int version;

    public boolean getDeleteOnSubmission() {
        return deleteOnSubmission;
    }

    public void setDeleteOnSubmission(boolean deleteOnSubmission) {
        this.deleteOnSubmission = deleteOnSubmission;
    }

    private boolean deleteOnSubmission;

    public boolean getAllowFormSubmissionsWithErrors() {
        return allowFormSubmissionsWithErrors;
    }

    public void setAllowFormSubmissionsWithErrors(boolean allowFormSubmissionsWithErrors) {
        this.allowFormSubmissionsWithErrors = allowFormSubmissionsWithErrors;
    }

    private boolean allowFormSubmissionsWithErrors;

    public String getDisplayReferenceMask() {
        return displayReferenceMask;
    }

    public void setDisplayReferenceMask(String displayReferenceMask) {
        this.displayReferenceMask = displayReferenceMask;
    }

    /**
     * Template text whose $fieldKey$ placeholders renderFormDisplayMask fills in. For example,
     * "Job $job_no$" with job_no set to 42 renders as "Job 42".
     */
    private String displayReferenceMask;

    public boolean getEnablePDFVisualValidation() {
        return enablePDFVisualValidation;
    }

    public void setEnablePDFVisualValidation(boolean enablePDFVisualValidation) {
        this.enablePDFVisualValidation = enablePDFVisualValidation;
    }

    private boolean enablePDFVisualValidation;
    private String submitEndpoint;
    /**
     * Root of the page, section and field tree that nearly every method here walks. Both
     * constructors start it as an empty list, and the JSON constructor fills it from the "page"
     * array.
     */
    private ArrayList<Page> page;
    private boolean isValid;
    /**
     * Also names this form's media folder under internal storage: see mediaDirectory() and the
     * directory the JSON constructor creates.
     */
    private String submissionId;

    @Override
    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    private String updatedAt;
    private String formDef;
    private String formThumbnail;
    private String emailRecipientsOnSubmit;

    private int dispatchId;
    private String referenceId;
    private String dispatchMessage;
    private String dispatchTitle;
    private String displayMaskValue;
    private String creationTimeStamp;
    private String endFormTimeStamp;
    private String submissionTimeStamp;
    private boolean preview;
    /**
     * Parsed from JSON and copied into GlobalState. nullFields and makeSubformReadOnly read the
     * global copy, not this field, and formToJSonString sets this field to true before
     * serialising.
     */
    private boolean newSubForms;
    private String tokenId;
    private String dueDate;
    private String formGuid;
    private Priority priority;
    private String project;
    private String workflowStatus;
    private String formStatus;
    /**
     * Stays null unless the JSON has "workflowData". When it is set, the submission gets a
     * "workflowData" object.
     */
    private Workflow workflowData;
    private ArrayList<LookupField> lookupMappings;
    /**
     * Stays null when the JSON has no "variables" array, which is why every dependency method
     * checks it for null before looping.
     */
    private ArrayList<Variable> variables;
    /**
     * Stays null when the JSON has no "rules" array. formRulesConnectedToRules and
     * fieldsConnectedToFormRules then skip their rule pass.
     */
    private ArrayList<FormRule> rules;
    /**
     * Created on first use by addTask, so it stays null for a form with no tasks. Readers such as
     * getTask and getTaskCountForField check for null first.
     */
    private List<Task> tasks;
    private List<DispatchAttachment> dispatchAttachments;
    /**
     * Starts as an empty string rather than null, so callers can compare it without a null check
     * until setDispatchStatus passes null.
     */
    private String dispatchStatus = "";
    private Location location;
    /**
     * Marked transient, so the Gson serialisation in formToJSonString leaves it out. Its value
     * lasts only for the life of this object.
     */
    private transient long size;
    /**
     * A boxed Boolean set to false at start, and formValuesToJSONObject adds "resubmit": true only
     * when it holds true.
     */
    private Boolean resubmit = false;
    /**
     * Filled the first time formValuesToJSONObject runs without one and then kept, so later
     * payloads reuse the same device snapshot.
     */
    private DeviceInfo deviceInfo;
    private Set<String> formStatusOverrides = null;
    private boolean isGroupDispatch;
    private String userGroupUniqueId;

    /**
     * Leaves lookupMappings, variables, rules and tasks null. Only the page list exists, so the
     * tree walks work on an empty form.
     */
    public Form(){
        page = new ArrayList<>();
    }

    /**
     * Parses a form from JSON. Missing keys take the opt* defaults of "", 0 or false. An exception
     * that is not caught by one of the inner blocks stops the parse, and the object keeps whatever
     * was set up to that point.
     */
    public Form(final JSONObject json){
        try{

            // Runs for every parsed form. It clears the global location flag and stamps the form
            // with the user currently held in GlobalState, not with any user named in the JSON.
            GlobalState.getInstance().setNeedsLocation(false);
            setUserName(GlobalState.getInstance().getCurrentUserName());
            setUserId(GlobalState.getInstance().getCurrentUserId());

            // optString, optInt and optBoolean return "", 0 and false for an absent key, so a
            // sparse JSON still yields non-null strings here.
            formName = json.optString("formName");
            reportTemplatePdf = json.optString("reportTemplatePdf");
            formId = json.optInt("formId");
            mediaUploadEndpoint = json.optString("mediaUploadEndpoint");
            version = json.optInt("version");
            deleteOnSubmission = json.optBoolean("deleteOnSubmission");
            allowFormSubmissionsWithErrors = json.optBoolean("allowFormSubmissionsWithErrors");
            displayReferenceMask = json.optString("displayReferenceMask");
            enablePDFVisualValidation = json.optBoolean("enablePDFVisualValidation");
            submitEndpoint = json.optString("submitEndpoint");
            submissionId = json.optString("submissionId");
            updatedAt = json.optString("updatedAt");
            formDef = json.optString("formDef");
            formThumbnail = json.optString("formThumbnailFileName");
            emailRecipientsOnSubmit = json.optString("emailRecipientsOnSubmit");

            sequenceNumber = json.optInt("sequenceNumber");
            dispatchId = json.optInt("dispatchId");
            referenceId = json.optString("referenceId");
            dispatchMessage = json.optString("dispatchMessage");
            dispatchTitle = json.optString("dispatchTitle");
            displayMaskValue = json.optString("displayMaskValue");
            creationTimeStamp = json.optString("creationTimeStamp");
            endFormTimeStamp = json.optString("endFormTimeStamp");
            submissionTimeStamp = json.optString("submissionTimeStamp");
            preview = json.optBoolean("preview");
            newSubForms = json.optBoolean("newSubForms");
            // Copied into GlobalState so that nullFields and makeSubformReadOnly, which read the
            // global flag, follow the form parsed most recently.
            GlobalState.getInstance().setNewSubForms(newSubForms);
            tokenId = json.optString("tokenId");
            dueDate = json.optString("dueDate");
            formGuid = json.optString("formGuid");
            // Priority.get receives an empty string when "priority" is absent.
            priority = Priority.get(json.optString("priority"));
            project = json.optString("project");
            workflowStatus = json.optString("workflowStatus");
            formStatus = json.optString("formStatus");
            isGroupDispatch = json.optBoolean("isGroupDispatch");
            userGroupUniqueId = json.optString("userGroupUniqueId");

            // has() is checked first because getJSONObject throws on a missing key. A "location"
            // that is present but not an object still throws to the outer catch, and that skips
            // everything below, including creating the page list.
            if (json.has("location")) {
                location = new Location(json.getJSONObject("location"));
            }

            // Pages must be parsed before the workflow, variable and rule blocks, because those
            // call getField and getPage().get(0). Entries of the array that are not objects are
            // skipped silently.
            page = new ArrayList<>();
            JSONArray jsonArray = json.optJSONArray("page");
            if (jsonArray != null){
                int jsonArrayLen = jsonArray.length();
                for (int i = 0; i < jsonArrayLen; i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    if (jsonItem != null)
                        page.add(new Page(jsonItem));
                }
            }
            // Unlike variables and rules, this list always exists once this line runs, even when
            // the JSON has no "lookupMappings" array, so hasLookups then returns false.
            lookupMappings = new ArrayList<>();
            jsonArray = json.optJSONArray("lookupMappings");
            if (jsonArray != null){
                int jsonArrayLen = jsonArray.length();
                for (int i = 0; i < jsonArrayLen; i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    if (jsonItem != null)
                        lookupMappings.add(new LookupField(jsonItem));
                }
            }

            // Each optional block has its own try, so one malformed block is logged with the full
            // JSON and dropped while the blocks after it still load.
            try {
                if (json.has("workflowData")) {
                    workflowData = new Workflow(json.getJSONObject("workflowData"));
                    // A stage field goes on the first page only when the stage is non-blank and
                    // getField, which ignores case, finds no "stage_var" field. With zero pages,
                    // get(0) throws and this block's catch logs it.
                    if (!Utilities.stringIsBlank(workflowData.getStage())) {
                        if (getField("stage_var") == null) {
                            getPage().get(0).setStageField(workflowData.getStage());
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, "Constructor - Error loading json for WorkflowData : JSON = " + json + ", Exception = " + ex.getMessage());
            }

            try {
                // The list is created only when "variables" is an array. Every parsed variable is
                // then registered on the first page through setVariableField with its name and
                // data type, after the whole array has been read.
                if (json.optJSONArray("variables") != null) {
                    variables = new ArrayList<>();
                    jsonArray = json.optJSONArray("variables");
                    if (jsonArray != null) {
                        int jsonArrayLen = jsonArray.length();
                        for (int i = 0; i < jsonArrayLen; i++) {
                            JSONObject jsonItem = jsonArray.optJSONObject(i);
                            if (jsonItem != null)
                                variables.add(new Variable(jsonItem));
                        }
                    }

                    for (Variable v : variables) {
                        getPage().get(0).setVariableField(v.getName(), v.getDataType());
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, "Constructor - Error loading json for Variables : JSON = " + json + ", Exception = " + ex.getMessage());
            }

            try {
                // Same pattern as variables. Rules load only when "rules" is an array, and each
                // rule's name is registered on the first page through setFormRuleField once all
                // rules are parsed.
                if (json.optJSONArray("rules") != null) {
                    rules = new ArrayList<>();
                    jsonArray = json.optJSONArray("rules");
                    if (jsonArray != null) {
                        int jsonArrayLen = jsonArray.length();
                        for (int i = 0; i < jsonArrayLen; i++) {
                            JSONObject jsonItem = jsonArray.optJSONObject(i);
                            if (jsonItem != null)
                                rules.add(new FormRule(jsonItem));
                        }
                    }
                    for (FormRule r : rules) {
                        getPage().get(0).setFormRuleField(r.getName());
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for FormRule: JSON = %s, Exception = %s", json, ex.getMessage()));
            }

            try {
                if (json.optJSONArray("alerts") != null) {
                    // The alert list is replaced with a fresh list only when "alerts" is present.
                    // Otherwise the alert results inherited from the superclass are left as they
                    // were.
                    this.setAlertResults(new ArrayList<>());
                    jsonArray = json.optJSONArray("alerts");
                    if (jsonArray != null) {
                        int jsonArrayLen = jsonArray.length();
                        for (int i = 0; i < jsonArrayLen; i++) {
                            JSONObject jsonItem = jsonArray.optJSONObject(i);
                            if (jsonItem != null)
                                getAlertResults().add(new Alert(jsonItem));
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for alerts: JSON = %s, Exception = %s", json, ex.getMessage()));
            }

            try {
                // Tasks are added through addTask, which creates the list lazily. An empty "tasks"
                // array therefore leaves tasks null.
                if (json.optJSONArray("tasks") != null) {
                    JSONArray arr = json.optJSONArray("tasks");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.optJSONObject(i);
                        if (jo != null) {
                            addTask(new Task(jo));
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for tasks: JSON = %s, Exception = %s", json, ex.getMessage()));
            }

            try {
                JSONArray arr = null;
                // "reservedAttachedFormFields" takes precedence. "dispatchAttachments" is read
                // only when the first key is missing or not an array, so when both exist only the
                // first is loaded.
                if (json.optJSONArray("reservedAttachedFormFields") != null) {
                    arr = json.optJSONArray("reservedAttachedFormFields");
                } else if (json.optJSONArray("dispatchAttachments") != null) {
                    arr = json.optJSONArray("dispatchAttachments");
                }
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.optJSONObject(i);
                        if (jo != null) {
                            addDispatchAttachment(new DispatchAttachment(jo));
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for reservedAttachedFormFields: JSON: %s, Exception: %s", json, ex.getMessage()));
            }

            // Because getField ignores case, an existing field keyed "current_user_var" in any
            // casing stops a second one from being added. The size check guards the get(0) below
            // against a form with no pages.
            if (getField("CURRENT_USER_VAR") == null) {
                if (getPage() != null && getPage().size() > 0) {
                    getPage().get(0).setCurrentUserField(GlobalState.getInstance().getCurrentUserName());
                }
            }

            isValid = json.optBoolean("isValid");
            // Builds the same folder as mediaDirectory(). When "submissionId" is missing it is "",
            // so the path is "<storage>/" and the storage root itself is used. The result of
            // mkdirs is not checked.
            String path = String.format("%s/%s", Utilities.getInternalStorageDirectory(), getSubmissionId());
            File directory = new File(path);
            if (!directory.exists())
                directory.mkdirs();
        }catch(Exception e){
            Utilities.logException(e);
            Utilities.logError(TAG, "Form (JSONObject json), Error parsing JSon : FormName = " + (getFormName() != null ? getFormName() : "null"));
        }
    }

    /**
     * Collects every field of the page sections and their repeating copies, keyed by field key in
     * walk order. Subform contents are not included. A repeated key keeps its first position in
     * the LinkedHashMap but ends up holding the last Field with that key.
     */
    public LinkedHashMap<String, Field> getFieldMap() {
        LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field f : s.getField()) {
                    fieldMap.put(f.getFieldKey(), f);
                }
                // Repeating copies are added right after their base section's fields, so their
                // keys, usually suffixed, sit next to the base keys in iteration order.
                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field f : rs.getField()) {
                            fieldMap.put(f.getFieldKey(), f);
                        }
                    }
                }
            }
        }

        return fieldMap;
    }

    /**
     * Same walk as getFieldMap but keyed by section key. Repeating copies come right after their
     * base section, and a later section with an equal key replaces the earlier one's value.
     */
    public LinkedHashMap<String, Section> getSectionMap() {
        LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                sectionMap.put(s.getSectionKey(), s);
                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        sectionMap.put(rs.getSectionKey(), rs);
                    }
                }
            }
        }

        return sectionMap;
    }

    /**
     * Takes a map built once by getFieldMap, so a caller changing many fields avoids walking the
     * tree each time. The map holds the form's own Field objects, so the change lands in the form.
     * An unknown key does nothing.
     */
    public void setFieldHiddenState(final String fieldKey, final Boolean isHidden, final LinkedHashMap<String, Field> fieldMap) {
        Field field = fieldMap.get(fieldKey);
        if (field != null) {
            field.setHidden(isHidden);
            Utilities.logInfo(TAG + ":setFieldHiddenState", "field hidden state changed: " + fieldKey);
        }
    }

    /**
     * Same lookup as setFieldHiddenState: a key missing from the map leaves the form unchanged,
     * and only a hit is logged.
     */
    public void setFieldRequiredState(final String fieldKey, final Boolean isRequired, final LinkedHashMap<String, Field> fieldMap) {
        Field field = fieldMap.get(fieldKey);
        if (field != null) {
            field.setRequired(isRequired);
            Utilities.logInfo(TAG + ":setFieldRequiredState", "field required state changed: " + fieldKey);
        }
    }

    /**
     * Same lookup as setFieldHiddenState. The log line also records the new enabled value.
     */
    public void setFieldEnabledState(final String fieldKey, final Boolean isEnabled, final LinkedHashMap<String, Field> fieldMap) {
        Field field = fieldMap.get(fieldKey);
        if (field != null) {
            field.setEnabled(isEnabled);
            Utilities.logInfo(TAG + ":setFieldEnabledState", "field enabled state changed: " + fieldKey + ", to = " + isEnabled);
        }
    }

    /**
     * Maps each variable name to the keys of VARIABLE fields whose default value names it,
     * ignoring case. For example, variable "Total" and field "total_var" with default "total" give
     * {"Total": ["total_var"]}. Only top-level section fields are checked, and null variables give
     * an empty map.
     */
    public LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();
        Log.i("=======", "===== Variable Connected to Field ======");
        if (variables != null) {
            for (Variable v : variables) {
                for (Page page : getPage()) {
                    for (Section s : page.getSection()) {
                        for (Field f : s.getField()) {
                            // Fields with a blank default value can never match, so they are
                            // skipped before the name comparison. Two variables whose names differ
                            // only in case both pick up the same field.
                            if (f.getFieldType().equals(FieldType.VARIABLE) && !Utilities.stringIsBlank(f.getDefaultValue())) {
                                if (f.getDefaultValue().equalsIgnoreCase(v.getName())) {
                                    if (!linkedMap.containsKey(v.getName())) {
                                        ArrayList<String> fieldArray = new ArrayList<>();
                                        fieldArray.add(f.getFieldKey());
                                        linkedMap.put(v.getName(), fieldArray);
                                    } else {
                                        linkedMap.get(v.getName()).add(f.getFieldKey());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Variable Connected to Fields END ======");

            // The return value of removeDuplicates is ignored, so any effect it has must be on the
            // list itself. The same holds for every such cleanup loop in this class.
            for (String k : linkedMap.keySet()) {
                ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
                Utilities.removeDuplicates(fieldsWithoutDuplicates);
            }
        }

        return linkedMap;
    }

    /**
     * Takes the name-to-inputs map that fieldsConnectedToFormRules builds, and inverts the links
     * between rules, and between variables. For example, rules A and B with {"B": ["A", "qty"]}
     * give {"A": ["B"]}: A feeds B. Variables are added to the same map afterwards, so a rule and
     * a variable with the same name share one list.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToRules(LinkedHashMap<String, ArrayList<String>> fieldsToFormRulesMap) {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();

        Log.i("=======", "===== Rules Connected to Rule ======");
        if (rules != null && fieldsToFormRulesMap != null) {
            for (FormRule r : rules) {
                for (FormRule otherRule : rules) {
                    // A rule is never linked to itself because names are compared ignoring case,
                    // but contains() on the input list is case-sensitive. So "a" listed in B's
                    // inputs does not link rule "A".
                    if (!r.getName().equalsIgnoreCase(otherRule.getName())) {
                        ArrayList<String> formRuleFieldNames = fieldsToFormRulesMap.get(otherRule.getName()); // holds fields
                        if (formRuleFieldNames != null && formRuleFieldNames.contains(r.getName())) {
                            if (!linkedMap.containsKey(r.getName())) {
                                ArrayList<String> fieldArray = new ArrayList<>();
                                fieldArray.add(otherRule.getName());
                                linkedMap.put(r.getName(), fieldArray);
                            } else {
                                linkedMap.get(r.getName()).add(otherRule.getName());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Rule Connected to Rules END ======");
            for (String k : linkedMap.keySet()) {
                ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
                Utilities.removeDuplicates(fieldsWithoutDuplicates);
            }
        } else {
            Log.i("=======", "===== NO Rules Connected to Rule ======");
        }

        Log.i("=======", "===== Variable Connected to Variable ======");
        // Repeats the rule pass for variables. It runs only when both variables and the input map
        // exist, independently of whether the rule pass ran.
        if (variables != null && fieldsToFormRulesMap != null) {
            for (Variable v : variables) {
                for (Variable otherVariable : variables) {
                    if (!v.getName().equalsIgnoreCase(otherVariable.getName())) {
                        ArrayList<String> variableFieldNames = fieldsToFormRulesMap.get(otherVariable.getName()); // holds fields
                        if (variableFieldNames != null && variableFieldNames.contains(v.getName())) {
                            if (!linkedMap.containsKey(v.getName())) {
                                ArrayList<String> fieldArray = new ArrayList<>();
                                fieldArray.add(otherVariable.getName());
                                linkedMap.put(v.getName(), fieldArray);
                            } else {
                                linkedMap.get(v.getName()).add(otherVariable.getName());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Variable Connected to Variable END ======");
            for (String k : linkedMap.keySet()) {
                ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
                Utilities.removeDuplicates(fieldsWithoutDuplicates);
            }
        } else {
            Log.i("=======", "===== NO Variable Connected to Variable ======");
        }

        return linkedMap;
    }

    /**
     * Inverts a name-to-keys map into key-to-names. For example, {"r1": ["f1", "f2"], "r2":
     * ["f1"]} becomes {"f1": ["r1", "r2"], "f2": ["r1"]}. A null input gives an empty map.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields(LinkedHashMap<String, ArrayList<String>> fieldsToFormRulesMap) {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();

        Log.i("=======", "===== Fields Connected to Rules ======");
        if (fieldsToFormRulesMap != null) {
            // Iterates over a copied list of the keys, not over the live key set.
            ArrayList<String> tempArray = new ArrayList<>(fieldsToFormRulesMap.keySet());
            for (String formRuleName : tempArray) {
                ArrayList<String> fieldArray = fieldsToFormRulesMap.get(formRuleName);

                for (String fieldkey : fieldArray) {
                    Log.i("********", "======= Field Key : " + fieldkey + " ====== Rule Name : " + formRuleName);
                    if (!linkedMap.containsKey(fieldkey)) {
                        ArrayList<String> formRuleArray = new ArrayList<>();
                        formRuleArray.add(formRuleName);
                        linkedMap.put(fieldkey, formRuleArray);
                    } else {
                        linkedMap.get(fieldkey).add(formRuleName);
                    }
                }
            }

            Log.i("=======", "===== END Rules Connected to Fields END ======");
        } else {
            Log.i("=======", "===== NO Fields Connected to Rules ======");
        }

        // Runs even when the input was null, in which case the map is empty and the loop does
        // nothing.
        for (String k : linkedMap.keySet()) {
            ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
            Utilities.removeDuplicates(fieldsWithoutDuplicates);
        }

        return linkedMap;
    }

    /**
     * Maps each rule or variable name to the keys it reads. It also marks every matching form
     * field as used in a form rule as a side effect. Its output is the input that
     * formRulesConnectedToFields and formRulesConnectedToRules expect.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules() {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();

        Log.i("********", "===== Fields Connected to Form Rules ======");
        if (rules != null) {
            for (FormRule rule : rules) {
                if (rule != null && rule.getConditionBlocks() != null) {
                    Log.i("********", "===== Form Rule Name : " + rule.getName() + " ======");
                    for (ConditionBlock block : rule.getConditionBlocks()) {
                        if (block != null && block.getConditions() != null) {
                            for (Condition condition : block.getConditions()) {
                                if (condition != null) {
                                    // getField is case-insensitive and searches only the form and
                                    // repeating sections. The condition key is recorded below even
                                    // when no field matches, so a key naming another rule or
                                    // variable still reaches the list that
                                    // formRulesConnectedToRules searches.
                                    Field f = getField(condition.getKey());

                                    if (f != null) {
                                        Log.i("********", "=====    Field In Form Rule Key : " + f.getFieldKey() + " ======");
                                        f.setUsedInFormRule(true);
                                    }

                                    if (!linkedMap.containsKey(rule.getName())) {
                                        ArrayList<String> fieldArray = new ArrayList<>();
                                        fieldArray.add(condition.getKey());
                                        linkedMap.put(rule.getName(), fieldArray);
                                    } else {
                                        linkedMap.get(rule.getName()).add(condition.getKey());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Log.i("=======", "===== END Fields Connected to Form Rules END ======");
        } else {
            Log.i("********", "===== NO Fields Connected to Form Rules ======");
        }

        Log.i("********", "===== Fields Connected to Variables ======");
        if (variables != null) {
            for (Variable v : variables) {
                Log.i("********", "===== Variables Name : " + v.getName() + " ======");

                // Initial-function parameters are recorded only when they resolve to a real field,
                // unlike condition keys. A parameter whose type is null counts as non-constant,
                // because equalsIgnoreCase(null) returns false.
                if (v.getInitialFunction() != null) {
                    if (v.getInitialFunction().getParameters() != null) {
                        for (VariableParameter vp : v.getInitialFunction().getParameters()) {
                            try {
                                if (!"constant".equalsIgnoreCase(vp.getType())) {
                                    Field f = getField(vp.getValue());
                                    if (f != null) {
                                        f.setUsedInFormRule(true);

                                        if (!linkedMap.containsKey(v.getName())) {
                                            ArrayList<String> fieldArray = new ArrayList<>();
                                            fieldArray.add(vp.getValue());
                                            linkedMap.put(v.getName(), fieldArray);
                                        } else {
                                            linkedMap.get(v.getName()).add(vp.getValue());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.i("********", "===== ERROR Variables InitialFunction ======");
                            }
                        }
                    }
                }

                // Each condition block has two separate try blocks, one for its conditions and one
                // for its condition function. An exception in one is logged and the other still
                // runs.
                if (v.getConditionBlocks() != null) {
                    for (VariableConditionBlock variableConditionBlock : v.getConditionBlocks()) {
                        try {
                            // Condition Block Conditions
                            if (variableConditionBlock.getConditions() != null) {
                                for (Condition cond : variableConditionBlock.getConditions()) {
                                    // A condition with no key type, or a type other than
                                    // "constant", is treated as a reference. Its key is recorded
                                    // whether or not a field exists, as for form rule conditions
                                    // above.
                                    if (cond.getKeyType() == null || !"constant".equalsIgnoreCase(cond.getKeyType().keyTypeName())) {
                                        Field f = getField(cond.getKey());

                                        if (f != null) {
                                            Log.i("********", "=====    Field In Variables Key : " + f.getFieldKey() + " ======");
                                            f.setUsedInFormRule(true);
                                        }

                                        if (!linkedMap.containsKey(v.getName())) {
                                            ArrayList<String> fieldArray = new ArrayList<>();
                                            fieldArray.add(cond.getKey());
                                            linkedMap.put(v.getName(), fieldArray);
                                        } else {
                                            linkedMap.get(v.getName()).add(cond.getKey());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("********", "===== ERROR Condition Blocks ======");
                        }

                        // Condition Block Functions
                        try {
                            // Condition-function parameters follow the initial-function rule: only
                            // non-constant values that resolve through getField are recorded and
                            // marked.
                            if (variableConditionBlock.getConditionFunction() != null) {
                                if (variableConditionBlock.getConditionFunction().getParameters() != null) {
                                    for (VariableParameter vpBF : variableConditionBlock.getConditionFunction().getParameters()) {
                                        if (!"constant".equalsIgnoreCase(vpBF.getType())) {
                                            Field f = getField(vpBF.getValue());

                                            if (f != null) {
                                                f.setUsedInFormRule(true);

                                                if (!linkedMap.containsKey(v.getName())) {
                                                    ArrayList<String> fieldArray = new ArrayList<>();
                                                    fieldArray.add(vpBF.getValue());
                                                    linkedMap.put(v.getName(), fieldArray);
                                                } else {
                                                    linkedMap.get(v.getName()).add(vpBF.getValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("********", "===== NO Fields Connected to Variables ======");
                        }
                    }
                } else {
                    Log.i("=======", "===== No Block conditions ======");
                }
            }
            Log.i("=======", "===== END Fields Connected to Variables END ======");
        } else {
            Log.i("********", "===== NO Fields Connected to Variables ======");
        }

        // When a rule and a variable share a name their keys are in one list, and this pass
        // handles both.
        for (String k : linkedMap.keySet()) {
            ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
            Utilities.removeDuplicates(fieldsWithoutDuplicates);
        }

        return linkedMap;
    }

    /**
     * Maps each key named inside a rule script to the keys of the rule fields that mention it. For
     * example, rule field "ok" with script "$qty$ > $min$" gives {"qty": ["ok"], "min": ["ok"]}.
     * Both the rule field and each referenced field that resolves are flagged as used in a rule.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules() {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();
        ArrayList<Field> fields = getRuleFieldsAll();
        if (fields != null) {
            Log.i("********", "===== Fields Connected to Rules ======");
            for (Field f : fields) {
                Log.i("********", "===== Rule Key : " + f.getFieldKey() + " ======");
                f.setUsedInRule(true);
                // A reference that resolves to no form field is still used as a map key, and only
                // its setUsedInRule call is skipped.
                ArrayList<String> connectFields = getFieldsConnectedToRule(f);
                for (String key : connectFields) {
                    Field field = getField(key);

                    if (field != null) {
                        Log.i("********", "=====    Field In Rule Key : " + field.getFieldKey() + " ======");
                        field.setUsedInRule(true);
                    }

                    if (!linkedMap.containsKey(key)) {
                        ArrayList<String> fieldArray = new ArrayList<>();
                        fieldArray.add(f.getFieldKey());
                        linkedMap.put(key, fieldArray);
                    } else {
                        linkedMap.get(key).add(f.getFieldKey());
                    }
                }
            }
            Log.i("=======", "===== END Fields Connected to Rules END ======");

            for (String k : linkedMap.keySet()) {
                ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
                Utilities.removeDuplicates(fieldsWithoutDuplicates);
            }
        } else {
            Log.i("********", "===== NO Fields Connected to Rules ======");
        }

        return linkedMap;
    }

    /**
     * The reverse of fieldsConnectedToRules: each rule field key maps to the keys its script
     * references. For example, {"ok": ["qty", "min"]}.
     */
    public LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();
        ArrayList<Field> fields = getRuleFieldsAll();
        Log.i("********", "===== Rules Connected to Fields ======");
        if (fields != null) {
            for (Field f : fields) {
                Log.i("********", "===== Rule Key : " + f.getFieldKey() + " ======");
                f.setUsedInRule(true);
                ArrayList<String> connectFields = getFieldsConnectedToRule(f);
                for (String key : connectFields) {
                    Field field = getField(key);

                    if (field != null) {
                        Log.i("********", "=====    Field In Rule Key : " + field.getFieldKey() + " ======");
                        field.setUsedInRule(true);
                    }
                }

                // The list from getFieldsConnectedToRule is stored as is. If two rule fields share
                // a key, such as a subform template field and a form field, the later one replaces
                // the earlier entry.
                linkedMap.put(f.getFieldKey(), connectFields);
            }
            Log.i("=======", "===== END Rules Connected to Fields END ======");

            for (String k : linkedMap.keySet()) {
                ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
                Utilities.removeDuplicates(fieldsWithoutDuplicates);
            }
        } else {
            Log.i("********", "===== NO Rules Connected to Fields ======");
        }

        return linkedMap;
    }

    /**
     * Extracts the $key$ tokens from a non-null rule script, in order and repeats included. For
     * example, "$a$b$c$" yields [a, c]: the first match uses up the dollar sign after a, so b has
     * no opening dollar.
     */
    public static ArrayList<String> getFieldsConnectedToRule(Field f) {
        ArrayList<String> fieldsArray = new ArrayList<>();
        String formulaText = f.getRuleScript();

        // The lazy \w*? stops at the first closing dollar, and only letters, digits and
        // underscores fit between them. "$a b$" therefore matches nothing, and "$$" matches but is
        // then dropped as empty.
        Pattern pattern = Pattern.compile("\\$(\\w*?)\\$");
        Matcher matcher = pattern.matcher(formulaText);
        while (matcher.find()) {
            String field = matcher.group().replace("$", "");
            if (field.length() > 0) {
                fieldsArray.add(field);
            }
        }

        return fieldsArray;
    }

    /**
     * Runs the field's own NullEmptyStrings. For a subform picker it also runs it on the
     * template's fields and, in new sub-form mode, on the fields of every instance kept in the
     * picker's value as lists of sections.
     */
    private void nullFields(final Field field) {
        field.NullEmptyStrings();
        if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
            if (field.getSubForm().getSection() != null) {
                for (Section s : field.getSubForm().getSection()) {
                    for (Field f : s.getField()) {
                        f.NullEmptyStrings();
                    }
                }
            }

            // The cast to a list of section lists holds only when GlobalState says new sub-form
            // mode is on. In the other mode the instance value is not walked at all.
            if (field.getValue() != null && field.getValue() instanceof ArrayList) {
                if (GlobalState.getInstance().isNewSubForms()) {
                    for (ArrayList<Section> sections : (ArrayList<ArrayList<Section>>) field.getValue()) {
                        if (sections != null) {
                            for (Section s : sections) {
                                if (s.getField() != null) {
                                    for (Field f : s.getField()) {
                                        if (f != null)
                                            f.NullEmptyStrings();
                                    }
                                }
                            }
                        }
                    }
                }
            }


        } else {
            field.NullEmptyStrings();
        }
    }

    /**
     * Walks the sections each page holds, without visiting getRepeatingSections, and prepares
     * every field before formToJSonString serialises the form.
     */
    private void NullEmptyStrings() {
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field field : s.getField()) {
                    nullFields(field);
                }
            }
        }
    }

    /**
     * Collects fields with a non-blank rule script and flags them as used in a rule. For a subform
     * picker, the template's fields are checked before the picker itself. Repeating copies are not
     * visited here.
     */
    private ArrayList<Field> getRuleFieldsAll() {
        ArrayList<Field> rf = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field field : s.getField()) {
                    if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        for (Section sf : field.getSubForm().getSection()) {
                            for (Field subField : sf.getField()) {
                                if (!Utilities.stringIsBlank(subField.getRuleScript())) {
                                    rf.add(subField);
                                    subField.setUsedInRule(true);
                                }
                            }
                        }
                    }
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        rf.add(field);
                        field.setUsedInRule(true);
                    }
                }
            }
        }
        return rf;
    }

    /**
     * Like getRuleFieldsAll but for page-level fields only: it does not look into subform
     * templates and sets no usage flags.
     */
    public ArrayList<Field> getRuleFieldsForm() {
        ArrayList<Field> rf = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field field : s.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        rf.add(field);
                    }
                }
            }
        }
        return rf;
    }

    /**
     * Returns the first section in a page's list whose key matches ignoring case, or null.
     * Repeating copies and subform sections are not searched.
     */
    private Section getSectionBySectionKey(String key) {
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                if (s.getSectionKey().equalsIgnoreCase(key))
                    return s;
            }
        }
        return null;
    }

    /**
     * Returns the key of the section that holds the field, ignoring case. For a key inside a
     * subform template, it returns the key of the form or repeating section that contains the
     * picker. A subform picker's own key is never matched, only the keys inside its template.
     */
    public String getFieldSectionKey(String key) {
        for (Page p : getPage()) {
            for (Section section : p.getSection()) {
                String sectionKey = section.getSectionKey();
                for (Field field : section.getField()) {
                    if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        for (Section sf : field.getSubForm().getSection()) {
                            for (Field subField : sf.getField()) {
                                if (subField.getFieldKey().equalsIgnoreCase(key)) {
                                    return sectionKey;
                                }
                            }
                        }
                    } else {
                        if (field.getFieldKey().equalsIgnoreCase(key)) {
                            return sectionKey;
                        }
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {
                        String repSectionKey = rs.getSectionKey();
                        for (Field field : rs.getField()) {
                            if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                for (Section sf : field.getSubForm().getSection()) {
                                    for (Field subField : sf.getField()) {
                                        if (subField.getFieldKey().equalsIgnoreCase(key)) {
                                            return repSectionKey;
                                        }
                                    }
                                }
                            } else {
                                if (field.getFieldKey().equalsIgnoreCase(key)) {
                                    return repSectionKey;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the Section object that directly holds the key, ignoring case, or null. A subform
     * picker's own key is never compared, only the keys inside it.
     */
    public Section getFieldSection(String key) {
        for (Page p : getPage()) {
            for (Section section : p.getSection()) {
                for (Field field : section.getField()) {
                    if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        // At page level the search looks through the picker's live instances,
                        // getSubformPages, and returns the instance section itself.
                        if (field.getSubformPages() != null) {
                            for (SubForm sf : field.getSubformPages()) {
                                if (sf != null && sf.getSection() != null) {
                                    for (Section s : sf.getSection()) {
                                        if (s != null && s.getField() != null) {
                                            for (Field subField : s.getField()) {
                                                if (subField != null && subField.getFieldKey().equalsIgnoreCase(key)) {
                                                    return s;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (field.getFieldKey().equalsIgnoreCase(key)) {
                            return section;
                        }
                    }
                }
                // In repeating copies the search uses the picker's template, getSubForm, instead
                // of its instances, so a match returns a template section.
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {
                        for (Field field : rs.getField()) {
                            if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                for (Section sf : field.getSubForm().getSection()) {
                                    for (Field subField : sf.getField()) {
                                        if (subField.getFieldKey().equalsIgnoreCase(key)) {
                                            return sf;
                                        }
                                    }
                                }
                            } else {
                                if (field.getFieldKey().equalsIgnoreCase(key)) {
                                    return rs;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Produces {sectionKey: [fieldKeys...]} for page sections only, without subforms or repeating
     * copies. A later section with the same key replaces the earlier entry.
     */
    public JSONObject sectionFieldsFormToJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Page p : getPage()) {
            for (Section section : p.getSection()) {
                ArrayList<String> fields = new ArrayList<>();
                for (Field f : section.getField()) {
                    fields.add(f.getFieldKey());
                }
                json.put(section.getSectionKey(), new JSONArray(fields));
            }
        }
        return json;
    }

    /**
     * Produces {sectionKey: [fieldKeys...]} for the template sections of every subform picker,
     * including pickers inside repeating copies. Equal keys from several pickers overwrite one
     * another in walk order.
     */
    public JSONObject sectionFieldsSubFormToJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Page p : getPage()) {
            for (Section section : p.getSection()) {
                for (Field f : section.getField()) {
                    if (f.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        for (Section sf : f.getSubForm().getSection()) {
                            ArrayList<String> fields = new ArrayList<>();
                            for (Field sfField : sf.getField()) {
                                fields.add(sfField.getFieldKey());
                            }

                            // account for unnamed sections
                            String key = sf.getSectionKey();
                            // A template section with an empty key is keyed by its header, so a
                            // section with key "" and header "Details" is written as "Details".
                            // Two unnamed sections with the same header collide.
                            if (key.length() == 0)
                                key = sf.getSectionHeader();

                            json.put(key, new JSONArray(fields));
                        }
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {
                        Section s = rs;
                        for (Field f : s.getField()) {
                            if (f.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                for (Section sf : f.getSubForm().getSection()) {
                                    ArrayList<String> fields = new ArrayList<>();
                                    for (Field sfField : sf.getField()) {
                                        fields.add(sfField.getFieldKey());
                                    }

                                    // account for unnamed sections
                                    String key = sf.getSectionKey();
                                    if (key.length() == 0)
                                        key = sf.getSectionHeader();

                                    json.put(key, new JSONArray(fields));
                                }
                            }
                        }
                    }
                }
            }
        }
        return json;
    }

    /**
     * Builds a flat key-to-value object for the requested keys, with each value converted for its
     * field type. A key with no usable field may still get a value when it names a section,
     * through FormUtils.sectionSumFields. Keys that resolve to nothing are left out.
     */
    public JSONObject fieldValuesToJson(ArrayList<String> fieldKeyFilter) throws JSONException {
        JSONObject json = new JSONObject();

        for (String key : fieldKeyFilter) {
            Field f = getField(key);
            // field found and either visible or a label/variable
            if (f != null && ((!f.getHidden() && !f.isSectionHidden()) || f.getFieldType().equals(FieldType.TEXT_LABEL) || f.getFieldType().equals(FieldType.COMPUTED_LABEL) || f.getFieldType().equals(FieldType.VARIABLE))) {
                FieldType fieldType = f.getFieldType();
                // A null acknowledgment is written back to the field as false, so calling this
                // method changes the form as well as reporting it.
                if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    if (f.getValue() != null) {
                        json.put(f.getFieldKey(), f.getValue());
                    } else {
                        f.setValue(false); // default to false
                        json.put(f.getFieldKey(), false);
                    }
                } else if (fieldType.equals(FieldType.TEXT_LABEL) || fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    // Blank text is sent as "" rather than left out, so a key requested for these
                    // types is always present.
                    if (!Utilities.stringIsBlank(f.getValue()))
                        json.put(f.getFieldKey(), f.getValue());
                    else
                        json.put(f.getFieldKey(), "");
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER)) {
                    // Numeric strings become doubles through Utilities.parseDouble. A value that
                    // cannot be parsed is logged and the key is left out, and a blank value is
                    // left out as well.
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        if (f.getValue() instanceof String) {
                            try {
                                json.put(f.getFieldKey(), Utilities.parseDouble((String) f.getValue()));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("fieldValuesToJson(): Error converting value '%s' to Double during numeric validation, fieldKey: %s", f.getValue(), f.getFieldKey()));
                            }
                        } else {
                            json.put(f.getFieldKey(), f.getValue());
                        }
                    }
                } else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // The selection is checked by its first element: DataSource items are reduced
                    // to their values through DataSource.getValuesAsList, and any other list is
                    // taken to hold the value strings already.
                    if (f.getValue() != null && ((ArrayList<DataSource>) f.getValue()).size() > 0) {
                        ArrayList<String> values;
                        if (((ArrayList<DataSource>) f.getValue()).get(0) instanceof DataSource) {
                            values = DataSource.getValuesAsList((ArrayList) f.getValue());
                        } else {
                            values = (ArrayList<String>) f.getValue();
                        }
                        JSONArray jarray = new JSONArray(values);
                        json.put(f.getFieldKey(), jarray);
                    }
                } else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                    // Keyed by the filter key as the caller passed it, not by f.getFieldKey(), so
                    // its casing follows the request. A list value contributes only its first
                    // photo name.
                    if (f.getValue() != null) {
                        if (f.getValue() instanceof String) {
                            json.put(key, f.getValue());
                        } else if (f.getValue() instanceof ArrayList) {
                            ArrayList<String> values = (ArrayList<String>) f.getValue();
                            if (values.size() > 0)
                                json.put(key, values.get(0));
                        }
                    }
                } else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    // Sent as one "latitude, longitude" string, for example "51.5, -0.12". A value
                    // that is not a location fails the cast, which is logged, and the key is left
                    // out.
                    try {
                        FastFieldLocation loc = (FastFieldLocation) f.getValue();
                        if (loc != null) {
                            json.put(f.getFieldKey(), loc.getLatitude() + ", " + loc.getLongitude());
                        }
                    } catch (Exception e) {
                        // error casting to FastFieldLocation
                        Utilities.logException(e);
                        Utilities.logError(TAG, "fieldValuesToJson, error converting field to FastFieldLocation: " + e.getMessage());
                    }
                } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    // Sends the photo count, for example 3 for three photos. org.json's put with a
                    // null value removes the key, so an empty or missing set is left out rather
                    // than sent as null.
                    if (f.getValue() != null) {
                        if (f.getValue() instanceof JSONArray) {
                            JSONArray photosArray = (JSONArray) f.getValue();
                            if (photosArray != null && photosArray.length() > 0) {
                                json.put(f.getFieldKey(), photosArray.length());
                            } else {
                                json.put(f.getFieldKey(), null);
                            }
                        } else if (f.getValue() instanceof ArrayList) {
                            ArrayList<MultiPhoto> photosArray = (ArrayList<MultiPhoto>) f.getValue();
                            if (photosArray != null && photosArray.size() > 0) {
                                json.put(f.getFieldKey(), photosArray.size());
                            } else {
                                json.put(f.getFieldKey(), null);
                            }
                        } else {
                            json.put(f.getFieldKey(), null);
                        }
                    } else {
                        json.put(f.getFieldKey(), null);
                    }
                } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                    // Uses saveSubFormData without the sync flag, so fields marked excludeOnSync
                    // are still included. A picker with no instances is left out.
                    if (f.getValue() != null) {
                        JSONArray subform = saveSubFormData(f);
                        if (subform.length() > 0) {
                            json.put(f.getFieldKey(), subform);
                        }
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    json.put(f.getFieldKey(), String.valueOf(f.getValue()));
                } else if (fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE) ||
                        fieldType.equals(FieldType.BARCODE_READER) || fieldType.equals(FieldType.NFC_READER) || fieldType.equals(FieldType.DATE_PICKER) ||
                        fieldType.equals(FieldType.AUDIO_PICKER) || fieldType.equals(FieldType.SIGNATURE_CAPTURE) || fieldType.equals(FieldType.SWITCH_PICKER) ||
                        fieldType.equals(FieldType.RATING_SELECTOR) || fieldType.equals(FieldType.MULTI_LINE_ENTRY) || fieldType.equals(FieldType.THREE_STATE)) {
                    if (f.getValue() != null) {
                        json.put(f.getFieldKey(), f.getValue());
                    }
                } else {
                    // Types not listed above, such as WEB_LINK, are logged here and left out of
                    // the result.
                    Utilities.logError("Utilities:fieldValuesToJson", "invalid fieldType: " + fieldType);
                }
            } else {
                // no usable field for the key: if it names a section, add the section sum value
                Section sec = getSectionBySectionKey(key);
                if (sec != null) {
                    // The section total comes from FormUtils.sectionSumFields and uses the
                    // requested key as its name.
                    json.put(key, FormUtils.sectionSumFields(sec));
                }
            }
        }
        return json;
    }

    /**
     * Maps every key named in a calculation to the computed label or variable fields whose
     * formulas use it. For example, total with "$qty$ * $price$" gives {"qty": ["total"], "price":
     * ["total"]}. The calculated fields and every resolved input are flagged as used in a
     * calculation.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations() {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();
        ArrayList<Field> fields = getCalculatedFieldsAll();
        for (Field f : fields) {
            f.setUsedInCalc(true);
            ArrayList<String> connectFields = getFieldsConnectedToCalculatedField(f);
            for (String key : connectFields) {
                Field field = getField(key);

                if (field != null)
                    field.setUsedInCalc(true);

                if (!linkedMap.containsKey(key)) {
                    ArrayList<String> fieldArray = new ArrayList<>();
                    fieldArray.add(f.getFieldKey());
                    linkedMap.put(key, fieldArray);
                } else {
                    linkedMap.get(key).add(f.getFieldKey());
                }
            }
        }

        for (String k : linkedMap.keySet()) {
            ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
            Utilities.removeDuplicates(fieldsWithoutDuplicates);
        }

        return linkedMap;
    }

    /**
     * The reverse of fieldsConnectedToCalculations: each calculated field key maps to its
     * referenced keys. A later calculated field with an equal key, such as one from a repeating
     * copy, replaces the earlier entry.
     */
    public LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> linkedMap = new LinkedHashMap<>();
        ArrayList<Field> fields = getCalculatedFieldsAll();
        for (Field f : fields) {
            f.setUsedInCalc(true);
            ArrayList<String> connectFields = getFieldsConnectedToCalculatedField(f);
            for (String key : connectFields) {
                Field field = getField(key);

                if (field != null)
                    field.setUsedInCalc(true);
            }

            linkedMap.put(f.getFieldKey(), connectFields);
        }

        for (String k : linkedMap.keySet()) {
            ArrayList<String> fieldsWithoutDuplicates = linkedMap.get(k);
            Utilities.removeDuplicates(fieldsWithoutDuplicates);
        }

        return linkedMap;
    }

    /**
     * Collects both $key$ and 'key' references from the formula. For example, "$a$ + SUM('b')"
     * gives [a, b]. A null formula gives an empty list, and the list is de-duplicated before
     * returning.
     */
    public static ArrayList<String> getFieldsConnectedToCalculatedField(Field f) {
        ArrayList<String> fieldsArray = new ArrayList<>();
        String formulaText = f.getCalculationFormula();
        if (formulaText != null) {
            Pattern pattern = Pattern.compile("\\$(\\w*?)\\$");
            Matcher matcher = pattern.matcher(formulaText);
            while (matcher.find()) {
                String field = matcher.group().replace("$", "");
                if (field.length() > 0) {
                    fieldsArray.add(field);
                }
            }

            // Quoted names use the same lazy word-only rule as dollars, so 'unit price' matches
            // nothing because of the space.
            pattern = Pattern.compile("'(\\w*?)'");
            matcher = pattern.matcher(formulaText);
            while (matcher.find()) {
                String field = matcher.group().replace("'", "");
                if (field.length() > 0) {
                    fieldsArray.add(field);
                }
            }
        }
        Utilities.removeDuplicates(fieldsArray);
        return fieldsArray;
    }

    /**
     * Selects COMPUTED_LABEL and VARIABLE fields from page sections and their repeating copies.
     * Subform templates are not searched.
     */
    private ArrayList<Field> getCalculatedFieldsAll() {
        ArrayList<Field> rf = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field field : s.getField()) {
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE)) {
                        rf.add(field);
                    }
                }

                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field field : rs.getField()) {
                            FieldType fieldType = field.getFieldType();
                            if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE)) {
                                rf.add(field);
                            }
                        }
                    }
                }
            }
        }
        return rf;
    }

    /**
     * Same selection and walk as getCalculatedFieldsAll, but public.
     */
    public ArrayList<Field> getCalculatedFieldsForm() {
        ArrayList<Field> rf = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field field : s.getField()) {
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE)) {
                        rf.add(field);
                    }
                }

                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field field : rs.getField()) {
                            FieldType fieldType = field.getFieldType();
                            if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE)) {
                                rf.add(field);
                            }
                        }
                    }
                }
            }
        }
        return rf;
    }

    /**
     * Builds a navigation index: one "page" entry per page, followed by one "section" entry per
     * section, each tagged with the zero-based page position.
     */
    public ArrayList<FormIndexItem> retrieveFormIndex() {
        ArrayList<FormIndexItem> indexArray = new ArrayList<FormIndexItem>();

        int pageCounter = 0;
        for (Page p : getPage()) {
            indexArray.add(new FormIndexItem(null, p.getPageName(), "page", pageCounter));

            for (Section s : p.getSection()) {
                if (Utilities.stringIsBlank(s.getSectionKey())) {
                    // A blank section key is derived from the header and saved on the section. For
                    // example, header "Site Details" becomes key "site_details". Only spaces are
                    // replaced, so other punctuation stays in the key.
                    s.setSectionKey(s.getSectionHeader().replace(" ", "_").toLowerCase());
                }
                indexArray.add(new FormIndexItem(s.getSectionKey(), s.getSectionHeader(), "section", pageCounter));
            }

            pageCounter++;
        }

        return indexArray;
    }

    /**
     * Returns "" when no mask is set. Otherwise it fills each $key$ token with the field's display
     * value, removes tokens that had no value, then turns the characters \ ? % * " < > into
     * spaces.
     */
    public String renderFormDisplayMask() {
        String formDisplayMaskValue = "";

        if (!Utilities.stringIsBlank(displayReferenceMask)) {
            formDisplayMaskValue = displayReferenceMask;

            ArrayList<String> fields =  new ArrayList<>();
            // Uses the same lazy $word$ pattern as getFieldsConnectedToRule, so a key containing
            // anything other than word characters is left in the text unchanged.
            Pattern pattern = Pattern.compile("\\$(\\w*?)\\$");
            Matcher matcher = pattern.matcher(displayReferenceMask);
            while (matcher.find()) {
                String field = matcher.group().replace("$", "");
                if (field.length() > 0) {
                    fields.add(field);
                }
            }

            for (String fieldKey : fields) {
                Object value = getFieldValueForDisplayMask(fieldKey);
                if (value != null) {
                    // Only the first element of a list value is shown. A DataSource shows its
                    // value rather than its name. An empty list removes the token.
                    if (value instanceof ArrayList) {
                        ArrayList<Object> valueArray = (ArrayList<Object>) value;
                        if (valueArray.size() > 0) {
                            Object firstItem =  valueArray.get(0);
                            if (firstItem instanceof DataSource) {
                                formDisplayMaskValue = formDisplayMaskValue.replace(String.format("$%s$", fieldKey), ((DataSource)firstItem).getValue());
                            } else {
                                formDisplayMaskValue = formDisplayMaskValue.replace(String.format("$%s$", fieldKey), String.valueOf(firstItem));
                            }
                        } else {
                            formDisplayMaskValue = formDisplayMaskValue.replace(String.format("$%s$", fieldKey), "");
                        }
                    } else {
                        // String.replace substitutes every occurrence, so a key used twice in the
                        // mask is filled in both places on this pass.
                        formDisplayMaskValue = formDisplayMaskValue.replace(String.format("$%s$", fieldKey), String.valueOf(value));
                    }
                }
            }

            for (String fieldKey : fields) { // clean non replaced fields value
                formDisplayMaskValue = formDisplayMaskValue.replace(String.format("$%s$", fieldKey), "");
            }

            // For example, mask "$job$-$site$" with job "A<1>" and site unset first renders
            // "A<1>-", and then becomes "A 1 -".
            formDisplayMaskValue = formDisplayMaskValue.replaceAll("[\\\\?%*\"<>]"," ");
        }

        return formDisplayMaskValue;
    }

    /**
     * The GsonBuilder option lets NaN and infinite doubles be written instead of failing. The two
     * calls before toJson change this form: the sub-form flag is set and empty strings are
     * processed.
     */
    public String formToJSonString() {
        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        setNewSubForms(true);
        NullEmptyStrings();
        return gson.toJson(this);
    }

    /**
     * The same folder the JSON constructor creates: internal storage plus the submission id.
     */
    public String mediaDirectory() {
        return (Utilities.getInternalStorageDirectory()) + File.separator + getSubmissionId();
    }

    /**
     * Returns the names from mediaFiles that are absent from form's media folder, in their
     * original order. A name stays in the returned list even after a placeholder copy has been
     * made for it.
     */
    public ArrayList<String> missingFormMediaFiles(final Form form, final ArrayList<String> mediaFiles) {
        ArrayList<String> missing = new ArrayList<>();
        for (String fileName : mediaFiles) {
            File file = new File(form.mediaDirectory(), fileName);
            if (!file.exists()) {
                missing.add(fileName);
                try {
                    // The placeholder source "missing.jpg" and the copy target both sit in the
                    // media folder of GlobalState's current form, not necessarily in form's.
                    // Without that source file, nothing is copied. An IOException is logged and
                    // the loop goes on.
                    final File missingMediaFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "missing.jpg");
                    if (missingMediaFile.exists()) {
                        final File placeholderFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), fileName);
                        if (!placeholderFile.exists()) {
                            placeholderFile.createNewFile();
                        }
                        Utilities.copyFile(missingMediaFile, placeholderFile);
                    }
                } catch (IOException e) {
                    Utilities.logException(e);
                }
            }
        }
        return missing;
    }

    /**
     * Resets signatures and acknowledgments in one subform section to null. Other field types and
     * repeating copies are not touched.
     */
    private void clearSubformSignatureMedia(Section section) {
        for (Field f : section.getField()) {
            if (f.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                f.setValue(null);
            }
            if (f.getFieldType().equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                f.setValue(null);
            }
        }
    }

    /**
     * Clears the values of every media field in a subform section and resets their modified flag.
     * Acknowledgments lose only their value. Document viewers are left alone here, unlike in
     * clearMedia.
     */
    private void clearSubformMedia(Section section) {
        for (Field f : section.getField()) {
            if (f.getFieldType().equals(FieldType.PHOTO_PICKER) ||
                    f.getFieldType().equals(FieldType.INLINE_PHOTO) ||
                    f.getFieldType().equals(FieldType.VIDEO_PICKER) ||
                    f.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) ||
                    f.getFieldType().equals(FieldType.AUDIO_PICKER) ||
                    f.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                f.setValue(null);
                f.setModified(null);
            }
            if (f.getFieldType().equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                f.setValue(null);
            }
        }
    }

    /**
     * Adds the media file names used by one subform instance section. Unlike addMedia it does not
     * skip hidden fields. Inline photos fall back to their default value when no value is set.
     */
    private void addSubformMedia(Section section, ArrayList<String> mediaFiles) {
        for (Field f : section.getField()) {
            if (f.getFieldType().equals(FieldType.PHOTO_PICKER)) {
                if (f.getValue() != null) {
                    if (f.getValue() instanceof ArrayList) {
                        ArrayList<String> photo = (ArrayList<String>) f.getValue();
                        for (String name : photo) {
                            if (!Utilities.stringIsBlank(name)) {
                                mediaFiles.add(name);
                            }
                        }
                    } else if (f.getValue() instanceof String) {
                        if (!Utilities.stringIsBlank(f.getValue()))
                            mediaFiles.add((String) f.getValue());
                    }
                }
            } else if (f.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                // Only inline photos that allow annotation and are not excluded from sync take
                // part. Within this branch the file test below reduces to the file existing and
                // getModified() being true.
                if (f.getAllowAnnotation() && !f.getExcludeOnSync()) {
                    if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue())) {
                        try {
                            String photoPath = (String) f.getValue();
                            String filePath = String.format("%s/%s", Utilities.getInternalStorageDirectory(), submissionId);
                            File file = new File(filePath, photoPath);
                            if (file.exists() && (f.getAllowAnnotation() && f.getModified() || !f.getAllowAnnotation())) {
                                mediaFiles.add((String) f.getValue());
                            } else {
                                // clear the value so it can be checked for missing media later
                                f.setValue("");
                            }
                        } catch (Exception e) {
                            // clear the value so it can be checked for missing media later
                            f.setValue("");
                        }
                    } else {
                        // An annotatable inline photo with no value still adds its non-blank
                        // default, so the default image is uploaded with the subform.
                        if (!Utilities.stringIsBlank(f.getDefaultValue())) {
                            mediaFiles.add(f.getDefaultValue());
                        }
                    }
                }
            } else if (f.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue()))
                    mediaFiles.add(String.valueOf(f.getValue()));
            } else if (f.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                if (f.getValue() != null) {
                    ArrayList<MultiPhoto> photosArray = (ArrayList<MultiPhoto>) f.getValue();
                    for (MultiPhoto photo : photosArray) {
                        // Each MultiPhoto is checked with Utilities.stringIsBlank before its photo
                        // name is taken. A null list element is not checked first here, unlike in
                        // addMedia.
                        if (!Utilities.stringIsBlank(photo))
                            mediaFiles.add(photo.getPhoto());
                    }
                }
            } else if (f.getFieldType().equals(FieldType.AUDIO_PICKER)) {
                if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue()))
                    mediaFiles.add(String.valueOf(f.getValue()));
            } else if (f.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue())) {
                    mediaFiles.add(String.valueOf(f.getValue()));
                }
            } else if (f.getFieldType().equals(FieldType.DOCUMENT_VIEWER)) {
                // A document viewer contributes a file only when device upload is allowed.
                // Otherwise its value is not collected as an upload.
                if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue()) && f.getAllowDeviceUpload()) {
                    mediaFiles.add(String.valueOf(f.getValue()));
                }
            }
        }
    }

    /**
     * Collects only signature file names from one subform section and skips blank values.
     */
    private void addSubformSignatureMedia(Section section, ArrayList<String> mediaFiles) {
        for (Field f : section.getField()) {
            if (f.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue())) {
                    mediaFiles.add(String.valueOf(f.getValue()));
                }
            }
        }
    }

    /**
     * Collects signature file names from a form section and from every section of each subform
     * instance. Repeating copies inside those instances are not visited.
     */
    private void addSignatureMedia(Section section, ArrayList<String> mediaFiles) {
        for (Field f : section.getField()) {
            FieldType ft = f.getFieldType();
            if (ft.equals(FieldType.SIGNATURE_CAPTURE)) {
                if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue())) {
                    mediaFiles.add(String.valueOf(f.getValue()));
                }
            } else if (ft.equals(FieldType.SUB_FORM_PICKER)) {
                if (f.getSubformPages() != null) {
                    for (SubForm subForm : f.getSubformPages()) {
                        for (Section subSection : subForm.getSection()) {
                            addSubformSignatureMedia(subSection, mediaFiles);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets signatures and acknowledgments in a section, and in every section of each subform
     * instance, to null. Other values are kept.
     */
    private void clearSignatureMedia(Section section) {
        for (Field f : section.getField()) {
            FieldType ft = f.getFieldType();
            if (ft.equals(FieldType.SIGNATURE_CAPTURE)) {
                f.setValue(null);
            }
            if (ft.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                f.setValue(null);
            } else if (ft.equals(FieldType.SUB_FORM_PICKER)) {
                if (f.getSubformPages() != null) {
                    for (SubForm subForm : f.getSubformPages()) {
                        for (Section subSection : subForm.getSection()) {
                            clearSubformSignatureMedia(subSection);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets media fields in a section, together with their modified flag. Document viewers are
     * reset only when device upload is allowed. Subform instances are cleared through
     * clearSubformMedia.
     */
    private void clearMedia(Section section) {
        for (Field f : section.getField()) {
            FieldType ft = f.getFieldType();
            if (ft.equals(FieldType.PHOTO_PICKER) ||
                    ft.equals(FieldType.VIDEO_PICKER) ||
                    ft.equals(FieldType.MULTI_PHOTO_PICKER) ||
                    ft.equals(FieldType.AUDIO_PICKER) ||
                    ft.equals(FieldType.INLINE_PHOTO) ||
                    ft.equals(FieldType.SIGNATURE_CAPTURE) ||
                    (ft.equals(FieldType.DOCUMENT_VIEWER) && f.getAllowDeviceUpload())) {
                f.setValue(null);
                f.setModified(null);
            }
            if (ft.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                f.setValue(null);
            } else if (ft.equals(FieldType.SUB_FORM_PICKER)) {
                if (f.getSubformPages() != null) {
                    for (SubForm subForm : f.getSubformPages()) {
                        for (Section subSection : subForm.getSection()) {
                            clearSubformMedia(subSection);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the media file names of one form section's visible fields, in field order. Hidden
     * fields and fields in hidden sections add nothing, and subform pickers send each instance
     * section to addSubformMedia.
     */
    private void addMedia(Section section, ArrayList<String> mediaFiles) {
        for (Field f : section.getField()) {
            if (!f.isSectionHidden() && !f.getHidden()) {
                FieldType ft = f.getFieldType();
                if (ft.equals(FieldType.PHOTO_PICKER)) {
                    if (f.getValue() != null) {
                        if (f.getValue() instanceof ArrayList) {
                            ArrayList<String> photo = (ArrayList<String>) f.getValue();
                            for (String name : photo) {
                                if (!Utilities.stringIsBlank(name)) {
                                    mediaFiles.add(name);
                                }
                            }
                        } else if (f.getValue() instanceof String) {
                            if (!Utilities.stringIsBlank(f.getValue())) {
                                mediaFiles.add((String) f.getValue());
                            }
                        }
                    }
                } else if (ft.equals(FieldType.VIDEO_PICKER)) {
                    if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue()))
                        mediaFiles.add(String.valueOf(f.getValue()));
                } else if (ft.equals(FieldType.DOCUMENT_VIEWER)) {
                    if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue()) && f.getAllowDeviceUpload())
                        mediaFiles.add(String.valueOf(f.getValue()));
                } else if (ft.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    if (f.getValue() != null) {
                        ArrayList<MultiPhoto> photosArray = (ArrayList<MultiPhoto>) f.getValue();
                        for (MultiPhoto photo : photosArray) {
                            // Null list elements and entries that stringIsBlank rejects are
                            // skipped before photo names are taken.
                            if (photo != null && !Utilities.stringIsBlank(photo))
                                mediaFiles.add(photo.getPhoto());
                        }
                    }
                } else if (ft.equals(FieldType.AUDIO_PICKER)) {
                    if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue()))
                        mediaFiles.add(String.valueOf(f.getValue()));
                } else if (ft.equals(FieldType.INLINE_PHOTO)) {
                    // An inline photo is added only when its file exists in the submission folder
                    // and it was modified. Otherwise its value is cleared. No default value is
                    // added here, unlike addSubformMedia.
                    if (f.getAllowAnnotation() && !f.getExcludeOnSync()) {
                        if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue())) {
                            try {
                                String photoPath = (String) f.getValue();
                                File file = new File(Utilities.getInternalStorageDirectory() + "/" + submissionId, photoPath);
                                if (file.exists() && (f.getAllowAnnotation() && f.getModified() || !f.getAllowAnnotation())) {
                                    mediaFiles.add((String) f.getValue());
                                } else {
                                    // clear the value so it can be checked for missing media later
                                    f.setValue("");
                                }
                            } catch (Exception e) {
                                // clear the value so it can be checked for missing media later
                                f.setValue("");
                            }
                        }
                    }
                } else if (ft.equals(FieldType.SIGNATURE_CAPTURE)) {
                    if (f.getValue() != null && !Utilities.stringIsBlank(f.getValue())) {
                        mediaFiles.add(String.valueOf(f.getValue()));
                    }
                } else if (ft.equals(FieldType.SUB_FORM_PICKER)) {
                    // Instance sections are passed to addSubformMedia without their repeating
                    // copies.
                    if (f.getSubformPages() != null) {
                        for (SubForm subForm : f.getSubformPages()) {
                            for (Section subSection : subForm.getSection()) {
                                addSubformMedia(subSection, mediaFiles);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns media names in page, section and field order. Repeats are kept, and inline photos
     * whose file is missing are cleared on the field as a side effect.
     */
    public ArrayList<String> formMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                addMedia(s, mediaFiles);
            }
        }
        return mediaFiles;
    }

    /**
     * Clears media values in place across every page section.
     */
    public void clearFormMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                clearMedia(s);
            }
        }
    }

    /**
     * Clears only signatures and acknowledgments, including those inside subform instances, across
     * every page section.
     */
    public void clearSignatureFormMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                clearSignatureMedia(s);
            }
        }
    }

    /**
     * Returns signature file names from page sections and subform instances, in walk order.
     */
    public ArrayList<String> formSignatureMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                addSignatureMedia(s, mediaFiles);
            }
        }
        return mediaFiles;
    }

    /**
     * Searches one subform section for the media field whose value names the file, ignoring case,
     * and returns the first match or null. Photo values are accepted as any List or as any object,
     * compared through String.valueOf.
     */
    private Field findMissingMediaBySectionSubForm(Section section, final String missingImageName) {
        for (Field f : section.getField()) {
            if (f.getFieldType().equals(FieldType.PHOTO_PICKER)) {
                if (f.getValue() != null) {
                    if (f.getValue() instanceof List) {
                        List<String> list = (List<String>) f.getValue();
                        for (String name : list) {
                            if (name.equalsIgnoreCase(missingImageName))
                                return f;
                        }
                    } else {
                        if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                            return f;
                    }
                }
            } else if (f.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (f.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (f.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                if (f.getValue() != null) {
                    if (f.getValue() instanceof ArrayList) {
                        ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) f.getValue();
                        for (MultiPhoto photo : photos) {
                            // A photo with a null name throws inside the try, and the error is
                            // logged. The search then continues with the next photo instead of
                            // aborting.
                            try {
                                if (photo.getPhoto().equalsIgnoreCase(missingImageName))
                                    return f;
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + e.getMessage());
                            }
                        }
                    } else if (f.getValue() instanceof JSONArray) {
                        // Multi-photo values kept as JSON arrays are matched on each element's
                        // "photo" string. Elements that cannot be read are logged and skipped.
                        JSONArray photos = (JSONArray) f.getValue();
                        for (int j = 0; j < photos.length(); j++) {
                            try {
                                JSONObject photoJson = photos.getJSONObject(j);
                                if (photoJson.getString("photo").equalsIgnoreCase(missingImageName))
                                    return f;
                            } catch (JSONException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + e.getMessage());
                            }
                        }
                    }
                }
            } else if (f.getFieldType().equals(FieldType.AUDIO_PICKER)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (f.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            }
        }
        return null;
    }

    /**
     * Searches one form section, ignoring case, and returns the first field that uses the file
     * name, or null. Photo values must be an ArrayList or a String here. Subform instance sections
     * and their repeating copies are searched through findMissingMediaBySectionSubForm.
     */
    private Field findMissingMediaBySection(Section section, final String missingImageName) {
        Field foundField = null;
        for (Field f : section.getField()) {
            FieldType ft = f.getFieldType();
            if (ft.equals(FieldType.PHOTO_PICKER)) {
                if (f.getValue() != null) {
                    if (f.getValue() instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList<String>) f.getValue();
                        for (String name : list) {
                            if (name.equalsIgnoreCase(missingImageName))
                                return f;
                        }
                    } else {
                        if (f.getValue() instanceof String) {
                            if (((String) f.getValue()).equalsIgnoreCase(missingImageName))
                                return f;
                        }
                    }
                }
            } else if (ft.equals(FieldType.VIDEO_PICKER)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (ft.equals(FieldType.INLINE_PHOTO)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (ft.equals(FieldType.MULTI_PHOTO_PICKER)) {
                if (f.getValue() != null) {
                    if (f.getValue() instanceof ArrayList) {
                        ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) f.getValue();
                        for (MultiPhoto photo : photos) {
                            try {
                                if (photo.getPhoto().equalsIgnoreCase(missingImageName))
                                    return f;
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + e.getMessage());
                            }
                        }
                    } else if (f.getValue() instanceof JSONArray) {
                        JSONArray photos = (JSONArray) f.getValue();
                        for (int j = 0; j < photos.length(); j++) {
                            try {
                                JSONObject photoJson = photos.getJSONObject(j);
                                if (photoJson.getString("photo").equalsIgnoreCase(missingImageName))
                                    return f;
                            } catch (JSONException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + e.getMessage());
                            }
                        }
                    }
                }
            } else if (ft.equals(FieldType.AUDIO_PICKER)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (ft.equals(FieldType.SIGNATURE_CAPTURE)) {
                if (f.getValue() != null) {
                    if (String.valueOf(f.getValue()).equalsIgnoreCase(missingImageName))
                        return f;
                }
            } else if (ft.equals(FieldType.SUB_FORM_PICKER)) {
                // Within each instance, a section's repeating copies are searched only when the
                // section itself has no match.
                if (f.getSubformPages() != null) {
                    for (SubForm subForm : f.getSubformPages()) {
                        for (Section subSection : subForm.getSection()) {
                            foundField = findMissingMediaBySectionSubForm(subSection, missingImageName);
                            if (foundField == null) {
                                if (subSection.isRepeatable() && subSection.getRepeatingSections() != null) {
                                    for (Section rs : subSection.getRepeatingSections()) {
                                        foundField = findMissingMediaBySectionSubForm(rs, missingImageName);
                                        if (foundField != null) {
                                            return foundField;
                                        }
                                    }
                                }
                            } else {
                                return foundField;
                            }
                        }
                    }
                }
            }
        }
        return foundField;
    }

    /**
     * Searches the pages in order and returns the first field that uses the file name, ignoring
     * case, or null. A section's repeating copies are checked only when the section itself has no
     * match.
     */
    public Field findMissingMedia(final String missingImageName) {
        Field foundField = null;
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                foundField = findMissingMediaBySection(s, missingImageName);
                if (foundField == null) {
                    if (s.isRepeatable() && s.getRepeatingSections() != null) {
                        for (Section rs : s.getRepeatingSections()) {
                            foundField = findMissingMediaBySection(rs, missingImageName);
                            if (foundField != null) {
                                return foundField;
                            }
                        }
                    }
                } else {
                    return foundField;
                }
            }
        }
        return foundField;
    }

    /**
     * Writes one section's values into json and appends field metadata to allFieldMetadata. It
     * returns the hasMetadata flag updated for this section. List picker selections also go into
     * reservedTasks, which is the form metadata object. An exception stops the remaining fields
     * and is logged, and the flag is returned as it stood at that point.
     */
    private boolean formValuesToJSONObject(final Section section, JSONObject json, boolean hasMetadata, JSONArray allFieldMetadata, JSONObject reservedTasks) throws JSONException {
        Exception exception = null;
        try {
            Iterator itr = section.getField().iterator();
            while (itr.hasNext()) {
                Field f = (Field) itr.next();
                FieldType fieldType = f.getFieldType();
                // subform metadata is collected per instance in subFormFieldMetaData
                if (!fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                    // Metadata is gathered before the visibility check below, so a hidden or
                    // sync-excluded field can still add location, timestamp or report-hiding data.
                    FieldMetaData fieldMetaData = section.getFieldMetaData(f.getFieldKey());
                    // Metadata is needed for a captured location, report hiding, a captured
                    // non-blank timestamp, or a hidden field in a section that includes hidden
                    // data. The FieldMetaData object is stored on the section, so later
                    // serialisations reuse and update it.
                    if (f.isCaptureGeoLocation() && f.getLocation() != null || f.getHideOnReport() != null && f.getHideOnReport() ||
                            f.isCaptureTimeStamp() && !Utilities.stringIsBlank(f.getTimestamp()) || f.isHidden() && section.includeHiddenData()) {
                        hasMetadata = true;

                        if (fieldMetaData == null) {
                            fieldMetaData = new FieldMetaData(f.getFieldKey());
                            section.addFieldMetadata(f.getFieldKey(), fieldMetaData);
                        }

                        if (f.isCaptureGeoLocation() && f.getLocation() != null) {
                            JSONObject locationObj = new JSONObject();
                            FastFieldLocation loc = f.getLocation() != null ? ((FastFieldLocation) f.getLocation()) : null;
                            // A latitude or longitude of exactly 0 is treated as no fix, and the
                            // location is left out.
                            if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                                // Accuracy values are sent only for measured locations, not for
                                // locations the user defined.
                                if (!loc.isUserDefinedLocation()) {
                                    locationObj.put("horizontal_accuracy", loc.getHorizontal_accuracy());
                                    locationObj.put("vertical_accuracy", loc.getVertical_accuracy());
                                }
                                locationObj.put("latitude", loc.getLatitude());
                                locationObj.put("longitude", loc.getLongitude());
                                if (!Utilities.stringIsBlank(loc.isUserDefinedLocation()))
                                    locationObj.put("isUserDefinedLocation", loc.isUserDefinedLocation());
                                if (!Utilities.stringIsBlank(loc.getSelectedMapType()))
                                    locationObj.put("selectedMapType", loc.getSelectedMapType());
                                if (!Utilities.stringIsBlank(loc.getFormattedAddress()))
                                    locationObj.put("formatted_address", loc.getFormattedAddress());
                                fieldMetaData.setLocation(locationObj);
                            }
                        }

                        if (f.isCaptureTimeStamp() && !Utilities.stringIsBlank(f.getTimestamp())) {
                            fieldMetaData.setTimestamp(f.getTimestamp());
                        }

                        if (f.getHideOnReport() != null && f.getHideOnReport()) {
                            fieldMetaData.setHideOnReport(f.getHideReportTypes() == null ? "" : f.getHideReportTypes());
                        }
                    }

                    // A metadata object stored on the section by an earlier call is still sent
                    // when it is not empty, even if this field no longer meets the conditions
                    // above.
                    if (fieldMetaData != null && !fieldMetaData.isEmpty()) {
                        allFieldMetadata.put(fieldMetaData.toJson());
                        hasMetadata = true;
                    }
                }


                // A field is written when it is visible, or its section includes hidden data, or
                // it is a text or computed label. An excludeOnSync field is always skipped,
                // whatever its visibility.
                if (!((!f.getHidden() && !f.isSectionHidden()) || section.includeHiddenData() || (fieldType.equals(FieldType.TEXT_LABEL) || fieldType.equals(FieldType.COMPUTED_LABEL))) || f.getExcludeOnSync()) {
                    continue;
                }


                String fieldKey = f.getFieldKey();

                // Repeating copies are written under their base key by cutting off as many
                // characters as the suffix has. For example, "qty_2" with suffix "_2" becomes
                // "qty". The cut goes by length only and does not check that the key actually ends
                // with the suffix.
                if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                    fieldKey = fieldKey.substring(0, fieldKey.length() - section.getAppended().length());
                }

                if (fieldType.equals(FieldType.SWITCH_PICKER)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.WEB_LINK)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.BARCODE_READER)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.NFC_READER)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    // Values such as "3,5" fail the first parse and are retried as "3.5".
                    // "1.234,5" becomes "1.234.5", is expected to fail again, is logged, and the
                    // key is left out.
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        if (f.getValue() instanceof String) {
                            try {
                                json.put(fieldKey, Utilities.parseDouble((String) f.getValue()));
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("formValuesToJSONObject(): SingleLineEntryNumeric, Error converting value to Double - %s", f.getValue()));
                                try {
                                    String value = (String) f.getValue();
                                    if (value != null && value.contains(",")) {
                                        json.put(fieldKey, Utilities.parseDouble(value.replace(",", ".")));// retry with a comma decimal separator
                                    }
                                } catch (Exception ex) {
                                    Utilities.logError(TAG, String.format("formValuesToJSONObject(): SingleLineEntryNumeric, Error converting value to Double - %s", f.getValue()));
                                }
                            }

                        } else {
                            json.put(fieldKey, f.getValue());
                        }
                    }
                } else if (fieldType.equals(FieldType.TIMER)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        if (f.getValue() instanceof String) {
                            try {
                                json.put(fieldKey, Utilities.parseDouble((String) f.getValue()));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("formValuesToJSONObject(): Error converting value to Double during numeric check, fieldKey: %s; value: '%s'", f.getFieldKey(), f.getValue()));
                            }
                        } else {
                            json.put(fieldKey, f.getValue());
                        }
                    }
                } else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, String.valueOf(f.getValue()));
                    }
                } else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // The field itself gets only the value list. Names, values and scores go into
                    // reservedTasks under the full field key, suffix included, so each repeating
                    // copy has its own entry.
                    if (f.getValue() != null) {
                        ArrayList<String> sumArray = new ArrayList<>();
                        ArrayList<String> valueArray = new ArrayList<>();
                        ArrayList<String> nameArray = new ArrayList<>();
                        ArrayList<String> scoreArray = new ArrayList<>();


                        for (DataSource value : ((ArrayList<DataSource>) f.getValue())) {
                            valueArray.add(value.getValue());
                            nameArray.add(value.getName());
                            scoreArray.add(String.valueOf(value.getNumberValue()));
                            sumArray.add(value.getValue());
                        }
                        if (fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                            // drop the reference data of global and lookup lists
                            f.setDataSource(null);
                        }
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("selectedNames", new JSONArray(nameArray));
                            obj.put("selectedValues", new JSONArray(valueArray));
                            obj.put("selectedScores", new JSONArray(scoreArray));
                            reservedTasks.put(f.getFieldKey(), obj);
                        } catch (Exception e) {

                        }
                        json.put(fieldKey, new JSONArray(sumArray));
                    }
                } else if (fieldType.equals(FieldType.DATE_PICKER)) {
                    if (!Utilities.stringIsBlank(f.getValue())) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                    if (f.getValue() != null) {
                        if (f.getValue() instanceof ArrayList) {
                            ArrayList<String> values = (ArrayList<String>) f.getValue();
                            if (values.size() > 0)
                                json.put(fieldKey, values.get(0));
                        } else if (f.getValue() instanceof String) {
                            json.put(fieldKey, f.getValue());
                        }
                    }
                } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    if (f.getValue() != null) {
                        ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) f.getValue();
                        if (photos != null) {
                            JSONArray photosJSONArray = new JSONArray();
                            for (MultiPhoto photo : photos) {
                                JSONObject photoObj = new JSONObject();
                                photoObj.put("comment", photo.getComment());
                                photoObj.put("photo", photo.getPhoto());
                                photosJSONArray.put(photoObj);
                            }
                            json.put(fieldKey, photosJSONArray);
                        }
                    }
                } else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    if (f.getValue() != null) {
                        JSONObject location = new JSONObject();
                        FastFieldLocation loc = ((FastFieldLocation) f.getValue());
                        location.put("horizontal_accuracy", loc.getHorizontal_accuracy());
                        location.put("vertical_accuracy", loc.getVertical_accuracy());
                        location.put("latitude", loc.getLatitude());
                        location.put("longitude", loc.getLongitude());
                        if (!Utilities.stringIsBlank(loc.isUserDefinedLocation()))
                            location.put("isUserDefinedLocation", loc.isUserDefinedLocation());
                        if (!Utilities.stringIsBlank(loc.getSelectedMapType()))
                            location.put("selectedMapType", loc.getSelectedMapType());
                        if (!Utilities.stringIsBlank(loc.getFormattedAddress()))
                            location.put("formatted_address", loc.getFormattedAddress());
                        json.put(fieldKey, location);
                    }
                } else if (fieldType.equals(FieldType.INLINE_PHOTO)) {
                    // The excludeOnSync check here repeats the skip rule above, so only the value
                    // matters. An annotated and modified photo is sent when its file exists and
                    // cleared when it does not. Otherwise the default image is sent.
                    if (!Utilities.stringIsBlank(f.getValue()) && !f.getExcludeOnSync()) {
                        if (f.getAllowAnnotation() && f.getModified()) {
                            if (new File(mediaDirectory(), (String) f.getValue()).exists()) {
                                json.put(fieldKey, f.getValue());
                            } else {
                                f.setValue("");
                            }
                        } else {
                            if (!Utilities.stringIsBlank(f.getDefaultValue())) {
                                json.put(fieldKey, f.getDefaultValue());
                            }
                        }
                    } else {
                        // A blank value sends the default. If the default is null, org.json's put
                        // removes the key.
                        json.put(fieldKey, f.getDefaultValue());
                    }
                } else if (fieldType.equals(FieldType.AUDIO_PICKER)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.TEXT_LABEL)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    } else if (f.getDefaultValue() != null) {
                        json.put(fieldKey, f.getDefaultValue());
                    }
                } else if (fieldType.equals(FieldType.RATING_SELECTOR)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.THREE_STATE)) {
                    if (f.getValue() != null) {
                        json.put(fieldKey, f.getValue());
                    }
                } else if (fieldType.equals(FieldType.COMPUTED_LABEL)) {
                    if (f.getValue() != null) {
                        // org.json rejects infinite and NaN doubles, so such a result, e.g. a
                        // division by zero, is sent as 0.
                        if (f.getValue() instanceof Double && (Double.isInfinite((Double) f.getValue()) || Double.isNaN((Double) f.getValue()))) {
                            json.put(fieldKey, 0);
                        } else {
                            json.put(fieldKey, f.getValue());
                        }
                    }
                } else if (fieldType.equals(FieldType.VARIABLE)) {
                    try {
                        // A field keyed "Username", in any casing, is never written. Variables
                        // with a filter key are written under the name
                        // Utilities.createValidKeyName makes from the stripped key.
                        if (f.getValue() != null && !f.getFieldKey().equalsIgnoreCase("Username")) {
                            if (!Utilities.stringIsBlank(f.getFieldFilterKey())) {
                                json.put(Utilities.createValidKeyName(fieldKey), f.getValue()); // Create a valid Key Name
                            } else {
                                json.put(fieldKey, f.getValue());
                            }
                        }
                    } catch (Exception e) {
                        Utilities.logError(TAG, "formValuesToJSONObject(), VARIABLE - exception :" + e.getMessage());
                        f.setValue(0.0);
                        json.put(Utilities.createValidKeyName(fieldKey), f.getValue()); // Create a valid Key Name
                    }
                } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                    // Instances are saved with the sync flag, so excludeOnSync fields inside them
                    // are left out. Subform metadata is added only when at least one instance
                    // produced output.
                    if (f.getSubformPages() != null && f.getSubformPages().size() > 0) {
                        JSONArray subform = saveSubFormData(f, true);
                        if (subform.length() > 0) {
                            json.put(fieldKey, subform);
                            if (subFormFieldMetaData(f, allFieldMetadata)) {
                                hasMetadata = true;
                            }
                        }
                    }
                } else {
                    if (fieldType.equals(FieldType.VIDEO_PICKER)) {
                        if (f.getValue() != null) {
                            json.put(fieldKey, f.getValue());
                        }
                    } else {
                        Utilities.logInfo("Utilities:formValuesToJson", "invalid fieldType: " + fieldType);
                    }
                }
            }

            // Normal exit. The catch below logs and returns the flag as it was when the exception
            // happened, and the fields already written stay in json.
            return hasMetadata;
        } catch (Exception e) {
            exception = e;
        }
        Utilities.logError(TAG, String.format("formValuesToJSONObject(), exception: %s", exception.getMessage()));
        return hasMetadata;
    }

    /**
     * Assembles the full submission object. The header holds identity, ids, timestamps and the
     * rendered display mask. The fields come from every page section, followed by alerts from
     * form, summary sections from this form, and workflow data. Form-level extras such as tasks,
     * device data, list picker selections and field metadata go under "formMetaData".
     */
    public JSONObject formValuesToJSONObject(Form form, Activity activity) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject reservedTasks = new JSONObject();

        try {
            // Null tasks are skipped. An empty or missing list adds no "tasks" key.
            if (tasks != null && !tasks.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (Task task : tasks) {
                    if (task != null) {
                        arr.put(task.toJson());
                    }
                }
                reservedTasks.put("tasks", arr);
            }

            // Device information is fetched from the activity once and cached on the form. Any
            // exception in this whole block is swallowed, so the payload then has no
            // "deviceMetaData" or no "tasks".
            if (getDeviceInfo() == null) {
                setDeviceInfo(LibraryUtils.getDeviceInfo(activity));
            }
            if (getDeviceInfo() != null) {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("appType", "Android");
                deviceInfo.put("appName", getDeviceInfo().getAppName());
                deviceInfo.put("appVersion", getDeviceInfo().getAppVersion());
                deviceInfo.put("device", getDeviceInfo().getDevice());
                deviceInfo.put("sdkInt", getDeviceInfo().getSdkInt());
                deviceInfo.put("sdkRelease", getDeviceInfo().getRelease());
                deviceInfo.put("brand", getDeviceInfo().getBrand());
                deviceInfo.put("manufacturer", getDeviceInfo().getManufacturer());
                deviceInfo.put("model", getDeviceInfo().getModel());
                deviceInfo.put("product", getDeviceInfo().getProduct());
                deviceInfo.put("totalMemoryMb", getDeviceInfo().getTotalMemoryMb());
                deviceInfo.put("freeMemoryMb", getDeviceInfo().getFreeMemoryMb());
                deviceInfo.put("totalDiskMb", getDeviceInfo().getTotalDiskMb());
                deviceInfo.put("freeDiskMb", getDeviceInfo().getFreeDiskMb());
                reservedTasks.put("deviceMetaData", deviceInfo);
            }
        } catch (Exception e) {

        }

        // These two timestamps are also written at the top level below, so they appear in both
        // places.
        reservedTasks.put("startFormTimeStamp", getCreationTimeStamp());
        reservedTasks.put("endFormTimeStamp", getEndFormTimeStamp());

        // The form status is sent only when tasks or form status are enabled in GlobalState and
        // the status is not blank.
        if ((GlobalState.getInstance().isTasksEnabled() || GlobalState.getInstance().isFormStatusEnabled()) && !Utilities.stringIsBlank(formStatus)) {
            reservedTasks.put("reserved_formStatus", formStatus);
        }

        json.put("accountId", GlobalState.getInstance().getCurrentAccountId());
        json.put("isWebForm", false);
        json.put("userId", this.getUserId());
        // The user name stored on the form wins. The GlobalState user is used only when it is
        // blank.
        if (!Utilities.stringIsBlank(getUserName())) {
            json.put("userName", this.getUserName());
        } else {
            json.put("userName", GlobalState.getInstance().getCurrentUserName());
        }

        // org.json keeps a reference to reservedTasks, so entries added later in this method, such
        // as list selections and "fieldMetaData", still appear under "formMetaData".
        json.put("formMetaData", reservedTasks);
        json.put("formId", this.getFormId());
        json.put("formName", this.getFormName());
        json.put("submissionId", this.getSubmissionId());
        json.put("userId", GlobalState.getInstance().getCurrentUserId());
        json.put("emailRecipientsOnSubmit", this.getEmailRecipientsOnSubmit());
        json.put("dispatchId", this.getDispatchId());
        json.put("formVersion", this.getVersion());
        // Renders the display mask at submission time, so it reflects the current field values.
        json.put("displayReferenceValue", this.renderFormDisplayMask());

        json.put("creationTimeStamp", this.getCreationTimeStamp());
        json.put("submissionTimeStamp", this.getSubmissionTimeStamp());

        json.put("startFormTimeStamp", this.getCreationTimeStamp());
        json.put("endFormTimeStamp", this.getEndFormTimeStamp());
        json.put("updatedAt", this.getSubmissionTimeStamp());

        // The JSON constructor stores "" for a missing token, so a parsed form still sends
        // "tokenId": "". Only a form with a null token leaves it out.
        if (getTokenId() != null) {
            json.put("tokenId", getTokenId());
        }

        if (getSequenceNumber() != 0) {
            json.put("sequenceNumber", getSequenceNumber());
        }

        if (getResubmit()) {
            json.put("resubmit", true);
        }

        // One metadata array and one flag are threaded through every section call, so metadata
        // from all sections ends up in a single list.
        JSONArray metaDataArray = new JSONArray();

        boolean hasMetaData = false;
        for (Page p : getPage()) {
            for (Section section : p.getSection()) {
                // Only a repeatable section with a blank suffix is written. It becomes an array
                // under its key: its own fields first, then each copy with its counter and suffix.
                // Sections with a suffix set are skipped at this level.
                if (section.isRepeatable()) {
                    if (Utilities.stringIsBlank(section.getAppended())) {
                        JSONArray sectionJsonArray = new JSONArray();
                        JSONObject sectionJsonObject = new JSONObject();

                        JSONObject fieldsObject = new JSONObject();
                        hasMetaData = formValuesToJSONObject(section, fieldsObject, hasMetaData, metaDataArray, reservedTasks);

                        sectionJsonObject.put("sectionCounter", section.getSectionCounter());
                        sectionJsonObject.put("fields", fieldsObject);
                        sectionJsonArray.put(sectionJsonObject);

                        if (section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                            for (Section s : section.getRepeatingSections()) {//  repeated fields
                                JSONObject repSectionJsonObject = new JSONObject();

                                JSONObject repfieldsObject = new JSONObject();
                                hasMetaData = formValuesToJSONObject(s, repfieldsObject, hasMetaData, metaDataArray, reservedTasks);

                                repSectionJsonObject.put("sectionCounter", s.getSectionCounter());
                                repSectionJsonObject.put("appended", s.getAppended());
                                repSectionJsonObject.put("fields", repfieldsObject);

                                sectionJsonArray.put(repSectionJsonObject);
                            }
                        }

                        json.put(section.getSectionKey(), sectionJsonArray);
                    }
                } else {
                    // Fields of non-repeatable sections are written directly into the root object,
                    // so a field key equal to a header key such as "formId" would replace it.
                    hasMetaData = formValuesToJSONObject(section, json, hasMetaData, metaDataArray, reservedTasks);
                }
            }
        }

        // "fieldMetaData" is added only when some section reported metadata. Otherwise the array
        // is dropped.
        if (hasMetaData) {
            reservedTasks.put("fieldMetaData", metaDataArray);
        }

        try {
            // Alerts are triggered and read on the form passed in, while everything else in this
            // method reads this form. Any exception here is logged and the "alerts" key is left
            // out.
            List<Alert> alerts = form.getAlertResults();
            RuleUtilities.performAllAlertTriggers(form, alerts);
            JSONArray alertsArray = RuleUtilities.generateAlertJson(alerts);
            if (alertsArray != null) {
                json.put("alerts", alertsArray);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("formValuesToJSONObject() - Error generating alert JSON: %s", e.getMessage()));
        }

        // Generate summarySections JSON
        try {
            // Only JSONException is caught here, so any other exception from the rule call reaches
            // the caller. Summary sections whose submission JSON is null are skipped.
            List<SummarySection> summarySections = RuleUtilities.fireAllSummaryRulesForForm(this);
            if (!summarySections.isEmpty()) {
                JSONArray summarySectionsArray = new JSONArray();
                for (SummarySection ss : summarySections) {
                    JSONObject obj = ss.toSubmissionJSON();
                    if (obj != null) {
                        summarySectionsArray.put(obj);
                    }
                }
                if (summarySectionsArray.length() > 0) {
                    json.put("reserved_summarySections", summarySectionsArray);
                }
            }
        } catch (JSONException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("formValuesToJSONObject() - Error generating summarySections: %s", e.getMessage()));
        }

        // workflowData
        if (workflowData != null) {
            JSONObject workflowObj = new JSONObject();
            // Like formMetaData, the workflow object is attached before it is filled, and the
            // stage entries added below still show in the output.
            json.put("workflowData", workflowObj);
            workflowObj.put("stage", workflowData.getStage());
            workflowObj.put("forwardTo", workflowData.getForwardTo());
            workflowObj.put("forwardToEmail", workflowData.getForwardToEmail());

            JSONArray stagesJSONArray = new JSONArray();
            // "stages" is written only when the workflow has a stage list. Each stage becomes an
            // object with its name, comment, time, user data and forwarding targets.
            if (workflowData.getStages() != null) {
                for (Stage stage : workflowData.getStages()) {
                    JSONObject photObject = new JSONObject();
                    photObject.put("name", stage.getName());
                    photObject.put("comment", stage.getComment());
                    photObject.put("creationTimeStamp", stage.getCreationTimeStamp());
                    photObject.put("userName", stage.getUserName());
                    photObject.put("userId", stage.getUserId());
                    photObject.put("fullName", stage.getFullName());
                    photObject.put("forwardTo", stage.getForwardTo());
                    photObject.put("forwardToEmail", stage.getForwardToEmail());
                    stagesJSONArray.put(photObject);
                }
                workflowObj.put("stages", stagesJSONArray);
            }
        }

        return json;
    }

    /**
     * Writes one subform section's field values into json. Null values are skipped, and hidden
     * fields are skipped unless the section includes hidden data. When onSync is true,
     * excludeOnSync fields are also skipped. Keys of repeating copies lose their suffix as in the
     * form-level writer.
     */
    private void saveSubFormDataBySection(Section section, JSONObject json, boolean onSync) {
        try {

            if (section != null) {
                if (section.getField() != null && section.getField().size() > 0) {
                    for (Field f2 : section.getField()) {
                        boolean eval = false;
                        // Without onSync the exclude flag is ignored, so the values built for
                        // fieldValuesToJson keep sync-excluded fields.
                        if (onSync) {
                            eval = f2.getExcludeOnSync();
                        }
                        if (f2 != null && (f2.getValue() != null) && !(eval)) {
                            if (!f2.isHidden() || section.includeHiddenData()) {

                                String key = f2.getFieldKey();
                                if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                                    key = key.substring(0, key.length() - section.getAppended().length());
                                }

                                FieldType ft2 = f2.getFieldType();
                                if (ft2.equals(FieldType.PHOTO_PICKER)) {
                                    if (f2.getValue() instanceof ArrayList) {
                                        ArrayList<String> values = (ArrayList<String>) f2.getValue();
                                        if (values.size() > 0)
                                            json.put(key, values.get(0));
                                    } else if (f2.getValue() instanceof String) {
                                        json.put(key, f2.getValue());
                                    }
                                } else if (ft2.equals(FieldType.MULTI_PHOTO_PICKER)) {
                                    if (f2.getValue() != null) {
                                        ArrayList<MultiPhoto> photosArray = (ArrayList<MultiPhoto>) f2.getValue();
                                        if (photosArray != null) {
                                            JSONArray photos = new JSONArray();
                                            for (MultiPhoto photo : photosArray) {
                                                JSONObject photObject = new JSONObject();
                                                photObject.put("comment", photo.getComment());
                                                photObject.put("photo", photo.getPhoto());
                                                photos.put(photObject);
                                            }
                                            json.put(key, photos);
                                        }
                                    }
                                } else if (ft2.equals(FieldType.LOCATION_PICKER)) {
                                    if (f2.getValue() != null) {
                                        JSONObject location = new JSONObject();
                                        FastFieldLocation loc = ((FastFieldLocation) f2.getValue());
                                        location.put("horizontal_accuracy", loc.getHorizontal_accuracy());
                                        location.put("vertical_accuracy", loc.getVertical_accuracy());
                                        location.put("latitude", loc.getLatitude());
                                        location.put("longitude", loc.getLongitude());
                                        if (!Utilities.stringIsBlank(loc.isUserDefinedLocation()))
                                            location.put("isUserDefinedLocation", loc.isUserDefinedLocation());
                                        if (!Utilities.stringIsBlank(loc.getSelectedMapType()))
                                            location.put("selectedMapType", loc.getSelectedMapType());
                                        if (!Utilities.stringIsBlank(loc.getFormattedAddress()))
                                            location.put("formatted_address", loc.getFormattedAddress());
                                        json.put(key, location);
                                    }
                                } else if (ft2.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || ft2.equals(FieldType.TIMER)) {
                                    if (!Utilities.stringIsBlank(f2.getValue())) {
                                        if (f2.getValue() instanceof String) {
                                            try {
                                                json.put(key, Utilities.parseDouble((String) f2.getValue()));
                                            } catch (Exception e) {
                                                Utilities.logException(e);
                                                Utilities.logError(TAG, String.format("saveSubFormDataBySection(), Error converting value to Double during numeric check; fieldKey: %s; value: '%s'", f2.getFieldKey(), f2.getValue()));
                                            }
                                        } else {
                                            json.put(key, f2.getValue());
                                        }
                                    }
                                } else if (ft2.equals(FieldType.INLINE_PHOTO) && !f2.getExcludeOnSync()) {
                                    // An annotated and modified inline photo is sent only when its
                                    // file exists, and otherwise its value is cleared. An
                                    // unmodified or non-annotatable photo is sent as its default
                                    // image.
                                    if (f2.getAllowAnnotation() && f2.getModified()) {

                                        if (!Utilities.stringIsBlank(f2.getValue())) {
                                            if (new File(mediaDirectory(), (String) f2.getValue()).exists()) {
                                                json.put(key, f2.getValue());
                                            } else {
                                                f2.setValue("");
                                            }
                                        } else {
                                            json.put(key, f2.getDefaultValue());
                                        }
                                    } else {
                                        json.put(key, f2.getDefaultValue());
                                    }
                                } else if (ft2.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                                    if (f2.getValue() != null) {
                                        json.put(key, f2.getValue());
                                    }
                                } else if (ft2.equals(FieldType.FORMATTED_INPUT)) {
                                    if (!Utilities.stringIsBlank(f2.getValue())) {
                                        json.put(key, String.valueOf(f2.getValue()));
                                    }
                                } else if (ft2.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) || ft2.equals(FieldType.BARCODE_READER) || ft2.equals(FieldType.NFC_READER) || ft2.equals(FieldType.MULTI_LINE_ENTRY) || ft2.equals(FieldType.DATE_PICKER)) {
                                    if (!Utilities.stringIsBlank(f2.getValue())) {
                                        json.put(key, f2.getValue());
                                    }
                                } else if (ft2.equals(FieldType.LIST_PICKER) || ft2.equals(FieldType.GLOBAL_LIST_PICKER) || ft2.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                    if (f2.getValue() != null) {
                                        ArrayList<String> valueArray = new ArrayList<>();
                                        ArrayList<DataSource> values = (ArrayList<DataSource>) f2.getValue();
                                        if (values != null && values.size() > 0) {
                                            for (DataSource value : values) {
                                                valueArray.add(value.getValue());
                                            }
                                            json.put(key, new JSONArray(valueArray));
                                        }
                                    }
                                } else {
                                    if (ft2.equals(FieldType.VARIABLE)) {
                                        try {
                                            if (f2.getValue() != null) {
                                                if (!Utilities.stringIsBlank(f2.getFieldFilterKey())) {
                                                    json.put(Utilities.createValidKeyName(key), f2.getValue()); // Create a valid Key Name
                                                } else {
                                                    json.put(key, f2.getValue());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Utilities.logError(TAG, "formValuesToJSONObject(), VARIABLE - exception :" + e.getMessage());
                                            f2.setValue(0.0);
                                            json.put(Utilities.createValidKeyName(key), f2.getValue()); // Create a valid Key Name
                                        }
                                    } else {
                                        // Any type not handled above is written with its raw
                                        // value. org.json turns collections and maps into arrays
                                        // and objects, and other objects into their string form.
                                        json.put(key, f2.getValue());
                                    }
                                }
                            }

                        }
                    }
                }

            }
        } catch (Exception e) {
            // One failing field stops the rest of the section. The fields written before it remain
            // in json.
            Utilities.logException(e);
            Utilities.logError(TAG, "saveSubFormDataBySection() " + e.getMessage());
        }
    }

    /**
     * The variant without the sync flag, so sync-excluded fields are included.
     */
    private JSONArray saveSubFormData(Field f) {
        return saveSubFormData(f, false);
    }

    /**
     * Returns one object per subform instance. For example, [{"reserved_instanceGuid": g, "notes":
     * "x", "items": [{"sectionCounter": 1, "fields": {...}}, {"sectionCounter": 2, "appended":
     * "_1", "fields": {...}}]}]. Instances with null or no sections are left out, and an exception
     * keeps the instances already added.
     */
    private JSONArray saveSubFormData(Field f, boolean onSync) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (f.getSubformPages() != null) {
                for (SubForm s : f.getSubformPages()) {
                    if (s != null && s.getSection() != null) {
                        if (s.getSection().size() > 0) {
                            JSONObject instanceObject = new JSONObject();
                            // The instance id is taken from the guid of the instance's first
                            // section.
                            instanceObject.put("reserved_instanceGuid", s.getSection().get(0).getGuid());
                            for (Section section : s.getSection()) {
                                if (section.isRepeatable()) {
                                    // Repeatable sections follow the form-level layout: only base
                                    // sections write an array, and copies with a suffix are
                                    // reached through the base section's repeating list.
                                    if (Utilities.stringIsBlank(section.getAppended())) {
                                        JSONArray arr = new JSONArray();

                                        JSONObject sectionJson = new JSONObject();
                                        JSONObject sectionFields = new JSONObject();
                                        saveSubFormDataBySection(section, sectionFields, onSync);

                                        sectionJson.put("sectionCounter", section.getSectionCounter());
                                        sectionJson.put("fields", sectionFields);
                                        arr.put(sectionJson);

                                        if (section.isRepeatable() && section.getRepeatingSections() != null) {
                                            if (section.getRepeatingSections().size() > 0) {
                                                for (Section repSec : section.getRepeatingSections()) {
                                                    JSONObject repSectionsJson = new JSONObject();
                                                    JSONObject repeatedfields = new JSONObject();
                                                    saveSubFormDataBySection(repSec, repeatedfields, onSync);

                                                    repSectionsJson.put("sectionCounter", repSec.getSectionCounter());
                                                    repSectionsJson.put("appended", repSec.getAppended());
                                                    repSectionsJson.put("fields", repeatedfields);
                                                    arr.put(repSectionsJson);
                                                }
                                            }
                                        }

                                        instanceObject.put(section.getSectionKey(), arr);
                                    }
                                } else {
                                    // Fields of non-repeatable sections are written straight into
                                    // the instance object, beside the guid.
                                    saveSubFormDataBySection(section, instanceObject, onSync);
                                }
                            }
                            jsonArray.put(instanceObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "saveSubFormData() " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Appends one metadata JSON per field of a subform section that has metadata. Unlike the
     * form-level writer, capture settings alone trigger it without needing a value. The hidden
     * flag is recorded, and metadata is added even when empty. It returns true if any field met
     * the conditions.
     */
    private boolean subFormFieldMetaDataBySection(Section section, JSONArray fieldMetaDataArray) throws JSONException {
        boolean hasMetaData = false;

        if (section != null) {
            if (section.getField() != null && section.getField().size() > 0) {
                for (Field f2 : section.getField()) {
                    FieldMetaData fieldMetadata = section.getFieldMetaData(f2.getFieldKey());

                    if (f2.isCaptureGeoLocation() || f2.isCaptureTimeStamp() || f2.getHideOnReport() != null && f2.getHideOnReport() || f2.isHidden() && section.includeHiddenData()) {
                        if (fieldMetadata == null) {
                            fieldMetadata = new FieldMetaData(f2.getFieldKey());
                            section.addFieldMetadata(f2.getFieldKey(), fieldMetadata);
                        }
                        hasMetaData = true;

                        if (f2.isCaptureGeoLocation() && f2.getLocation() != null) {
                            JSONObject locationObj = new JSONObject();
                            FastFieldLocation loc = f2.getLocation() != null ? ((FastFieldLocation) f2.getLocation()) : null;
                            if (loc != null) {
                                locationObj.put("horizontal_accuracy", loc.getHorizontal_accuracy());
                                locationObj.put("vertical_accuracy", loc.getVertical_accuracy());
                                locationObj.put("latitude", loc.getLatitude());
                                locationObj.put("longitude", loc.getLongitude());

                                if (!Utilities.stringIsBlank(loc.isUserDefinedLocation()))
                                    locationObj.put("isUserDefinedLocation", loc.isUserDefinedLocation());
                                if (!Utilities.stringIsBlank(loc.getSelectedMapType()))
                                    locationObj.put("selectedMapType", loc.getSelectedMapType());
                                if (!Utilities.stringIsBlank(loc.getFormattedAddress()))
                                    locationObj.put("formatted_address", loc.getFormattedAddress());

                                fieldMetadata.setLocation(locationObj);
                            }
                        }

                        if (f2.isCaptureTimeStamp() && !Utilities.stringIsBlank(f2.getTimestamp())) {
                            fieldMetadata.setTimestamp(f2.getTimestamp());
                        }

                        if (f2.isHidden() && section.includeHiddenData()) {
                            fieldMetadata.setHidden(true);
                        }

                        if (f2.getHideOnReport() != null && f2.getHideOnReport()) {
                            fieldMetadata.setHideOnReport(f2.getHideReportTypes() == null ? "" : f2.getHideReportTypes());
                        }
                    }
                    // Metadata stored on the section by an earlier call is added even if the field
                    // no longer meets the conditions.
                    if (fieldMetadata != null)
                        fieldMetaDataArray.put(fieldMetadata.toJson());
                }
            }
        }
        return hasMetaData;
    }

    /**
     * Wraps a picker's metadata as {"fieldKey": key, "subformData": [{key_1: [...]}, {key_2:
     * [...]}]}, with instances numbered from 1. Each instance adds one entry, so whenever the
     * picker has at least one instance the object is appended and true is returned.
     */
    private boolean subFormFieldMetaData(Field f, JSONArray metaDataArray) {
        JSONObject obj = new JSONObject();
        boolean hasMetadata = false;
        try {
            obj.put("fieldKey", f.getFieldKey());

            ArrayList<SubForm> subforms = f.getSubformPages();
            if (subforms != null) {
                int subformCount = 1;
                JSONArray jsonArray = new JSONArray();
                for (SubForm sf : subforms) {
                    JSONObject sfObject = new JSONObject();
                    JSONArray sectionsArray = new JSONArray();

                    if (sf.getSection() != null && sf.getSection().size() > 0) {

                        for (Section section : sf.getSection()) {
                            // For repeatable sections only the repeating copies are read, not the
                            // base section's own fields. The flag is reassigned on each call, so
                            // it holds the result of the last section read.
                            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                                for (Section rs : section.getRepeatingSections()) {
                                    hasMetadata = subFormFieldMetaDataBySection(rs, sectionsArray);
                                }
                            } else {
                                hasMetadata = subFormFieldMetaDataBySection(section, sectionsArray);
                            }
                        }
                    }

                    // The instance number follows the list order. For example, picker
                    // "inspections" with two instances gives keys "inspections_1" and
                    // "inspections_2".
                    sfObject.put(f.getFieldKey() + "_" + subformCount, sectionsArray);
                    jsonArray.put(sfObject);
                    subformCount++;
                }

                if (jsonArray.length() > 0) {
                    hasMetadata = true;
                    obj.put("subformData", jsonArray);
                }
            }

            if (hasMetadata) {
                metaDataArray.put(obj);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("subFormFieldMetaData() error: %s", e.getMessage()));
        }

        return hasMetadata;
    }

    /**
     * Finds the first field with exactly this key, case-sensitive unlike getField, and returns the
     * value to show in the display mask, or null. Date pickers are formatted with GlobalState's
     * default date format. At page level, formatted input is turned into a string.
     */
    public Object getFieldValueForDisplayMask(String fieldKey) {
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field f : s.getField()) {
                    if (f.getFieldKey().equals(fieldKey)) {
                        if (f.getFieldType().equals(FieldType.DATE_PICKER)) {
                            return DatePicker.getDateOrTime(f, GlobalState.getInstance().getDefaultDateFormat());
                        } else {
                            if (f.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                                return String.valueOf(f.getValue());
                            } else {
                                return f.getValue();
                            }

                        }
                    }
                }

                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field f : rs.getField()) {
                            if (f.getFieldKey().equals(fieldKey)) {
                                // In repeating copies only date pickers are converted. Every other
                                // value, formatted input included, is returned raw.
                                if (f.getFieldType().equals(FieldType.DATE_PICKER)) {
                                    return DatePicker.getDateOrTime(f, GlobalState.getInstance().getDefaultDateFormat());
                                } else {
                                    return f.getValue();
                                }

                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the value on the first field whose key matches exactly, case-sensitive, searching page
     * sections and then their repeating copies. An unknown key changes nothing.
     */
    public void setFieldValue(String fieldKey, Object fieldValue) {
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field f : s.getField()) {
                    if (f.getFieldKey().equals(fieldKey)) {
                        f.setValue(fieldValue);
                        return;
                    }
                }

                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field f : rs.getField()) {
                            if (f.getFieldKey().equals(fieldKey)) {
                                f.setValue(fieldValue);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets every matching field in the subform instance at GlobalState's current index, not only
     * the first. Keys are trimmed before the exact comparison, and nothing happens when the picker
     * or instance is missing.
     */
    public void setSubFormField(String subFormKey, String fieldKeyToFind, Object fieldValue) {
        Field field = getField(subFormKey);
        if (field != null) {
            SubForm sf = field.getSubformPage(GlobalState.getInstance().getCurrentSubformIndex());
            if (sf != null) {
                for (Section s : sf.getSection()) {
                    if (s != null) {
                        for (Field f : s.getField()) {
                            if (f != null && f.getFieldKey().trim().equals(fieldKeyToFind))
                                f.setValue(fieldValue);
                        }
                    }
                    if (s.isRepeatable() && s.getRepeatingSections() != null) {
                        for (Section rs : s.getRepeatingSections()) {
                            for (Field f : rs.getField()) {
                                if (f != null && f.getFieldKey().trim().equals(fieldKeyToFind))
                                    f.setValue(fieldValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The shared case-insensitive lookup that most methods here use. It returns the first match
     * from page sections and their repeating copies, or null. Subform contents are not searched.
     */
    public Field getField(String fieldKey) {
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field f : s.getField()) {
                    if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        return f;
                    }
                }

                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field f : rs.getField()) {
                            if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                return f;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the subform index held in GlobalState, so the result depends on which instance is
     * currently selected.
     */
    public Field getSubFormField(String subFormKey, String fieldKeyToFind) {
        int subformIndex = GlobalState.getInstance().getCurrentSubformIndex();
        return getSubFormField(subformIndex, subFormKey, fieldKeyToFind);
    }

    /**
     * Finds the picker with getField, then returns the first field in the instance at subformIndex
     * whose trimmed key equals the requested key exactly. Repeating copies are searched after each
     * section. It returns null when the picker, instance or field is missing.
     */
    public Field getSubFormField(final int subformIndex, String subFormKey, String fieldKeyToFind) {
        Field field = getField(subFormKey);
        if (field != null) {
            SubForm sf = field.getSubformPage(subformIndex);
            if (sf != null) {
                for (Section s : sf.getSection()) {
                    if (s != null) {
                        for (Field f : s.getField()) {
                            if (f != null && f.getFieldKey().trim().equals(fieldKeyToFind))
                                return f;
                        }
                        if (s.isRepeatable() && s.getRepeatingSections() != null) {
                            for (Section rs : s.getRepeatingSections()) {
                                for (Field f : rs.getField()) {
                                    if (f != null && f.getFieldKey().trim().equals(fieldKeyToFind))
                                        return f;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public void addPage(Page p) {
        page.add(p);
    }

    public String getReportTemplatePdf() {
        return reportTemplatePdf;
    }

    public void setReportTemplatePdf(String reportTemplatePdf) {
        this.reportTemplatePdf = reportTemplatePdf;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getMediaUploadEndpoint() {
        return mediaUploadEndpoint;
    }

    public void setMediaUploadEndpoint(String mediaUploadEndpoint) {
        this.mediaUploadEndpoint = mediaUploadEndpoint;
    }

    public String getSubmitEndpoint() {
        return submitEndpoint;
    }

    public void setSubmitEndpoint(String submitEndpoint) {
        this.submitEndpoint = submitEndpoint;
    }

    public ArrayList<Page> getPage() {
        return page;
    }

    public void setPage(ArrayList<Page> page) {
        this.page = page;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    public String getFormDef() {
        return formDef;
    }

    public void setFormDef(String formDef) {
        this.formDef = formDef;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    private String getEmailRecipientsOnSubmit() {
        return emailRecipientsOnSubmit;
    }

    public void setEmailRecipientsOnSubmit(String emailRecipientsOnSubmit) {
        this.emailRecipientsOnSubmit = emailRecipientsOnSubmit;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    public String getDisplayMaskValue() {
        return displayMaskValue;
    }

    public void setDisplayMaskValue(String displayMaskValue) {
        this.displayMaskValue = displayMaskValue;
    }

    public ArrayList<LookupField> getLookupMappings() {
        return lookupMappings;
    }

    public void setLookupMappings(ArrayList<LookupField> lookupMappings) {
        this.lookupMappings = lookupMappings;
    }

    /**
     * True only when the mapping list exists and has entries. After the no-argument constructor
     * the list is null, so this returns false.
     */
    public boolean hasLookups() {
        return (lookupMappings != null && lookupMappings.size() > 0);
    }

    private DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    private String getSubmissionTimeStamp() {
        return submissionTimeStamp;
    }

    public void setSubmissionTimeStamp(String submissionTimeStamp) {
        this.submissionTimeStamp = submissionTimeStamp;
    }

    public boolean isNewSubForms() {
        return newSubForms;
    }

    /**
     * Private. In the shown code it is called only by formToJSonString, just before serialising.
     */
    private void setNewSubForms(boolean newSubForms) {
        this.newSubForms = newSubForms;
    }

    /**
     * Transient, so the value is lost when the form goes through the Gson serialisation in
     * formToJSonString.
     */
    public long getSize() {
        return size;
    }

    private int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sn) {
        sequenceNumber = sn;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public Workflow getWorkflow() {
        return workflowData;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflowData = workflow;
    }

    private String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    private int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(String status) {
        this.dispatchStatus = status;
    }

    public ArrayList<Variable> getVariables() {
        return variables;
    }

    public void setVariables(ArrayList<Variable> variables) {
        this.variables = variables;
    }

    /**
     * Inserts the section right after the first section whose key equals key exactly, in the first
     * page that has one. For example, a match at position 2 inserts at 3. Returning right after
     * the insert means the loop never steps its iterator over the changed list. An unknown key
     * does nothing.
     */
    public void addSectionAfter(String key, Section section) {
        for (Page p : getPage()) {
            int index = 0;
            for (Section s : p.getSection()) {
                if (s.getSectionKey().equals(key)) {
                    p.addSection(index + 1, section);
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Removes the first section whose key equals the given section's key exactly, which need not
     * be the same object. It returns straight away so the loop never steps its iterator after the
     * removal.
     */
    public void removeSection(Section section) {
        for (Page p : getPage()) {
            int index = 0;
            for (Section s : p.getSection()) {
                if (s.getSectionKey().equals(section.getSectionKey())) {
                    p.getSection().remove(index);
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Returns the boxed flag; formValuesToJSONObject unboxes it, so it holds false unless set
     * otherwise.
     */
    private Boolean getResubmit() {
        return resubmit;
    }

    public void setResubmit(Boolean resubmit) {
        this.resubmit = resubmit;
    }

    public ArrayList<FormRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<FormRule> rules) {
        this.rules = rules;
    }

    /**
     * Disables every field in the page sections, their repeating copies and subform pickers.
     * Photo, multi-photo, audio, video and document viewer fields stay enabled.
     */
    public void makeReadOnly() {
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field field : rs.getField()) {
                            if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                makeSubformReadOnly(field);
                            } else {
                                if (!field.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !field.getFieldType().equals(FieldType.PHOTO_PICKER) &&
                                        !field.getFieldType().equals(FieldType.AUDIO_PICKER) && !field.getFieldType().equals(FieldType.DOCUMENT_VIEWER) &&
                                        !field.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                                    field.setEnabled(false);
                                }
                            }
                        }
                    }
                }
                for (Field field : s.getField()) {
                    if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        makeSubformReadOnly(field);
                    } else {
                        if (!field.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !field.getFieldType().equals(FieldType.PHOTO_PICKER) &&
                                !field.getFieldType().equals(FieldType.AUDIO_PICKER) && !field.getFieldType().equals(FieldType.DOCUMENT_VIEWER) &&
                                !field.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                            field.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same exemptions to the picker's template sections and their copies. In new
     * sub-form mode it also applies them to each instance kept in the value as lists of sections.
     */
    private void makeSubformReadOnly(final Field field) {
        if (field.getSubForm().getSection() != null) {
            for (Section s : field.getSubForm().getSection()) {
                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section rs : s.getRepeatingSections()) {
                        for (Field ff : rs.getField()) {
                            if (!ff.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !ff.getFieldType().equals(FieldType.PHOTO_PICKER) &&
                                    !ff.getFieldType().equals(FieldType.AUDIO_PICKER) && !ff.getFieldType().equals(FieldType.DOCUMENT_VIEWER) &&
                                    !ff.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                                ff.setEnabled(false);
                            }
                        }
                    }
                }
                for (Field ff : s.getField()) {
                    if (!ff.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !ff.getFieldType().equals(FieldType.PHOTO_PICKER) &&
                            !ff.getFieldType().equals(FieldType.AUDIO_PICKER) && !ff.getFieldType().equals(FieldType.DOCUMENT_VIEWER) &&
                            !ff.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                        ff.setEnabled(false);
                    }
                }
            }
        }
        if (field.getValue() != null && field.getValue() instanceof ArrayList) {
            if (GlobalState.getInstance().isNewSubForms()) {
                for (ArrayList<Section> sections : (ArrayList<ArrayList<Section>>) field.getValue()) {
                    for (Section s : sections) {
                        for (Field f : s.getField()) {
                            if (!f.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !f.getFieldType().equals(FieldType.PHOTO_PICKER) &&
                                    !f.getFieldType().equals(FieldType.AUDIO_PICKER) && !f.getFieldType().equals(FieldType.DOCUMENT_VIEWER) &&
                                    !f.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                                f.setEnabled(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects document viewers and inline photos that do not allow device upload, from page
     * sections and subform templates. Repeating copies are not visited here.
     */
    public ArrayList<Field> preLoadFields() {
        ArrayList<Field> rf = new ArrayList<>();
        for (Page p : getPage()) {
            for (Section s : p.getSection()) {
                for (Field field : s.getField()) {
                    if (field.getFieldType().equals(FieldType.DOCUMENT_VIEWER) || field.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                        if (!field.getAllowDeviceUpload()) {
                            rf.add(field);
                        }
                    } else if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        preLoadSubFormFields(field, rf);
                    }
                }
            }
        }
        return rf;
    }

    /**
     * Appends to the caller's list, and looks only at the template's sections, not their repeating
     * copies or live instances.
     */
    private void preLoadSubFormFields(final Field field, ArrayList<Field> prevRegisterList) {
        if (field.getSubForm().getSection() != null) {
            for (Section s : field.getSubForm().getSection()) {
                for (Field ff : s.getField()) {
                    if (ff.getFieldType().equals(FieldType.DOCUMENT_VIEWER) || ff.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                        if (!ff.getAllowDeviceUpload()) {
                            prevRegisterList.add(ff);
                        }
                    }
                }
            }
        }
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getEndFormTimeStamp() {
        return endFormTimeStamp;
    }

    public void setEndFormTimeStamp(String endFormTimeStamp) {
        this.endFormTimeStamp = endFormTimeStamp;
    }

    @Override
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getFormGuid() {
        return formGuid;
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    @Override
    public String getDispatchTitle() {
        return dispatchTitle;
    }

    public void setDispatchTitle(String dispatchTitle) {
        this.dispatchTitle = dispatchTitle;
    }

    public String getFormStatus() {
        return formStatus;
    }

    public void setFormStatus(String formStatus) {
        this.formStatus = formStatus;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    /**
     * Null tasks are ignored, and the list is created on first use, so tasks stays null until a
     * real task arrives.
     */
    public void addTask(Task task) {
        if (task != null) {
            if (this.tasks == null) {
                this.tasks = new ArrayList<>();
            }
            this.tasks.add(task);
        }
    }

    /**
     * With no subform key, it counts tasks triggered by the field at form level, meaning tasks
     * with no subform key. Otherwise a task must match the subform key, the instance guid and the
     * field key. For example, ("qty", "items", "g1") counts only tasks from instance g1 of items.
     */
    public int getTaskCountForField(final String fieldKey, final String subFormKey, final String subformInstanceGuid) {
        int count = 0;

        if (tasks != null && !tasks.isEmpty()) {
            if (subFormKey == null) {
                // search tasks for form level fields only
                count = (int) tasks.stream().filter(t -> t.getTriggerFieldKey() != null && t.getTriggerFieldKey().equals(fieldKey)
                        && t.getTriggerSubFormKey() == null).count();
            } else {
                // search tasks for subform field
                count = (int) tasks.stream().filter(t -> t.getTriggerSubFormInstanceGuid() != null
                        && t.getTriggerSubFormKey() != null && t.getTriggerSubFormKey().equals(subFormKey)
                        && t.getTriggerSubFormInstanceGuid().equals(subformInstanceGuid)
                        && t.getTriggerFieldKey().equals(fieldKey)).count();
            }
        }

        return count;
    }

    /**
     * Returns the first task whose id equals taskId, or null when there is none or the list is
     * null.
     */
    public Task getTask(final String taskId) {
        if (tasks != null) {
            Task foundTask = tasks.stream()
                    .filter(t -> t.getId().equals(taskId))
                    .findFirst()
                    .orElse(null);
            return foundTask;
        }

        return null;
    }

    /**
     * Returns the position of the first task with that id, or null rather than -1 when it is
     * absent.
     */
    public Integer getTaskIndex(final String taskId) {
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getId().equals(taskId)) {
                    return i;
                }
            }
        }

        return null;
    }

    public List<DispatchAttachment> getDispatchAttachments() {
        return dispatchAttachments;
    }

    public void setDispatchAttachments(List<DispatchAttachment> dispatchAttachments) {
        this.dispatchAttachments = dispatchAttachments;
    }

    /**
     * Null attachments are ignored, and the list is created lazily, so it stays null until the
     * first real attachment.
     */
    public void addDispatchAttachment(DispatchAttachment dispatchAttachment) {
        if (dispatchAttachment != null) {
            if (this.dispatchAttachments == null) {
                this.dispatchAttachments = new ArrayList<>();
            }
            this.dispatchAttachments.add(dispatchAttachment);
        }
    }

    @Override
    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(final String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public Set<String> getFormStatusOverrides() {
        return formStatusOverrides;
    }

    public void setFormStatusOverrides(Set<String> formStatusOverrides) {
        this.formStatusOverrides = formStatusOverrides;
    }

    public boolean isGroupDispatch() {
        return isGroupDispatch;
    }

    public void setGroupDispatch(boolean groupDispatch) {
        isGroupDispatch = groupDispatch;
    }

    public String getUserGroupUniqueId() {
        return userGroupUniqueId;
    }

    public void setUserGroupUniqueId(String userGroupUniqueId) {
        this.userGroupUniqueId = userGroupUniqueId;
    }

    /**
     * This override returns null in every case.
     */
    @Override
    public String getCreatedAt() {
        return null;
    }
}
