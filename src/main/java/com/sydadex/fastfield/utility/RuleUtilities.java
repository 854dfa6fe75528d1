/*
 * Evaluates the rule logic of a data-entry form and applies the outcomes to Field and Section
 * models and to their Android views. Field triggers, form rules made of condition blocks, and
 * variables computed by typed functions all come down to condition checks, mainly isConditionTrue
 * for rules and conditionCheck for triggers. The results are then applied as action keywords
 * dispatched through performAction or performFormRuleAction. An instance holds the caller's maps
 * of views, fields and sections plus the rule and variable lists. Once a rule or variable is
 * marked executed, later calls return the result stored on its field instead of evaluating again,
 * except for rules with addalert actions, until resetAllFormRules clears the marks. Static helpers
 * walk a whole Form to collect alert triggers and summary items, and compare field values as
 * strings, numbers, dates or booleans.
 */
package com.sydadex.fastfield.utility;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.CommonForm;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormRule;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fieldmodels.SummaryItem;
import com.sydadex.fastfield.fieldmodels.SummarySection;
import com.sydadex.fastfield.fieldmodels.SummaryTrigger;
import com.sydadex.fastfield.fieldmodels.Trigger;
import com.sydadex.fastfield.fieldmodels.Variable;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;
import com.sydadex.fastfield.variables.VariableParameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines keyword constants, one instance per form context, and static helpers. Instance methods
 * read and write the maps handed to the constructor, while static methods take their form or field
 * map as arguments.
 */
public class RuleUtilities {

    // readable comparison operators
    public final static String IN = "CONTAINS";
    /**
     * These readable symbols are what debug text shows. isConditionVariableEvalType also accepts
     * the V-prefixed ones as eval types, and since VIN has the same text as IN and VEQ the same as
     * EQ, the plain symbols pass that check as well.
     */
    public final static String NIN = "DOES NOT CONTAIN";
    public final static String VIN = "CONTAINS";
    public final static String VNIN = "DOES NOT CONTAIN";
    public final static String VEQ = "==";
    public final static String VNE = "!=";
    public final static String GT = ">";
    public final static String LT = "<";
    public final static String GE = ">=";
    public final static String LE = "<=";
    public final static String EQ = "==";
    public final static String NE = "!=";
    public final static String VLT = "<";
    public final static String VLE = "<=";
    public final static String VGT = ">";
    public final static String VGE = ">=";
    public final static String ALL = "HAS ALL OF";
    public final static String ONE = "HAS ANY ONE OF";
    public final static String NONE = "HAS NONE OF";
    public final static String NOTNULL = "HAS VALUE";

    // Data Types for variables
    public final static String NUMERIC_TIMER = "numeric";
    /**
     * NUMERIC_TIMER has the same text as NUMERIC, so a timer variable takes the numeric branch of
     * executeFunction, which switches on NUMERIC only.
     */
    public final static String NUMERIC = "numeric";
    public final static String DATE = "date";
    public final static String TEXT = "alphanumeric";
    public final static String BOOLEAN = "boolean";

    // Actions
    public final static String DISABLE_ELSE_ENABLE = "disableelseenable";
    /**
     * Each paired action names what happens when a rule block passes and the opposite when it
     * fails. executeActions splits them, so showelsehide becomes show on a pass and HIDE on a
     * failure, and requiredelsenotrequired becomes required or notrequired.
     */
    public final static String ENABLE_ELSE_DISABLE = "enableelsedisable";
    public final static String SHOW_ELSE_HIDE = "showelsehide";
    public final static String HIDE_ELSE_SHOW = "hideelseshow";
    public final static String REQUIRED_ELSE_NOT_REQUIRED = "requiredelsenotrequired";
    public final static String NOTREQUIRED_ELSE_REQUIRED = "notrequiredelserequired";

    // function types
    public final static String LIST_SCORE = "ListScore";
    /**
     * Function type names are matched by exact, case-sensitive switch labels in the operations
     * methods, so a stored function type must use this spelling and capitalization. A type used
     * under the wrong data type reaches that method's default branch and is logged.
     */
    public final static String CURRENT_DAY = "CurrentDay";
    public final static String CURRENT_MONTH = "CurrentMonth";
    public final static String CURRENT_YEAR = "CurrentYear";
    public final static String CURRENT_DATE = "CurrentDate";
    public final static String CONCATENATE_FIELDS = "ConcatenateFields";
    public final static String YES_NO_NA_SCORE = "YesNoNAScore";
    public final static String ADD_NUMBERS = "AddNumbers";
    public final static String DAY = "Day";
    public final static String MONTH = "Month";
    public final static String YEAR = "Year";
    public final static String ROUND_NUMBER = "RoundNumber";
    public final static String ADD_MINUTES_TO_DATE = "AddMinutesToDate";
    public final static String ADD_HOURS_TO_DATE = "AddHoursToDate";
    public final static String ADD_DAYS_TO_DATE = "AddDaysToDate";
    public final static String SUBTRACT_NUMBERS = "SubtractNumbers";
    public final static String DIVIDE_NUMBERS = "DivideNumbers";
    public final static String ADD_MONTHS_TO_DATE = "AddMonthsToDate";
    public final static String ADD_YEARS_TO_DATE = "AddYearsToDate";
    public final static String SET_VALUE = "SetValue";
    public final static String CURRENT_USER = "CurrentUser";
    public final static String MULTIPLY_NUMBERS = "MultiplyNumbers";
    public final static String ABSOLUTE_NUMBER = "AbsoluteNumber";
    public final static String LIST_CONTAINS_VALUE = "ListContainsValue";
    public final static String CURRENT_STAGE = "CurrentStage";
    public final static String DATE_DIFF_IN_DAYS = "DateDiffInDays";
    public final static String DATE_DIFF_IN_MINUTES = "DateDiffInMinutes";
    public final static String DATE_DIFF_IN_HOURS = "DateDiffInHours";
    public final static String DATE_DIFF_IN_MONTHS = "DateDiffInMonths";
    public final static String DATE_DIFF_IN_YEARS = "DateDiffInYears";

    // action keywords
    public final static String ENABLE = "enable";
    /**
     * Action keywords are compared with equalsIgnoreCase in performAction and
     * performFormRuleAction, so HIDE in capitals matches hide. BG_COLOR, FONT_COLOR and LABEL_TEXT
     * are prefixes followed by a value after '#'; they are found with a case-sensitive contains,
     * so they must appear in lower case.
     */
    public final static String DISABLE = "disable";
    public final static String DISABLED = "disabled";
    public final static String ENABLED = "enabled";
    public final static String LABEL_TEXT = "labeltext";
    public final static String VISIBLE = "visible";
    public final static String SHOW = "show";
    public final static String HIDDEN = "hidden";
    public final static String HIDE = "HIDE";
    public final static String REQUIRED = "required";
    public final static String BG_COLOR = "bgcolor#";
    public final static String FONT_COLOR = "fontcolor#";
    public final static String RESET_BG_COLOR = "resetbgcolor";
    public final static String RESET_FONT_COLOR = "resetfontcolor";
    public final static String NOT_REQUIRED = "notrequired";
    public final static String HIDE_ON_REPORT = "hideonreport";
    public final static String SHOW_ON_REPORT = "showonreport";

    // section keywords
    public final static String SECTION_VISIBLE = "sectionvisible";
    /**
     * Section keywords take effect only when the target key is in mSections; the plain hidden,
     * HIDE, visible and show keywords work on sections too.
     */
    public final static String SECTION_HIDDEN = "sectionhidden";

    // FIELD COND Types
    public final static String EQUALS = "eq";
    /**
     * Eval codes stored on a Condition for field comparisons. isConditionTrue and
     * getFunctionReadable switch on them exactly, so they must arrive in lower case as written
     * here.
     */
    public final static String GREATER_THAN = "gt";
    public final static String GREATER_THAN_OR_EQUAL = "ge";
    public final static String LESS_THAN = "lt";
    public final static String LESS_THAN_OR_EQUAL = "le";
    public final static String NOT_EQUAL = "ne";
    public final static String HAS_VALUE = "notnull";
    public final static String CONTAINS = "in";
    public final static String DOES_NOT_CONTAIN = "nin";

    // list FIELD COND Types
    public final static String HAS_ALL_OF = "all";
    /**
     * List eval codes for multi-value fields and user groups. HAS_ALL_OF shares the text all with
     * MATCH_TYPE_ALL, but eval types are read by isConditionTrue while match types are read by the
     * condition block runners.
     */
    public final static String HAS_ANY_ONE_OF = "one";
    public final static String HAS_NONE_OF = "none";

    // VARIABLE COND Types
    public final static String VAR_EQUALS = "veq";
    /**
     * Variable eval codes. In isConditionTrue they compare a field against the current value of
     * the field named by the first condition value. For FORM and USER conditions,
     * getVariableConditionResult replaces the condition values with the results of the variables
     * they name.
     */
    public final static String VAR_NOT_EQUAL = "vne";
    public final static String VAR_LESS_THAN = "vlt";
    public final static String VAR_GREATER_THAN = "vgt";
    public final static String VAR_LESS_THAN_OR_EQUAL = "vle";
    public final static String VAR_GREATER_THAN_OR_EQUAL = "vge";
    public final static String VAR_CONTAINS = "vin";
    public final static String VAR_DOES_NOT_CONTAIN = "vnin";

    // CONDITION BLOCK Types
    public final static String MATCH_TYPE_ALL = "all";
    /**
     * Block match types, compared ignoring case: always runs the block's function or actions
     * without checking conditions, any stops at the first passing condition, and all stops at the
     * first failing one.
     */
    public final static String MATCH_TYPE_ANY = "any";
    public final static String MATCH_TYPE_ALWAYS = "always";

    // alert and color keywords
    public final static String ADD_ALERT = "addalert";
    /**
     * addalert is also matched by executeAlertTrigger, ignoring case, and by isRuleSetsAnAlert,
     * exactly. setalert is a prefix found with contains and followed by an alert name after '#'.
     * setColor names such as setColorRed are matched whole by setSectionColor and setColor.
     */
    public final static String SET_ALERT = "setalert";
    public final static String CLEAR_ALERT = "clearalert";
    public final static String SET_COLOR = "setColor";
    public final static String CLEAR_COLOR = "clearColor";

    private static final String TAG = "RuleUtilities";

    /**
     * Shared flag set false when a rule or variable starts and true when one of its blocks passes.
     * It is read only as the last argument of the debug calls, so its value carries over between
     * calls on the same instance.
     */
    boolean success = false;
    /**
     * Maps a field or section key to its View. Depending on the action, a view is cast to
     * FieldRuleListener, FieldRefreshListener, FieldRefreshFilterListener or ViewGroup, so a
     * registered view must implement what its actions need or the cast throws.
     */
    private final LinkedHashMap<String, View> mFormFieldViews;
    /**
     * Field models by key. These include the fields that hold each variable's value under the
     * variable name and each form rule's Boolean result under the rule name; setFields can replace
     * the map after construction.
     */
    private LinkedHashMap<String, Field> mFields;
    /**
     * Sections by key; views of repeated section copies are looked up in mFormFieldViews under the
     * copy's own appended section key.
     */
    private LinkedHashMap<String, Section> mSections;
    /**
     * Cache from a parent field key to the fields whose filter key points at it. An empty cached
     * list means the key has no dependants, and getReferencedFilterFields fills entries on first
     * use.
     */
    private final LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    /**
     * Form that receives and loses alert results as rule actions run in executeActions.
     */
    private final CommonForm mCurrentCommonForm;

    /**
     * Fields that carry triggers, run in list order by performAllTriggers.
     */
    private final ArrayList<Field> mTriggers;

    /**
     * Maps a variable name to the names of variables that runVariable runs right after it.
     */
    private final LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    /**
     * Form rules in evaluation order; runAllFormRules walks them from first to last and
     * runFormRuleByName takes the first name match.
     */
    private final ArrayList<FormRule> mRules;
    private final ArrayList<Variable> mVariables;
    /**
     * Maps a variable name to the keys of fields that show its value, used by
     * updateVariableFields.
     */
    private final LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;

    /**
     * Static, so every instance reads and replaces the same list; both resetAllFormRules overloads
     * swap in a new empty list.
     */
    private static ArrayList<RuleDebugItem> ruleDebugItems = new ArrayList<>();

    /**
     * Stores the given maps and lists by reference without copying them. Changes the caller makes
     * to them later are seen here, and changes made here are seen by the caller.
     */
    public RuleUtilities(CommonForm commonForm, LinkedHashMap<String, View> formFieldViews, LinkedHashMap<String, Field> fields,
                         LinkedHashMap<String, Section> sections, ArrayList<Field> triggers,
                         LinkedHashMap<String, ArrayList<String>> associatedRules, ArrayList<FormRule> rules, ArrayList<Variable> variables,
                         LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields, LinkedHashMap<String, ArrayList<Field>> referencedFilterFields) {
        mCurrentCommonForm = commonForm;
        mFormFieldViews = formFieldViews;
        mFields = fields;
        mSections = sections;
        mReferencedFilterFields = referencedFilterFields;

        mTriggers = triggers;
        mAssociatedRules = associatedRules;
        mRules = rules;
        mVariables = variables;
        mVariablesConnectedToFields = variablesConnectedToFields;

    }

    /**
     * Runs executeTrigger for every field in mTriggers in list order. When two triggers set the
     * same flag on one key, the one run later decides it. Passing false makes the call do nothing.
     */
    public void performAllTriggers(boolean doTheTriggers) {
        if (doTheTriggers == true) {
            // loop thru all triggers and execute them
            for (Field field : mTriggers) {
                executeTrigger(field);
            }
        }
    }

    /**
     * Runs the triggers of one field, skipping fields without triggers; passing false makes the
     * call do nothing.
     */
    public void performTrigger(Field field, boolean doTheTriggers) {
        if (doTheTriggers == true) {
            // execute only if there are triggers
            if (field.hasTriggers()) {
                executeTrigger(field);
            }
        }
    }

