package com.sydadex.fastfield;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import com.sydadex.fastfield.adapters.FormIndexItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.owasp.encoder.Encode;

/**
 * Form screen that turns the current form's rule and calculation formulas into JavaScript, runs
 * them through JavascriptBridge and applies the results to fields and their views.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private String mCalculationTemplate;
    private String mRuleTemplate;
    /**
     * Each map goes from a key to the list of keys related to it, in insertion order.
     */
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;

    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, View> mFormFieldViews;
    private NestedScrollView mFormScrollView;
    private int mPageIndex;
    private ArrayList<Field> mTriggers;
    private RuleUtilities ruleUtility;

    private String debugRuleScript;
    private String debugCalcScript;
    private String script;
    private ArrayList<String> keys;
    /**
     * Names of the generated rule functions in build order. A run with no field key executes them
     * in this order.
     */
    private final ArrayList<String> scripts;
    private Boolean mEnableCalcs;
    private Boolean mEnableRules;
    private boolean creatingForm;
    /**
     * When true, calcs and rules run for every field change, not only for connected ones, and
     * calcs always take the full-form path.
     */
    private boolean lookupsExecuted;

    /**
     * Builds one JavaScript function per rule field that references fields, and fills the rule
     * template with them. With forced true the lookup tables are rebuilt from the current form;
     * errors are logged, not thrown.
     */
    private void buildRuleScripts(boolean forced) {
        try {
            StringBuilder sb = new StringBuilder();

            // While stepping through the fields and rules we keep lookup tables that show,
            // for a given field, which rules relate to it.
            // They are built once and rebuilt only when forced.
            mFieldsConnectedToRules = (mFieldsConnectedToRules == null || forced) ? GlobalState.getInstance().currentForm.fieldsConnectedToRules() : mFieldsConnectedToRules;

            mRulesConnectedToFields = (mRulesConnectedToFields == null || forced) ? GlobalState.getInstance().currentForm.rulesConnectedToFields() : mRulesConnectedToFields;

            // Must be assigned before the next two tables, which are derived from it.
            mFieldsConnectedToFormRules = (mFieldsConnectedToFormRules == null || forced) ? GlobalState.getInstance().currentForm.fieldsConnectedToFormRules() : mFieldsConnectedToFormRules;

            mFormRulesConnectedToFields = (mFormRulesConnectedToFields == null || forced) ? GlobalState.getInstance().currentForm.formRulesConnectedToFields(mFieldsConnectedToFormRules) : mFormRulesConnectedToFields;

            mAssociatedRules = (mAssociatedRules == null || forced) ? GlobalState.getInstance().currentForm.formRulesConnectedToRules(mFieldsConnectedToFormRules) : mAssociatedRules;

            // Unlike the tables above, this one is built only once and is not rebuilt when forced
            // is true.
            mVariablesConnectedToFields = mVariablesConnectedToFields == null ? GlobalState.getInstance().currentForm.variablesConnectedToFields() : mVariablesConnectedToFields;

            markFieldFilters(GlobalState.getInstance().currentForm);

            int count = 0;

            for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {
                count++;
                String script = field.getRuleScript();

                ArrayList<String> usedFieldKeys = mRulesConnectedToFields.get(field.getFieldKey());
                if (usedFieldKeys == null) {
                    continue; // This rule references no fields
                }

                // replace the field key placeholders with value accessors such as value('fieldKey')
                for (String key : usedFieldKeys) {
                    // The "#$key$" form must be replaced before the plain "$key$" form, because
                    // "$key$" is a substring of it. In the reverse order "#$f1$" would become
                    // "#value('f1')".
                    String modifiedScript = script.replace(String.format("#$%s$", key), String.format("valueNumber('%s')", key));

                    final Field keyField = mFields.get(key);
                    if (keyField != null && (keyField.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || keyField.getFieldType().equals(FieldType.TIMER))) {
                        modifiedScript = modifiedScript.replace(String.format("$%s$", key), String.format("valueAsNumber('%s')", key));
                    } else {
                        modifiedScript = modifiedScript.replace(String.format("$%s$", key), String.format("value('%s')", key));
                    }
                    script = modifiedScript;
                }

                // count rises for every rule field, including those skipped above, so function
                // names can have gaps. For example, you get script1 and script3 when the second
                // rule references no fields.
                sb.append(String.format("\nfunction script%s() {", count)); // This script will be added to the main set of rule evaluation scripts.
                sb.append("\nscriptResult = '';");
                sb.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                sb.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                sb.append(String.format("\n%s", script));
                sb.append("\nreturn actionResult();");
                sb.append("\n}");

                scripts.add(String.format("script%s", count));
                field.setScript(String.format("script%s", count));
                // The function name stored on the field lets its rule be executed on its own.
            }

            // When no rule produced a function, script and keys keep their previous values. While
            // script is still null or empty, performAllRules returns without running anything.
            if (sb.length() > 0) {
                keys = new ArrayList<>();
                keys.addAll(mFieldsConnectedToRules.keySet());

                JSONObject sectionFields = null;
                try {
                    sectionFields = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException e) {
                    // Section fields are left empty
                }

                // Read from assets once and cached for later rebuilds.
                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }

                script = mRuleTemplate;
                // If the section fields could not be serialised, the placeholder becomes empty.
                script = script.replace("$SECTION_FIELDS$", sectionFields != null ? sectionFields.toString() : "");
                script = script.replace("$FIELD_RULES$", sb.toString());
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", "buildRuleScripts() : " + "Error building scripts for Form in FormActivity, " + e.getLocalizedMessage());
        }
    }


    /**
     * Runs the rule scripts connected to the given field, or all rule scripts
     * when no field key is given, and performs the resulting actions.
     *
     * @param fieldKey the changed field, or null for all rules
     */
    private void performAllRules(String fieldKey) {
        try {
            debugRuleScript = "";

            if (!mEnableRules) { // No reason to perform rules at this time
                return;
            }
            // Acts as a re-entrancy guard. Rule actions can change fields and lead back here, and
            // those nested calls return at once. Every early return below sets it back to true,
            // and the last line of the method restores it even after an exception.
            mEnableRules = false;

            // If the field that has changed is not connected to any rules, we won't continue.
            if (fieldKey != null && (!mFieldsConnectedToRules.containsKey(fieldKey) && !lookupsExecuted)) {
                mEnableRules = true;
                return;
            }

            JSONObject jsonFormOfCalcData = null;
            JSONObject jsonFormOfCalcNumberValues = null;
            String scriptForExecution;

            if (script == null || script.length() <= 0) {
                mEnableRules = true;
                return;
            }

            try {
                jsonFormOfCalcData = GlobalState.getInstance().currentForm.fieldValuesToJson(keys);
                jsonFormOfCalcNumberValues = getCalcNumberValues();
            } catch (JSONException e) {
                Utilities.logException(e);
            }

            // script keeps its placeholders. Each run fills a fresh copy with the current field
            // values and number values, so the same built script is reused for every run.
            scriptForExecution = script.replace("$CALC_DATA$", jsonFormOfCalcData != null ? jsonFormOfCalcData.toString() : "");
            scriptForExecution = scriptForExecution.replace("$CALC_NUMBERS$", jsonFormOfCalcNumberValues != null ? jsonFormOfCalcNumberValues.toString() : "");

            Object result;
            JavascriptBridge bridge;

            // With no field key every rule script is executed, otherwise only the
            // scripts connected to the given field
            if (fieldKey == null) {
                Log.i("FormActivity", "performAllRules - ALL SCRIPTS");
                Log.i("FormActivity", String.format("performAllRules scriptCount: %d", scripts.size()));

                // One bridge is set up with the whole script, and each rule function is then
                // called by name. The bridge is torn down after the loop.
                bridge = new JavascriptBridge();
                bridge.setup(scriptForExecution);

                if (GlobalState.getInstance().isDebug()) {
                    debugRuleScript = scriptForExecution;
                }

                for (String scriptKey : scripts) {
                    result = bridge.execute(scriptKey);

                    // An Undefined result is logged as an error, and a null result is ignored.
                    if (result instanceof Undefined) {
                        Utilities.logError("FormActivity", String.format("performAllRules: script result error script: %s result: %s", scriptKey, result));
                    } else {
                        if (result != null) {
                            // Perform the actions against the form
                            ruleUtility.performRuleAction(String.valueOf(result));
                        }
                    }
                }

                bridge.teardown();
            } else { // Execute only the given subsets of scripts associated with the given field
                Log.i("FormActivity", "performAllRules - Specific Scripts only");

                // The values are rule field keys, and their function names come from setScript in
                // buildRuleScripts. A rule skipped there has no script and is passed over below.
                ArrayList<String> subsetofsripts = mFieldsConnectedToRules.get(fieldKey);

                if (subsetofsripts != null) {
                    Log.i("FormActivity", String.format("performAllRules scriptCount: %d", subsetofsripts.size()));

                    bridge = new JavascriptBridge();
                    bridge.setup(scriptForExecution);

                    for (String name : subsetofsripts) {
                        Field field = mFields.get(name);

                        if (field != null && field.getScript() != null) {
                            Log.i("FormActivity", String.format("performAllRules executing script : %s", field.getScript()));
                            result = bridge.execute(field.getScript());

                            if (result instanceof Undefined) {
                                Utilities.logError("FormActivity", String.format("script result error script: %s result: %s", field.getScript(), result));
                            } else {
                                if (result != null) {
                                    ruleUtility.performRuleAction(String.valueOf(result));
                                }
                            }
                        }
                    }

                    bridge.teardown();
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", String.format("performAllRules() : , fieldKey: %s %s", fieldKey, e.getMessage()));
        }

        // Also reached after the catch, so a failing script does not leave rules disabled.
        mEnableRules = true;
    }

    /**
     * Collects the fields with triggers from all pages, sections and repeating sections of the form
     */
    private void setupTriggers() {
        // Only run this once, when triggers is null
        if (mTriggers == null) {
            // Built only on the first call, and later calls reuse this list unchanged. Fields in
            // repeating sections that appear afterwards are not included.
            mTriggers = new ArrayList<>();

            // Populate triggers
            List<Page> pages = GlobalState.getInstance().currentForm.getPage();

            for (Page page : pages) {
                List<Section> sections = page.getSection();

                for (Section section : sections) {
                    List<Field> fields = section.getField();

                    for (Field field : fields) {
                        if (field.hasTriggers()) {
                            mTriggers.add(field);
                        }
                    }

                    if (section.isRepeatable()) {
                        if (section.getRepeatingSections() != null) {
                            List<Section> repeatingSections = section.getRepeatingSections();

                            for (Section repeatingSection : repeatingSections) {
                                fields = repeatingSection.getField();

                                for (Field field : fields) {
                                    if (field.hasTriggers()) {
                                        mTriggers.add(field);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the form rules, then runs all variables and all form rules.
     */
    private void performFormRules() {
        // Gated on mEnableCalcs, not on mEnableRules.
        if (!mEnableCalcs) {
            return;
        }

        // Order is reset, then variables, then form rules.
        ruleUtility.resetAllFormRules();
        ruleUtility.runAllVariables();
        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
    }

    /**
     * Run the calculations affected by the given field
     */
    private void performCalculations(String fieldKey) {
        buildCalcVariables();
        performCalculationsNew(new ArrayList<String>(), fieldKey);
    }


    /**
     * This is a recursive routine that executes a calculation and then checks to see if other calcs are tied to that calc,
     * if so run those and so on.
     *
     * @param fieldKey Determines scope.  If a fieldKey is supplied, we run calcs affected by that fieldKey.
     *                 If the fieldKey isn't supplied, we run all calcs on the form.
     */
    private void performCalculationsNew(List<String> calculationsRun, String fieldKey) {
        // Each field key is handled only once per run, which stops endless recursion.
        if (calculationsRun.contains(fieldKey)) {
            return;
        }
        // The key is recorded before the enable and link checks, so a key that returns early below
        // still counts as handled for the rest of this run. A null key (run all calcs) is recorded
        // the same way, so the full pass runs at most once per top-level call.
        calculationsRun.add(fieldKey);

        debugCalcScript = "";

        if (!mEnableCalcs) {
            Log.i("FormActivity", String.format("performCalculations, mEnabledCalcs = FALSE; RETURN; fieldKey: %s", Encode.forJava(fieldKey)));
            return;
        }

        // If the fieldKey is not connected to any calculations, we won't continue.
        boolean linked = (mFieldsConnectedToCalculations.containsKey(fieldKey) || lookupsExecuted);

        if (!linked && fieldKey != null) {
            Log.i("FormActivity", String.format("performCalculations, ======RETURN======; fieldKey: %s; linked: %s", Encode.forJava(fieldKey), linked));
            return;
        }

        if (Utilities.stringIsBlank(mCalculationTemplate)) {
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }

        // When lookups have executed, even a field change takes the else branch and recalculates
        // every calculated field.
        if (fieldKey != null && !lookupsExecuted) {
            final ArrayList<String> usedFieldKeys = mFieldsConnectedToCalculations.get(fieldKey);

            if (usedFieldKeys != null) {
                // One bridge serves all calcs of this field, and each recursive call creates its
                // own.
                JavascriptBridge bridge = new JavascriptBridge();
                StringBuilder builder = new StringBuilder();

                // This is just logging
                for (String key : usedFieldKeys) {
                    builder.append(key).append(", ");
                }
                Log.i("FormActivity", String.format("Calcs using this field (%s): %s", Encode.forJava(fieldKey), builder));
                // End Logging

                for (String keyField : usedFieldKeys) {
                    Field field = mFields.get(keyField);

                    Log.i("FormActivity", String.format("runFieldCalc : %s", keyField));
                    runFieldCalc(field, bridge);

                    // Execute the calculation (this is recursive) for any other calcs
                    // connected to this calc.
                    Log.i("FormActivity", String.format("Making recursive call for : %s", keyField));
                    // Passes the calculated field's own key, so calcs that use this result run
                    // next. The shared calculationsRun list stops cycles such as A uses B and B
                    // uses A.
                    performCalculationsNew(calculationsRun, keyField);
                }

                debugCalcScript += this.script;
            }
        } else {
            ArrayList<Field> calculatedFields = GlobalState.getInstance().currentForm.getCalculatedFieldsForm();
            Log.i("FormActivity", String.format("performCalculations, Total Calc Fields : %d", calculatedFields.size()));

            JavascriptBridge bridge = new JavascriptBridge();
            int index = 0;
            boolean shouldRunAgain = false;

            for (Field field : calculatedFields) {
                runFieldCalc(field, bridge);

                // Example: calcs [A, B] where A's formula mentions B's key. At index 0, B sits at
                // index 1, so a second pass reruns both. Only two passes are made, however long
                // the chain.
                if (!shouldRunAgain) {
                    shouldRunAgain = referencedLater(field.getCalculationFormula(), index, calculatedFields);
                }
                index++;
            }

            // A formula that uses a field calculated later on needs a second pass
            if (shouldRunAgain) {
                for (Field field : calculatedFields) {
                    runFieldCalc(field, bridge);
                }
            }

            debugCalcScript += this.script;
        }
    }

    /**
     * Returns true when the formula text contains the key of any field after position index. The
     * test is a plain substring match, so key "f1" also matches a formula that mentions "f12". A
     * null formula gives false.
     */
    private boolean referencedLater(String formula, int index, ArrayList<Field> additionalFields) {
        int newIndex = 0;
        for (Field field : additionalFields) {
            if (newIndex > index) {
                if (formula != null && formula.contains(field.getFieldKey())) {
                    return true;
                }
            }
            newIndex++;
        }

        return false;
    }

    /**
     * Builds the script for one calculated field from the calculation template and runs it. It
     * stores the result on the field, refreshes the field's view, and reruns dependent form rules
     * and filters. A blank formula leaves the field unchanged, and errors are logged, not thrown.
     */
    private void runFieldCalc(Field field, JavascriptBridge bridge) {
        String calculationFormula = field.getCalculationFormula();

        if (Utilities.stringIsBlank(calculationFormula)) {
            return;
        }

        try {
            // A bare expression becomes a function body: "a + b" turns into "return a + b;".
            if (!calculationFormula.contains("return")) {
                calculationFormula = String.format("return %s", calculationFormula);
            }
            if (!calculationFormula.endsWith(";")) {
                calculationFormula = String.format("%s;", calculationFormula);
            }
            // For list pickers the numeric values of all selected items are summed per field key.
            // For example, selected items worth 2 and 3.5 give 5.5. Items with a null or NaN
            // number are skipped, and a picker with no numeric item gets no entry.
            JSONObject jsonCalcNumberValues = new JSONObject();
            ArrayList<String> usedFieldKeys = mCalculationsConnectedToFields.get(field.getFieldKey());

            if (usedFieldKeys != null) {
                for (String key : usedFieldKeys) {
                    Field referenceField = mFields.get(key);

                    if (
                            referenceField != null &&
                                    (
                                            referenceField.getFieldType().equals(FieldType.LIST_PICKER)
                                                    || referenceField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                                                    || referenceField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)
                                    )
                    ) {
                        if (referenceField.getValue() != null) {
                            try {
                                // A value that is not a list of DataSource fails here and is
                                // logged by the catch below. The picker then adds nothing, and the
                                // formula still runs.
                                ArrayList<DataSource> list = (ArrayList<DataSource>) referenceField.getValue();
                                for (DataSource item : list) {
                                    if (item.getNumberValue() != null && !item.getNumberValue().isNaN()) {
                                        if (jsonCalcNumberValues.has(referenceField.getFieldKey())) {
                                            Double currentValue = jsonCalcNumberValues.getDouble(referenceField.getFieldKey());
                                            currentValue += item.getNumberValue();
                                            jsonCalcNumberValues.put(referenceField.getFieldKey(), currentValue);
                                        } else {
                                            jsonCalcNumberValues.put(referenceField.getFieldKey(), item.getNumberValue());
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("FormActivity", String.format("runFieldCalc() : calc formula: %s; Error %s", calculationFormula, ex.getMessage()));
                            }
                        }
                    }

                    if (referenceField != null && referenceField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        calculationFormula = calculationFormula.replace(String.format("$%s$", key), String.format("value('%s')", key));
                    } else if (referenceField != null) {
                        // Same order rule as in buildRuleScripts: "#$key$" goes to valueNumber()
                        // before "$key$" is touched, otherwise the hash would be left in front of
                        // the value call.
                        calculationFormula = calculationFormula.replace(String.format("#$%s$", key), String.format("valueNumber('%s')", key));
                        if (referenceField.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || referenceField.getFieldType().equals(FieldType.TIMER)) {
                            calculationFormula = calculationFormula.replace(String.format("$%s$", key), String.format("valueAsNumber('%s')", key));
                        } else {
                            calculationFormula = calculationFormula.replace(String.format("$%s$", key), String.format("value('%s')", key));
                        }
                    } else {
                        calculationFormula = calculationFormula.replace(String.format("$%s$", key), String.format("value('%s')", key));
                    }
                }
            }

            JSONObject object = GlobalState.getInstance().currentForm.fieldValuesToJson(usedFieldKeys);

            String modifiedScript = mCalculationTemplate;
            modifiedScript = modifiedScript.replace("$CALC_DATA$", object.toString());
            modifiedScript = modifiedScript.replace("$CALC_RULES$", calculationFormula);
            modifiedScript = modifiedScript.replace("$CALC_NUMBERS$", jsonCalcNumberValues.toString());

            if (GlobalState.getInstance().isDebug()) {
                int position = modifiedScript.indexOf("executeRules()");
                if (position != -1) {
                    // Debug only: copies the script up to the first "};" after executeRules() and
                    // closes it with "}". endPosition is relative to position, hence the sum
                    // below.
                    int endPosition = modifiedScript.substring(position, modifiedScript.length() - 1).indexOf("};");

                    if (endPosition != -1) {
                        debugCalcScript += String.format("// ===== Script for calc for field : %s '%s'\n\r", field.getFieldKey(), field.getFieldName());
                        debugCalcScript += String.format("%s}", modifiedScript.substring(0, endPosition + position));
                        debugCalcScript += String.format("// ===================== end of calc for %s========================\n\r", field.getFieldKey());
                    }
                }
            }

            // These patterns match a literal backslash followed by t or r, not tab or
            // carriage-return characters, so those escaped sequences are removed from the text.
            // The next line turns \" into ".
            String scriptForExecution = modifiedScript.replaceAll("\\\\t", "");
            scriptForExecution = scriptForExecution.replaceAll("\\\\r", "");
            scriptForExecution = scriptForExecution.replace("\\\"", "\"");

            Object result = bridge.evaluateScript(scriptForExecution, "executeRules");

            // Normalises the script result. Strings stay as they are, booleans become "true" or
            // "false", and an array yields its first element. Anything else is kept only if its
            // text is numeric. Null, Undefined or a non-numeric result all become null.
            if (result != null && !(result instanceof Undefined)) {
                if (result instanceof String) {
                    result = String.valueOf(result);
                } else if (result instanceof Boolean) {
                    result = ((Boolean) result).booleanValue() ? "true" : "false";
                } else if (result instanceof NativeArray) {
                    NativeArray array = (NativeArray) result;
                    result = array.get(0, array);
                } else {
                    try {
                        if (!Utilities.isNumeric(result.toString())) {
                            result = null;
                        }
                    } catch (Exception e) {
                        Utilities.logInfo("FormActivity", String.format("runFieldCalc: Result unrecognized, setting to null. Result: %s", result));
                        result = null;
                    }
                }
            } else {
                result = null;
            }

            // Set even when null, so a calc that produces no value clears the field.
            field.setValue(result);
            View calcView = mFormFieldViews.get(field.getFieldKey());
            if (calcView != null) {
                // This refreshes the UI of the field being calculated.
                ((FieldRefreshListener) calcView).render(field);
            }

            if (field.isUsedInFormRule()) {
                ArrayList<String> associatedFormRule = mFormRulesConnectedToFields.get(field.getFieldKey());

                if (associatedFormRule != null) {
                    // Form rules are reset once. Then, for each rule tied to this field, its
                    // variable is run and all form rules are evaluated again.
                    ruleUtility.resetAllFormRules();

                    for (String rule : associatedFormRule) {
                        ruleUtility.runVariableByName(rule);
                        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
                    }
                }
            }

            final ArrayList<Field> filteredFields = getReferencedFilterFields(field.getFieldKey());
            for (Field filteredField : filteredFields) {
                calcView = mFormFieldViews.get(filteredField.getFieldKey());
                if (calcView != null) {
                    // Re-filters the fields whose filter references the field just calculated.
                    ((FieldRefreshFilterListener) calcView).render(filteredField, field.getFilteredValue());
                }
            }
        } catch (Exception e) {
            Utilities.logError("FormActivity", String.format("perform calculation error: %s/n calcFormula = %s", e.getMessage(), calculationFormula));
        }
    }

    private void showFormIndex(final ArrayList<FormIndexItem> listItems) {
        FormIndexItemAdapter adapter = new FormIndexItemAdapter(FormActivity.this, android.R.layout.select_dialog_item, listItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_index);
        // -1 means no item starts selected.
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            FormIndexItem item = listItems.get(which);

            if (item.type.equalsIgnoreCase("page")) {
                if (item.pageIndex != mPageIndex) {
                    // Saves the current page's values before switching pages. creatingForm stays
                    // true only while renderForm runs.
                    new SaveFormInstanceTask(getApplicationContext()).execute();
                    mPageIndex = item.pageIndex;
                    creatingForm = true;
                    renderForm();
                    creatingForm = false;
                }
            } else if (item.type.equalsIgnoreCase("section")) {
                if (item.pageIndex != mPageIndex) {
                    new SaveFormInstanceTask(getApplicationContext()).execute();
                    mPageIndex = item.pageIndex;
                    creatingForm = true;
                    renderForm();
                    creatingForm = false;
                }

                // Looked up after any page switch, so the key is resolved on the page now shown.
                View view = mFormFieldViews.get(item.fieldKey);

                if (view != null) {
                    // The scroll is posted with a 30 ms delay so it runs after pending layout,
                    // when getTop() holds the laid-out position.
                    mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, view.getTop()), 30);
                }
            }

            // Skipped when the activity is finishing or destroyed, since its window can no longer
            // be used.
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Only closes the dialog
        });

        AlertDialog alertDialog = builder.create();

        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }
    }

    private void showValidationErrors(final ArrayList<ValidationItem> errors) {
        ValidationItemAdapter adapter = new ValidationItemAdapter(FormActivity.this, android.R.layout.select_dialog_item, errors);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The title is built from HTML so it can be coloured.
        Spanned title = Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", getString(R.string.validation_errors)));
        builder.setTitle(title);
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            ValidationItem error = errors.get(which);

            // Only field errors switch pages and close the dialog; other error types leave it
            // open.
            if (error.type.equalsIgnoreCase("field")) {
                if (error.pageIndex != mPageIndex) {
                    new SaveFormInstanceTask(getApplicationContext()).execute();
                    mPageIndex = error.pageIndex;
                    creatingForm = true;
                    renderForm();
                    creatingForm = false;
                }

                View view = mFormFieldViews.get(error.fieldKey);

                if (view != null) {
                    mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, view.getTop()), 30);
                }

                if (!isFinishing() && !isDestroyed()) {
                    dialog.dismiss();
                }
            }
        });
        builder.setPositiveButton(R.string.done_uc, (dialog, which) -> {
            // Only closes the dialog
        });

        AlertDialog alertDialog = builder.create();

        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }
    }

}