    /**
     * Walks every field on every page and section of hostForm and adds the alerts of matching
     * addalert triggers to hostForm.
     */
    public static void performAllAlertTriggers( Form hostForm, List<Alert> alertResult ) {

        try {

            // Pages, sections and fields are walked in their stored order, so alerts are added to
            // hostForm in that order.
            for (Page page : hostForm.getPage()) {
                for (Section section: page.getSection()) {
                    for (Field field: section.getField()) {
                        // Subform picker fields are not checked with hasTriggers. Every field of
                        // the picker's subform sections goes to executeAlertTrigger, repeated
                        // copies first, and that method skips fields whose trigger list is null.
                        if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                            for (Section subFormSection : field.getSubForm().getSection()) {
                                // A repeatable section keeps its copies in getRepeatingSections;
                                // one with a null list of copies contributes only its base fields.
                                if (subFormSection.isRepeatable() && subFormSection.getRepeatingSections() != null) {
                                    for (Section repeatedSection : subFormSection.getRepeatingSections()) {
                                        for (Field repeatingField : repeatedSection.getField()) {
                                            executeAlertTrigger( hostForm, repeatingField, alertResult);
                                        }
                                    }
                                }


                                for (Field subFormSectionField : subFormSection.getField()) {
                                    executeAlertTrigger( hostForm, subFormSectionField, alertResult);
                                }
                            }
                        } else if ( field.hasTriggers() ) {
                            executeAlertTrigger( hostForm, field, alertResult );
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole walk, so alerts added before it stay on hostForm and
            // the remaining fields are not checked.
            Utilities.logError(TAG, String.format("performAllAlertTriggers() : Exception = %s", e.getMessage()));
        }
    }

    /**
     * Evaluates only those triggers of one field whose action is addalert, ignoring case, and adds
     * each alert of a matching trigger to hostForm through addAlertResult. Other trigger actions
     * are left to executeTrigger.
     */
    private static void executeAlertTrigger(Form hostForm, Field field, List<Alert> alertResult) {
        Object fieldVal = field.getValue();
        try {
            if (field.getTriggers() != null) {
                for (Trigger trigger : field.getTriggers()) {
                    if (trigger != null && trigger.getValues() != null && trigger.getAction().equalsIgnoreCase(ADD_ALERT)) {
                        // Hidden fields and null values never raise alerts here, even for a
                        // notequals trigger, unlike executeTrigger, which treats a null value as
                        // matching notequals.
                        if (fieldVal != null && !field.getHidden()) {
                            boolean isConditionTrue = false;
                            ArrayList<String> vals;
                            // The value becomes a list of strings for conditionCheck. A String
                            // list is used as is and a DataSource list goes through
                            // getValuesAsList. A Boolean, String, Double or Integer becomes one
                            // item, so true gives "true", 3 gives "3" and 2.5 gives "2.5".
                            if (fieldVal instanceof ArrayList) {
                                // An empty list leaves isConditionTrue false. A list of any other
                                // element type leaves vals null, which conditionCheck treats as no
                                // field values.
                                if ( ((ArrayList) fieldVal).size() > 0) { // otherwise, nothing selected
                                    vals = null;
                                    if (((ArrayList) fieldVal).get(0) instanceof String) {
                                        vals = (ArrayList<String>) fieldVal;
                                    } else if (((ArrayList) fieldVal).get(0) instanceof DataSource) {
                                        vals = DataSource.getValuesAsList((ArrayList<DataSource>) fieldVal);
                                    }
                                    isConditionTrue = conditionCheck(vals, trigger);
                                }
                            } else if (fieldVal instanceof Boolean) {
                                vals = new ArrayList<String>();
                                vals.add( fieldVal.toString() );
                                isConditionTrue = conditionCheck(vals, trigger);
                            } else if (fieldVal instanceof String) {
                                vals = new ArrayList<String>();
                                vals.add((String) fieldVal);
                                isConditionTrue = conditionCheck(vals, trigger);
                            } else if (fieldVal instanceof Double) {
                                vals = new ArrayList<String>();
                                vals.add( fieldVal.toString() );
                                isConditionTrue = conditionCheck(vals, trigger);
                            } else if (fieldVal instanceof Integer) {
                                vals = new ArrayList<String>();
                                vals.add( fieldVal.toString() );
                                isConditionTrue = conditionCheck(vals, trigger);
                            } else {
                                // Returning here also skips the remaining triggers of this field,
                                // not just the current one.
                                Utilities.logError(TAG, "executeAlertTrigger() : Error determining input data type");
                                return;
                            }

                            if (isConditionTrue) {
                                for (Alert alert : trigger.getActionAlerts()) {
                                    hostForm.addAlertResult(alert);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("executeAlertTrigger() : Field = %s; Exception: %s", field.getFieldKey(), e.getMessage()));
        }
    }

    /**
     * Runs each trigger of the field and performs its action on the target keys when the condition
     * holds, or its else action otherwise. Triggers without values are skipped, and the field's
     * trigger list must not be null.
     */
    public void executeTrigger(Field field) {

        Object fieldVal = field.getValue();

        for (Trigger trigger : field.getTriggers()) {

            if (trigger != null) {
                if (trigger.getValues() != null) {
                    if (fieldVal != null && !field.getHidden()) {
                        // An empty selection with a notequals trigger fires the main action
                        // directly. evaluateTriggerCondition gives false for an empty list, so
                        // without this case the else action would be chosen.
                        if (fieldVal instanceof ArrayList && ((ArrayList) fieldVal).size() == 0 && trigger.getCondition().equalsIgnoreCase("notequals")) {
                            performAction(trigger.getTargetKeys(), trigger.getAction());
                        } else {
                            // The else action runs only when it is a non-empty string; otherwise a
                            // failed condition leaves the targets as they are.
                            if (evaluateTriggerCondition(field, trigger)) {
                                performAction(trigger.getTargetKeys(), trigger.getAction());
                            } else {
                                if (trigger.getElseAction() != null && trigger.getElseAction().length() > 0) {
                                    performAction(trigger.getTargetKeys(), trigger.getElseAction());

                                }
                            }
                        }
                    } else if (fieldVal == null && !field.getHidden() && trigger.getCondition().equalsIgnoreCase("notequals")) {
                        // A null value on a visible field is taken as not equal to anything, so a
                        // notequals trigger fires its main action.
                        performAction(trigger.getTargetKeys(), trigger.getAction());
                    } else {
                        if (trigger.getElseAction() != null && trigger.getElseAction().length() > 0) {
                            // Hidden fields, and null values with any condition other than
                            // notequals, take the else action when one is set. While the trigger
                            // field is hidden, its targets get the else action whatever its value.
                            performAction(trigger.getTargetKeys(), trigger.getElseAction());

                        }
                    }
                }
            }
        }
    }

    /**
     * Evaluates the display condition for action buttons (tasks) for a given field.
     * Returns false when the field is null, does not show action buttons or tasks are disabled.
     * When an action button trigger with both a condition and values is set up, returns the
     * result of that condition; otherwise returns true.
     *
     * @param field          The Field to perform the action display button evaluation on
     * @param formFieldViews A map of the field keys to their fields
     * @return true if the action buttons (tasks) should be displayed
     */
    public static boolean evaluateActionButtonsDisplay(Field field, Map<String, Field> formFieldViews) {
        // The default true means action buttons are displayed when they are shown, tasks are
        // enabled, and either no trigger is set or the trigger lacks a condition or values.
        boolean returnVal = true;

        // first exclude all reasons to false
        if (field == null || !field.isShowActionButtons() || !GlobalState.getInstance().isTasksEnabled()) {
            returnVal = false;
        }
        else if (field.getActionButtonsTrigger() != null) {
            // evaluate only when a condition and values are set, otherwise just display
            String condition = field.getActionButtonsTrigger().getCondition();
            ArrayList<String> fieldValList = field.getActionButtonsTrigger().getValues();

            // The condition is checked against the field itself through isConditionTrue, which
            // also returns false when the field's key is missing from formFieldViews or the field
            // is hidden.
            if (!Utilities.stringIsBlank(condition) && !Utilities.stringOrListIsEmpty(fieldValList)) {
                returnVal = isConditionTrue(new Condition(field.getFieldKey(), Condition.KeyType.FIELD,
                        condition, fieldValList), formFieldViews);
            }
        }

        return returnVal;
    }

    /**
     * Evaluates a summary trigger for a given field, by checking whether the trigger
     * evaluates to true, and returning a SummaryItem object if it does.
     *
     * @param field Must be the Field object with the summary trigger to evaluate
     * @return SummaryItem with the fields declared in the summary trigger to include, or null
     */
    private static SummaryItem executeSummaryTrigger(Map<String, Field> formFieldViews, Field field,
                                                     Integer subformPageIndex, String subformFieldKey,
                                                     String containingSubFormSectionAppended, String appended) {

        Object fieldVal = field.getValue();

        // execute only if there are triggers
        if (field.getSummaryTrigger() != null && field.getSummaryTrigger().getValues() != null) {

            SummaryTrigger trigger = field.getSummaryTrigger();
            boolean isTrue = false;
            // The summary trigger's condition text is passed to isConditionTrue as the eval type,
            // so it is read with the eval codes such as eq or ne. A hidden field never yields an
            // item.
            if (fieldVal != null && !field.getHidden()) {
                isTrue = isConditionTrue(new Condition( field.getFieldKey(), Condition.KeyType.FIELD, trigger.getCondition(), trigger.getValues() ), formFieldViews);
            } else if (fieldVal == null && !field.getHidden() && trigger.getCondition().equalsIgnoreCase("notequals")) {
                // A null value on a visible field satisfies a notequals summary trigger without
                // any comparison.
                isTrue = true;
            }

            if (isTrue) {
                SummaryItem item = new SummaryItem();
                item.setTriggerFieldKey(field.getFieldKey());
                item.setTriggerFieldName(field.getFieldName());
                item.setTriggerFieldValue(field.getValue());
                item.setTriggerFieldType(field.getFieldType());
                item.setAppended(appended);
                // Subform details are set only when a page index is given, which getSummarySection
                // does for sections inside subform pages.
                if ( subformPageIndex != null ) {
                    item.setSubFormInstanceNumber(subformPageIndex);
                    item.setContainingSubFormFieldKey(subformFieldKey);
                    item.setContainingSubFormSectionAppended(containingSubFormSectionAppended);
                }
                if (trigger.getIncludeFields() != null && formFieldViews != null) {
                    for (String summaryField : trigger.getIncludeFields()) {
                        Field summaryFieldObject = null;
                        // look up the field with the section's appended suffix first
                        summaryFieldObject = formFieldViews.get( summaryField + (( appended != null ) ? appended : "") );
                        // Include keys are tried with the appended suffix first and then bare, so
                        // a repeated section's own copy of a field wins over the base field. A key
                        // found under neither form is left out of the item.
                        if ( summaryFieldObject == null ) {
                            summaryFieldObject = formFieldViews.get(summaryField);
                        }
                        if (summaryFieldObject != null) {
                            item.addIncludeItem(summaryFieldObject);
                        }
                    }
                }
                return item;
            }
        }
        return null;
    }

    /**
     * Turns the field value into a list of strings and passes it with the trigger to
     * conditionCheck. A String list is used as is and a DataSource list goes through its values. A
     * Boolean, String, Double or Integer becomes a one-item list of its text. An empty list, a
     * null value or any other type gives false.
     */
    private static boolean evaluateTriggerCondition(Field field, Trigger trigger) {

        boolean isTriggerConditionTrue = false;

        if (field != null && field.getValue() != null && trigger != null) {
            ArrayList<String> vals;
            Object fieldVal = field.getValue();
            if (fieldVal instanceof ArrayList) {
                if ( ((ArrayList) fieldVal).size() > 0) { // otherwise, nothing selected
                    vals = null;
                    if (((ArrayList) fieldVal).get(0) instanceof String) {
                        vals = (ArrayList<String>) fieldVal;
                    } else if (((ArrayList) fieldVal).get(0) instanceof DataSource) {
                        vals = DataSource.getValuesAsList((ArrayList<DataSource>) fieldVal);
                    }
                    isTriggerConditionTrue = conditionCheck(vals, trigger);
                }
            } else if (fieldVal instanceof Boolean) {
                vals = new ArrayList<String>();
                vals.add( fieldVal.toString() );
                isTriggerConditionTrue = conditionCheck(vals, trigger);
            } else if (fieldVal instanceof String) {
                vals = new ArrayList<String>();
                vals.add((String) fieldVal);
                isTriggerConditionTrue = conditionCheck(vals, trigger);
            } else if (fieldVal instanceof Double) {
                vals = new ArrayList<String>();
                vals.add( fieldVal.toString() );
                isTriggerConditionTrue = conditionCheck(vals, trigger);
            } else if (fieldVal instanceof Integer) {
                vals = new ArrayList<String>();
                vals.add( fieldVal.toString() );
                isTriggerConditionTrue = conditionCheck(vals, trigger);
            } else {
                Utilities.logError(TAG, String.format("executeTrigger() : Error determining field data type.  FieldType: %s, FieldKey: %s", field.getFieldType().fieldTypeName(), field.getFieldKey()));
            }
        }
        return isTriggerConditionTrue;
    }

    /**
     * Compares field values with trigger values ignoring case, by the trigger's condition text.
     * containsall needs every trigger value among the field values, notequals and notcontains need
     * none of them, and containsany and equals need at least one. Any other condition, or a null
     * one, is logged and gives false.
     */
    private static boolean conditionCheck(ArrayList<String> fieldVals, Trigger trigger) {

        boolean conditionTrue = false;
        if (trigger.getCondition() != null) {

            // For field values A and b, trigger values a and B pass because each is found, while a
            // and c fail at c. With no trigger values the loop never runs, so the check passes.
            if ( trigger.getCondition().equalsIgnoreCase("containsall") ) {

                // loop thru all trigger values and ensure all of them are present in list of field values
                boolean allFound = true;
                for (String triggerVal : trigger.getValues()) {
                    boolean singleMatchFound = false;
                    if (triggerVal != null && fieldVals != null) {
                        for (String fieldVal : fieldVals) {
                            if (fieldVal != null && fieldVal.equalsIgnoreCase(triggerVal)) {
                                singleMatchFound = true;
                                break;
                            }
                        }
                    }
                    if ( singleMatchFound == false ) {
                        allFound = false;
                        break;
                    }
                }
                if ( allFound == true ) {
                    conditionTrue = true;
                }

            } else if ( trigger.getCondition().equalsIgnoreCase("notequals") || trigger.getCondition().equalsIgnoreCase("notcontains") ) {

                // true only when none of the trigger values is in the list of field values
                boolean foundSingleMatch = false;
                // For field value A and trigger values b and a, the match on a stops the loop and
                // the result is false. With no trigger values, or a null field list, nothing can
                // match and the result is true.
                for (String triggerVal : trigger.getValues()) {
                    foundSingleMatch = false;
                    if (triggerVal != null && fieldVals != null) {
                        for (String fieldVal : fieldVals) {
                            if (fieldVal != null && fieldVal.equalsIgnoreCase(triggerVal)) {
                                foundSingleMatch = true;
                                break;
                            }
                        }
                    }
                    if ( foundSingleMatch == true ) {
                        break;
                    }
                }
                if ( foundSingleMatch == false ) {
                    conditionTrue = true;
                }

            } else if ( trigger.getCondition().equalsIgnoreCase("containsany") || trigger.getCondition().equalsIgnoreCase("equals") ) {

                // loop thru all trigger values and ensure any are in the list of field values
                if (fieldVals != null) {
                    // For field value x and trigger values y and X, the match sets the result
                    // true. The break leaves only the inner loop, and the remaining field values
                    // cannot set the result back. A null field list gives false.
                    for (String fieldVal : fieldVals) {
                        for (String triggerVal : trigger.getValues()) {
                            if (fieldVal != null && fieldVal.equalsIgnoreCase(triggerVal)) {
                                conditionTrue = true;
                                break;
                            }
                        }
                    }
                }

            } else {
                // unknown condition
                Utilities.logError(TAG, String.format("conditionCheck() : Condition not found: %s", trigger.getCondition()));
            }
        }
        else
        {
            Utilities.logError(TAG, "conditionCheck() : Condition null " );
        }

        return conditionTrue;
    }

    /**
     * Parses a rule string of key:action pairs separated by '|' and runs performAction for each
     * pair in order. A blank string, or nan in any case, does nothing.
     */
    public void performRuleAction(String ruleAction) {

        if (Utilities.stringIsBlank(ruleAction) || ruleAction.equalsIgnoreCase("nan")) {
            return;
        }

        if (ruleAction.length() == 0) {
            return;
        }

        String[] ruleArr;
        // For example, f1:hide|f2:show runs hide on f1 and then show on f2; text without '|' is
        // treated as one pair.
        if (ruleAction.contains("|")) {
            // delimit by '|'
            ruleArr = ruleAction.split("\\|");
        } else { // no | delimiter
            ruleArr = new String[]{ruleAction};
        }

        for (String rule : ruleArr) {
            // rule looks like: fieldKey:action

            String[] parts;
            // The pair is split at every colon and only the first two parts are used, so in
            // f1:labeltext#A:B the action is labeltext#A. A pair without a colon is logged as
            // invalid and skipped.
            parts = rule.split(":");
            if (parts.length > 1) {
                String fieldKey = parts[0];
                String fieldAction = parts[1];
                performAction(fieldKey, fieldAction);
            }
            else
            {
                Utilities.logError(TAG, "========================== INVALID RULE ==================================");
                Utilities.logError(TAG, String.format("performRuleAction; ruleAction: %s", ruleAction ));
                Utilities.logError(TAG, "========================== INVALID RULE ==================================");
            }
        }
    }

    /**
     * Applies one action keyword to one key, choosing among three cases: the key has a view, the
     * key names a section without a view, or the key names only a field model. Keywords are
     * compared ignoring case, while the prefix actions found with contains are case-sensitive. An
     * unknown keyword is only logged.
     */
    public void performAction(String fieldKey, String fieldMethod) {

        // A key found in mSections is treated as a section even when a field model with the same
        // key exists, so section behaviour takes precedence.
        Section section = mSections.get(fieldKey);
        boolean isSection = section != null;

        View formFieldView = mFormFieldViews.get(fieldKey);
        if (formFieldView != null) {

            if (isSection){
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                    section.setHidden(true);
                    hideSectionAndSectionFields(section, formFieldView);
                } else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    section.setHidden(false);
                    showSectionAndNonHiddenSectionFields(section, formFieldView);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    enableSectionFields(section);
                } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                    disableSectionFields(section);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    requiredSectionFields(section);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    notRequiredSectionFields(section);
                } else if (SET_COLOR.equalsIgnoreCase(fieldMethod) || fieldMethod.contains(SET_COLOR) || CLEAR_COLOR.equalsIgnoreCase(fieldMethod) ) {
                    // Any method containing setColor, or equal to clearColor, goes to
                    // setSectionColor, which maps whole names such as setColorRed and gives no
                    // color for any other text.
                    setSectionColor(fieldKey, fieldMethod);
                } else {
                    Log.i(TAG, String.format("performAction : unknown action: %s", fieldMethod));
                }
            }
            else if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                // Fields with a view get both the model flag and the view changed; hideField and
                // showField also check the field's current hidden and section flags before acting.
                hideField(fieldKey, formFieldView);
            } else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                showField(fieldKey, formFieldView);
            } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                requiredField(fieldKey, formFieldView);
            } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                notRequiredField(fieldKey, formFieldView);
            } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                enableField(fieldKey, formFieldView);
            } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                disableField(fieldKey, formFieldView);
            } else if (RESET_BG_COLOR.equalsIgnoreCase(fieldMethod)) {
                // The reset keywords pass an empty method, which bgColor and fontColor read as
                // clearing the stored color before re-rendering.
                bgColor(fieldKey, "", formFieldView);
            } else if (RESET_FONT_COLOR.equalsIgnoreCase(fieldMethod)) {
                fontColor(fieldKey, "", formFieldView);
            } else if (fieldMethod.contains(BG_COLOR)) {
                // The color code is taken from the '#' on, so bgcolor#FF0000 stores #FF0000;
                // fontcolor# works the same way below.
                bgColor(fieldKey, fieldMethod, formFieldView);
            } else if (fieldMethod.contains(FONT_COLOR)) {
                fontColor(fieldKey, fieldMethod, formFieldView);
            } else if (fieldMethod.contains(SET_ALERT)) {
                // setalert#NAME passes the whole method on, and setAlert takes the text after the
                // '#' as the alert color name.
                setAlert(fieldKey, fieldMethod, formFieldView);
            } else if (CLEAR_ALERT.equalsIgnoreCase(fieldMethod)) {
                // clearalert is turned into #NONE, so setAlert looks up the alert color named
                // NONE.
                setAlert(fieldKey, "#NONE", formFieldView);
            } else if (fieldMethod.contains(LABEL_TEXT)) {
                // The label text follows the '#', as in labeltext#New label, and replaces the
                // field's name when it is not blank.
                setLabelText(fieldKey, fieldMethod, formFieldView);
            } else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                // can be: hideonreport#<report types> :: Hide on the given report types only
                //     or: hideonreport :: Hide on all report types
                hideOnReport(fieldKey, fieldMethod);
            } else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                showOnReport(fieldKey);
            } else {
                Log.i(TAG, String.format("performAction : unknown action: %s", fieldMethod));
            }

        } else if (isSection){
            // A section without its own view has its hidden flag and its fields' sectionHidden
            // flags changed, with no view work. Enable, required and color keywords are logged and
            // not applied in this case.
            if (isSection && (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))) {
                section.setHidden(true);
                hideSectionFieldsOffForm(section);
            } else if (isSection && (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))) {
                section.setHidden(false);
                showSectionFieldsOffForm(section);
            } else{
                Utilities.logInfo(TAG, String.format("performAction: unknown action: %s", fieldMethod));
            }
        } else {
            // no form field view for fieldKey, so try to get the global field object
            Field f = mFields.get(fieldKey);
            // A field without a view has only its model flags changed. Color, alert and label
            // keywords are logged as unknown here, because their handlers render through the view.
            if (f != null ) {
                // actions that are applied TO A FIELD
                if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                    f.setHidden(true);
                } else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    f.setHidden(false);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    f.setRequired(true);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    f.setRequired(false);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    f.setEnabled(true);
                } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                    f.setEnabled(false);
                } else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                    hideOnReport(fieldKey, fieldMethod);
                } else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                        showOnReport(fieldKey);
                } else{
                    Utilities.logInfo(TAG, String.format("performAction: unknown action: %s", fieldMethod));
                }
            }
            else
            {
                // A key that is neither a view, a section nor a field is logged as an error and
                // ignored.
                Utilities.logError(TAG, String.format("performAction() : Error - can't find the field: '%s'; method: '%s'", fieldKey, fieldMethod), false);
            }

        }
    }

    /**
     * Runs the single-key performAction for each target key in order. An exception from any key
     * ends the loop, so later keys in the list are not processed; a null list is logged.
     */
    private void performAction(ArrayList<String> targetFieldKeys, String fieldMethod) {

        try {
            if (targetFieldKeys != null) {
                for (String fieldKey : targetFieldKeys) {
                    performAction(fieldKey, fieldMethod);
                }
            } else {
                Utilities.logError(TAG, "performAction() : , field keys null for fieldMethod: " + fieldMethod);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("performAction() : fieldMethod: '%s'; Error: %s", fieldMethod, e.getMessage()));
        }
    }

    /**
     * Changes the model and tells the view only when the field is currently enabled, so repeated
     * disable calls do nothing. The key must be in mFields and the view must implement
     * FieldRuleListener.
     */
    private void disableField(String fieldKey, View formFieldView) {

        Field f = mFields.get(fieldKey);
        if (f.getEnabled() == true) {
            f.setEnabled(false);
            ((FieldRuleListener) formFieldView).setEnabled(false);
        }
    }

    /**
     * Marks the field hidden on reports and records which report types apply. A key missing from
     * mFields is ignored, and the view is not re-rendered.
     */
    private void hideOnReport(String fieldKey, String fieldMethod) {

        Field f = mFields.get(fieldKey);
        if (f != null) {
            try {
                // set hide on report
                f.setHideOnReport(true);

                // get report types to hide on
                if (fieldMethod.contains("#")) {
                    // Taking the text from the first '#' and then removing every '#' turns
                    // hideonreport#A,B into A,B, and hideonreport#A#B into AB.
                    String reportTypes = fieldMethod.substring(fieldMethod.indexOf( "#") );
                    reportTypes = reportTypes.replace( "#", "" );
                    f.setHideReportTypes( reportTypes );
                } else {
                    // default to all report types
                    f.setHideReportTypes( "" );
                }
            } catch (Exception e) {
                Log.i(TAG, "hideOnReport(), Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Clears both the flag and the report type list, so a later hideonreport without types starts
     * from an empty list.
     */
    private void showOnReport(String fieldKey) {
        Field fieldToUpdate = mFields.get(fieldKey);
        if (fieldToUpdate != null) {
            try {
                fieldToUpdate.setHideOnReport(false);
                fieldToUpdate.setHideReportTypes("");
            } catch (Exception e) {
                Log.i(TAG, String.format("showOnReport(), Exception : %s", e.getMessage()));
            }
        }
    }

    /**
     * Stores a background color on the field model and re-renders its view. A blank method clears
     * the color; otherwise the text from the first '#' is kept.
     */
    private void bgColor(String fieldKey, String fieldMethod, View formFieldView) {
        Field f = mFields.get(fieldKey);
        if (f != null) {
            try {
                String colorCode = fieldMethod;

                // reset when blank
                if (Utilities.stringIsBlank(colorCode)) {
                    f.setBgColor("");
                }
                // set when not blank
                else {
                    // Without a '#', indexOf gives -1 and substring throws, so the catch logs it
                    // and the stored color and the view stay as they were.
                    colorCode = colorCode.substring(colorCode.indexOf("#"));
                    f.setBgColor(colorCode);
                }

                ((FieldRefreshListener) formFieldView).render(f);
            } catch (Exception e) {
                Log.i(TAG, String.format("bgColor(), Incorrect color specified: '%s'; Error: %s", fieldMethod, e.getMessage()));
            }
        }
    }

    /**
     * Looks up an AlertColor by the text after the '#' and applies its background and font colors
     * to the field. Without a '#', indexOf gives -1 and the whole method text is used as the name.
     * When getColor returns null, the colors stay as they were but the view is still re-rendered.
     */
    private void setAlert(String fieldKey, String fieldMethod, View formFieldView) {
        Field f = mFields.get(fieldKey);
        if (f != null) {
            try {
                String alertName = fieldMethod;
                // grab text to the right of # if exists
                alertName = alertName.substring(alertName.indexOf("#") + 1);
                AlertColor alert = AlertColor.getColor(alertName);
                if (alert != null) {
                    f.setBgColor(alert.getBgColor());
                    f.setFontColor(alert.getFontColor());
                }
                ((FieldRefreshListener) formFieldView).render(f);
            } catch (Exception e) {
                Log.i(TAG, String.format("setAlert, Alert: %s; Error: %s", fieldMethod, e.getMessage()));
            }
        }
    }

    /**
     * Renames the field's label to the text after the first '#' and re-renders the view. Without a
     * '#', indexOf plus one is 0, so the whole method text becomes the label; a blank label keeps
     * the old one.
     */
    private void setLabelText(String fieldKey, String fieldMethod, View formFieldView) {
        Field f = mFields.get(fieldKey);
        if (f != null) {
            try {
                // set field label text
                String labelText = fieldMethod.substring(fieldMethod.indexOf( "#" ) + 1);

                if (!Utilities.stringIsBlank(labelText)) {
                    f.setFieldName(labelText);
                }

                ((FieldRefreshListener) formFieldView).render(f);
            } catch (Exception e) {
                Log.i(TAG, String.format("setLabelText(), No label specified : %s", fieldMethod));
            }
        }
    }

    /**
     * Same as bgColor for the font color. A blank method clears it; otherwise the text from the
     * first '#' is kept, and a method without '#' throws inside the try and changes nothing.
     */
    private void fontColor(String fieldKey, String fieldMethod, View formFieldView) {
        Field f = mFields.get(fieldKey);
        if (f != null) {
            try {
                String colorCode = fieldMethod;
                if (Utilities.stringIsBlank(colorCode)) {
                    f.setFontColor("");
                } else {
                    colorCode = colorCode.substring(colorCode.indexOf("#"));
                    f.setFontColor(colorCode);
                }

                ((FieldRefreshListener) formFieldView).render(f);
            } catch (Exception e) {
                Log.i(TAG, "fontColor(), Incorrect color specified : " + fieldMethod);
            }
        }
    }

    /**
     * Mirror of disableField: only a disabled field is changed, the key must be in mFields and the
     * view must implement FieldRuleListener.
     */
    private void enableField(String fieldKey, View formFieldView) {

        Field f = mFields.get(fieldKey);
        if (f.getEnabled() == false) {
            f.setEnabled(true);
            ((FieldRuleListener) formFieldView).setEnabled(true);
        }
    }

    /**
     * Changes only the model flag; the view passed in is not used.
     */
    private void notRequiredField(String fieldKey, View formFieldView) {

        Field f = mFields.get(fieldKey);
        if (f.getRequired() == true) {
            f.setRequired(false);
        }
    }

    /**
     * Sets only the model flag and leaves the view passed in untouched.
     */
    private void requiredField(String fieldKey, View formFieldView) {

        Field f = mFields.get(fieldKey);
        if (f.getRequired() == false) {
            f.setRequired(true);
        }
    }

    /**
     * Shows a field only if its model exists and its section is not hidden. A field inside a
     * hidden section stays hidden and keeps its hidden flag set until the section is shown.
     */
    private void showField(String fieldKey, View formFieldView) {

        Field field = mFields.get(fieldKey);
        if (field != null && !field.isSectionHidden()) {
            if (formFieldView != null && formFieldView.getVisibility() != View.VISIBLE) {
                // block focus changes while the view becomes visible
                ViewGroup parent = (ViewGroup) formFieldView;
                // The cast needs the view to be a ViewGroup. Focusability is set to
                // FOCUS_AFTER_DESCENDANTS afterwards, whatever it was before.
                parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                formFieldView.setVisibility(View.VISIBLE);
                parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

            // Cleared even when the view was already visible, keeping the model in step with the
            // view.
            field.setHidden(false);
        }
    }

    /**
     * Acts only when the field is not already hidden. GONE removes the view from layout, not just
     * from sight. The view must be non-null, which performAction ensures by checking it first.
     */
    private void hideField(String fieldKey, View formFieldView) {

        Field fieldToHide = mFields.get(fieldKey);
        if (fieldToHide != null && !fieldToHide.getHidden()) {

            fieldToHide.setHidden(true);
            formFieldView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the section view and every field view in it, then repeats this for repeated copies.
     * Each field is marked sectionHidden rather than hidden, so its own hidden flag survives and
     * showSectionAndNonHiddenSectionFields can restore only the fields that were visible before.
     */
    private void hideSectionAndSectionFields(Section section, View formFieldView) {

        formFieldView.setVisibility(View.GONE);
        for (Field field : section.getField()) { // also hides associated field(s)
            if (field != null) {
                View fieldView = mFormFieldViews.get(field.getFieldKey());
                if ( fieldView != null ) {
                    fieldView.setVisibility(View.GONE);
                }
                field.setSectionHidden(true);
            }
        }
        // hide associated repeated section fields
        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            // Only copies that have a view of their own are hidden; copies without one keep their
            // flags.
            for (Section repeatedSection : section.getRepeatingSections()) {
                View repeatedSectionView = mFormFieldViews.get( repeatedSection.getSectionKey() ); // use the appended section key, not the base section key
                if ( repeatedSectionView != null ) {
                    hideSectionAndSectionFields(repeatedSection, repeatedSectionView);
                }
            }
        }
    }

    /**
     * Enables all Fields in a section.
     */
    private void enableSectionFields(Section section) {

        // Only disabled fields are changed, and a view is told only if the field key has one in
        // mFormFieldViews.
        for (Field field : section.getField()) {
            if (field != null) {
                if (!field.getEnabled()) {
                    field.setEnabled(true);

                    View formFieldView = mFormFieldViews.get(field.getFieldKey());
                    if (formFieldView != null) {
                        ((FieldRuleListener) formFieldView).setEnabled(true);
                    }
                }
            }
        }
        // enable associated repeated section fields
        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            // Repeated copies are enabled only when a view exists for their appended key, unlike
            // disableSectionFields, which recurses into every copy.
            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section repeatedSection : section.getRepeatingSections()) {
                    View repeatedSectionView = mFormFieldViews.get(repeatedSection.getSectionKey()); // use the appended section key, not the base section key
                    if (repeatedSectionView != null) {
                        enableSectionFields(repeatedSection);
                    }
                }
            }
        }
    }

    /**
     * Disables all Fields in a section.
     */
    private void disableSectionFields(Section section) {
        // disable associated fields

        for (Field field : section.getField()) {
            // Only enabled fields are changed, and a view is told only if the field key has one.
            if (field != null) {
                if (field.getEnabled() == true) {
                    field.setEnabled(false);

                    View formFieldView = mFormFieldViews.get(field.getFieldKey());
                    if (formFieldView != null) {
                        ((FieldRuleListener) formFieldView).setEnabled(false);
                    }
                }
            }
        }
        // disable associated repeated section fields
        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section repeatedSection : section.getRepeatingSections()) {
                    // Every repeated copy is disabled, whether or not it has a view.
                    disableSectionFields(repeatedSection);
                }
            }
        }
    }

    /**
     * Marks all Fields in a section as required.
     */
    private void requiredSectionFields(Section section) {

        // Sets the required flag on model fields only; no view is touched, and repeated copies are
        // included through the recursion below.
        for (Field field : section.getField()) {
            if (field != null) {
                if (!field.getRequired()) {
                    field.setRequired(true);
                }
            }
        }
        // mark associated repeated section fields as required
        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section repeatedSection : section.getRepeatingSections()) {
                    requiredSectionFields(repeatedSection);
                }
            }
        }
    }

    /**
     * Marks all Fields in a section as not required.
     */
    private void notRequiredSectionFields(Section section) {

        // Clears the required flag on model fields only, including those of repeated copies
        // through the recursion below.
        for (Field field : section.getField()) {
            if (field != null) {
                if (field.getRequired()) {
                    field.setRequired(false);
                }
            }
        }
        // mark associated repeated section fields as not required
        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section repeatedSection : section.getRepeatingSections()) {
                    notRequiredSectionFields(repeatedSection);
                }
            }
        }
    }

    /**
     * Shows the section view and the views of fields whose own hidden flag is false, and clears
     * sectionHidden on all of its fields. It then does the same for repeated copies that have a
     * view.
     */
    private void showSectionAndNonHiddenSectionFields(Section section, View formFieldView) {

        formFieldView.setVisibility(View.VISIBLE);
        for (Field field : section.getField()) {
            if (field != null) {

                // show only fields that are not hidden themselves
                if (!field.getHidden()) {

                    View fieldView = mFormFieldViews.get(field.getFieldKey());
                    if (fieldView != null) {
                        if (fieldView.getVisibility() != View.VISIBLE) {
                            // block focus changes while the view becomes visible
                            ViewGroup parent = (ViewGroup) fieldView;
                            parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            fieldView.setVisibility(View.VISIBLE);
                            parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                        }
                    }
                }

                // Cleared for every field, hidden ones too, so a later show action on such a field
                // passes the isSectionHidden check in showField.
                field.setSectionHidden(false);
            }
        }
        // show associated repeated section fields.
        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            for (Section repeatedSection : section.getRepeatingSections()) {
                View repeatedSectionView = mFormFieldViews.get(repeatedSection.getSectionKey()); // use the appended section key, not the base section key
                if (repeatedSectionView != null) {
                    showSectionAndNonHiddenSectionFields(repeatedSection, repeatedSectionView);
                }
            }
        }
    }

    /**
     * Marks every field of a view-less section sectionHidden without touching views or repeated
     * copies; showSectionFieldsOffForm below reverses it.
     */
    private void hideSectionFieldsOffForm(Section section) {
        for (Field field : section.getField()) {
            if (field != null) {
                field.setSectionHidden(true);
            }
        }
    }

    private void showSectionFieldsOffForm(Section section) {
        for (Field field : section.getField()) {
            if (field != null) {
                field.setSectionHidden(false);
            }
        }
    }

    /**
     * Resets the value of every field filtered on the given parent key and re-renders those that
     * have a view, passing a null filter value. The field list comes from
     * getReferencedFilterFields.
     */
    private void clearReferencedFilterFields(String parentFieldKey) {
        // clear any filter fields referencing this parent field
        ArrayList<Field> childFields = getReferencedFilterFields( parentFieldKey );
        if ( childFields != null ) {
            for (Field childField : childFields) {
                if (childField != null) {
                    // clear the child
                    childField.setValue( null );

                    // get view and update
                    View formFieldView = mFormFieldViews.get(childField.getFieldKey());
                    if (formFieldView != null) {
                        ((FieldRefreshFilterListener) formFieldView).render( childField, null );
                    }
                }
            }
        }
    }

    /**
     * Returns the fields whose filter key matches the parent key, ignoring case. It uses the cache
     * when an entry exists; otherwise it scans every section in mSections and caches the result.
     */
    public ArrayList<Field> getReferencedFilterFields(String parentFieldKey) {
        ArrayList<Field> mFieldsFilteredOn = null;

        // first lookup and use cached if exist (hashmap)
        if ( mReferencedFilterFields != null ) {
            mFieldsFilteredOn = mReferencedFilterFields.get(parentFieldKey);

            if (mFieldsFilteredOn != null) {
                // A cached empty list means no dependants and returns null.
                if ( mFieldsFilteredOn.size() > 0 ) {
                    return mFieldsFilteredOn;
                } else {
                    return null;
                }
            }
        }

        // no entry - make one and put in hashmap
        mFieldsFilteredOn = new ArrayList<>();

        // loop through form sections and loop through their fields to find matches
        ArrayList<Section> values = new ArrayList<>(mSections.values());
        // Only the fields listed directly on the sections in mSections are scanned.
        for ( Section section : values ) {

            List<Field> sectionFields = section.getField();
            // loop through section fields...
            for( Field field : sectionFields ) {
                // does field have a field filter that points to the parent field key...then add it
                if ( field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty() ) {
                    if ( field.getFieldFilterKey().equalsIgnoreCase( parentFieldKey ) )  {
                        mFieldsFilteredOn.add( field );
                    }
                }
            }
        }

        // put in hashmap for re-use next time
        mReferencedFilterFields.put( parentFieldKey, mFieldsFilteredOn );

        // The first call for a key without matches returns the new empty list, while later calls
        // for the same key return null through the cache check above.
        return (mFieldsFilteredOn);
    }

    /**
     * Converts alerts to a JSON array of objects with code, description and alertType. A null or
     * empty list gives null rather than an empty array.
     */
    public static JSONArray generateAlertJson(List<Alert> alertResult) throws JSONException {
        JSONArray jAlertArr = null;

        if( alertResult != null && alertResult.size() > 0 ) {
            jAlertArr = new JSONArray();

            JSONObject jAlert;
            for (Alert alert : alertResult) {
                jAlert = new JSONObject();
                jAlert.put( "code", alert.getCode() );
                jAlert.put( "description", alert.getDescription() );
                jAlert.put( "alertType", alert.getAlertType() );

                jAlertArr.put( jAlert );
            }
        }

        return(jAlertArr);
    }

    /**
     * Clears the executed marks on every rule and variable of this instance so the next
     * runFormRule or runVariable evaluates them again. It also starts a new debug list shared by
     * all instances.
     */
    public void resetAllFormRules() {
        RuleUtilities.ruleDebugItems = new ArrayList<>();
        // form rules
        if ( mRules != null ) {
            // Only the executed mark changes; stored results stay on their fields until the rule
            // or variable runs again and overwrites them.
            for (FormRule mRule : mRules) {
                // reset form rule
                mRule.setExecuted(false);
            }
        }
        // variables
        if ( mVariables != null ) {
            for (Variable mVariable : mVariables) {
                mVariable.setExecuted(false);
            }
        }
    }

    /**
     * Same reset for the rules and variables held by a subform instead of mRules and mVariables; a
     * null subform only replaces the debug list.
     */
    public void resetAllFormRules(SubForm subForm) {
        RuleUtilities.ruleDebugItems = new ArrayList<>();
        if ( subForm != null ) {
            // form rules
            if (subForm.getRules() != null) {
                for (FormRule subFormRule : subForm.getRules()) {
                    // reset form rule
                    subFormRule.setExecuted(false);
                }
            }
            // variables
            if (subForm.getVariables() != null) {
                for (Variable subFormVariable : subForm.getVariables()) {
                    subFormVariable.setExecuted(false);
                }
            }
        }
    }

    /**
     * Clears the alert results of the given form when it is not null, then runs every rule in
     * order. Rules already marked executed return their stored result, except those with an
     * addalert action, which run again and re-add their alerts after the clear.
     */
    public void runAllFormRules(CommonForm commonForm) {

        if ( commonForm != null ) {
            commonForm.clearAlertResults();
        }

        if ( mRules != null ) {
            for (FormRule rule : mRules) {

                runFormRule(rule);

            }
        }
    }

    /**
     * Runs each variable not yet marked executed and pushes its value to the fields connected to
     * it. Dependants run inside runVariable may already be marked executed, and this loop then
     * skips them.
     */
    public void runAllVariables() {
        if ( mVariables != null ) {
            for (Variable mVariable : mVariables) {
                // Variables run in list order, so a variable that reads another's field sees the
                // new value only if that one ran earlier or ran as a dependant.
                if (mVariable.isExecuted() == false) {
                    Object variableValue = runVariable( mVariable );
                    // update other fields referencing this variable
                    updateVariableFields(mVariable.getName(), variableValue );
                }
            }
        }
    }

    /**
     * Computes a variable: stores its initial function result on the field named like the
     * variable, then tries the condition blocks in order. The first non-null block result is
     * stored, the variable is marked executed and its dependants run. Calls with a variable
     * already marked return the value stored on that field.
     */
    public Object runVariable(Variable variable) {

        // This false is what the catch returns when an exception comes before any block result,
        // such as when the variable name has no field in mFields.
        Object returnVal = false;
        try {
            if (variable != null && variable.isExecuted() == false) {
                addRuleDebugItem("Variable", String.format("%s (%s) : %s", "Variable", variable.getDataType(), variable.getName() ));

                // set value on "containing" field
                Field containerField = mFields.get(variable.getName());

                // Reset so the debug marks of this run start as failed until a block passes.
                success = false;

                // perform any initializations now
                containerField.setValue(executeFunction(variable.getDataType(), variable.getInitialFunction()));

                // Without blocks, the variable keeps its initial value and is not marked executed,
                // so it is computed again on each call.
                if ( !Utilities.stringOrListIsEmpty( variable.getConditionBlocks() ) ) {
                    for (VariableConditionBlock block : variable.getConditionBlocks()) {

                        returnVal = executeVariableConditionBlock(variable.getDataType(), block);

                        // The first block that passes and yields a non-null result wins. A block
                        // whose conditions fail returns null, and the next one is tried.
                        if (returnVal != null) {
                            break;
                        }
                    }

                    // If every block returned null, the stored value becomes null, replacing the
                    // initial function result.
                    containerField.setValue(returnVal);

                    variable.setExecuted(true);

                    // if there are other variables that depend on this one, run them too
                    if ( mAssociatedRules != null ) {
                        // Dependants run after this variable is marked executed and its field
                        // holds the new value; dependants already marked executed keep their
                        // stored value.
                        ArrayList<String> associatedVarNames = mAssociatedRules.get(variable.getName());
                        if (!Utilities.stringOrListIsEmpty(associatedVarNames)) {
                            for (String associatedVarName : associatedVarNames) {
                                runVariableByName(associatedVarName);
                            }
                        }
                    } else {
                        Utilities.logInfo(TAG, String.format("runVariable: associatedVarNames null or empty; varName: '%s'", variable.getName()));
                    }
                } else {
                    addRuleDebugItem("Condition", "No CONDITIONS for this Variable");
                }

                // Returns the stored field value rather than returnVal, so a variable without
                // blocks returns its initial function result.
                return ( containerField.getValue() );
            } else {
                // get last value already placed on the container field
                if (variable == null) {
                    return null;
                }
                Field containerField = mFields.get(variable.getName());
                // A variable already marked executed is not computed again: its stored value is
                // returned, and a null variable gives null.
                return ( containerField.getValue() );
            }

        } catch (Exception e) {
            // The returned value is whatever returnVal held when the exception occurred: false
            // before any block ran, otherwise the last block's result.
            Utilities.logError(TAG, String.format("runVariable(): VariableName: '%s' dataType =  '%s', Exception: %s", variable.getName(), variable.getDataType(), e.getMessage()));
            return returnVal;
        }
    }


    /**
     * Runs the first variable whose name matches, ignoring case, and pushes its value to connected
     * fields. An already executed variable only republishes its stored value.
     */
    public void runVariableByName(String variableNameToRun) {
        // lookup the variable by name and run it if found

        if ( mVariables != null ) {
            for (Variable mVariable : mVariables) {
                if( mVariable.getName().equalsIgnoreCase( variableNameToRun ) ) {

                    // update other fields referencing this variable
                    Object variableValue = runVariable( mVariable );
                    updateVariableFields(variableNameToRun, variableValue );

                    break;
                }
            }
        }
    }

    /**
     * Copies the value to every field connected to the variable and re-renders those with a view.
     * Keys with no field in mFields are skipped.
     */
    public void updateVariableFields(String variableName, Object variableValue ) {
        // find fields that reference this variable and update their assignment value

        // if we have form level variables and fields
        if ( mVariablesConnectedToFields != null && mFields != null ) {
            ArrayList<String> fieldKeys = mVariablesConnectedToFields.get(variableName);  // list of field keys connected to this variable
            if (fieldKeys != null) {
                for (String fieldKey : fieldKeys) {
                    Field fieldToUpdate = mFields.get(fieldKey);  // field we are interested in setting variable on
                    if (fieldToUpdate != null) {
                        // Each connected field receives the same value object.
                        fieldToUpdate.setValue(variableValue);

                        View formFieldView = mFormFieldViews.get(fieldKey);
                        if (formFieldView != null) {
                            ((FieldRefreshListener) formFieldView).render(fieldToUpdate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a variable function and returns a result typed by the variable's data type: boolean,
     * numeric, date or alphanumeric text. A null function gives null. A blank function type, an
     * unknown data type or an exception is logged and also gives null.
     */
    private Object executeFunction(String dataType, VariableFunction function) {
        Object functionResult = null;

        if ( function != null ) {
            addRuleDebugItem("Function", String.format("%s (%s)", "Function", function.getFunctionType()), success);

            try
            {
                if (!Utilities.stringIsBlank(function.getFunctionType())) {
                    // The string switch throws on a null data type, which the catch turns into a
                    // null result.
                    switch (dataType) {
                        case BOOLEAN:
                            functionResult = booleanOperations(function);
                            break;
                        case NUMERIC:
                            functionResult = numericOperations(function);
                            break;
                        case DATE:
                            functionResult = dateOperations(function);
                            break;
                        case TEXT:
                            functionResult = textOperations(function);
                            break;
                        default:
                            Utilities.logError(TAG, "executeFunction() : Unknown DataType Type :" + function.getFunctionType());
                    }
                } else {
                    Utilities.logError(TAG,"executeFunction(), Variable DataType null or empty");
                }
            } catch (Exception e) {
                Utilities.logError(TAG,"executeFunction() : exception :" + e.getMessage());
            }

            addRuleDebugItem( "Function", String.format("     Result = %s", functionResult != null ? functionResult.toString() : "null" ), success );
        }

        return ( functionResult );
    }

    /**
     * Scores one three-state field: value 0 takes the no score, 1 the yes score and -1 the N/A
     * score, each parsed from the parameter's text. Any other value, a blank field or a score that
     * does not parse gives 0. Only parameters of type field are accepted.
     */
    public Double getYesNoNAScore(VariableParameter parameter) {

        double scoreValue = 0;

        // found parameters
        if ( parameter != null ) {
            // fields
            if (parameter.getType().equalsIgnoreCase("field")) {

                // get field
                Field field = mFields.get(parameter.getValue());

                // has value - cast and get it
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {

                    // cast to Integer object
                    Integer fieldVal = 0;
                    try {
                        // A value that is not an Integer makes the cast throw and leaves fieldVal
                        // at 0, so it takes the no score.
                        fieldVal = (Integer) field.getValue();
                    } catch( Exception e ) {
                        // leave 0
                    }

                    // 0 = no
                    if (fieldVal == 0) {
                        try {
                            // For a no score text of 2.5 the result is 2.5; text such as abc
                            // leaves 0.
                            scoreValue = Double.parseDouble(parameter.getNoScore() );
                        } catch (Exception e) {
                            // leave 0
                        }
                    }
                    // 1 = yes
                    else if (fieldVal == 1) {
                        try {
                            scoreValue = Double.parseDouble(parameter.getYesScore() );
                        } catch (Exception e) {
                            // leave 0
                        }
                    }
                    // -1 = na
                    else if (fieldVal == -1) {
                        try {
                            scoreValue = Double.parseDouble(parameter.getNaScore() );
                        } catch (Exception e) {
                            // leave 0
                        }
                    }

                    // debug
                    addRuleDebugItem("Function", String.format("%s%s (%s) : %s", "     ", parameter.getValue(), getTypeOrValue(parameter), scoreValue), success);
                }
                // no value
                else {
                    addRuleDebugItem("Function", String.format("%s%s : None Selected ", "     ", parameter.getValue()), success);
                }
            } else {
                Utilities.logError(TAG, "getY_N__NAScore() : Invalid parameter type for Y/N/NA List : " + parameter.getType());
            }
        }

        return ( scoreValue );
    }

    /**
     * Maps the Integer field value as getYesNoNAScore does, 0 = no, 1 = yes, -1 = N/A, returning
     * the score text unparsed. Any other value gives an empty string.
     */
    public String getYesNoNAScoreStr(VariableParameter parameter) {

        String scoreValue = "";

        // found parameters
        if ( parameter != null ) {
            // fields
            if (parameter.getType().equalsIgnoreCase("field")) {

                // get field
                Field field = mFields.get(parameter.getValue());

                // has value - cast and get it
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {

                    // cast to Integer object
                    Integer fieldVal = (Integer) field.getValue();

                    // 0 = no score
                    if (fieldVal == 0) {
                        // The score text is returned as stored, so getTextValue passes it on
                        // unparsed; a null score text gives null.
                        scoreValue = parameter.getNoScore();
                    }
                    // 1 = yes score
                    else if (fieldVal == 1) {
                        scoreValue = parameter.getYesScore();
                    }
                    // -1 = na score
                    else if (fieldVal == -1) {
                        scoreValue = parameter.getNaScore();
                    }

                    // debug
                    addRuleDebugItem("Function", String.format("%s%s (%s) : %s", "     ", parameter.getValue(), getTypeOrValue(parameter), scoreValue), success);
                }
                // no value
                else {
                    addRuleDebugItem("Function", String.format("%s%s : None Selected ", "     ", parameter.getValue()), success);
                }
            } else {
                Utilities.logError(TAG, "getY_N__NAScore() : Invalid parameter type for Y/N/NA List : " + parameter.getType());
            }
        }

        return ( scoreValue );
    }


    /**
     * Adds up getNumberValue of every selected DataSource of a list field, so selections scoring 2
     * and 3.5 give 5.5. A blank field gives 0, and only parameters of type field are accepted.
     */
    public Double sumListScore(VariableParameter parameter) {

        double scoreValue = 0.0;

        // found parameters
        if ( parameter != null ) {
            // fields
            if (parameter.getType().equalsIgnoreCase("field")) {

                // get field
                Field field = mFields.get(parameter.getValue());

                // has value - sum the values
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {

                    // get the values
                    ArrayList<DataSource> fieldValue = ( ArrayList<DataSource> ) field.getValue();

                    // do we have a value?
                    if (fieldValue != null) {
                        // iterate and sum
                        for( DataSource ds : fieldValue ) {
                            scoreValue += ds.getNumberValue();

                            addRuleDebugItem("Function", String.format("%s%s (%s) : %s", "     ", parameter.getValue(), ds.getName(), ds.getNumberValue() ), success);
                        }
                    }
                }
                // no value
                else {
                    addRuleDebugItem("Function", String.format("%s%s : None Selected ", "     ", parameter.getValue()), success);
                }
            } else {
                Utilities.logError(TAG, String.format("sumListScore() : Invalid parameter type for ListScore : %s", parameter.getType() ) );
            }
        }

        return ( scoreValue );
    }

    /**
     * Reads a number from a constant, or from the field named by a field or Variable parameter.
     * Integer, Long and Double values convert directly and String values are parsed. Text that
     * does not parse, a blank or missing field, another value type or an unknown parameter type
     * all give 0.
     */
    public Double getNumericValue(VariableParameter parameter) {

        Double returnVal = 0D;
        // found parameters
        if ( parameter != null ) {
            // fields/variables
            if ( !parameter.getType().equalsIgnoreCase("field") && !parameter.getType().equalsIgnoreCase("Variable") ) {
                // constants
                if (parameter.getType().equalsIgnoreCase("constant")) {
                    try {
                        // A constant of 2.5 gives 2.5; abc leaves 0.
                        returnVal = Double.parseDouble(parameter.getValue());
                    } catch (Exception e) {
                        // leave 0.0
                    }
                    addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(parameter), returnVal), success);
                } else {
                    Utilities.logError(TAG, "getNumericValue() : unknown parameter type");
                }
            }
            else
            {
                Field field = mFields.get(parameter.getValue());
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {
                    if (field.getValue() instanceof Integer) {
                        returnVal = ((Integer) field.getValue()).doubleValue();
                    } else if (field.getValue() instanceof Long) {
                        returnVal = ((Long) field.getValue()).doubleValue();
                    } else if (field.getValue() instanceof Double) {
                        returnVal = (Double) field.getValue();
                    } else if (field.getValue() instanceof String) {
                        try {
                            returnVal = Double.parseDouble((String) field.getValue());
                        } catch (Exception e) {
                            // leave 0.0
                        }
                    }

                    // debug
                    addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(parameter), returnVal), success);
                }
                else {
                    addRuleDebugItem("Function", String.format("%s%s : NULL (0)", "     ", getTypeOrValue(parameter)), success);
                }
            }
        }
        return ( returnVal );
    }

    /**
     * Returns a date as text. A constant in year-month-day form becomes the start of that day at
     * the device's current offset, formatted with milliseconds and offset. Fields and variables
     * pass through getTextValue unchanged, and a constant that does not parse gives an empty
     * string.
     */
    private String getDateValue(VariableParameter parameter) {
        String returnVal = "";

        try {

            // constants
            if (parameter.getType().equalsIgnoreCase("constant")) {

                // debug
                addRuleDebugItem("Function", String.format("%s%s : %s", "     ", parameter.getType(), parameter.getValue()), false);

                // used for formatting dates for processing
                DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" );
                // date only constant, placed at the start of the day in the local offset
                OffsetDateTime parsedDate = (OffsetDateTime.of(LocalDate.parse(parameter.getValue()).atStartOfDay(), OffsetDateTime.now().getOffset()));
                // The stored text has the shape year-month-day, T,
                // hours:minutes:seconds.milliseconds, then the offset, which the numeric date
                // functions parse back with the same pattern.
                returnVal = formatter2.format( parsedDate ); // for storage

            } else {

                returnVal = getTextValue(parameter);
            }
        } catch (Exception e)
        {
            Utilities.logError(TAG, String.format("getDateValue() : exception: %s", e.getMessage()));
            returnVal = "";
        }

        return(returnVal);
    }

    /**
     * Returns the boolean value of a constant, or the boolean field value by the given
     * VariableParameter's value (field key), but only if the field is not hidden.
     */
    private Boolean getBooleanValue(VariableParameter parameter) {

        Boolean returnVal = false;

        try {
            // constants
            if (parameter.getType().equalsIgnoreCase("constant")) {

                // debug
                addRuleDebugItem("Function", String.format("%s%s : %s", "     ", parameter.getType(), parameter.getValue()), false);

                try {
                    // parseBoolean does not throw: true in any case gives true, and every other
                    // text, including null, gives false.
                    returnVal = Boolean.parseBoolean(parameter.getValue());
                } catch( Exception e) {
                    Utilities.logError(TAG, String.format( "getBooleanValue() converting constant value: '%s'; exception: %s", parameter.getValue(), e.getMessage()) );
                }

            } else {

                Field field = mFields.get(parameter.getValue());
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {

                    // A hidden field counts as false, and so does a blank or missing field.
                    if ( field.isHidden() ) { // no value returned for hidden fields
                        addRuleDebugItem("Function", String.format("%s%s[HIDDEN - NOT USED] : %s", "     ", getTypeOrValue(parameter), field.getValue() ), false);
                    } else {

                        try {
                            // A non-Boolean value makes the cast throw; the catch logs it and the
                            // result stays false.
                            returnVal = (Boolean) field.getValue();
                        } catch (Exception e) {
                            Utilities.logError(TAG, String.format("getBooleanValue() converting Field value %s : exception :%s", field.getValue(), e.getMessage()));
                        }

                        // debug
                        addRuleDebugItem("Function", String.format("%s%s : %s", "     ", parameter.getType(), parameter.getValue()), false);
                    }
                }
            }

        } catch (Exception e)
        {
            Utilities.logError(TAG, String.format("getBooleanValue() : exception: %s", e.getMessage()));
        }

        return(returnVal);
    }

    /**
     * Returns a constant's text as is. For a field or variable it returns the field's text through
     * Utilities.getString, or the score text for a three-state field. Hidden, blank and missing
     * fields give an empty string.
     */
    private String getTextValue(VariableParameter parameter) {
        // constants
        if (parameter.getType().equalsIgnoreCase("constant")) {
            addRuleDebugItem("Function", String.format("%s%s : %s", "     ", parameter.getType(), parameter.getValue()), false);
            return(parameter.getValue());
        } else { // fields/variables
            Field field = mFields.get(parameter.getValue());
            if (field != null && !Utilities.stringIsBlank(field.getValue())) {

                if ( field.isHidden() ) { // no value returned for hidden fields
                    addRuleDebugItem("Function", String.format("%s%s[HIDDEN - NOT USED] : %s", "     ", getTypeOrValue(parameter), field.getValue() ), false);
                } else {
                    // for 3 state field, returns the Yes / No / N/A score
                    if (field.getFieldType().equals(FieldType.THREE_STATE)) {
                        return (getYesNoNAScoreStr(parameter));
                    } else {
                        String str = Utilities.getString(field);

                        // debug
                        addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(parameter), str), false);

                        return (str);
                    }
                }
            } else {
                addRuleDebugItem("Function", String.format("%s%s : NULL", "     ", getTypeOrValue(parameter)), false);
            }
        }

        return "";
    }

    /**
     * Computes an alphanumeric variable's value. Missing parameters or an exception leave the
     * result as an empty string, and an unknown type is logged and also gives an empty string.
     */
    private Object textOperations(VariableFunction function) {

        Object returnVal = "";

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {
                switch (function.getFunctionType()) {
                    case SET_VALUE:
                        // Only the first parameter is read.
                        returnVal = getTextValue( function.getParameters().get(0) );
                        break;
                    case CONCATENATE_FIELDS:

                        StringBuilder builder = new StringBuilder();
                        for (VariableParameter parm : function.getParameters()) {
                            // Parameters are joined with no separator, so A and B give AB; hidden
                            // or blank fields add nothing.
                            builder.append(getTextValue(parm));
                        }

                        returnVal = builder.toString();

                        break;
                    case CURRENT_USER:

                        // The current user is read from a field keyed CURRENT_USER_VAR, and the
                        // current stage below from stage_var. Their raw values are returned and
                        // need not be strings.
                        Field currentUserVariableField = mFields.get("CURRENT_USER_VAR"); // get field
                        if ( currentUserVariableField != null ) {

                            returnVal = currentUserVariableField.getValue();

                            addRuleDebugItem("Function", String.format("%s%s : %s", "     ", "CurrentUser", currentUserVariableField.getValue() ), false);
                        } else {
                            addRuleDebugItem("Function", String.format("%s%s : NOT FOUND", "     ", "CurrentUser" ), false);
                        }
                        break;
                    case CURRENT_STAGE:

                        Field currentStageVariableField = mFields.get("stage_var"); // get field
                        if ( currentStageVariableField != null ) {

                            returnVal = currentStageVariableField.getValue();

                            addRuleDebugItem("Function", String.format("%s%s : %s", "     ", "CurrentStage", currentStageVariableField.getValue() ), false);
                        } else {
                            addRuleDebugItem("Function", String.format("%s%s : NOT FOUND", "     ", "CurrentStage" ), false);
                        }
                        break;
                    default:
                        Utilities.logError(TAG, "textOperations() : Unknown function type");
                }
            } else {
                Utilities.logError(TAG,"textOperations() : function type empty");
            }

        } catch (Exception e)
        {
            Utilities.logError(TAG, String.format("textOperations() : exception :%s", e.getMessage()));
        }

        return ( returnVal );
    }

    /**
     * The first parameter's text must be an ISO date (year-month-day) or an ISO timestamp with an
     * offset; other text throws, and the catch leaves an empty result. The amount is the second parameter
     * truncated by longValue, so 1.9 days adds 1 day and -1.5 subtracts 1.
     */
    private Object dateOperations(VariableFunction function) {

        // Results use this pattern with milliseconds and offset, except that a constant date
        // parameter switches to formatter2 for date-only output.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" );
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern( "yyyy-MM-dd" ); // date only output

        Object returnVal = "";
        String dateString;
        Double numToAdd;

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {

                switch (function.getFunctionType()) {
                    case SET_VALUE:
                        // get the value and put in returnVal
                        returnVal = getDateValue(function.getParameters().get(0));
                        break;
                    case CURRENT_DATE:
                        // The current time at the device's offset, in the full pattern.
                        returnVal = formatter.format(OffsetDateTime.now());
                        break;
                    default:

                        ArrayList<VariableParameter> parameters = function.getParameters();
                        // The add functions need the date as the first parameter and the amount as
                        // the second; fewer parameters are logged and give an empty string.
                        if ( parameters != null && parameters.size() >= 2 ) {
                            // get date string - debug handled in getTextValue
                            VariableParameter dateStringParam = function.getParameters().get(0);
                            dateString = getTextValue(dateStringParam);

                            // get numeric - debug handled in getNumericValue
                            numToAdd = getNumericValue(function.getParameters().get(1));

                            // ONLY operate on valid date string and numeric
                            if (numToAdd != null && !Utilities.stringIsBlank(dateString)) {

                                // output date only for a constant date parameter
                                if (dateStringParam.getType().equalsIgnoreCase("constant")) {
                                    // A constant input gives date-only output, so adding 1 day to
                                    // a constant yields year-month-day text without time or
                                    // offset.
                                    formatter = formatter2;
                                }

                                // A full timestamp keeps its time of day and is moved to the
                                // current offset; a plain date starts at the start of that day.
                                OffsetDateTime outputDate = dateString.contains("T")
                                        ? OffsetDateTime.parse(dateString).withOffsetSameInstant(OffsetDateTime.now().getOffset())
                                        : OffsetDateTime.of(LocalDate.parse(dateString).atStartOfDay(), OffsetDateTime.now().getOffset());

                                // An unknown function type here is logged, but the parsed date is
                                // still formatted unchanged.
                                switch (function.getFunctionType() ){
                                    case ADD_MINUTES_TO_DATE:
                                        outputDate = outputDate.plusMinutes(numToAdd.longValue());
                                        break;
                                    case ADD_HOURS_TO_DATE:
                                        outputDate = outputDate.plusHours(numToAdd.longValue());
                                        break;
                                    case ADD_DAYS_TO_DATE:
                                        outputDate = outputDate.plusDays(numToAdd.longValue());
                                        break;
                                    case ADD_MONTHS_TO_DATE:
                                        outputDate = outputDate.plusMonths(numToAdd.longValue());
                                        break;
                                    case ADD_YEARS_TO_DATE:
                                        outputDate = outputDate.plusYears(numToAdd.longValue());
                                        break;
                                    default:
                                        Utilities.logError(TAG, String.format("dateOperations() : Unknown function type: %s", function.getFunctionType() ));
                                }

                                returnVal = formatter.format(outputDate);
                            }
                        }
                        else
                        {
                            Utilities.logError(TAG, "dateOperations() : Not enough parameters for Date functions");
                        }

                        break;
                }
            } else {
                Utilities.logError(TAG,"dateOperations() : function type empty");
            }

        } catch (Exception e)
        {
            Utilities.logError(TAG, String.format("dateOperations() : exception: %s", e.getMessage()));
        }

        return ( returnVal );
    }

    /**
     * Computes a boolean variable's value. A blank or unknown function type, or an exception,
     * leaves false.
     */
    private Object booleanOperations(VariableFunction function) {
        Object returnVal = false;

        try {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {

                switch (function.getFunctionType()) {
                    case LIST_CONTAINS_VALUE: // ListContainsValue (field, values) - whether the field's selected values contain all of the comma separated values

                        // get parameters
                        VariableParameter multiSelectFieldParm = function.getParameters().get(0);
                        // Both parameters must exist; a missing one throws and the catch leaves
                        // false.
                        VariableParameter checkForValParm = function.getParameters().get(1);

                        // lookup field to check and evaluate if exists
                        if (multiSelectFieldParm.getType().equalsIgnoreCase("field")) {
                            // lookup field
                            Field multiSelectField = mFields.get(multiSelectFieldParm.getValue());
                            if (multiSelectField != null && !Utilities.stringIsBlank(multiSelectField.getValue())) {
                                // The values are split at commas, dropping spaces around them, so
                                // "a , b" gives a and b. conditionFieldContainsAll then needs
                                // every one of them among the selected values, ignoring case. A
                                // missing or blank field leaves false.
                                List<String> items = Arrays.asList(checkForValParm.getValue().split("\\s*,\\s*"));
                                ArrayList<String> checkForValuesList = new ArrayList<>(items);
                                Boolean containsAll = RuleUtilities.conditionFieldContainsAll(multiSelectField, checkForValuesList);
                                returnVal = containsAll;
                            }

                            // debug
                            addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(multiSelectFieldParm), multiSelectField != null ? multiSelectField.getValue() : "FIELD IS NULL" ), false);
                        }
                        else
                        {
                            // other parameter types are not supported
                            Utilities.logError(TAG, String.format("booleanOperations() : Unsupported parameter type : %s", multiSelectFieldParm.getType()));
                        }

                        // debug
                        addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(checkForValParm), checkForValParm.getValue() ), false);

                        break;
                    case SET_VALUE:
                        returnVal = getBooleanValue(function.getParameters().get(0));
                        break;

                    default:
                        Utilities.logError(TAG, String.format("booleanOperations() : unknown function type : %s", function.getFunctionType()));
                }
            } else {
                Utilities.logError(TAG, "booleanOperations() : function type empty");
            }
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("booleanOperations() : exception :%s", e.getMessage()));
        }
        return ( returnVal );
    }

    /**
     * Gives the word constant for constant parameters and the key otherwise, as the label in debug
     * lines.
     */
    private String getTypeOrValue(VariableParameter parameter) {
        String returnVal = parameter.getType().equalsIgnoreCase("constant") ? parameter.getType() : parameter.getValue();
        return(returnVal);
    }

    /**
     * Computes a numeric variable's value as a Double. Date parameters must be text in the full
     * pattern with milliseconds and offset. An exception is logged and keeps the result reached so
     * far, and a NaN or infinite result is turned into 0 before returning.
     */
    private Object numericOperations(VariableFunction function) {

        Double returnVal = 0D;

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {

                switch (function.getFunctionType()) {
                    case SET_VALUE:
                        returnVal = getNumericValue(function.getParameters().get(0));
                        break;

                    case CURRENT_DAY:
                        GregorianCalendar cal = new GregorianCalendar();
                        // Day, month and year come from the device's current time and zone.
                        returnVal = (double) cal.get(Calendar.DAY_OF_MONTH);
                        break;

                    case CURRENT_MONTH:
                        GregorianCalendar cal1 = new GregorianCalendar();
                        returnVal = (double)(cal1.get(Calendar.MONTH) + 1); // java is 0-based
                        break;

                    case CURRENT_YEAR:
                        GregorianCalendar cal2 = new GregorianCalendar();
                        returnVal = (double) cal2.get(Calendar.YEAR);
                        break;

                    case YES_NO_NA_SCORE:

                        for (VariableParameter parameter : function.getParameters()) {

                            Double scoreValue = getYesNoNAScore(parameter);
                            // Scores of all parameters are added, so yes scores of 2 and 3 give 5.
                            returnVal += scoreValue;
                        }

                        break;

                    case LIST_SCORE:

                        for (VariableParameter parameter : function.getParameters()) {

                            Double scoreValue = sumListScore(parameter);
                            // Each parameter's list score total is added to the running sum.
                            returnVal += scoreValue;
                        }

                        break;

                    case ABSOLUTE_NUMBER:

                        returnVal = getNumericValue( function.getParameters().get(0) );

                        // return absolute value only if not 0
                        if ( returnVal != null ) {
                            // Zero is kept as is and any other value becomes positive, so -4.5
                            // gives 4.5.
                            if ( returnVal != 0.0 ) {
                                returnVal = Math.abs(returnVal);
                            }
                        }

                        break;

                    case ROUND_NUMBER:
                        Double numToRound = getNumericValue( function.getParameters().get(0) );
                        // The scale is cut to an int, so 1.9 becomes 1; a missing parameter throws
                        // and the catch leaves 0.
                        int scale = getNumericValue( function.getParameters().get(1) ).intValue(); // negative scale rounds to tens, hundreds, etc

                        // round only if not 0
                        if ( numToRound != 0 ) {
                            // Rounds half to even at the given scale. With scale 0, 2.5 gives 2
                            // and 3.5 gives 4; with scale -1, 125 gives 120 and 135 gives 140.
                            BigDecimal bd = new BigDecimal( numToRound );
                            BigDecimal rounded = bd.setScale( scale, RoundingMode.HALF_EVEN);
                            returnVal = rounded.doubleValue();
                        }
                        else
                        {
                            returnVal = 0D;
                        }

                        break;

                    case ADD_NUMBERS:
                    case SUBTRACT_NUMBERS:
                    case MULTIPLY_NUMBERS:
                    case DIVIDE_NUMBERS:
                        // The first parameter is the start value and each further one is combined
                        // with the running result, so subtracting 3 and 2 from 10 gives 5. A
                        // single parameter returns its own value, and no parameters return 0.
                        boolean start = true;

                        for (VariableParameter parameter : function.getParameters()) {

                            // first parameter is the starting value
                            if (start) {
                                returnVal = getNumericValue(parameter);
                                start = false;
                                continue;
                            }

                            // BigDecimal of a double takes its exact binary value; the rounding to
                            // ten places below hides that, so 0.1 times 3 gives 0.3.
                            BigDecimal bdSum = new BigDecimal( returnVal );
                            BigDecimal bdToAdd = new BigDecimal( getNumericValue(parameter) );
                            switch ( function.getFunctionType() ) {

                                case ADD_NUMBERS:
                                    bdSum = bdSum.add( bdToAdd );
                                    break;

                                case SUBTRACT_NUMBERS:
                                    bdSum = bdSum.subtract( bdToAdd );
                                    break;

                                case MULTIPLY_NUMBERS:
                                    bdSum = bdSum.multiply( bdToAdd );
                                    break;

                                case DIVIDE_NUMBERS:
                                    if ( !( bdSum.doubleValue() == 0.0 )) {
                                        // Division works on doubles. A zero running result gives 0
                                        // without dividing, and a zero divisor gives 0 through the
                                        // infinite quotient, so 10 divided by 4 and then by 0
                                        // gives 0.
                                        double quotient = returnVal / getNumericValue(parameter);
                                        // A zero divisor gives 0, like other infinite or NaN results.
                                        bdSum = ( Double.isInfinite( quotient ) || Double.isNaN( quotient ) ) ? BigDecimal.ZERO : new BigDecimal( quotient );
                                    } else {
                                        returnVal = 0D;
                                    }
                                    break;

                                default:
                                    Utilities.logError(TAG, String.format("numericOperations() : unsupported function type :%s", function.getFunctionType()));
                            }
                            // After each step the result is rounded half up to ten decimal places,
                            // so 1 divided by 3 gives 0.3333333333.
                            returnVal = bdSum.setScale(10, RoundingMode.HALF_UP).doubleValue();
                        }

                        break;

                    case YEAR:
                    case MONTH:
                    case DAY:

                        // get date/time string - debug handled in getTextValue
                        VariableParameter parmDate = function.getParameters().get(0);
                        // A blank parameter value gives 0 without reading a field.
                        if ( parmDate != null && !Utilities.stringIsBlank( parmDate.getValue() ) ) {
                            String dateString = getTextValue( parmDate );
                            OffsetDateTime outputDate;

                            if ( !Utilities.stringIsBlank( dateString )) {
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" );
                                // The text must match the full pattern with milliseconds and
                                // offset; a date-only text throws and the catch leaves 0. Months
                                // run from 1 to 12.
                                outputDate = OffsetDateTime.parse(dateString, formatter);

                                switch (function.getFunctionType()) {
                                    case DAY:
                                        returnVal = (double) outputDate.getDayOfMonth();
                                        break;
                                    case MONTH:
                                        returnVal = (double) outputDate.getMonth().getValue();
                                        break;
                                    case YEAR:
                                        returnVal = (double) outputDate.getYear();
                                        break;
                                    default:
                                        returnVal = 0D;
                                        break;
                                }
                            }
                            else
                            {
                                returnVal = 0D;
                            }

                            // debug
                            addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(parmDate), dateString == null ? "NULL" : dateString), success);
                        }
                        else
                        {
                            returnVal = 0D;
                        }

                        break;

                    case DATE_DIFF_IN_DAYS:
                    case DATE_DIFF_IN_MONTHS:
                    case DATE_DIFF_IN_YEARS:
                    case DATE_DIFF_IN_HOURS:
                    case DATE_DIFF_IN_MINUTES:

                        // get parameters
                        ArrayList<VariableParameter> parameters = function.getParameters();
                        // Both date parameters are required, and if either one's text is blank the
                        // result is 0.
                        if ( parameters != null && parameters.size() >= 2 ) {
                            // get date/time strings - debug handled in getTextValue
                            String dateString1 = getTextValue(parameters.get(0));
                            String dateString2 = getTextValue(parameters.get(1));

                            // test for blank
                            if (Utilities.stringIsBlank(dateString1) || Utilities.stringIsBlank(dateString2)) {

                                // debug
                                addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(function.getParameters().get(0)), dateString1 ), success);
                                addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(function.getParameters().get(1)), dateString2 ), success);

                                returnVal = 0D;
                            } else {
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" );
                                // Both texts must match the full pattern with milliseconds and
                                // offset; text in another form throws and the catch leaves 0.
                                OffsetDateTime date1 = OffsetDateTime.parse(dateString1, formatter );
                                OffsetDateTime date2 = OffsetDateTime.parse(dateString2, formatter );

                                // difference options
                                switch (function.getFunctionType() ) {
                                    // Day, month and year differences compare dates only, so 23:00
                                    // on one day to 01:00 on the next counts as 1 day, while the
                                    // hour difference for the same pair is 2.
                                    case DATE_DIFF_IN_DAYS:
                                    case DATE_DIFF_IN_MONTHS:
                                    case DATE_DIFF_IN_YEARS:
                                        // drop time portion
                                        date1 = date1.truncatedTo(ChronoUnit.DAYS);
                                        date2 = date2.truncatedTo(ChronoUnit.DAYS);
                                        break;
                                    default:
                                        // keep time portion
                                        break;
                                }

                                // debug
                                addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(parameters.get(0)), formatter.format( date1 )), true);
                                addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(parameters.get(1)), formatter.format( date2 )), true);

                                // return difference
                                switch (function.getFunctionType() ) {
                                    case DATE_DIFF_IN_DAYS:
                                        // between counts whole units and drops the remainder, so
                                        // 10:00 to 12:30 gives 2 hours or 150 minutes. A later
                                        // first date gives a negative count, which abs below turns
                                        // positive.
                                        returnVal = (double) ChronoUnit.DAYS.between(date1, date2);
                                        break;
                                    case DATE_DIFF_IN_MONTHS:
                                        returnVal = (double) ChronoUnit.MONTHS.between(date1, date2);
                                        break;
                                    case DATE_DIFF_IN_YEARS:
                                        returnVal = (double) ChronoUnit.YEARS.between(date1, date2);
                                        break;
                                    case DATE_DIFF_IN_HOURS:
                                        returnVal = (double) ChronoUnit.HOURS.between(date1, date2);
                                        break;
                                    case DATE_DIFF_IN_MINUTES:
                                        returnVal = (double) ChronoUnit.MINUTES.between(date1, date2);
                                        break;
                                    default:
                                        returnVal = 0D;
                                        break;
                                }

                                // the difference is always positive
                                returnVal = Math.abs(returnVal);
                            }

                        }
                        else
                        {
                            Utilities.logError(TAG, "numericOperations() : Not enough parameters for Date functions");
                        }

                        break;

                    default:
                        Utilities.logError(TAG, String.format("numericOperations() : unknown function type : %s", function.getFunctionType()));
                }

            } else {
                Utilities.logError(TAG,"numericOperations() : function type empty");
            }

        } catch (Exception e)
        {
            Utilities.logError(TAG, String.format("numericOperations() : exception :%s", e.getMessage()));
        }

        // test for NaN / infinity and set to 0
        if (returnVal != null) {
            // The Double is unboxed inside the try, and a NaN or infinite result from any branch
            // is replaced by 0.
            try {

                double x = returnVal;
                if (Double.isNaN(x) || x == Double.NEGATIVE_INFINITY || x == Double.POSITIVE_INFINITY) {

                    returnVal = 0D;
                }
            }
            catch (Exception e)
            {
                returnVal = 0D;
            }
        }

        return ( returnVal );
    }

    /**
     * Runs one block of a variable. An always block runs its function; other blocks evaluate their
     * conditions and run the function only when they pass. A failing block returns null, so
     * runVariable moves to the next block.
     */
    private Object executeVariableConditionBlock(String dataType, VariableConditionBlock conditionBlock) {
        Object functionResult = null;
        boolean conditionsPass = false;

        addRuleDebugItem("Block", String.format("Condition Block: %s", conditionBlock.getMatchType().toUpperCase()));

        if (conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALWAYS)) {

            addRuleDebugItem("Condition", "Else [TRUE]", true);

            // Marks success so the debug lines of the function run count as passed.
            success = true;
            // always passes, execute the success function
            functionResult = executeFunction(dataType, conditionBlock.getConditionFunction());
        } else {

            if ( !Utilities.stringOrListIsEmpty( conditionBlock.getConditions() ) ) {
                for (Condition condition : conditionBlock.getConditions()) {
                    // The outcome is the last condition evaluated: any stops at the first pass,
                    // all at the first failure, and any other match type checks every condition
                    // and keeps the last result. An empty or null list leaves the block failing.
                    conditionsPass = evaluateCondition(condition);

                    if (conditionsPass && conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ANY)) {
                        break;
                    } else if (!conditionsPass && conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALL)) {
                        break;
                    }
                }
            } else {
                Utilities.logInfo(TAG, String.format("executeVariableConditionBlock: block conditions are null or empty; dataType: '%s'", dataType));
            }

            if (conditionsPass) {

                success = true;
                // execute the success function
                functionResult = executeFunction(dataType, conditionBlock.getConditionFunction());
            }
        }

        return functionResult;
    }

    /**
     * Evaluates a form rule and returns whether a block passed, storing the Boolean on the field
     * named like the rule. Preactions run first, then blocks in order until one passes, and every
     * failing block before it runs its else actions. Rules already executed return the stored
     * result without running, unless they hold an addalert action.
     */
    public boolean runFormRule(FormRule rule) {

        // Checked before the executed mark, so rules that add alerts run on every call and re-add
        // their alerts after runAllFormRules clears them.
        boolean ruleSetsAnAlert = isRuleSetsAnAlert( rule );

        boolean conditionsPass = false;
        // A null rule, or one without blocks, takes the stored-result path below.
        if (rule != null && rule.getConditionBlocks() != null && (rule.isExecuted() == false || ruleSetsAnAlert == true ) ) {
            addRuleDebugItem("FormRule", String.format("%s : %s", "FormRule", rule.getName()));

            success = false;

            // Preactions run as if the conditions had passed, so paired actions in them take their
            // first meaning, for example showelsehide becomes show.
            executeActions( rule.getPreactions(), true );

            for (ConditionBlock conditionBlock : rule.getConditionBlocks()) {

                // An always block runs its actions but returns false, so the loop goes on to later
                // blocks and the rule stores false unless another block passes.
                conditionsPass = executeConditionBlock(conditionBlock);

                if (conditionsPass) {
                    break;
                }
            }

            // find the field mapped to this rule and set its value
            Field formRuleField = mFields.get(rule.getName());
            if (formRuleField != null) {
                // The stored Boolean is what later calls return and what conditions on the rule's
                // field compare against.
                formRuleField.setValue(conditionsPass);
            }

            // Marked only after the result is stored, so the field already holds this outcome when
            // the mark takes effect.
            rule.setExecuted(true);
        } else {
            Field formRuleField = null;
            if ( rule != null ) {
                formRuleField = mFields.get( rule.getName() );
            }
            if ( formRuleField != null ) {
                // The field value must be a Boolean; for a rule that has not run yet, it is
                // whatever that field holds.
                conditionsPass = ( Boolean ) formRuleField.getValue();
            }
        }

        return ( conditionsPass );
    }

    /**
     * Reports whether any block of the rule has an action whose text is exactly addalert, case
     * included.
     */
    private boolean isRuleSetsAnAlert(FormRule rule) {
        boolean isRuleSetsAnAlert = false;
        if ( rule != null && rule.getConditionBlocks() != null ) {
            for( ConditionBlock conBlock : rule.getConditionBlocks() ) {
                if ( conBlock != null && conBlock.getActions() != null ) {
                    for( Action action : conBlock.getActions() ) {
                        if ( action != null && "addalert".equals( action.getAction() ) ) {
                            isRuleSetsAnAlert =  true;
                            break;
                        }
                    }
                }
            }
        }
        return (isRuleSetsAnAlert);
    }

    /**
     * Runs the first rule whose name matches, ignoring case; other rules with the same name are
     * not run.
     */
    public void runFormRuleByName(String formRuleName) {
        // lookup the form rule by name and run it if found

        if ( mRules != null ) {
            for (FormRule rule : mRules) {
                if( rule.getName().equalsIgnoreCase( formRuleName ) ) {

                    runFormRule(rule);

                    break;
                }
            }
        }
    }

    /**
     * Runs the rule whose name matches the field key, ignoring case, which refreshes the Boolean
     * stored on that field; returns false when no rule matches.
     */
    private boolean getFormRuleResult(Field field) {

        boolean formRuleResult = false;

        if (!Utilities.stringOrListIsEmpty(mRules)) {
            for (FormRule mFormRule : mRules) {
                // get the rule matching the field key
                if (mFormRule.getName().equalsIgnoreCase(field.getFieldKey())) {
                    formRuleResult = runFormRule(mFormRule);

                    break;
                }
            }
        } else {
            Utilities.logInfo(TAG, String.format("getFormRuleResult: mRules null or empty; FieldKey: '%s'", field != null ? field.getFieldKey() : "null field"));
        }

        return(formRuleResult);
    }

    /**
     * Evaluates one condition by key type. FIELD and VARIABLE conditions compare a visible field
     * through isConditionTrue, FORM conditions compare the current form's workflow status, and
     * USER conditions compare the current user's groups. A hidden or missing field, a missing key
     * or key type, any other key type, and any exception give false.
     */
    private boolean evaluateCondition(Condition cond) {

        boolean blnResult = false;

        try {

            if (cond != null && cond.getKey() != null && cond.getKeyType() != null) {

                // FIELD / VARIABLE
                if (cond.getKeyType().equals(Condition.KeyType.FIELD) || cond.getKeyType().equals(Condition.KeyType.VARIABLE)) {
                    // get field
                    Field field = mFields.get(cond.getKey());
                    if (field != null && !field.isHidden()) {

                        // if field value is a FormRule, check for updated field result
                        if (field.getFieldFilterKey() != null && field.getFieldFilterKey().equalsIgnoreCase("FormRule")) {
                            // A field whose filter key is FormRule holds a rule result, so its
                            // rule runs first. The return value is not needed, because the rule
                            // stores its fresh result on the field that isConditionTrue then
                            // reads.
                            getFormRuleResult(field);
                        }
                        blnResult = isConditionTrue(cond, mFields);
                    }
                } else if (cond.getKeyType().equals(Condition.KeyType.FORM)) {
                    // if condition evaluates against variables, calculate those and use the results as the comparison values
                    if (isConditionVariableEvalType(cond)) {
                        // With a variable eval type, the condition values are variable names.
                        // Their results, taken from the current form's variables, replace the
                        // values in a copy of the condition.
                        List<Variable> variables = GlobalState.getInstance().currentForm.getVariables();
                        Condition dynamicCondition = getVariableConditionResult(cond, variables);
                        // The FORM check reads GlobalState's current form rather than
                        // mCurrentCommonForm.
                        blnResult = isFormTypeConditionTrue(dynamicCondition, GlobalState.getInstance().currentForm);
                    } else {
                        blnResult = isFormTypeConditionTrue(cond, GlobalState.getInstance().currentForm);
                    }
                } else if (cond.getKeyType().equals(Condition.KeyType.USER)) {
                    // if condition evaluates against variables, calculate those and use the results as the comparison values
                    if (isConditionVariableEvalType(cond)) {
                        List<Variable> variables = GlobalState.getInstance().currentForm.getVariables();
                        Condition dynamicCondition = getVariableConditionResult(cond, variables);
                        blnResult = isUserTypeConditionTrue(dynamicCondition, new ArrayList<>(GlobalState.getInstance().getCurrentUserGroups()));
                    } else {
                        blnResult = isUserTypeConditionTrue(cond, new ArrayList<>(GlobalState.getInstance().getCurrentUserGroups()));
                    }
                }

            } else {
                // did not evaluate
                Utilities.logInfo(TAG, String.format(  "evaluateCondition:  %s", String.format( "- missing condition data: condition null?: %s, condition.getKey: %s, condition.getKeyType: %s", cond == null, cond == null ? "null" : cond.getKey(), cond != null ? cond.getKeyType() : "null" ) ) );
            }
        }
        catch (Exception e) {

            Utilities.logException(e);

            if (cond != null) {
                Utilities.logError(TAG, String.format("evaluateCondition(),  cond.getKey() = %s, cond.getValues() = %s, Exception : %s", cond.getKey(), Arrays.toString(cond.getValues().toArray()), e.getMessage()));
            } else {
                Utilities.logError(TAG, String.format("evaluateCondition(),  Exception : %s", e.getMessage()));
            }
        }

        return blnResult;
    }

    /**
     * Compares the field named by the condition key with the condition values, according to the
     * field's data type, and returns the result. A missing or hidden field, or any exception,
     * gives false. All lookups use the given map, so callers can pass the form's fields or a
     * subform's field map.
     */
    protected static boolean isConditionTrue(Condition condition, Map<String, Field> formFieldViews) {

        // field for conditional is declared on this form and visible
        if (condition != null && formFieldViews != null && formFieldViews.get(condition.getKey()) != null && formFieldViews.get(condition.getKey()).isHidden() == false) {

            // get field related to Condition's Key
            Field conditionalField = formFieldViews.get(condition.getKey());

            try {

                boolean blnResult = false;
                String strCompMsg = "";

                // field does NOT have values
                if (conditionalField == null || conditionalField.getValue() == null || Utilities.emptyArray(conditionalField)) {

                    // does condition evaluate to TRUE or FALSE?
                    switch (condition.getEvalType()) {
                        // With no value, or an empty list, only negative eval types such as ne or
                        // none pass; notnull passes when its value is anything but 1.
                        case NOT_EQUAL:
                        case DOES_NOT_CONTAIN:
                        case VAR_NOT_EQUAL:
                        case HAS_NONE_OF:
                        case VAR_DOES_NOT_CONTAIN:
                            // condition is true because the eval type is not equal to some value
                            blnResult = true;
                            break;

                        case HAS_VALUE:
                            // true only when the condition asks for no value
                            blnResult = !condition.getValues().get(0).equalsIgnoreCase("1");
                            break;

                        default:
                            blnResult = false;
                    }

                    strCompMsg = String.format("NULL %s %s", getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(condition.getValues()));
                }
                // field has values
                else {

                    // first get the data type - by field type unless Variable, then by the Variable DataType
                    FieldType fieldDataTypeToSearch = conditionalField.getFieldType();
                    String fieldDataTypeToSearchMore = null;
                    if ( fieldDataTypeToSearch.equals( FieldType.VARIABLE ) ) {
                        // A variable's field keeps the variable's data type in its filter key
                        // column, and that text becomes the data type used below.
                        fieldDataTypeToSearchMore = conditionalField.getFilterKeyColumn(); // dataType of Variable, stored in FilterKeyColumn

                        // variable containing a form rule is a boolean
                        if (fieldDataTypeToSearchMore == null && conditionalField.getFieldFilterKey().equalsIgnoreCase("FormRule")) {
                            // A variable holding a form rule result is compared as a Boolean.
                            fieldDataTypeToSearchMore = "Boolean";
                        }
                    }

                    if (fieldDataTypeToSearch.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                        // check for optional eval type of notnull before making into a boolean field
                        if (condition.getEvalType().equalsIgnoreCase(HAS_VALUE)) {
                            // notnull on an acknowledgment passes only when the box is checked and
                            // the condition asks for a value, so a checked box with condition
                            // value 0 gives false.
                            return ( (Boolean) conditionalField.getValue() && ( condition.getValues().get(0).equals("1") ) );
                        }

                        // treat as a boolean
                        fieldDataTypeToSearchMore = "Boolean";
                    }

                    // make TIMERS numeric
                    if (fieldDataTypeToSearch.equals(FieldType.TIMER)) {
                        // Timers are compared as numbers.
                        fieldDataTypeToSearchMore = "SingleLineEntryNumeric";
                    }

                    // check for HAS VALUE before doing deeper checks
                    if (condition.getEvalType().equalsIgnoreCase(HAS_VALUE)) {

                        boolean blnHasValue = !Utilities.stringIsBlank(conditionalField.getValue());
                        // notnull passes when having a value matches what the condition asks for:
                        // value 1 with a non-blank field, or anything else with a blank one.
                        boolean booValidateHasValueTrue = condition.getValues().get(0).equalsIgnoreCase("1");

                        // TRUE when the field has a value and one is required, or has none and none is required
                        return (booValidateHasValueTrue == blnHasValue);
                    }

                    // The data type is the override chosen above, or else the name of the field
                    // type.
                    final String fieldDataType = ( fieldDataTypeToSearchMore == null ) ? fieldDataTypeToSearch.fieldTypeName() : fieldDataTypeToSearchMore;

                    // get the condition value to compare with
                    Object condFieldValueParmeter = null;
                    switch (condition.getEvalType( )) {

                        case VAR_EQUALS:
                        case VAR_NOT_EQUAL:
                        case VAR_CONTAINS:
                        case VAR_DOES_NOT_CONTAIN:
                        case VAR_GREATER_THAN:
                        case VAR_GREATER_THAN_OR_EQUAL:
                        case VAR_LESS_THAN:
                        case VAR_LESS_THAN_OR_EQUAL:
                            // compare against the value of the field named by the condition value
                            Field valueField = formFieldViews.get( condition.getValues().get(0) );
                            // For variable eval types the comparison value is the raw value of the
                            // field named by the first condition value, or null when there is no
                            // such field.
                            if ( valueField != null ) {
                                condFieldValueParmeter = valueField.getValue();
                            } else {
                                condFieldValueParmeter = null;
                            }
                            break;

                        default:
                            switch (fieldDataType) {
                                case "SingleLineEntryNumeric":
                                    // Numeric comparisons use only the first condition value,
                                    // parsed to a Double; a value that does not parse leaves null
                                    // and the comparison below stays false.
                                    condFieldValueParmeter = condValueAsDouble( condition.getValues() ); // use the first one supplied for this comparison
                                    break;
                                case "DatePicker":
                                    condFieldValueParmeter = condition.getValues().get(0);
                                    break;
                                case "Boolean":
                                    // For booleans, 1 means true and any other text means false.
                                    condFieldValueParmeter = condition.getValues().get(0).equalsIgnoreCase("1");
                                    break;
                                default:
                                    // Other data types compare against the whole list of condition
                                    // values.
                                    condFieldValueParmeter = condition.getValues();
                            }
                    }

                    // MAKE COMPARISON BASED ON FIELD VALUE DATA TYPE
                    switch (fieldDataType) {

                        case "SingleLineEntryNumeric": {
                            // Booleans count as 1 and 0 and lists give null; both numbers must be
                            // present for any comparison, otherwise the result stays false.
                            Double number1 = fieldValueAsDouble( conditionalField );
                            Double number2 = ( Double ) condFieldValueParmeter;

                            // test to make sure both values are valid numbers
                            if (number2 != null && number1 != null) {
                                switch (condition.getEvalType()) {
                                    case EQUALS:
                                    case VAR_EQUALS:
                                        blnResult = number1.doubleValue() == number2.doubleValue();
                                        break;
                                    case NOT_EQUAL:
                                    case VAR_NOT_EQUAL:
                                        blnResult = number1.doubleValue() != number2.doubleValue();
                                        break;
                                    case LESS_THAN:
                                    case VAR_LESS_THAN:
                                        blnResult = number1 < number2;
                                        break;
                                    case LESS_THAN_OR_EQUAL:
                                    case VAR_LESS_THAN_OR_EQUAL:
                                        blnResult = number1 <= number2;
                                        break;
                                    case GREATER_THAN:
                                    case VAR_GREATER_THAN:
                                        blnResult = number1 > number2;
                                        break;
                                    case GREATER_THAN_OR_EQUAL:
                                    case VAR_GREATER_THAN_OR_EQUAL:
                                        blnResult = number1 >= number2;
                                        break;
                                    default:
                                        Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Numeric Check : %s, FieldVal = %s, condVal = %s, fieldKey = %s",
                                                condition.getEvalType(), conditionalField.getValue(), number2, conditionalField.getFieldKey()));
                                        blnResult = false;
                                }
                            }
                            strCompMsg = String.format("%s %s %s", number1, getFunctionReadable(condition.getEvalType()), number2);
                            break;
                        }

                        case "ComputedLabel": {
                            // don't do number logic if the value is not numeric
                            if (!Utilities.isNumeric(conditionalField.getFilteredValue())) {

                                // When the label's filtered value is not numeric it is compared as
                                // text, with a single comparison string wrapped into a list.
                                ArrayList<String> strList2;
                                if (condFieldValueParmeter instanceof String) {
                                    strList2 = new ArrayList<String>();
                                    strList2.add((String) condFieldValueParmeter);
                                } else {
                                    strList2 = (ArrayList<String>) condFieldValueParmeter;
                                }

                                switch (condition.getEvalType()) {
                                    case EQUALS:
                                    case VAR_EQUALS:
                                        blnResult = stringEquals(conditionalField, strList2);
                                        break;
                                    case NOT_EQUAL:
                                    case VAR_NOT_EQUAL:
                                        blnResult = !stringEquals(conditionalField, strList2);
                                        break;
                                    case CONTAINS:
                                    case VAR_CONTAINS:
                                        blnResult = stringContains(conditionalField, strList2);
                                        break;
                                    case DOES_NOT_CONTAIN:
                                    case VAR_DOES_NOT_CONTAIN:
                                        blnResult = !stringContains(conditionalField, strList2);
                                        break;
                                    default:
                                        Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Computed Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), conditionalField.getValue(), conditionalField.getFieldKey()));
                                        blnResult = false;
                                }

                                strCompMsg = String.format("%s %s %s", empty(conditionalField.getValue().toString()), getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList( condition.getValues()) );
                            } else {
                                Double number1 = fieldValueAsDouble( conditionalField );
                                if (number1 != null) {
                                    Double number2;
                                    if (condFieldValueParmeter instanceof String) {
                                        // A numeric label is compared as a number. A String
                                        // comparison value is parsed and a list uses its first
                                        // value; any other type compares against 0.
                                        number2 = Double.parseDouble((String) condFieldValueParmeter);
                                    } else if (condFieldValueParmeter instanceof Double) {
                                        number2 = (Double) condFieldValueParmeter;
                                    } else if (condFieldValueParmeter instanceof ArrayList) {
                                        number2 = condValueAsDouble((ArrayList<String>) condFieldValueParmeter);
                                    } else {
                                        number2 = 0.0;
                                    }

                                    if (number2 != null) {
                                        switch (condition.getEvalType()) {
                                            case EQUALS:
                                            case VAR_EQUALS:
                                                blnResult = number1.doubleValue() == number2.doubleValue();
                                                break;
                                            case NOT_EQUAL:
                                            case VAR_NOT_EQUAL:
                                                blnResult = number1.doubleValue() != number2.doubleValue();
                                                break;
                                            case LESS_THAN:
                                            case VAR_LESS_THAN:
                                                blnResult = number1 < number2;
                                                break;
                                            case LESS_THAN_OR_EQUAL:
                                            case VAR_LESS_THAN_OR_EQUAL:
                                                blnResult = number1 <= number2;
                                                break;
                                            case GREATER_THAN:
                                            case VAR_GREATER_THAN:
                                                blnResult = number1 > number2;
                                                break;
                                            case GREATER_THAN_OR_EQUAL:
                                            case VAR_GREATER_THAN_OR_EQUAL:
                                                blnResult = number1 >= number2;
                                                break;
                                            default:
                                                Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Computed Check Numeric: %s, FieldVal = %s, condVal = %s, fieldKey = %s",
                                                        condition.getEvalType(), conditionalField.getValue(), number2, conditionalField.getFieldKey()));
                                                blnResult = false;
                                        }
                                        strCompMsg = String.format("%s %s %s", number1, getFunctionReadable(condition.getEvalType()), number2);
                                    }
                                }
                            }
                            break;
                        }

                        case "DatePicker": {
                            if (condition.getEvalType().equalsIgnoreCase(HAS_VALUE)) {
                                blnResult = condition.getValues().get(0).equalsIgnoreCase("1");
                                strCompMsg = "";
                            } else {
                                // A blank field value leaves false.
                                String dateStr = conditionalField.getFilteredValue();
                                if (!Utilities.stringIsBlank(dateStr)) {

                                    // A blank comparison value gives false.
                                    if ( Utilities.stringIsBlank( condFieldValueParmeter ) ) {
                                        // condition value is blank or null
                                        strCompMsg = String.format("OffsetDateTime %s Null", getFunctionReadable(condition.getEvalType()) );
                                        blnResult = false;
                                    } else {
                                        LocalDateTime date1;
                                        LocalDateTime date2;
                                        if (conditionalField.getAllowTime()) {
                                            // With time allowed, the condition value is a time of
                                            // day set on the field's own date, so a field at 15:00
                                            // passes gt 14:30. The field's local time at its
                                            // stored offset is used.
                                            date1 = OffsetDateTime.parse( dateStr ).toLocalDateTime();

                                            // condition value is a time, compare on the field's date
                                            date2 = LocalTime.parse(String.valueOf( condFieldValueParmeter )).atDate( date1.toLocalDate() );
                                        }
                                        else
                                        {
                                            // date only, drop the time portion from the field
                                            date1 = OffsetDateTime.parse( dateStr ).toLocalDateTime().truncatedTo(ChronoUnit.DAYS);

                                            // Without time, the field's time is dropped and the
                                            // condition value must be a year-month-day date, so
                                            // only the days are compared.
                                            date2 = LocalDate.parse(String.valueOf( condFieldValueParmeter )).atStartOfDay();
                                        }

                                        String str1 = date1.toString();
                                        String str2 = date2.toString();

                                        switch (condition.getEvalType()) {
                                            case EQUALS:
                                            case VAR_EQUALS:
                                                // Equality means neither before nor after.
                                                blnResult = !date1.isBefore( date2 ) && !date1.isAfter( date2 );
                                                break;
                                            case NOT_EQUAL:
                                            case VAR_NOT_EQUAL:
                                                blnResult = date1.isBefore( date2 ) || date1.isAfter( date2 );
                                                break;
                                            case LESS_THAN:
                                            case VAR_LESS_THAN:
                                                blnResult = date1.isBefore(date2);
                                                break;
                                            case LESS_THAN_OR_EQUAL:
                                            case VAR_LESS_THAN_OR_EQUAL:
                                                blnResult = !date1.isAfter(date2);
                                                break;
                                            case GREATER_THAN:
                                            case VAR_GREATER_THAN:
                                                blnResult = date1.isAfter(date2);
                                                break;
                                            case GREATER_THAN_OR_EQUAL:
                                            case VAR_GREATER_THAN_OR_EQUAL:
                                                blnResult = !date1.isBefore(date2);
                                                break;
                                            default:
                                                Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Date Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), conditionalField.getValue(), conditionalField.getFieldKey()));
                                                blnResult = false;
                                        }
                                        strCompMsg = String.format("%s %s %s", empty(str1), getFunctionReadable(condition.getEvalType()), str2);
                                    }
                                }
                            }
                            break;
                        }

                        case "Boolean": {
                            strCompMsg = String.format("%s %s %s", conditionalField.getValue(), getFunctionReadable(condition.getEvalType()), condFieldValueParmeter);

                            switch (condition.getEvalType()) {
                                case EQUALS:
                                case VAR_EQUALS:
                                    // Both values must be Booleans; only eq, ne and their variable
                                    // forms are handled, and any other eval type gives false.
                                    blnResult = ((Boolean) conditionalField.getValue()).booleanValue() == ((Boolean) condFieldValueParmeter).booleanValue();
                                    break;
                                case NOT_EQUAL:
                                case VAR_NOT_EQUAL:
                                    blnResult = ((Boolean) conditionalField.getValue()).booleanValue() != ((Boolean) condFieldValueParmeter).booleanValue();
                                    break;
                                default:
                                    Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Boolean Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), conditionalField.getValue(), conditionalField.getFieldKey()));
                                    blnResult = false;
                            }
                            break;
                        }

                        default: {
                            // compare as strings
                            ArrayList<String> strList = null;
                            // A single string is wrapped into a list. A value that is neither a
                            // String nor a List leaves strList null, and the result stays false.
                            if (condFieldValueParmeter instanceof String) {
                                strList = new ArrayList<String>();
                                strList.add((String) condFieldValueParmeter);
                            }
                            else if (condFieldValueParmeter instanceof List) {
                                strList = (ArrayList<String>) condFieldValueParmeter;
                            }

                            if (strList != null) {
                                // eq and ne need an exact match ignoring case and surrounding
                                // spaces, in and nin need a substring, and all, one and none
                                // compare selected values with the listed ones.
                                switch (condition.getEvalType()) {
                                    case EQUALS:
                                    case VAR_EQUALS:
                                        blnResult = stringEquals(conditionalField, strList);
                                        break;
                                    case NOT_EQUAL:
                                    case VAR_NOT_EQUAL:
                                        blnResult = !stringEquals(conditionalField, strList);
                                        break;
                                    case CONTAINS:
                                    case VAR_CONTAINS:
                                        blnResult = stringContains(conditionalField, strList);
                                        break;
                                    case DOES_NOT_CONTAIN:
                                    case VAR_DOES_NOT_CONTAIN:
                                        blnResult = !stringContains(conditionalField, strList);
                                        break;
                                    case HAS_ANY_ONE_OF:
                                        blnResult = conditionFieldContainsAny( conditionalField, strList );
                                        break;
                                    case HAS_ALL_OF:
                                        blnResult = conditionFieldContainsAll( conditionalField, strList );
                                        break;
                                    case HAS_NONE_OF:
                                        blnResult = !conditionFieldContainsAny( conditionalField, strList );
                                        break;
                                    default:
                                        Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for String Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), conditionalField.getValue(), conditionalField.getFieldKey()));
                                        blnResult = false;
                                }

                                strCompMsg = String.format("%s %s %s", empty(conditionalField.getFilteredValue()), getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(strList));
                            }
                            break;
                        }
                    }
                }

                addRuleDebugItem("Condition", String.format("If (%s %s %s) [%s]", condition.getKey(), getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(condition.getValues()), String.valueOf( blnResult ).toUpperCase()), blnResult);
                addRuleDebugItem("Condition", "     " + strCompMsg, blnResult);

                return blnResult;

            } catch ( Exception e ) {
                // The exception is logged with the field key and filtered value, and the method
                // falls through to return false.
                Utilities.logException(e);
                String formFieldViewFieldKey = conditionalField != null ? conditionalField.getFieldKey() : "field is null";
                String filtered = conditionalField != null ? conditionalField.getFilteredValue() : "field is null";
                String conditionKey = condition.getKey();

                Utilities.logError(TAG, String.format("isConditionTrue() error: %s, FieldKey: %s, Filtered Value: \'%s\', Condition Key: %s", e.getMessage(), formFieldViewFieldKey, filtered, conditionKey ));
            }

        }
        return false;
    }

    /**
     * Compares the form's workflow status for a FORM condition keyed status, with the key matched
     * ignoring case. Only veq, vne, none, one and notnull are handled; other eval types are logged
     * and give false.
     */
    protected static boolean isFormTypeConditionTrue(Condition condition, Form form) {

        boolean isConditionTrue = false;

        if (condition != null && condition.getKeyType().equals(Condition.KeyType.FORM) && form != null
                && "status".equalsIgnoreCase(condition.getKey())) {

            String formStatus = form.getWorkflowStatus(); // get form status
            switch (condition.getEvalType()) {
                case VAR_EQUALS: // equals - case insensitive
                    // veq needs exactly one condition value and compares it ignoring case, so Open
                    // matches open, while two values always fail.
                    if ( (formStatus != null) && (condition.getValues() != null) && ( condition.getValues().size() == 1) ) {
                        if (formStatus.equalsIgnoreCase( condition.getValues().get(0) )) {
                            isConditionTrue = true;
                        }
                    }
                    break;
                case VAR_NOT_EQUAL: // not equals - case sensitive
                    // vne is true unless there is exactly one condition value equal to the status,
                    // case included. With no values and a blank status it is false.
                    isConditionTrue = conditionValueListNotEqualValue(condition.getValues(), formStatus);
                    break;
                case HAS_NONE_OF: // none of - doesn't contain
                    // none and one use List.contains, so they compare with case.
                    isConditionTrue = conditionValueListDoesNotContainValue(condition.getValues(), formStatus);
                    break;
                case HAS_ANY_ONE_OF: // any of - contains
                    isConditionTrue = conditionValueListContainsValue(condition.getValues(), formStatus);
                    break;
                case HAS_VALUE: // not null
                    // notnull passes for any non-blank status.
                    if (!Utilities.stringIsBlank(formStatus)) {
                        isConditionTrue = true;
                    }
                    break;
                default:
                    Utilities.logError(TAG, String.format("isFormTypeConditionTrue(): Unexpected Eval Type for form status comparison. EvalType: %s, Form Status: %s", condition.getEvalType(), formStatus));
            }
        }

        return isConditionTrue;
    }

    /**
     * Evaluates condition if it is of type = USER; returns true or false if the user groups
     * meet the eval/compare rule with the condition value(s).
     *
     * @param condition          The condition with key "usergroups" to evaluate
     * @param currentUserGroups  The list of Strings to evaluate the condition on
     *
     * @return true or false if condition passes or fails
     */
    protected static boolean isUserTypeConditionTrue(Condition condition, List<String> currentUserGroups) {

        boolean isConditionTrue = false;

        if (condition != null && condition.getKeyType().equals(Condition.KeyType.USER) && currentUserGroups != null
                && "usergroups".equalsIgnoreCase(condition.getKey())) {

            switch (condition.getEvalType()) {
                case VAR_EQUALS: // lists have the same items
                    // Equal means same size and every condition value present, so duplicates count
                    // only towards the size: condition values a and a match groups a and b. Both
                    // lists empty also count as equal.
                    isConditionTrue = listEqualsConditionValues(condition.getValues(), currentUserGroups );
                    break;
                case VAR_NOT_EQUAL: // lists do not have the same items
                    isConditionTrue = !listEqualsConditionValues( condition.getValues(), currentUserGroups );
                    break;
                case HAS_NONE_OF: // none of - doesn't contain
                    isConditionTrue = !listContainsAnyConditionValue(condition.getValues(), currentUserGroups );
                    break;
                case HAS_ANY_ONE_OF: // any of - contains
                    isConditionTrue = listContainsAnyConditionValue( condition.getValues(), currentUserGroups );
                    break;
                case HAS_ALL_OF: // has all
                    isConditionTrue = listContainsAllConditionValues( condition.getValues(), currentUserGroups );
                    break;
                case HAS_VALUE: // not null
                    // if there is at least one and not blank
                    if ( !currentUserGroups.isEmpty() && !Utilities.stringIsBlank( currentUserGroups.get( 0 ) ) ) {
                        isConditionTrue = true;
                    }
                    break;
                default:
                    Utilities.logError(TAG, String.format("isUserTypeConditionTrue(): Unexpected Eval Type for usergroups comparison. EvalType: %s", condition.getEvalType()));
            }
        }

        return isConditionTrue;
    }

    /**
     * Reports whether the eval type takes its values from variables, matching both the v-prefixed
     * codes and the readable symbols. For FORM and USER conditions this triggers variable
     * substitution.
     */
    private boolean isConditionVariableEvalType(Condition condition) {

        // do we need to run variables to get the condition values?

        boolean variableConditionEvaluated = false;

        switch (condition.getEvalType()) {

            case VGE:
            case VGT:
            case VLE:
            case VLT:
            case VEQ:
            case VNE:
            case VIN:
            case VNIN:
            case VAR_GREATER_THAN_OR_EQUAL:
            case VAR_GREATER_THAN:
            case VAR_LESS_THAN_OR_EQUAL:
            case VAR_LESS_THAN:
            case VAR_EQUALS:
            case VAR_NOT_EQUAL:
            case VAR_CONTAINS:
            case VAR_DOES_NOT_CONTAIN:
                variableConditionEvaluated = true;
        }

        return (variableConditionEvaluated);
    }

    /**
     * Returns a copy of the condition whose values are the text results of the variables they
     * name. A null condition, a null or empty variable list, or empty values give null, which the
     * FORM and USER checks treat as false.
     */
    private Condition getVariableConditionResult(Condition condition, List<Variable> variables) {

        Condition conditionResult = null;

        // real quick check
        if (condition == null || variables == null || variables.isEmpty()) {
            return (conditionResult);
        }

        // evaluate the VARIABLES, and grab their results
        List<String> conditionValues = condition.getValues();
        if ( conditionValues != null && !conditionValues.isEmpty() ) {
            // A copy keeps the stored condition's values intact, so the names can be resolved
            // again on the next evaluation.
            conditionResult = condition.getCopy();

            ArrayList<String> conditionVals = new ArrayList<String>();
            for (String conditionValueVariableName : conditionValues) {
                if (conditionValueVariableName != null) {

                    // Names are matched ignoring case. An unknown name gives null, runVariable
                    // returns null for it, and that value is dropped.
                    Variable conditionValueVariable = variables.stream().filter(cv -> cv.getName().equalsIgnoreCase(conditionValueVariableName)).findFirst().orElse(null); // get variable from list by name
                    // runVariable computes the variable only if it is not yet marked executed;
                    // otherwise it returns the stored value.
                    Object conditionValueVariableValue = runVariable(conditionValueVariable); // don't run if already run
                    if (conditionValueVariableValue != null) {
                        conditionVals.add(conditionValueVariableValue.toString() );
                    }
                }
            }

            conditionResult.setValues(  conditionVals );
        }

        return(conditionResult);
    }

    /**
     * True when the value is in the list, compared with case; an empty or null list gives false.
     */
    private static boolean conditionValueListContainsValue(List<String> conditionValuesList, String dynamicListValue ) { // "any of"
        boolean isConditionTrue = false;

        if ( conditionValuesList != null && !conditionValuesList.isEmpty() ) { // condition values to check must exist
            isConditionTrue = conditionValuesList.contains(dynamicListValue);
        }
        return isConditionTrue;
    }

    /**
     * True when any condition value is among the groups, compared with case; an empty list on
     * either side gives false.
     */
    private static boolean listContainsAnyConditionValue(List<String> conditionValuesList, List<String> dynamicList ) {
        boolean isConditionTrue = false;

        if ( conditionValuesList != null && !conditionValuesList.isEmpty() ) { // condition values to check must exist
            if ( dynamicList != null && !dynamicList.isEmpty() ) { // list being tested must exist and be filled
                for (String conditionValueVar : conditionValuesList) {
                    if (dynamicList.contains(conditionValueVar)) {
                        // found one
                        isConditionTrue = true;
                        break;
                    }
                }
            }
        }
        return isConditionTrue;
    }

    /**
     * True when every condition value is among the groups, compared with case; an empty list on
     * either side gives false.
     */
    private static boolean listContainsAllConditionValues(List<String> conditionValuesList, List<String> dynamicList ) {
        boolean isConditionTrue = false;

        if ( conditionValuesList != null && !conditionValuesList.isEmpty() ) { // condition values to check must exist
            if ( dynamicList != null && !dynamicList.isEmpty() ) { // list being tested must exist and be filled
                // containsAll compares with case, and duplicates in the condition list need only
                // one match each.
                isConditionTrue = dynamicList.containsAll(conditionValuesList);
            }
        }
        return isConditionTrue;
    }

    private static boolean listEqualsConditionValues(List<String> conditionValuesList, List<String> dynamicList ) {
        boolean isConditionTrue = false;

        // both must exist
        if ( conditionValuesList != null && dynamicList != null ) {
            // and both empty
            if ( conditionValuesList.isEmpty() && dynamicList.isEmpty() ) {
                // Two empty lists count as equal, while one empty and one filled list do not.
                isConditionTrue = true;
            }
            // lists must have the same items
            else if ( dynamicList.containsAll(conditionValuesList) && dynamicList.size() == conditionValuesList.size() ) {
                isConditionTrue = true;
            }
        }
        return isConditionTrue;
    }

    /**
     * True when the value is not in the list, compared with case; a null or empty list gives true.
     */
    private static boolean conditionValueListDoesNotContainValue(List<String> conditionValuesList, String dynamicListValue ) { // "none of"
        boolean isConditionTrue = false;

        if ( conditionValuesList != null && !conditionValuesList.isEmpty() ) { // condition values to check must exist
            isConditionTrue = !conditionValuesList.contains(dynamicListValue);
        } else {
            isConditionTrue = true;
        }

        return isConditionTrue;
    }

    private static boolean conditionValueListNotEqualValue(List<String> conditionValuesList, String dynamicListValue ) { // "not equal"
        boolean isConditionTrue = false;

        if ( (conditionValuesList == null || conditionValuesList.isEmpty()) && Utilities.stringIsBlank(dynamicListValue)) {
            isConditionTrue = false;
        }
        else
        {
            // With condition values Open and status open the result is true, since case counts;
            // with two values a and b and status a it is also true, because the list does not hold
            // exactly one value.
            isConditionTrue = !( conditionValuesList != null && conditionValuesList.size() == 1 && conditionValuesList.get(0).equals(dynamicListValue) );
        }

        return isConditionTrue;
    }

    /**
     * For a list value, every condition value must be among the selected values, ignoring case and
     * surrounding spaces, so selections A, B and C pass for b and c but fail for b and d. A single
     * value only needs to equal one condition value. An empty condition list gives false.
     */
    public static Boolean conditionFieldContainsAll(Field conditionField, ArrayList<String> condVals ) { // field values must contain every condition value

        boolean blnResult = true;
        if ( conditionField.getValue() instanceof ArrayList ) {
            ArrayList<String> fieldVal = fieldValueAsStringArray( conditionField );
            blnResult = false;
            for (String conditionFieldValueSelection : condVals) {

                // stays true while every condition value is found, exits on the first one missing
                for (String selectedVal : fieldVal ) {
                    // A match sets true and ends the scan, and a value checked without a match
                    // sets false, so after the scan the flag shows whether this condition value
                    // was found.
                    if ( selectedVal.trim().equalsIgnoreCase(conditionFieldValueSelection.trim()) ) {
                        blnResult = true;
                        break;
                    }
                    blnResult = false;
                }
                if ( !blnResult ) {
                    break;
                }
            }
        }
        else {
            // should be a string - true if it equals any condition value

            String conditionFieldStringValue = conditionField.getFilteredValue();
            blnResult = false;
            for (String conditionFieldValueSelection : condVals) {
                if ( conditionFieldStringValue.trim().equalsIgnoreCase(conditionFieldValueSelection.trim()) ) {
                    blnResult = true;
                    break;
                }
            }
        }
        return ( blnResult);
    }

    /**
     * True when any condition value is among the selected values, ignoring case and surrounding
     * spaces; for a single value, when it equals any condition value. An empty condition list
     * gives false.
     */
    public static Boolean conditionFieldContainsAny(Field conditionField, ArrayList<String> conditionFieldValuesList ) { // field values must contain any condition value

        boolean blnResult = true;
        if ( conditionField.getValue() instanceof ArrayList ) {
            blnResult = false; // stay false until found one
            ArrayList<String> fieldValuesList = fieldValueAsStringArray( conditionField );

            // exit on the first condition value found in the field values
            for (String conditionValue : conditionFieldValuesList) {

                for (String selectedVal : fieldValuesList ) {
                    if ( selectedVal.trim().equalsIgnoreCase(conditionValue.trim()) ) {
                        blnResult = true;
                        break;
                    }
                }
                if ( blnResult ) {
                    break;
                }
            }
        }
        else {
            // should be a string - true if it equals any condition value

            String conditionFieldStringValue = conditionField.getFilteredValue();
            blnResult = false;
            for (String conditionFieldValueSelection : conditionFieldValuesList) {
                if ( conditionFieldStringValue.trim().equalsIgnoreCase(conditionFieldValueSelection.trim()) ) {
                    blnResult = true;
                    break;
                }
            }
        }
        return ( blnResult);
    }

    /**
     * Matches by substring ignoring case, so a selection Red apple contains APP. For list values,
     * any condition value found in any selected value is enough. A null field, null lists or no
     * match give false, and null entries are skipped.
     */
    public static Boolean stringContains(Field condField, ArrayList<String> condVals ) { // returns true if any field value contains any of the condition values
        boolean isContained = true;

        if ( condField != null ) {

            // if arraylist
            if ( condField.getValue() instanceof ArrayList ) {

                ArrayList<String> fieldValues = fieldValueAsStringArray(condField);
                boolean valueFound = false;
                if ( fieldValues != null && condVals != null ) {
                    for ( String currentConditionValue : condVals ) {
                        if ( currentConditionValue != null ) {

                            for (String currentFieldValue : fieldValues) {
                                if ( currentFieldValue != null && currentFieldValue.toLowerCase().contains(currentConditionValue.toLowerCase()) ) {
                                    valueFound = true;
                                    break;
                                }
                            }
                        }
                        if ( valueFound == true ) {
                            break;
                        }
                    }
                    isContained = valueFound;
                }
                else
                {
                    isContained = false;
                }
            }
            else {

                String fieldValue = condField.getFilteredValue();

                isContained = false;
                if (fieldValue != null && condVals != null) {
                    for (String currentConditionValue : condVals) {
                        if (currentConditionValue != null && fieldValue.toLowerCase().contains(currentConditionValue.toLowerCase())) {
                            isContained = true;
                            break; // one good one is all we need
                        }
                    }
                }

            }
        }
        else
        {
            isContained = false;
        }

        return ( isContained);
    }

    /**
     * Single-value form of the substring check above: true when the value, or any selected value,
     * contains condVal ignoring case.
     */
    public static Boolean stringContains(Field condField, String condVal ) { // simply returns true if condVal is contained by field
        boolean isContained = false;

        // if arraylist
        if ( condField.getValue() instanceof ArrayList ) {

            ArrayList<String> fieldValues = fieldValueAsStringArray(condField);

            for ( String currentFieldValue : fieldValues ) {

                if ( currentFieldValue.toLowerCase().contains(condVal.toLowerCase()) ) {
                    isContained = true;
                    break;
                }
            }
        }
        else{

            String fieldValue = condField.getFilteredValue();

            if ( fieldValue.toLowerCase().contains(condVal.toLowerCase()) ) {
                isContained = true;
            }
            else
            {
                isContained = false;
            }

        }

        return ( isContained);
    }

    /**
     * Sends a String to stringEqualsStr and an ArrayList to stringEqualsList; any other type gives
     * false.
     */
    public static Boolean stringEquals(Field conditionField, Object condVals)
    {
        boolean blnIsEqual = false;

        if ( condVals instanceof String ) {

            return(stringEqualsStr( conditionField, (String) condVals) );
        }
        else if ( condVals instanceof ArrayList ) {

            return(stringEqualsList( conditionField, (ArrayList<String>) condVals) );
        }

        return ( blnIsEqual );
    }

    /**
     * True when any selected value, or the single value, equals any condition value, ignoring case
     * and surrounding spaces. Null entries never match, and an empty condition list gives false.
     */
    public static Boolean stringEqualsList(Field conditionField, ArrayList<String> condVals) { // returns true if any values match exactly (ignoring case)

        boolean blnResult = true;
        if ( conditionField.getValue() instanceof ArrayList ) {
            blnResult = false;
            ArrayList<String> fieldVal = fieldValueAsStringArray( conditionField );
            boolean isSet = false;
            for (String conditionFieldValueSelection : condVals) {

                for (String selectedVal : fieldVal ) {
                    if (selectedVal != null && conditionFieldValueSelection != null && selectedVal.trim().equalsIgnoreCase(conditionFieldValueSelection.trim()) ) {
                        blnResult = true;
                        isSet = true; // null never matches null
                        break;
                    }
                }

                if ( isSet ) {
                    break; // found a match, done here
                }
                blnResult = false;
            }
        }
        else {
            // should be a string

            String conditionFieldStringValue = conditionField.getFilteredValue();
            blnResult = false;
            for (String conditionFieldValueSelection : condVals) {
                if ( conditionFieldValueSelection != null && conditionFieldStringValue != null && conditionFieldStringValue.trim().equalsIgnoreCase(conditionFieldValueSelection.trim()) ) {
                    blnResult = true;
                    break;
                }
            }

        }
        return ( blnResult);
    }

    /**
     * True when the value, or any selected value, equals condVal ignoring case and surrounding
     * spaces.
     */
    public static Boolean stringEqualsStr(Field conditionField, String condVal) { // returns true if any value matches exactly (ignoring case)
        boolean blnResult = true;
        if ( conditionField.getValue() instanceof ArrayList ) {
            blnResult = false;
            ArrayList<String> fieldVal = fieldValueAsStringArray( conditionField );
            for (String conditionFieldValueSelection : fieldVal ) {

                if ( conditionFieldValueSelection.trim().equalsIgnoreCase(condVal.trim()) ) {
                    blnResult = true;
                    break;
                }
                blnResult = false;
            }
        }
        else {
            // should be a string

            String conditionFieldStringValue = conditionField.getFilteredValue();
            if (conditionFieldStringValue.trim().equalsIgnoreCase(condVal.trim())) {
                blnResult = true;
            } else {
                blnResult = false;
            }


        }
        return ( blnResult);
    }

    /**
     * Parses only the first value with Utilities.parseDouble. An empty or null list, or a value
     * that fails to parse, gives null.
     */
    public static Double condValueAsDouble(ArrayList<String> condVals) {
        Double condVal = null;
        if (condVals != null && condVals.size() > 0) {

            try{
                condVal = Utilities.parseDouble( condVals.get(0) );
            }
            catch ( Exception e) {
                Utilities.logError(TAG, String.format("condValueAsDouble - condVals.size: %s, condVals[0]: %s, error: %s", condVals.size(), condVals.get(0), e.getMessage() ) );
            }
        }
        return ( condVal );
    }

    /**
     * Converts a field value to a Double: Booleans give 1 or 0, Strings are parsed, and Doubles
     * and Integers convert directly. Null, blank, list values, other types and text that fails to
     * parse give null.
     */
    public static Double fieldValueAsDouble(Field conditionalField) {
        Double number = null;
        Object fieldValue = conditionalField.getValue();
        if ( fieldValue != null ) {
            try {
                if ( !Utilities.stringIsBlank(fieldValue) ) {

                    if ( fieldValue instanceof ArrayList ) {
                        return ( null );
                    }
                    else if ( fieldValue instanceof Boolean ) {

                        number = (( Boolean ) fieldValue) ? 1d : 0d;
                    }
                    else if ( fieldValue instanceof String ) {
                        try {
                            number = Utilities.parseDouble((String) conditionalField.getValue());
                        } catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError(TAG, String.format("fieldValueAsDouble(): Error converting String value to Double: '%s', fieldKey = %s, Error: %s", conditionalField.getValue(), conditionalField.getFieldKey(), e.getMessage()));
                        }
                    }
                    else if ( fieldValue instanceof Double ) {
                        number = (Double) conditionalField.getValue();
                    }
                    else if ( fieldValue instanceof Integer ) {
                        number = (( Integer ) conditionalField.getValue()).doubleValue();
                    }
                    else
                    {
                        Utilities.logError(TAG, "fieldValueAsDouble() : Error determining input data type (String, Integer, etc)" );
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "fieldValueAsDouble(): Error converting String value to Double - " + conditionalField.getValue() + ", fieldKey = " + conditionalField.getFieldKey());
            }
        }

        return ( number );
    }



    /**
     * Converts a field value to a list of strings. A String list is returned as is, a DataSource
     * list as its values, and a Boolean, String, Double or Integer as a one-item list of its text.
     * Null, an empty list, a list of other elements or another type give null.
     */
    public static ArrayList<String> fieldValueAsStringArray(Field conditionalField) {

        ArrayList<String> returnList = null;
        Object fieldValue = conditionalField.getValue();
        if ( fieldValue != null ) {
            if ( fieldValue instanceof ArrayList ) {
                ArrayList<Object> list = ( ArrayList <Object> ) fieldValue;
                returnList = null;
                if (list.size() > 0) {
                    if (list.get(0) instanceof String) {
                        returnList = (ArrayList<String>) fieldValue;
                    } else if (list.get(0) instanceof DataSource) {
                        returnList = DataSource.getValuesAsList((ArrayList<DataSource>) fieldValue);
                    }
                }
            }
            else if ( fieldValue instanceof Boolean ) {
                returnList = new ArrayList<String>();
                returnList.add( fieldValue.toString() );
            }
            else if ( fieldValue instanceof String ) {
                returnList = new ArrayList<String>();
                returnList.add( ( String ) fieldValue );
            }
            else if ( fieldValue instanceof Double ) {
                returnList = new ArrayList<String>();
                returnList.add( fieldValue.toString() );
            }
            else if ( fieldValue instanceof Integer ) {
                returnList = new ArrayList<String>();
                returnList.add( fieldValue.toString() );
            }
            else
            {
                Utilities.logError(TAG, "fieldValueAsStringArray() : Error determining input data type (String, Integer, etc)" );
            }
        }
        return ( returnList );
    }

    /**
     * Runs one rule block and returns whether its conditions passed. Actions run with the outcome:
     * all actions on a pass; on a failure, only paired else actions, and the other actions' alerts
     * are removed. An always block runs its actions as passed but returns false.
     */
    private boolean executeConditionBlock(ConditionBlock conditionBlock) {

        boolean conditionsPass = false;

        addRuleDebugItem("Block", String.format("Condition Block: %s", conditionBlock.getMatchType().toUpperCase()));

        if (conditionBlock.getMatchType().equalsIgnoreCase(RuleUtilities.MATCH_TYPE_ALWAYS)) {

            // always passes
            addRuleDebugItem("Condition", "Else [TRUE]", true);
            // An always block marks success and runs all its actions as passed, while
            // conditionsPass stays false.
            success = true;
            // execute the success actions
            executeActions( conditionBlock.getActions(), true);

        } else {

            // With a null condition list no actions run at all; an empty list counts as failed, so
            // the else actions run.
            if ( conditionBlock.getConditions() != null ) {

                for (Condition condition : conditionBlock.getConditions()) { // loop through conditions

                    // evaluate each conditions...
                    conditionsPass = evaluateCondition(condition);

                    // any stops at the first passing condition and all at the first failing one;
                    // other match types check every condition and keep the last result.
                    if (conditionsPass && conditionBlock.getMatchType().equalsIgnoreCase(RuleUtilities.MATCH_TYPE_ANY)) {
                        // first to hit
                        break;
                    } else if (!conditionsPass && conditionBlock.getMatchType().equalsIgnoreCase(RuleUtilities.MATCH_TYPE_ALL)) {
                        // first to miss
                        break;
                    }
                }

                if (conditionsPass) {

                    success = true;
                    // execute the success actions
                    executeActions( conditionBlock.getActions(), conditionsPass);
                } else {
                    // Failed blocks still run executeActions, so paired actions flip and alerts of
                    // the other actions are removed.
                    executeActions( conditionBlock.getActions(), conditionsPass);
                }
            }
        }

        return ( conditionsPass );
    }

    /**
     * Maps setColorYellow, setColorBlue, setColorGreen, setColorRed and clearColor to alert colors
     * and anything else to none, then applies the color to the section through its setColor with
     * the view map. A key not in mSections is ignored.
     */
    @SuppressWarnings("ConstantConditions")
    private void setSectionColor(String fieldKey, String fieldMethod) {
        AlertColor color = AlertColor.NONE;
        try {

            // set color
            switch(fieldMethod) {
                case "setColorYellow":
                    color = AlertColor.WARNING;
                    break;
                case "setColorBlue":
                    color = AlertColor.INFO;
                    break;
                case "setColorGreen":
                    color = AlertColor.SUCCESS;
                    break;
                case "setColorRed":
                    color = AlertColor.ERROR;
                    break;
                case "clearColor":
                    color = AlertColor.NONE;
                    break;
            }
        } catch (Exception e) {
            // A null method makes the string switch throw, and the color stays at none.
            Log.i(TAG, String.format("setColor(), Incorrect color specified : %s", fieldMethod));
        }

        Section section = mSections.get(fieldKey);
        if (section != null) {
            try {
                section.setColor(color, mFormFieldViews);
            } catch (Exception e) {
                Log.i(TAG, String.format("setColor(), Error Setting Color for section  : %s", fieldKey));
            }
        }
    }

    /**
     * Uses the same color names as setSectionColor. The color is applied to the field model and
     * re-rendered through its view when the key is in mFields, or otherwise to the section with
     * that key.
     */
    @SuppressWarnings("ConstantConditions")
    private void setColor(String fieldKey, String fieldMethod, View formFieldView) {
        AlertColor color = AlertColor.NONE;
        try {

            // set color
            switch(fieldMethod) {
                case "setColorYellow":
                    color = AlertColor.WARNING;
                    break;
                case "setColorBlue":
                    color = AlertColor.INFO;
                    break;
                case "setColorGreen":
                    color = AlertColor.SUCCESS;
                    break;
                case "setColorRed":
                    color = AlertColor.ERROR;
                    break;
                case "clearColor":
                    color = AlertColor.NONE;
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, String.format("setColor(), Incorrect color specified : %s", fieldMethod));
        }

        // try field first
        Field f = mFields.get(fieldKey);
        if (f != null) {
            try {
                f.setBgColor( color.getBgColor() );
                f.setFontColor( color.getFontColor() );

                ((FieldRefreshListener) formFieldView).render(f);
            } catch (Exception e) {
                Log.i(TAG, String.format("setColor(), Error Setting Color for field : %s", fieldKey));
            }
        }
        else
        {
            // try section
            Section section = mSections.get(fieldKey);
            if (section != null) {
                try {
                   section.setColor(color, mFormFieldViews);
                } catch (Exception e) {
                   Log.i(TAG, String.format("setColor(), Error Setting Color for section  : %s", fieldKey));
                }
            }
        }
    }

    /**
     * Same dispatch as performAction, used for form rule actions, with these differences: a field
     * with a view accepts setColor and clearColor but not setalert or clearalert, and every call
     * records an Action debug item.
     */
    public void performFormRuleAction(String fieldKey, String fieldMethod) {


        Section section = mSections.get(fieldKey);
        boolean isSection = section != null;

        View formFieldView = mFormFieldViews.get(fieldKey);
        if (formFieldView != null) {
            if (isSection){
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                    section.setHidden(true);
                    hideSectionAndSectionFields(section, formFieldView);
                } else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    section.setHidden(false);
                    showSectionAndNonHiddenSectionFields(section, formFieldView);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    enableSectionFields(section);
                } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                    disableSectionFields(section);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    requiredSectionFields(section);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    notRequiredSectionFields(section);
                } else if (SET_COLOR.equalsIgnoreCase(fieldMethod) || fieldMethod.contains(SET_COLOR) || CLEAR_COLOR.equalsIgnoreCase(fieldMethod) ) {
                    setSectionColor(fieldKey, fieldMethod);
                } else {
                    Log.i(TAG, "performAction : unknown action: " + fieldMethod);
                }
            }
            else if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                hideField(fieldKey, formFieldView);
            } else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                showField(fieldKey, formFieldView);
            } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                requiredField(fieldKey, formFieldView);
            } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                notRequiredField(fieldKey, formFieldView);
            } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                enableField(fieldKey, formFieldView);
            } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                disableField(fieldKey, formFieldView);
            } else if (RESET_BG_COLOR.equalsIgnoreCase(fieldMethod)) {
                bgColor(fieldKey, "", formFieldView);
            } else if (RESET_FONT_COLOR.equalsIgnoreCase(fieldMethod)) {
                fontColor(fieldKey, "", formFieldView);
            } else if (fieldMethod.contains(BG_COLOR)) {
                bgColor(fieldKey, fieldMethod, formFieldView);
            } else if (fieldMethod.contains(FONT_COLOR)) {
                fontColor(fieldKey, fieldMethod, formFieldView);
            } else if (fieldMethod.contains(SET_COLOR)) {
                // Any method containing setColor goes to setColor, which maps whole names and
                // gives no color for other text.
                setColor(fieldKey, fieldMethod, formFieldView);
            } else if (CLEAR_COLOR.equalsIgnoreCase(fieldMethod)) {
                setColor(fieldKey, "clearColor", formFieldView);
            } else if (fieldMethod.contains(LABEL_TEXT)) {
                setLabelText(fieldKey, fieldMethod, formFieldView);
            } else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                // can be: hideonreport#<report types> :: Hide on the given report types only
                //     or: hideonreport :: Hide on all report types
                hideOnReport(fieldKey, fieldMethod);
            } else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                showOnReport(fieldKey);
            } else {
                Log.i(TAG, "performAction : unknown action: " + fieldMethod);
            }
        }
        else if (isSection) {
            if (isSection && (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))) {
                section.setHidden(true);
                hideSectionFieldsOffForm(section);
            } else if (isSection && (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))) {
                section.setHidden(false);
                showSectionFieldsOffForm(section);
            } else {
                Utilities.logInfo(TAG, String.format("performFormRuleAction for section, unknown action: %s",fieldMethod));
            }
        }
        else {

            // no form field view, use the global field object
            Field f = mFields.get(fieldKey);
            if (f != null ) {

                // actions that are applied TO A FIELD
                if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod)) {
                    f.setHidden(true);
                } else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod)) {
                    f.setHidden(false);
                } else if (REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    f.setRequired(true);
                } else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod)) {
                    f.setRequired(false);
                } else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod)) {
                    f.setEnabled(true);
                } else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod)) {
                    f.setEnabled(false);
                } else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase())) {
                    hideOnReport(fieldKey, fieldMethod);
                } else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase())) {
                    showOnReport(fieldKey);
                } else {
                    Utilities.logInfo(TAG, String.format("performFormRuleAction for field, fieldKey: %s, unknown action: %s", fieldKey, fieldMethod));
                }
            }
            else
            {
                Utilities.logError(TAG, String.format("performAction() : Error - can't find the field %s to %s", fieldKey, fieldMethod), false);
            }

        }

        addRuleDebugItem("Action", String.format("%s %s %s", "Action", fieldMethod.toUpperCase(), fieldKey), success);
    }

    /**
     * Runs a block's actions for the given outcome. On a pass every action runs, paired actions
     * taking their first meaning; on a failure only paired actions run, with their second meaning,
     * and alerts of the others are removed. For example, enableelsedisable gives enable on a pass
     * and disable on a failure.
     */
    private void executeActions(ArrayList<Action> actions, boolean isElseNotElse) { // true: conditions passed, false: perform the "else" part of else-actions

        if ( actions != null ) {
            for (Action action : actions) {

                boolean shouldExecuteAction = false;
                String actionToPerform = action.getAction();
                if ( isElseNotElse ) {
                    switch (action.getAction()){
                        case RuleUtilities.REQUIRED_ELSE_NOT_REQUIRED :
                            // set to required
                            actionToPerform = RuleUtilities.REQUIRED;
                            break;
                        case RuleUtilities.NOTREQUIRED_ELSE_REQUIRED :
                            // set to NOT required
                            actionToPerform = RuleUtilities.NOT_REQUIRED;
                            break;
                        case RuleUtilities.ENABLE_ELSE_DISABLE :
                            actionToPerform = RuleUtilities.ENABLE;
                            break;
                        case RuleUtilities.DISABLE_ELSE_ENABLE :
                            actionToPerform = RuleUtilities.DISABLE;
                            break;
                        case RuleUtilities.SHOW_ELSE_HIDE :
                            actionToPerform = RuleUtilities.SHOW;
                            break;
                        case RuleUtilities.HIDE_ELSE_SHOW :
                            actionToPerform = RuleUtilities.HIDE;
                            break;
                        default:
                            break;
                    }
                    // all actions run when the conditions passed
                    shouldExecuteAction = true;
                } else { // flip the else-actions, other actions do not run
                    // On a failure a paired action still adds its alerts, since it runs, while an
                    // unpaired action has its alerts removed.
                    switch (action.getAction()){
                        case RuleUtilities.REQUIRED_ELSE_NOT_REQUIRED :
                            // set to NOT required
                            actionToPerform = RuleUtilities.NOT_REQUIRED;
                            shouldExecuteAction = true;
                            break;
                        case RuleUtilities.NOTREQUIRED_ELSE_REQUIRED :
                            // set to required
                            actionToPerform = RuleUtilities.REQUIRED;
                            shouldExecuteAction = true;
                            break;
                        case RuleUtilities.ENABLE_ELSE_DISABLE :
                            actionToPerform = RuleUtilities.DISABLE;
                            shouldExecuteAction = true;
                            break;
                        case RuleUtilities.DISABLE_ELSE_ENABLE :
                            actionToPerform = RuleUtilities.ENABLE;
                            shouldExecuteAction = true;
                            break;
                        case RuleUtilities.SHOW_ELSE_HIDE :
                            actionToPerform = RuleUtilities.HIDE;
                            shouldExecuteAction = true;
                            break;
                        case RuleUtilities.HIDE_ELSE_SHOW :
                            actionToPerform = RuleUtilities.SHOW;
                            shouldExecuteAction = true;
                            break;
                        default:
                            break;
                    }
                }

                // An action with target keys applies its keyword to each key; without keys,
                // setavailablestatuses sets the next allowed form statuses instead.
                if ( shouldExecuteAction ) {

                    // perform actions on target fields
                    if ( action.getTargetKeys() != null ) {
                        for ( String targetKey : action.getTargetKeys() ) {
                            performFormRuleAction( targetKey, actionToPerform );
                        }
                    }
                    else if ( "setavailablestatuses".equalsIgnoreCase( actionToPerform ) && action.getTargetFormStatuses() != null ) {
                        // The statuses are copied into a set before they reach the form.
                        setNextFormStatusOptions( action.getTargetFormStatuses() );
                    }

                    // Alerts of a running action are added to mCurrentCommonForm whether or not
                    // the action had target keys.
                    if ( action.getAlerts() != null ) {
                        for (Alert alert : action.getAlerts()) {
                            mCurrentCommonForm.addAlertResult( alert );
                        }
                    }
                } else {
                    // remove added alerts
                    if ( action.getAlerts() != null ) {
                        for (Alert alert : action.getAlerts()) {
                            mCurrentCommonForm.removeAlertResult( alert );
                        }
                    }
                }
            }
        }
    }

    /**
     * Duplicate statuses collapse in the set, which becomes the current form's list of allowed
     * next statuses.
     */
    private void setNextFormStatusOptions(List<String> potentialNextStatuses) {
        HashSet<String> potentialFormStatuses = new HashSet<>( potentialNextStatuses );
        GlobalState.getInstance().currentForm.setFormStatusOverrides( potentialFormStatuses ) ;
    }

    /**
     * Turns an eval code into readable text for debug lines, so ge gives >= and one gives HAS ANY
     * ONE OF. An unknown code gives [UNKNOWN - code], and a null code makes the switch throw.
     */
    public static String getFunctionReadable(String fn) {

        switch (fn) {

            case EQUALS:
                return "==";
            case GREATER_THAN_OR_EQUAL:
                return ">=";
            case GREATER_THAN:
                return ">";
            case CONTAINS:
                return "CONTAINS";
            case LESS_THAN_OR_EQUAL:
                return "<=";
            case LESS_THAN:
                return "<";
            case NOT_EQUAL:
                return "!=";
            case HAS_ALL_OF:
                return "HAS ALL OF";
            case DOES_NOT_CONTAIN:
                return "DOES NOT CONTAIN";
            case HAS_ANY_ONE_OF:
                return "HAS ANY ONE OF";
            case VAR_EQUALS:
                return "==";
            case VAR_GREATER_THAN_OR_EQUAL:
                return ">=";
            case VAR_GREATER_THAN:
                return ">";
            case VAR_CONTAINS:
                return "CONTAINS";
            case VAR_LESS_THAN_OR_EQUAL:
                return "<=";
            case VAR_LESS_THAN:
                return "<";
            case VAR_NOT_EQUAL:
                return "!=";
            case HAS_NONE_OF:
                return "HAS NONE OF";
            case VAR_DOES_NOT_CONTAIN:
                return "DOES NOT CONTAIN";
            case HAS_VALUE:
                return "HAS VALUE";

            default:
                break;
        }
        return "[UNKNOWN - " + fn + "]";
    }

    /**
     * Returns the section for the key, or null when mSections has none.
     */
    public Section getSectionBySectionKey( String sectionKey ) {
        Section sectionForKey = null;
        sectionForKey = mSections.get( sectionKey );

        return(sectionForKey);
    }

    /**
     * Shows a blank name as two double quotes so it stays visible in debug text.
     */
    public static String empty(String name) {
        return Utilities.stringIsBlank(name) ? "\"\"" : name;
    }

    /**
     * Returns the static list shared by all instances itself, not a copy.
     */
    public ArrayList<RuleDebugItem> getRuleDebugItems() {
        return ruleDebugItems;
    }

    /**
     * Replaces the shared static list for every instance.
     */
    public void setRuleDebugItems(ArrayList<RuleDebugItem> ruleDebugItems) {
        RuleUtilities.ruleDebugItems = ruleDebugItems;
    }

    public LinkedHashMap<String, Field> getFields() {
        return mFields;
    }

    /**
     * Replaces the field map used by all lookups, so the map given to the constructor is no longer
     * read.
     */
    public void setFields(LinkedHashMap<String, Field> fields) {
        mFields = fields;
    }

    public LinkedHashMap<String, Section> getSections() {
        return mSections;
    }

    public void setSections(LinkedHashMap<String, Section> sections) {
        mSections = sections;
    }

    /**
     * Builds one SummarySection for each section of every page, in page order, even when a section
     * has no items. An exception ends the walk and returns the sections built so far.
     */
    public static List<SummarySection> fireAllSummaryRulesForForm(Form form) {
        List<SummarySection> summarySections = new ArrayList<>();
        try {
            LinkedHashMap<String, Field> fieldMap = form.getFieldMap();
            for (Page page : form.getPage()) {
                for (Section section : page.getSection()) {
                    // The top-level section's appended suffix is passed as the containing appended
                    // value, which nested subform summaries inherit.
                    summarySections.add(getSummarySection(section, fieldMap, null, null, section.getAppended()));
                }
            }
        } catch (Exception e) {
            Utilities.logError(TAG, "fireAllSummaryRulesForForm() - Exception: " + e.getMessage());
        }
        return summarySections;
    }

    /**
     * Collects summary items for one section, and for subform picker fields a nested
     * SummarySection for every section of every subform page. Nested calls use the subform page's
     * own field map, pass the page index and picker key, and pass the
     * containingSubFormSectionAppended argument on unchanged.
     */
    private static SummarySection getSummarySection(Section section, Map<String, Field> fieldMap, String subformFieldKey,
                                                    Integer subformPageIndex, String containingSubFormSectionAppended) {
        SummarySection summarySection = new SummarySection();
        summarySection.setSectionKey(section.getSectionKey());
        if (!Utilities.stringIsBlank(section.getAppended())) {
            summarySection.setRepeatAppend(section.getAppended());
        }
        if (!Utilities.stringIsBlank(subformFieldKey)) {
            summarySection.setContainingSubFormKey(subformFieldKey);
        }
        for (Field field : section.getField()) {
            // Summary triggers are read only from non-picker fields; a picker's own summary
            // trigger is not evaluated.
            if (!field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                if (field.getSummaryTrigger() != null) {
                    SummaryItem item = executeSummaryTrigger(fieldMap, field, subformPageIndex, subformFieldKey,
                            containingSubFormSectionAppended, section.getAppended());
                    if (item != null) {
                        summarySection.addSummaryItem(item);
                    }
                }
            } else {
                // collect the summaries of each subform page
                List<SubForm> subformPages = field.getSubformPages();
                if (subformPages != null && !subformPages.isEmpty()) {
                    // The page index i becomes the subform instance number on the items built for
                    // that page.
                    for (int i = 0; i < subformPages.size(); i++) {
                        SubForm subForm = subformPages.get(i);
                        LinkedHashMap<String, Field> subFormFieldMap = subForm.getFieldMap();
                        for (Section subFormSection : subForm.getSection()) {
                            summarySection.addSubformSummarySection(getSummarySection(subFormSection, subFormFieldMap,
                                    field.getFieldKey(), i, containingSubFormSectionAppended));
                        }
                    }
                }
            }
        }
        return summarySection;
    }

    // debug items are not recorded
    private static void addRuleDebugItem(String type, String debugString) {
    }

    // debug items are not recorded
    private static void addRuleDebugItem(String type, String debugString, boolean isOrIsNot) {
    }
}
