/*
 * Edits one page of a subform field on the GlobalState form, each page being a SubForm copy of the
 * subform definition. onCreate resolves or creates the page at the current index, builds the rule
 * scripts, calculation maps and trigger list, and renders one view per field. It then runs
 * lookups, triggers, form rules, calculations and rules. Field edits, picker results and section
 * changes write into the page's Field objects and rerun the logic tied to the changed key. Rules
 * and calculations run as JavaScript built from asset templates. Saving puts every page's sections
 * on the subform field and stores the whole form as in progress.
 */
package com.sydadex.fastfield;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Timer;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.model.StringPair;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LookupMappingCommon;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * Implements the field, section and remote-lookup callback interfaces, so the views built in
 * populateSectionFields report value changes, section additions and removals, and remote lookup
 * results back to this activity.
 */
public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {
    // region | ---------------------------- PRIVATE FIELDS ----------------------------
    private static final String TAG = "SubFormActivity";

    // logging
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    /**
     * Identity of the signed-in user, read back from the saved bundle in onCreate and written to
     * the log by forceInvalidSessionLogout. After a fresh start with no bundle they stay at -1 and
     * the empty string.
     */
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    /**
     * Names of the generated JavaScript rule functions, such as "script1". buildRuleScripts
     * appends them in the order the functions are written, and performAllRules calls them in that
     * order.
     */
    private final ArrayList<String> mScripts = new ArrayList<>();
    /**
     * Complete rule script: the rules.js template with $CALC_NUMBERS$, $SECTION_FIELDS$ and
     * $FIELD_RULES$ filled in. $CALC_DATA$ is left in place because performAllRules fills it with
     * the values current at each run. Stays null until a build produces at least one rule
     * function.
     */
    private String mScript;
    /**
     * Asset templates are read on first use and reused afterwards, so each file is read at most
     * once per activity instance.
     */
    private String mRuleTemplate;
    private String mCalculationTemplate;
    /**
     * Key from the intent extra "fieldKey" that names the subform field inside the parent form. It
     * is also handed to task launching and returned by getFieldKeyOfSubForm.
     */
    private String mFieldKeyOfSubForm;
    /**
     * The parent form's subform field. It owns the list of pages, and every edit made here changes
     * the Field objects inside those pages directly.
     */
    private Field mFieldAsSubForm;
    /**
     * Created empty when null and passed to each RuleUtilities instance. This class adds no
     * entries to it itself.
     */
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    /**
     * Keys of every field that at least one rule references, taken from mFieldsConnectedToRules.
     * performAllRules serializes their values through fieldValuesToJson into $CALC_DATA$.
     */
    private ArrayList<String> mKeys;
    /**
     * Inverted index: a referenced field key maps to the keys of the rule fields that read it.
     * mRulesConnectedToFields is the forward direction: a rule field key maps to the keys its
     * script references.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    /**
     * The same pair of maps for calculated fields. buildCalcVariables rebuilds both at the start
     * of every performCalculations call.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    /**
     * Maps each key to its rendered view, for both field keys and section keys, filled in render
     * order by populateSectionFields. Re-rendering, focus handling, validation (which checks view
     * visibility) and RuleUtilities all look views up here, so a key without a view is skipped by
     * those paths.
     */
    private LinkedHashMap<String, View> mFormFieldViews;
    /**
     * The form rule, associated rule and variable maps come from the current page and go to
     * RuleUtilities. They are filled only in buildRuleScripts, which is why onCreate runs
     * buildRuleScripts before renderFields constructs RuleUtilities.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private NestedScrollView mFormScrollView;
    private LinearLayout mFormLayout;
    /**
     * Runs triggers, form rules, variables and rule actions for the current page. It is recreated
     * whenever sections change, because its constructor takes the views, field maps and trigger
     * list as they stand at that moment.
     */
    RuleUtilities subformRuleUtility;
    /**
     * Guards for calculations, rules and triggers. renderFields clears all three while views are
     * built and sets them once RuleUtilities exists. performAllRules also clears mEnableRules
     * while its scripts run, so any nested performAllRules call during that time returns at once.
     */
    private boolean mEnableCalcs;
    private boolean mEnableRules;
    private boolean mEnableTriggers;
    /**
     * True for the whole of onCreate, so onValueChanged ignores callbacks that views fire while
     * loading their initial values.
     */
    private boolean mCreatingSubform = false;
    private ArrayList<Field> mTriggers;
    /**
     * Reset at the start of performLookups and set when a lookup writes results. When it ends up
     * true, performLookups reruns calculations, rules, triggers and form rules, and
     * performCalculations skips its early exit. It is carried across recreation in the saved
     * bundle.
     */
    private boolean lookupsExecuted = false;
    /**
     * Debug copies of the last rule script and of the calculation scripts, captured only when
     * GlobalState reports debug mode. onBtnDebugClicked offers them for viewing, copying and
     * sharing.
     */
    private String debugRuleScript = "";
    private StringBuilder debugCalcScript = new StringBuilder();

    /**
     * Zero-based index of the page being edited, mirrored in GlobalState's current subform index;
     * -1 asks onCreate for a new page. Script placeholders get the one-based number, so index 2
     * becomes "3".
     */
    private int mItemIndex;
    /**
     * Guid of the page's first section, passed along when a task is launched from a field on this
     * page.
     */
    private String mItemGuid;
    private BottomNavigationView mBottomNavigationView;

    private final String SUBFORM_ID_KEY = "subFormIdKey";
    /**
     * Form id of the subform definition. It is kept across recreation, passed to remote lookup
     * requests and included in the lookup conflict log entry.
     */
    private int mSubFormId;

    private final String LOOKUPS_EXECUTED_KEY = "lookupsExecutedKey";
    private final String ENABLE_TRIGGERS_KEY = "enableTriggersKey";

    /**
     * Keys already written by a lookup. processLookupResult skips writing the same value to such a
     * key a second time. renderFields clears the list before and after the initial lookup pass.
     */
    private final List<String> mMappingFieldKeysPopulated = new ArrayList<>();
    /**
     * Lets the lookup mapping conflict alert appear only once per activity instance, although
     * every conflicting lookup is still skipped on each run.
     */
    private boolean mHaveShownInvalidLookupMappingsAlert;

    // endregion

    // region | ---------------------------- INITIALIZATION ----------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the page in a fixed order: restore saved values, make sure the parent form
        // exists, resolve or create the page, add the current user variable, wire navigation and
        // touch handling, build rule scripts and calculation maps, collect triggers, then render.
        // An exception after the layout is set is logged, and the remaining build steps do not
        // run.
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated. The logging identity, subform
        // id, lookup flag and trigger flag saved by onSaveInstanceState are read back before
        // anything else.
        if (savedInstanceState != null) {
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);

            Utilities.logInfo(TAG, String.format("Populated user info from savedInstanceState in onCreate. CurrentForm null?: %s", GlobalState.getInstance().currentForm == null));

            mSubFormId = savedInstanceState.getInt(SUBFORM_ID_KEY);
            lookupsExecuted = savedInstanceState.getBoolean(LOOKUPS_EXECUTED_KEY);
            mEnableTriggers = savedInstanceState.getBoolean(ENABLE_TRIGGERS_KEY, false);
        }

        // After the process has been killed, the GlobalState singleton may have lost its form.
        // Recovery is tried from the saved bundle; if the form is still missing, the logout dialog
        // is shown and the method returns before any layout is set.
        if (GlobalState.getInstance().currentForm == null) {
            // attempt to restore state of global state and form instances based on what we have
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, false);

            // if restoring global state didn't work, force logout
            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");

                forceInvalidSessionLogout();

                return;
            }
        }

        // Set before any field view exists so that value callbacks during construction are
        // ignored. The finally block clears it even when building throws.
        mCreatingSubform = true;

        IntentFilter intf = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intf.addAction(Intent.ACTION_SCREEN_OFF);

        setContentView(R.layout.activity_sub_form);
        mFormLayout = findViewById(R.id.layoutSubForm);
        mFormScrollView = findViewById(R.id.scrollViewSubForm);

        // Without extras the key stays null, the lookup below finds no field, and the exception
        // that follows is caught and logged at the end of this method.
        Bundle bundle = getIntent().getExtras();

        // The page index comes from GlobalState, not from the intent extras. addNewItemClick sets
        // it there to -1 before starting a new instance.
        mItemIndex = GlobalState.getInstance().getCurrentSubformIndex();

        if (bundle != null) {
            mFieldKeyOfSubForm = bundle.getString("fieldKey");
        }

        try {
            // A key that names no field leaves mFieldAsSubForm null. The resulting exception is
            // caught at the end of this method and logged, and none of the later build steps run.
            mFieldAsSubForm = GlobalState.getInstance().currentForm.getField(mFieldKeyOfSubForm);

            SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

            SubForm sf = mFieldAsSubForm.getSubForm();

            if (sf != null) {
                mSubFormId = sf.getFormId();
            }

            // When there is no page at this index, there are three cases. With pages present, a
            // page is appended at the end whatever the requested index, so three pages and index
            // -1 give index 3. With no pages and index -1, the list is created and the page
            // becomes index 0. With no pages and any other index, nothing is created and
            // renderFields shows the load error.
            if (subForm == null) {
                // pages exist, so append a new page at the end
                if (mFieldAsSubForm.getSubformPages() != null && mFieldAsSubForm.getSubformPages().size() > 0) {
                    // Each page is built from the subform definition's JSON, so a new page starts
                    // from the definition's defaults, not from another page's values.
                    subForm = new SubForm(mFieldAsSubForm.getSubFormJson());

                    mItemIndex = mFieldAsSubForm.getSubformPages().size();

                    // GlobalState gets the new index so the script placeholders and any later
                    // recreation refer to the page just added.
                    GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);

                    // The page is added to the subform field so that getSubformPage(mItemIndex)
                    // finds it in every later lookup.
                    mFieldAsSubForm.addSubformPage(subForm);
                } else if (mItemIndex == -1) {
                    // new item requested
                    if (mFieldAsSubForm.getSubformPages() == null) {
                        mFieldAsSubForm.setSubformPages(new ArrayList<>());
                    }

                    subForm = new SubForm(mFieldAsSubForm.getSubFormJson());

                    mFieldAsSubForm.addSubformPage(subForm);

                    mItemIndex = 0;

                    GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);
                }
            }

            if (subForm != null) {
                // Synthetic VARIABLE field holding the current user name, added to the first
                // section so rules and calculations can reference CURRENT_USER_VAR.
                // populateSectionFields skips VARIABLE fields, so it gets no view.
                Field currentUserVar = new Field();
                currentUserVar.setFieldKey("CURRENT_USER_VAR");
                currentUserVar.setFieldName("current user variable");
                currentUserVar.setFieldType(FieldType.VARIABLE);
                currentUserVar.setFieldFilterKey("UserVariable");
                currentUserVar.setValue(GlobalState.getInstance().getCurrentUserName());

                // A page whose section list is empty gets neither the user variable nor a guid.
                if (!Utilities.stringOrListIsEmpty(subForm.getSection())) {
                    subForm.getSection().get(0).addField(currentUserVar);

                    mItemGuid = subForm.getSection().get(0).getGuid();
                }
            }

            setupNavMenu();

            // The scroll view takes focus before its children and hides the keyboard on each press
            // and release. Returning false leaves the touch to normal scrolling.
            mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mFormScrollView.setFocusable(true);
            mFormScrollView.setFocusableInTouchMode(true);

            mFormScrollView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utilities.hideKeyBoard(this, v);
                }

                return false;
            });

            // Order matters. buildRuleScripts fills the form rule, associated rule and variable
            // maps; buildCalcVariables and setupTriggers fill the calculation maps and the trigger
            // list. renderFields hands all of these to the RuleUtilities it creates.
            buildRuleScripts();

            buildCalcVariables();

            setupTriggers();

            renderFields();
        } catch (Exception ex) {
            Utilities.logException(ex);

            Utilities.logError(TAG, String.format("onCreate() : error creating subform for %s, %s", mFieldKeyOfSubForm, ex.getMessage()));
        } finally {
            // Cleared in finally so that user edits after onCreate are handled even when building
            // threw.
            mCreatingSubform = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores what onCreate needs after process death: the parent form's submission id under
        // "currentFormInstanceId", the logging identity, the subform id, and the lookup and
        // trigger flags. The whole bundle reaches LibraryUtils.handleActivityNullFormState when
        // the form has to be recovered.
        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");

        GlobalState globals = GlobalState.getInstance();

        if (globals.currentForm != null) {
            savedInstanceState.putString("currentFormInstanceId", globals.currentForm.getSubmissionId());
        }

        savedInstanceState.putInt(LOGGING_ACCOUNT_ID_KEY, globals.getCurrentAccountId());
        savedInstanceState.putInt(LOGGING_USER_ID_KEY, globals.getCurrentUserId());
        savedInstanceState.putString(LOGGING_USERNAME_KEY, globals.getCurrentUserName());

        savedInstanceState.putInt(SUBFORM_ID_KEY, mSubFormId);
        savedInstanceState.putBoolean(LOOKUPS_EXECUTED_KEY, lookupsExecuted);
        savedInstanceState.putBoolean(ENABLE_TRIGGERS_KEY, mEnableTriggers);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Wires the bottom bar and the add button. Only the validate item has an action; other
     * selections are consumed with nothing done. Passing null as the tint list keeps the menu
     * icons in their own colours.
     */
    private void setupNavMenu(){
        mBottomNavigationView = findViewById(R.id.activity_sub_form_bottom_navigation);
        mBottomNavigationView.setItemIconTintList(null);
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.menu_sub_form_item_validate) {
                onBtnValidationClicked();
            }

            return true;
        });

        FloatingActionButton fab = findViewById(R.id.fab_sub_form_add_instance);
        fab.setOnClickListener(view -> addNewItemClick());

        // A subform that does not allow multiple pages hides the add button and blanks the add
        // item's title. A null subform field skips this and leaves both as laid out.
        if (mFieldAsSubForm != null && !mFieldAsSubForm.getAllowMulti()) {
            fab.setVisibility(View.GONE);
            mBottomNavigationView.getMenu().findItem(R.id.menu_sub_form_item_add_item_text).setTitle((""));
        }
    }

    private void buildRuleScripts() {
        buildRuleScripts(false);
    }

    /**
     * Builds the JavaScript rule script for the current page. Each map is computed only while
     * still null or when resetMaps is true, so plain calls reuse the maps and rebuildScripts
     * forces fresh ones after the page's fields change. Each rule field's script becomes a
     * numbered function with its placeholders replaced by value accessor calls. The functions,
     * list-picker sums and section data then go into the rules.js template. Errors are logged, not
     * thrown.
     */
    private void buildRuleScripts(boolean resetMaps) {

        try {
            StringBuilder sb = new StringBuilder();

            // Numeric sums for list pickers referenced by rules, keyed by field key. The number
            // values of the selected options are added, skipping null and NaN, so options worth
            // 2.5 and 4 give 6.5. The result is injected as $CALC_NUMBERS$.
            JSONObject calcNumbersData = new JSONObject();

            if (mFieldsConnectedToRules == null || resetMaps) {
                mFieldsConnectedToRules = fieldsConnectedToRules();
            }

            if (mRulesConnectedToFields == null || resetMaps) {
                mRulesConnectedToFields = rulesConnectedToFields();
            }

            // Marks the source field of every list filter as used in rules before any function is
            // generated.
            markFieldFilters(); // makes all fields reference in a filter as usedInRules

            if (mFieldsConnectedToFormRules == null || resetMaps) {
                // mFormRulesConnectedToFields and mAssociatedRules are derived from
                // mFieldsConnectedToFormRules, so that map has to be built first, as it is here.
                mFieldsConnectedToFormRules = mFieldAsSubForm.getSubformPage(mItemIndex).fieldsConnectedToFormRules();
            }

            if (mFormRulesConnectedToFields == null || resetMaps) {
                mFormRulesConnectedToFields = mFieldAsSubForm.getSubformPage(mItemIndex).formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }

            if (mAssociatedRules == null || resetMaps) {
                mAssociatedRules = mFieldAsSubForm.getSubformPage(mItemIndex).formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }

            if (mVariablesConnectedToFields == null || resetMaps) {
                mVariablesConnectedToFields = mFieldAsSubForm.getSubformPage(mItemIndex).variablesConnectedToFields();
            }

            // This routine builds the scripts for the rules.
            int index = 0;

            // index grows for every rule field, including any the map does not cover, so function
            // names can skip numbers. mScripts lists only the functions actually written.
            for (Field f : getRuleFieldsForm()) {
                index += 1;

                // Both spellings of the page-number placeholder become the one-based page number:
                // with GlobalState index 0 the rule sees 1.
                String scriptBlock = f.getRuleScript().replace("$subFormInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                scriptBlock = scriptBlock.replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                ArrayList<String> fieldsConnectedToRule = mRulesConnectedToFields.get(f.getFieldKey());

                if (fieldsConnectedToRule != null) {
                    for (String fieldKey : fieldsConnectedToRule) {
                        String fieldToReplace = String.format("#$%s$", fieldKey);

                        String fieldReplaceWith = String.format("valueNumber('%s')", fieldKey);

                        // Referenced keys are looked up in the current page only. A key not found
                        // there is logged, and its placeholders are still replaced in the script
                        // text.
                        Field ftr = getSubFormField(fieldKey);

                        // do script for rule
                        if (ftr != null) {
                            FieldType ftrType = ftr.getFieldType();

                            // List-type inputs add to the per-key numeric sums sent as
                            // $CALC_NUMBERS$. Their value is used only when it is an ArrayList.
                            if (ftrType.equals(FieldType.LIST_PICKER) || ftrType.equals(FieldType.GLOBAL_LIST_PICKER) || ftrType.equals(FieldType.LOOKUP_LIST_PICKER)) {

                                Object objVal = ftr.getValue();
                                if (objVal != null && objVal instanceof ArrayList<?>) {
                                    ArrayList<DataSource> value = (ArrayList<DataSource>) objVal;
                                    if (value != null) {
                                        for (DataSource ds : value) {
                                            if (ds.getNumberValue() != null && !ds.getNumberValue().isNaN()) {
                                                // The first option sets the key and later options
                                                // add to it, so options 1, 2 and 3 end as 6.0.
                                                if (calcNumbersData.has(ftr.getFieldKey())) {
                                                    Double sum = 0d;
                                                    try {
                                                        sum = calcNumbersData.getDouble(ftr.getFieldKey()) + ds.getNumberValue();
                                                        calcNumbersData.put(ftr.getFieldKey(), sum);
                                                    } catch (JSONException jex) {
                                                        Utilities.logException(jex);
                                                    }
                                                } else {
                                                    try {
                                                        calcNumbersData.put(ftr.getFieldKey(), ds.getNumberValue());
                                                    } catch (JSONException jex) {
                                                        Utilities.logException(jex);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Utilities.logInfo(TAG, String.format("buildRuleScripts() : Referenced Field Does Not Exists: %s", fieldKey));
                        }

                        // "#$key$" is replaced before "$key$" because the shorter pattern sits
                        // inside the longer one. The other order would turn "#$qty$" into
                        // "#value('qty')" instead of "valueNumber('qty')".
                        scriptBlock = scriptBlock.replace(fieldToReplace, fieldReplaceWith);

                        // Numeric and timer inputs are read with valueAsNumber so the rule
                        // compares numbers. Every other type, including keys missing from the
                        // page, uses value. For example "$qty$ > 2" on a numeric field becomes
                        // "valueAsNumber('qty') > 2".
                        if (ftr != null && (ftr.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || ftr.getFieldType().equals(FieldType.TIMER))) {
                            fieldToReplace = String.format("$%s$", fieldKey);
                            fieldReplaceWith = String.format("valueAsNumber('%s')", fieldKey);
                            scriptBlock = scriptBlock.replace(fieldToReplace, fieldReplaceWith);
                        } else {
                            fieldToReplace = String.format("$%s$", fieldKey);
                            fieldReplaceWith = String.format("value('%s')", fieldKey);
                            scriptBlock = scriptBlock.replace(fieldToReplace, fieldReplaceWith);
                        }
                    }
                    // Wraps the rule as scriptN(). scriptResult is cleared and currentField and
                    // currentSection are set before the rule text, and the function returns
                    // actionResult(), which performAllRules passes on as the rule action. The
                    // section key is taken from the parent form in GlobalState.
                    sb.append(String.format("\nfunction script%s() {", index));
                    sb.append("\nscriptResult = '';");
                    sb.append(String.format("\ncurrentField = '%s';", f.getFieldKey()));
                    sb.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(f.getFieldKey())));
                    sb.append(String.format("\n%s", scriptBlock));
                    sb.append("\nreturn actionResult();");
                    sb.append("\n}");

                    // Names are added in build order, and performAllRules calls the functions in
                    // this order.
                    mScripts.add(String.format("script%s", index));
                }
            }

            // check if there are rules
            if (sb.length() > 0) {
                // Reached only when at least one function was written. Otherwise mKeys and mScript
                // keep their previous values, so on a first build mScript stays null and
                // performAllRules does nothing.
                mKeys = new ArrayList<>();
                mKeys.addAll(mFieldsConnectedToRules.keySet());

                // we need a list of sectionFields for both the section values functions
                JSONObject sectionFieldsData = null;

                try {
                    // Section field data comes from the whole parent form, not just this page.
                    sectionFieldsData = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException ex) {
                    Utilities.logException(ex);
                }

                // The template is loaded lazily and cached in mRuleTemplate for every later
                // rebuild.
                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }

                // Each build starts from a fresh copy of the cached template, so earlier
                // substitutions do not pile up. $CALC_DATA$ is left for performAllRules.
                mScript = mRuleTemplate;
                mScript = mScript.replace("$CALC_NUMBERS$", calcNumbersData.toString());
                mScript = mScript.replace("$SECTION_FIELDS$", sectionFieldsData.toString());
                mScript = mScript.replace("$FIELD_RULES$", sb.toString());

            }
        } catch (Exception ex) {
            Utilities.logException(ex);

            Utilities.logError(TAG, "Error building scripts for Form in SubFormActivity");
        }
    }

    /**
     * Serializes the current values of the given keys into JSON for the scripts. A field counts
     * only while it and its section are visible, except text labels, computed labels and
     * variables, which count even when hidden. Each type has its own shape. Blank text is left
     * out, and numeric text becomes a double. Lists become arrays of option values, and a photo
     * becomes its first path. Keys that are not a countable field are tried as section keys.
     */
    public JSONObject fieldValuesToJson(ArrayList<String> fieldKeys) throws JSONException {
        JSONObject fieldData = new JSONObject();

        for (String key : fieldKeys) {
            Field field = getSubFormField(key);

            // && binds tighter than ||, so the test reads (field visible and section visible) or
            // text label or computed label or variable.
            if (field != null && field.getFieldType() != null && (!field.getHidden() && !field.isSectionHidden() || field.getFieldType().equals(FieldType.TEXT_LABEL) || field.getFieldType().equals(FieldType.COMPUTED_LABEL) || field.getFieldType().equals(FieldType.VARIABLE))) {
                FieldType fieldType = field.getFieldType();

                if (fieldType.equals(FieldType.SWITCH_PICKER)) {
                    if (field.getValue() != null) {
                        fieldData.put(key, field.getValue());
                    }
                } else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    // An acknowledgment without a value is sent as false, so scripts see false
                    // instead of a missing key.
                    if (field.getValue() != null) {
                        fieldData.put(key, field.getValue());
                    } else {
                        fieldData.put(key, false);
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) || fieldType.equals(FieldType.BARCODE_READER) || fieldType.equals(FieldType.MULTI_LINE_ENTRY) || fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.NFC_READER)) {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        fieldData.put(key, field.getValue());
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER)) {
                    // Numeric and timer text is parsed to a double, so "12.5" is sent as 12.5.
                    // Text that fails to parse is logged and the key left out; values already
                    // stored as numbers are sent unchanged.
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        Object fval = field.getValue();
                        if (fval instanceof String) {
                            try {
                                Double dval = Utilities.parseDouble((String) fval);
                                fieldData.put(key, dval);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                            }
                        } else {
                            fieldData.put(field.getFieldKey(), fval);
                        }
                    }
                } else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // The option list may hold DataSource objects or plain strings, decided by its
                    // first element. Either way the scripts get a JSON array of the option values,
                    // and an empty list leaves the key out.
                    if (field.getValue() != null && ((ArrayList<?>) field.getValue()).size() > 0) {

                        ArrayList<String> values;

                        if (((ArrayList<?>) field.getValue()).get(0) instanceof DataSource) {
                            values = DataSource.getValuesAsList((ArrayList<DataSource>) field.getValue());
                        } else {
                            values = (ArrayList<String>) field.getValue();
                        }

                        JSONArray listPickerData = new JSONArray(values);
                        fieldData.put(field.getFieldKey(), listPickerData);
                    }
                } else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                    // A single photo value may be a path string or a list of paths. Only the first
                    // path of a list is sent.
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof String) {
                            fieldData.put(key, field.getValue());
                        } else if (field.getValue() instanceof ArrayList) {
                            ArrayList<String> photo = (ArrayList<String>) field.getValue();

                            if (photo.size() > 0) {
                                fieldData.put(key, photo.get(0));
                            }
                        }
                    }
                } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    // Only the number of photos is sent, for example 3 for three photos. No value,
                    // an empty array or a value that is not a JSONArray gives null.
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof JSONArray) {
                            JSONArray photos = (JSONArray) field.getValue();
                            if (photos != null && photos.length() > 0) {
                                fieldData.put(key, photos.length());
                            } else {
                                fieldData.put(key, null);
                            }
                        } else {
                            fieldData.put(key, null);
                        }
                    } else {
                        fieldData.put(key, null);
                    }
                } else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    // A location is sent as "latitude, longitude". A missing value or one of
                    // another type throws, and the key is then left out.
                    try {
                        FastFieldLocation fl = (FastFieldLocation) field.getValue();
                        fieldData.put(field.getFieldKey(), String.format("%s, %s", fl.getLatitude(), fl.getLongitude()));
                    } catch (Exception ex) {
                        // location has not been set yet
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    // String.valueOf turns a null value into the text "null".
                    fieldData.put(field.getFieldKey(), String.valueOf(field.getValue()));
                } else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE) || fieldType.equals(FieldType.RATING_SELECTOR) || fieldType.equals(FieldType.THREE_STATE) || fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE) || fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER) || fieldType.equals(FieldType.TEXT_LABEL) || fieldType.equals(FieldType.WEB_LINK)) {
                    if (field.getValue() != null) {
                        fieldData.put(key, field.getValue());
                    }
                } else {
                    Utilities.logInfo(TAG, String.format("fieldValuesToJson - invalid fieldType: %s", fieldType));
                }
            } else {
                // A key that is not a countable field, such as a section key or a hidden field, is
                // looked up as a section. A found section contributes the sum of its fields from
                // FormUtils; anything else is left out.
                Section section = subformRuleUtility.getSectionBySectionKey(key);
                if (section != null) {
                    fieldData.put(key, FormUtils.sectionSumFields(section));
                }
            }
        }

        return fieldData;
    }

    /**
     * Runs every generated rule function against the current values. $CALC_DATA$ is filled for
     * this run, and the script is loaded into a new JavascriptBridge. Each function is then called
     * in build order.
     */
    private void performAllRules() {
        debugRuleScript = "";
        if (!mEnableRules) {
            return;
        }
        // Cleared for the whole run, so any performAllRules call reached while the rule actions
        // execute returns at once.
        mEnableRules = false;

        if (mScript != null && mScript.length() > 0) {
            JSONObject calcData = new JSONObject();

            try {
                // If serialization fails, the scripts still run with an empty data object.
                calcData = fieldValuesToJson(mKeys);
            } catch (JSONException ex) {
                Utilities.logException(ex);
            }

            String script = mScript.replace("$CALC_DATA$", calcData.toString());

            JavascriptBridge bridge = new JavascriptBridge();

            bridge.setup(script);

            // In debug mode the exact script that runs, data included, is kept for
            // onBtnDebugClicked.
            if (GlobalState.getInstance().isDebug()) {
                debugRuleScript = script;
            }

            for (String scriptName : mScripts) {
                Object result = bridge.execute(scriptName);

                // An Undefined result is only logged. Any other non-null result is turned into
                // text and applied through performRuleAction, so the rule actions run in build
                // order.
                if (result instanceof Undefined) {
                    Utilities.logInfo(TAG, String.format("performAllRules - script result error script: %s result: %s", scriptName, result));
                } else {
                    if (result != null) {
                        String action = String.valueOf(result);

                        subformRuleUtility.performRuleAction(action);
                    }
                }
            }

            // A new bridge is created for each run and torn down after it.
            bridge.teardown();
        }
        mEnableRules = true;
    }

    // endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reports location permission through Utilities for the application context. All location work
     * here checks it first.
     */
    public boolean permissionLocation() {
        return Utilities.permissionLocation(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // Back does not close directly. It validates and closes only when the page is valid or the
        // user chooses to close anyway.
        performValidation();
    }

    // default lifecycle methods
    @Override
    public void onResume() {
        // Forces a logout when the parent form is gone, or when the session token is invalid and
        // offline work is not enabled. Otherwise it resumes location updates when the form needs
        // location and permission is granted.
        super.onResume();

        if (GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState is invalid in onResume. Forcing logout.");

            forceInvalidSessionLogout();

            return;
        }

        if (!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().isWorkOffline()) {
            Utilities.logError(TAG, "Session is invalid in onResume. Forcing logout.");

            forceInvalidSessionLogout();

            return;
        }

        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }
    }

    @Override
    protected void onPause() {
        // Pauses location updates, then writes all pages back and starts a background save, so
        // edits are stored whenever the screen is left. A JSON failure is only logged.
        super.onPause();

        Utilities.logInfo(TAG, "onPause");

        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onPause();
        }

        try {
            saveSubFormValues();

            // Hide keyboard
            Utilities.hideKeyBoard(this);
        } catch (JSONException ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Reruns every form rule of the page: the rules are reset, all variables recomputed, then all
     * rules applied. It is gated by the calculation flag, so it does nothing while renderFields
     * builds the views.
     */
    private void performFormRules(String changedFieldKey) {
        if (!mEnableCalcs) {
            return;
        }

        subformRuleUtility.resetAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));

        subformRuleUtility.runAllVariables();

        subformRuleUtility.runAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
    }

    /**
     * Recomputes calculated fields and pushes the results into their views. The maps are rebuilt
     * first, so fields from newly added repeating sections take part. A non-null changedFieldKey
     * that feeds no formula ends the call early, unless a lookup has just written values. A null
     * key runs every formula, as onValueChanged and the section callbacks use it.
     */
    private void performCalculations(String changedFieldKey) {
        debugCalcScript = new StringBuilder();
        if (!mEnableCalcs) {
            return;
        }

        buildCalcVariables();

        // For example, an edited key "notes" used in no formula returns here when no lookup has
        // run, while a null key passes straight through.
        if (!mFieldsConnectedToCalculations.containsKey(changedFieldKey) && changedFieldKey != null && !lookupsExecuted) {
            return;
        }

        // The calculation template is loaded lazily and cached, like the rule template.
        if (Utilities.stringIsBlank(mCalculationTemplate)) {
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }

        // Each formula is normalized first. "return " is prefixed when the text contains no
        // "return" anywhere, and ";" is appended when missing, so "$a$ + $b$" becomes "return $a$
        // + $b$;" before placeholders are replaced.
        for (Field calculatedField : getCalcFields()) {
            String calcScriptOld = calculatedField.getCalculationFormula();

            if (Utilities.stringIsBlank(calcScriptOld)) {
                continue;
            }

            try {
                if (!calcScriptOld.contains("return")) {
                    calcScriptOld = String.format("return %s", calcScriptOld);
                }

                if (!calcScriptOld.endsWith(";")) {
                    calcScriptOld = String.format("%s%s", calcScriptOld, ";");
                }

                // Page-number placeholders become the one-based index, as in the rule scripts.
                String calcScript = calcScriptOld.replace("$subFormInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                calcScript = calcScript.replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                // Per-formula sums of the selected options' number values for list-type inputs,
                // skipping null and NaN. The result is injected as $CALC_NUMBERS$.
                JSONObject calcNumbersData = new JSONObject();

                ArrayList<String> fieldKeys = mCalculationsConnectedToFields.get(calculatedField.getFieldKey());

                String fieldToReplace;
                String fieldReplaceWith;

                if (fieldKeys != null) {
                    for (String fieldKey : fieldKeys) {
                        Field field = getSubFormField(fieldKey);

                        if (field != null) {
                            FieldType fieldType = field.getFieldType();

                            if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                Object objVal = field.getValue();

                                if (objVal != null) {
                                    ArrayList<DataSource> value = (ArrayList<DataSource>) objVal;

                                    for (DataSource ds : value) {
                                        if (ds.getNumberValue() != null && !ds.getNumberValue().isNaN()) {
                                            if (calcNumbersData.has(field.getFieldKey())) {
                                                Double sum = calcNumbersData.getDouble(field.getFieldKey()) + ds.getNumberValue();

                                                calcNumbersData.put(field.getFieldKey(), sum);
                                            } else {
                                                calcNumbersData.put(field.getFieldKey(), ds.getNumberValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Uses the same replacement order as the rule scripts: "#$key$" before
                        // "$key$", with numeric and timer inputs read through valueAsNumber and
                        // all others through value. With text input a and numeric b, "return $a$ +
                        // $b$;" becomes "return value('a') + valueAsNumber('b');".
                        fieldToReplace = String.format("#$%s$", fieldKey);
                        fieldReplaceWith = String.format("valueNumber('%s')", fieldKey);
                        calcScript = calcScript.replace(fieldToReplace, fieldReplaceWith);

                        if (field != null && field.getFieldType() != null && (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || field.getFieldType().equals(FieldType.TIMER))) {
                            fieldToReplace = String.format("$%s$", fieldKey);
                            fieldReplaceWith = String.format("valueAsNumber('%s')", fieldKey);
                            calcScript = calcScript.replace(fieldToReplace, fieldReplaceWith);
                        } else {
                            fieldToReplace = String.format("$%s$", fieldKey);
                            fieldReplaceWith = String.format("value('%s')", fieldKey);
                            calcScript = calcScript.replace(fieldToReplace, fieldReplaceWith);
                        }
                    }
                }

                // Only this formula's inputs are serialized, under the same visibility rules as
                // the rule data.
                JSONObject calcData = fieldValuesToJson(fieldKeys);

                String fullCalcScript = mCalculationTemplate.replace("$CALC_DATA$", calcData.toString()).replace("$CALC_NUMBERS$", calcNumbersData.toString()).replace("$CALC_RULES$", calcScript);

                // In debug mode the template text is kept from its start up to the first "};"
                // after executeRules(), then closed with "}". The debug log thus shows the data
                // and this formula without the rest of the template, between marker lines naming
                // the field.
                if (GlobalState.getInstance().isDebug()) {
                    // get only the aggregated script builder from calc.js
                    String keyFunc = "executeRules()";
                    // If either marker is missing, this formula adds nothing to the debug text.
                    int start = fullCalcScript.indexOf(keyFunc);
                    if (start != -1) {
                        int end = fullCalcScript.substring(start, fullCalcScript.length() - 1).indexOf("};");
                        if (end != -1) {
                            debugCalcScript.append("// ===== Script for calc for field : ").append(calculatedField.getFieldKey()).append("'").append(calculatedField.getFieldName()).append("'\n\r");
                            debugCalcScript.append(fullCalcScript.substring(0, (start + end))).append("}");
                            debugCalcScript.append("// ===================== end of calc for ").append(calculatedField.getFieldKey()).append("========================\n\r");
                        }
                    }
                }

                JavascriptBridge bridge = new JavascriptBridge();

                // executeRules is called on a new bridge built from the script. The result is
                // normalized before it is stored: Undefined becomes null, and a Boolean becomes
                // "true" or "false".
                Object result = bridge.evaluateScript(fullCalcScript, "executeRules");


                if (result != null) {
                    if (result instanceof Undefined) {
                        result = null;
                    } else if (result instanceof String) {
                        result = String.valueOf(result);
                    } else if (result instanceof Boolean) {
                        if ((Boolean) result) {
                            result = "true";
                        } else {
                            result = "false";
                        }
                    } else if (result instanceof NativeArray) {
                        // An array result is reduced to its first element, so a formula returning
                        // [5, 7] stores 5.
                        NativeArray arr = (NativeArray) result;
                        // use the first element of the array
                        result = arr.get(0, arr);
                    } else {
                        try {
                            // Any other result must cast to Double. NaN, Infinity from 1/0, or a
                            // value of another type all become null.
                            if (Double.isNaN((Double) result) || Double.isInfinite((Double) result)) {
                                result = null;
                            }
                        } catch (Exception ex) {
                            result = null;
                        }
                    }
                }

                // A value the field rejects is logged, and the method goes on to refresh the view.
                try {
                    calculatedField.setValue(result);
                } catch (Exception ex) {
                    Utilities.logException(ex);

                    Utilities.logError(TAG, String.format("setValue() perform calculation error: %s", ex.getMessage()));
                }

                // The view is re-rendered from the field so it shows the new result.
                View view = mFormFieldViews.get(calculatedField.getFieldKey());
                if (view != null) {
                    ((FieldRefreshListener) view).render(calculatedField);
                }

                // A calculated field used by form rules triggers those rules at once. All form
                // rules are reset, then each connected rule's variable and rule run by name.
                if (calculatedField.isUsedInFormRule()) {
                    ArrayList<String> formRules = mFormRulesConnectedToFields.get(calculatedField.getFieldKey());

                    if (formRules != null) {
                        subformRuleUtility.resetAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));

                        for (String formRule : formRules) {
                            subformRuleUtility.runVariableByName(formRule);

                            subformRuleUtility.runFormRuleByName(formRule);
                        }
                    }
                }

                // List pickers filtered by this calculated field are re-rendered with its filtered
                // value while that value is non-null. Unlike in onValueChanged, their own values
                // are not cleared.
                ArrayList<Field> referencedFilterFields = getReferencedFilterFields(calculatedField.getFieldKey());

                if (referencedFilterFields != null) {
                    for (Field filterField : referencedFilterFields) {
                        View filterView = mFormFieldViews.get(filterField.getFieldKey());
                        if (calculatedField.getValue() != null && filterView != null) {
                            ((FieldRefreshFilterListener) filterView).render(filterField, calculatedField.getFilteredValue());
                        }
                    }
                }
            } catch (Exception ex) {
                // An error in one formula is logged, and the loop continues with the next
                // calculated field.
                Utilities.logException(ex);

                Utilities.logError(TAG, String.format("perform calculation error: %s", ex.getMessage()));
            }

            // Task buttons are refreshed for visible calculated fields that show them, even when
            // the calculation failed.
            if (!calculatedField.getHidden() && calculatedField.isShowActionButtons()) {
                View view = mFormFieldViews.get(calculatedField.getFieldKey());

                if (view != null) {
                    FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, calculatedField, this);
                }
            }
        }

        // The rule script is appended after the calculation scripts so the debug view shows both.
        debugCalcScript.append(mScript);
    }

    /**
     * Starts a new page only when the current one passes validation. All pages are saved, the
     * index is set to -1 in GlobalState, and this activity finishes while a new instance starts.
     * Because pages now exist, the new instance's onCreate appends its page at the end.
     */
    public void addNewItemClick() {
        ArrayList<ValidationItem> validationErrors = validateForm();

        if (validationErrors.size() == 0) {
            try {
                saveSubFormValues();

                // -1 tells the next instance's onCreate to create a page instead of opening an
                // existing one.
                mItemIndex = -1;

                GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);

                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mFieldAsSubForm.getFieldKey());
                bundle.putInt("itemIndex", mItemIndex);

                // The same key is passed in the new intent, so the new instance edits the same
                // subform field.
                Intent subIntent = new Intent(SubFormActivity.this, SubFormActivity.class);
                subIntent.putExtras(bundle);

                finish();

                startActivityForResult(subIntent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);

                Boast.makeText(SubFormActivity.this, getString(R.string.new_item_created), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
        } else {
            // With validation errors, the dialog's only button opens the list of errors, and no
            // new page is created.
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.subform_close);
            builder.setMessage(R.string.subform_validation_errors);
            builder.setNegativeButton(R.string.cancel_uc, (dialog, which) -> showValidationErrors(validationErrors));

            if (!SubFormActivity.this.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Collects the page's fields whose filter key matches the given key, ignoring case. Only
     * top-level section fields are scanned, not repeating copies, and the result is an empty list,
     * not null, when nothing matches.
     */
    private ArrayList<Field> getReferencedFilterFields(String sourceFilterKey) {
        ArrayList<Field> fields = new ArrayList<>();

        SubForm selectedSubForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (selectedSubForm != null) {
            for (Section section : selectedSubForm.getSection()) {
                for (Field field : section.getField()) {
                    if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty() && field.getFieldFilterKey().equalsIgnoreCase(sourceFilterKey)) {
                        fields.add(field);
                    }
                }
            }
        }

        return fields;
    }

    /**
     * Maps field key to field for every list-type field in the page's top-level sections. A later
     * field with the same key replaces an earlier one.
     */
    private Map<String, Field> getListTypeFields() {
        Map<String, Field> listFields = new HashMap<>();

        SubForm selectedSubForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (selectedSubForm != null) {
            for (Section section : selectedSubForm.getSection()) {
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldType() != null && (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        listFields.put(field.getFieldKey(), field);
                    }
                }
            }
        }

        return listFields;
    }

    /**
     * Central path for every edit reported by a field view. It stores the new value by type,
     * stamps time and location, and updates memory fields. It clears and re-renders dependent
     * filtered fields, then reruns triggers, lookups, repeating-section script rebuilds, all
     * calculations, rules and form rules. Finally it refreshes task buttons and focus.
     */
    @Override
    public void onValueChanged(String fieldKey, Object newValue) {
        // Callbacks that arrive while onCreate is still building the views are ignored.
        if (mCreatingSubform) {
            return;
        }

        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }

        Field field = getSubFormField(fieldKey);

        if (field == null) {
            return;
        }

        // Numeric and timer text is stored as a Double when the field has decimal places and as an
        // Integer otherwise. So "7" with no decimals gives 7, while "7.5" with no decimals fails
        // parseInt and the raw text is stored. Blank text clears the value; a null newValue leaves
        // it untouched.
        if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || field.getFieldType().equals(FieldType.TIMER)) {
            if (newValue != null) {
                try {
                    if (newValue instanceof String) {
                        if (!Utilities.stringIsBlank(newValue)) {
                            if (field.getDecimalPositions() > 0) {
                                field.setValue(Utilities.parseDouble((String) newValue));
                            } else {
                                field.setValue(Integer.parseInt((String) newValue));
                            }
                        } else {
                            field.setValue(null);
                        }
                    } else if (newValue instanceof Integer) {
                        field.setValue(newValue);
                    } else if (newValue instanceof Double) {
                        field.setValue(newValue);
                    }
                } catch (Exception e) {
                    // fall back to the raw value on parse errors
                    field.setValue(newValue);
                }
            }
        } else if (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
            // list picker values are not set here
        } else {
            field.setValue(newValue);
        }

        // Time and location are stamped after every change when the field is configured for them.
        setTimeStampGeoLocation(field);

        // Memory fields keep their last entry per form id, under the parent field key when one
        // exists and otherwise under the field's own key. populateSectionFields reads these
        // entries back to prefill an empty field.
        if (field.getIsMemoryField()) {
            if (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>) field.getValue());
            } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) newValue);
            } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                // Numeric memory: blank text clears the stored entry, and text is parsed or
                // numbers converted to a double, so "3" is saved as 3.0. A null value clears the
                // entry. Text that fails to parse is logged and 0.0 is saved, because dval keeps
                // its starting value.
                Double dval = 0d;
                if (newValue != null) {
                    try {
                        if (newValue instanceof String) {
                            if (Utilities.stringIsBlank(newValue)) {
                                Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey());
                            } else {
                                dval = Utilities.parseDouble((String) newValue);
                            }
                        } else {
                            dval = ((Number) newValue).doubleValue();
                        }
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                    }

                    if (!(newValue instanceof String) || !Utilities.stringIsBlank(newValue)) {
                        Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), dval);
                    }
                } else {
                    Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey());
                }
            } else if (field.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), String.valueOf(newValue));
            }
        }

        // Every field filtered by the changed field has its value cleared. When the source now has
        // a value, the dependent view re-renders with the source's filtered value, and
        // onValueChanged runs for the dependent with null, so a chain of filters is cleared one
        // level per call.
        ArrayList<Field> referencedFilterFields = getReferencedFilterFields(field.getFieldKey());

        if (referencedFilterFields != null) {
            for (Field filterField : referencedFilterFields) {
                filterField.setValue(null);

                View view = mFormFieldViews.get(filterField.getFieldKey());

                if (field.getValue() != null && view != null) {
                    ((FieldRefreshFilterListener) view).render(filterField, field.getFilteredValue());

                    // clear field filter dependent on changed field
                    onValueChanged(filterField.getFieldKey(), null);
                }
            }
        }

        // Triggers run only when the changed field itself has triggers.
        if (field.hasTriggers()) {
            performAllTriggers(mEnableTriggers);
        }

        // Lookups that include this key run before calculations and rules, so their results are in
        // place when those read the values.
        performLookups(fieldKey);

        Section section = getFieldSection(fieldKey);

        // rebuild the scripts and map if field is in repeating section
        if (section != null && section.isRepeatable()) {
            // An edit inside a repeatable section may require the rule and calculation maps to be
            // rebuilt so they include that section's copied fields.
            rebuildScripts(section);
        }

        // A null key makes performCalculations run every formula, whether or not this field feeds
        // one.
        performCalculations(null);

        performAllRules();

        // Form rules run only when the changed field is marked as used in one.
        if (field.isUsedInFormRule()) {
            performFormRules(field.getFieldKey());
        }

        // The changed field's task button is refreshed so it reflects the new value.
        if (!field.getHidden() && field.isShowActionButtons()) {
            View view = mFormFieldViews.get(field.getFieldKey());

            if (view != null) {
                FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, field, this);
            }
        }

        FieldType fieldType = field.getFieldType();

        // After a date or list pick, the focus is taken from whatever child holds it and given to
        // the changed field's view.
        if (fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
            View child = mFormLayout.getFocusedChild();
            if (child != null) {
                child.clearFocus();
            }

            View view = mFormFieldViews.get(fieldKey);

            if (view != null) {
                view.requestFocus();
            }
        }
    }

    /**
     * Finds the section holding a key, ignoring case. Each section's own fields are checked first,
     * then the copies of a repeatable section, and the first match wins. Returns null when there
     * is no page or no match.
     */
    public Section getFieldSection(String fieldKey) {
        Section result = null;
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field f : section.getField()) {
                    if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        return section;
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field f : repeatingSection.getField()) {
                            if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                return repeatingSection;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first repeatable section holding any of the given search-mapping fields. Returns
     * null when the list is null or no field is in such a section. performLookups uses it to
     * decide how to run a default lookup.
     */
    public Section anyRepeatingSection(ArrayList<LookupFieldData> fieldsData) {
        Section result = null;

        if (fieldsData != null) {
            for (LookupFieldData lookupFieldData : fieldsData) {
                Section section = getFieldSection(lookupFieldData.getFieldKey());
                if (section != null && section.isRepeatable()) {
                    return section;
                }
            }
        }

        return result;
    }

    /**
     * Remote counterpart of anyRepeatingSection, working over remote field mappings.
     */
    public Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> fieldsData) {
        Section result = null;

        for (LookupRemoteFieldData lookupFieldData : fieldsData) {
            Section section = getFieldSection(lookupFieldData.getFieldKey());
            if (section != null && section.isRepeatable()) {
                return section;
            }
        }

        return result;
    }

    /**
     * Stamps the field with the device location and the current time when it is configured for
     * them. Location needs permission, and when no fix is available a dialog says so and no
     * location is stored. The timestamp is the text form of OffsetDateTime.now(). Failures are
     * logged locally and remotely.
     */
    public void setTimeStampGeoLocation(Field field) {
        if (field != null) {
            try {
                // timestamp and geo location attributes
                if (field.isCaptureGeoLocation() && permissionLocation()) {
                    FastFieldLocation fastFieldLocation = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();

                    if (fastFieldLocation != null) {
                        field.setLocation(fastFieldLocation);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
                        builder.setTitle(R.string.no_location_service_available);
                        builder.setMessage(R.string.no_location_service_available_msg);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });

                        if (!SubFormActivity.this.isFinishing()) {
                            builder.show();
                        }
                    }
                }

                // The timestamp is set whether or not location capture succeeded.
                if (field.isCaptureTimeStamp()) {
                    field.setTimestamp(OffsetDateTime.now().toString());
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote(TAG, String.format("setTimeStampGeoLocation() : %s", ex.getMessage()));
            }
        }
    }

    /**
     * Applies results from pickers and other screens launched by field views. Document-viewer
     * results are handled on their own, and an invalid global state forces logout. Every other
     * result is matched to its field through the "fieldKey" extra and updated by request code,
     * then goes through one shared tail. That tail stamps the field, runs triggers, calculations,
     * rules and form rules, and refreshes the view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The document viewer's field key is stored in preferences before launching. It is read
        // and deleted here, and deleted unused when the user cancels, so no stale key is left
        // behind.
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            if (resultCode != RESULT_CANCELED) {
                if (GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey") != null) {
                    String documentViewerActiveFieldKey = GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");

                    DocumentViewer view = (DocumentViewer) mFormFieldViews.get(documentViewerActiveFieldKey);

                    if (view != null) {
                        view.processFileChooserResult(data);
                    }
                }
            } else {
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
            }
        } else if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            // the global state has been killed and we are no longer valid

            Utilities.logError(TAG, "GlobalState Invalid in onActivityResult. Forcing Logout");

            // A screen that found the global state destroyed reports it through this result code,
            // and this activity then forces logout too.
            forceInvalidSessionLogout();
        } else {
            String resultValue = "";
            Field field = null;
            FieldType fieldType = null;
            String transmittedFieldKey = null;

            Bundle bundle = null;

            // Data and its extras may be missing; the key then stays null and the shared tail is
            // skipped.
            if (data != null) {
                bundle = data.getExtras();
            }

            if (bundle != null) {
                transmittedFieldKey = bundle.getString("fieldKey");
            }

            // 1400 and 1450 are the task create request codes
            if (requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE && requestCode != Constants.TASK_CREATION_REQUEST_CODE && requestCode != Constants.TASK_EDIT_REQUEST_CODE && (resultCode == RESULT_OK || resultCode == Constants.FIELD_BARCODE_CODE || resultCode == Constants.FIELD_NFC_CODE)) {
                if (bundle != null) {
                    resultValue = bundle.getString("fieldValueString");
                }

                field = getSubFormField(transmittedFieldKey);

                if (field != null) {
                    fieldType = field.getFieldType();

                    // Returned text is stored directly, except for location pickers, whose value
                    // is not changed here.
                    if (!fieldType.equals(FieldType.LOCATION_PICKER)) {
                        field.setValue(resultValue);
                    }

                    // Dependent filtered fields are cleared and re-rendered with the new filtered
                    // value, then lookups run for the key.
                    ArrayList<Field> referencedFilterFields = getReferencedFilterFields(field.getFieldKey());

                    if (referencedFilterFields != null) {
                        for (Field filterField : referencedFilterFields) {
                            filterField.setValue(null);

                            View view = mFormFieldViews.get(filterField.getFieldKey());
                            if (view != null) {
                                ((FieldRefreshFilterListener) view).render(filterField, field.getFilteredValue());
                            }
                        }
                    }

                    performLookups(transmittedFieldKey);
                }
            } else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
                if (transmittedFieldKey != null && !transmittedFieldKey.isEmpty()) {
                    field = getSubFormField(transmittedFieldKey);

                    if (field != null) {
                        fieldType = field.getFieldType();

                        setTimeStampGeoLocation(field);
                    }
                }
            } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
                if (bundle != null) {
                    resultValue = bundle.getString("fieldValueString");
                }

                if (transmittedFieldKey != null && !transmittedFieldKey.isEmpty()) {
                    field = getSubFormField(transmittedFieldKey);
                    if (field != null) {
                        field.setValue(resultValue);
                        fieldType = field.getFieldType();
                    }
                }
            } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
                // Without a field key nothing is updated, and the shared tail is skipped as well.
                if (transmittedFieldKey == null || transmittedFieldKey.isEmpty()) {
                    return;
                }

                // The list filter screen has already set the field's value. Here memory is saved,
                // dependents are cleared and re-rendered, the picker is re-rendered, and lookups
                // run for the key.
                field = getSubFormField(transmittedFieldKey);

                if (field != null) {
                    fieldType = field.getFieldType();

                    if (field.getIsMemoryField() && (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>) field.getValue());
                    }

                    ArrayList<Field> referencedFilterFields = getReferencedFilterFields(field.getFieldKey());

                    if (referencedFilterFields != null) {
                        for (Field filterField : referencedFilterFields) {
                            filterField.setValue(null);

                            View filterFieldView = mFormFieldViews.get(filterField.getFieldKey()); // the view of the list picker attached to this filter source
                            if (filterFieldView != null) {
                                ((FieldRefreshFilterListener) filterFieldView).render(filterField, field.getFilteredValue());
                            }
                        }
                    }

                    // The picker's own view is re-rendered so it shows the selection made on the
                    // filter screen.
                    FieldRefreshListener view = (FieldRefreshListener) mFormFieldViews.get(transmittedFieldKey);
                    view.render(field);
                }

                performLookups(transmittedFieldKey);
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
                // Each returned photo path is appended to the existing list as a MultiPhoto with
                // an empty comment, then the form is saved in the background.
                if (data != null) {
                    String[] attachments = data.getStringArrayExtra("photos");

                    field = getSubFormField(transmittedFieldKey);

                    if (field != null) {
                        fieldType = field.getFieldType();

                        ArrayList<MultiPhoto> fieldValue = new ArrayList<>();

                        if (field.getValue() != null) {
                            fieldValue = (ArrayList<MultiPhoto>) field.getValue();
                        }

                        for (String photoAtt : attachments) {
                            MultiPhoto photo = new MultiPhoto();
                            photo.setPhoto(photoAtt);
                            photo.setComment("");

                            fieldValue.add(photo);
                        }

                        field.setValue(fieldValue);

                        new SaveFormInstanceTask(SubFormActivity.this).execute();
                    }
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
                field = getSubFormField(transmittedFieldKey);

                if (field != null) {
                    fieldType = field.getFieldType();

                    // The edit screen has already changed the photos, so only a background save is
                    // started.
                    new SaveFormInstanceTask(SubFormActivity.this).execute();
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
                if (bundle != null) {
                    resultValue = bundle.getString("fieldValueString");
                }

                if (transmittedFieldKey != null && !transmittedFieldKey.isEmpty()) {
                    field = getSubFormField(transmittedFieldKey);

                    if (field != null) {
                        fieldType = field.getFieldType();

                        field.setValue(resultValue);
                    }
                }
            } else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) {
                if (bundle != null) {
                    resultValue = bundle.getString("fieldValueString");
                }

                if (transmittedFieldKey != null && !transmittedFieldKey.isEmpty()) {
                    field = getSubFormField(transmittedFieldKey);

                    if (field != null) {
                        field.setValue(resultValue);
                        fieldType = field.getFieldType();
                    }
                }
            } else if (requestCode == Constants.TASK_CREATION_REQUEST_CODE || requestCode == Constants.TASK_EDIT_REQUEST_CODE) {
                Form form = GlobalState.getInstance().currentForm;

                if (form != null) {
                    if (transmittedFieldKey != null) {
                        field = getSubFormField(transmittedFieldKey);

                        if (field != null) {
                            fieldType = field.getFieldType();
                        }
                    }

                    // The task helper reports which field the created or edited task belongs to.
                    // That field's task button is refreshed before the form is saved.
                    String taskFieldKey = TasksUtils.handleTaskCreateActivityResult(data);

                    if (!Utilities.stringIsBlank(taskFieldKey)) {
                        Field taskField = getSubFormField(taskFieldKey);
                        View view = mFormFieldViews.get(taskFieldKey);

                        if (view != null) {
                            FieldUtils.initializeTaskButton((ViewGroup) view, form, taskField, this);
                        }
                    }

                    new SaveFormInstanceTask(getApplicationContext()).execute();
                }
            }

            // Shared tail for results that carry a field key. Location pickers get only a
            // timestamp, so the device location does not replace the picked one; other fields get
            // both stamps.
            if (!Utilities.stringIsBlank(transmittedFieldKey)) {
                if (field != null && fieldType.equals(FieldType.LOCATION_PICKER)) {
                    if (field.isCaptureTimeStamp()) {
                        field.setTimestamp(OffsetDateTime.now().toString());
                    }
                } else {
                    setTimeStampGeoLocation(field);
                }

                if (field != null && field.hasTriggers()) {
                    performAllTriggers(mEnableTriggers);
                }

                // Passing the key lets performCalculations skip the work when the field feeds no
                // formula.
                performCalculations(transmittedFieldKey);

                performAllRules();

                if (field != null && field.isUsedInFormRule()) {
                    performFormRules(field.getFieldKey());
                }

                if (field != null && !field.getHidden() && field.isShowActionButtons()) {
                    View view = mFormFieldViews.get(field.getFieldKey());

                    if (view != null) {
                        FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, field, this);
                    }
                }

                View view = mFormFieldViews.get(transmittedFieldKey);

                // Only views implementing FieldRefreshListener are re-rendered and focused. The
                // focused child loses focus first, so focus moves to this field.
                boolean viewHasFocusAbility = (view instanceof FieldRefreshListener);

                if (viewHasFocusAbility) {
                    ((FieldRefreshListener) view).render(field);
                }

                if (viewHasFocusAbility) {
                    View child = mFormLayout.getFocusedChild();

                    if (child != null) {
                        child.clearFocus();
                    }

                    view.requestFocus();
                }
            }
        }
    }

    /**
     * Writes every page's section list, skipping null pages, into the subform field's value as a
     * list of section lists. It then saves the whole parent form in the background as in progress.
     * With no pages the field value is left as it is, but the save still runs.
     */
    private void saveSubFormValues() throws JSONException {
        if (mFieldAsSubForm != null && mFieldAsSubForm.getSubformPages() != null && mFieldAsSubForm.getSubformPages().size() > 0) {
            ArrayList<ArrayList<Section>> value = new ArrayList<>();

            for (SubForm subForm : mFieldAsSubForm.getSubformPages()) {
                if (subForm != null) {
                    value.add(subForm.getSection());
                }
            }

            // Every page is written, not just the current one, so the field value holds all pages
            // in index order.
            mFieldAsSubForm.setValue(value);
        }

        new SaveFormInstanceTask(SubFormActivity.this).execute();
    }

    /**
     * Looks a key up in the current page, ignoring case and any surrounding spaces in the stored
     * key. Top-level fields are checked first, then the copies inside repeatable sections. Returns
     * null when there is no page or no match.
     */
    private Field getSubFormField(String fieldKey) {
        SubForm selectedSubForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (selectedSubForm != null) {
            for (Section section : selectedSubForm.getSection()) {
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                        return field;
                    }
                }

                // determine if field is in a subsection
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section s : section.getRepeatingSections()) {
                        for (Field f : s.getField()) {
                            if (f != null && f.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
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
     * Checks existence with an exact, case-sensitive comparison, unlike getSubFormField.
     * namesUnique relies on it.
     */
    private boolean getSubFormFieldExists(String fieldKey) {
        SubForm selectedSubForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (selectedSubForm != null) {
            for (Section section : selectedSubForm.getSection()) {
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().trim().equals(fieldKey)) {
                        return true;
                    }
                }

                // determine if field is in a subsection
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section s : section.getRepeatingSections()) {
                        for (Field f : s.getField()) {
                            if (f != null && f.getFieldKey().trim().equals(fieldKey)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    // renders a section and its fields, at initial form setup and when new sections are added
    private FormSection populateSectionFields(Section section, int startingIndex) {
        // The section header view is registered under the section key and placed first. With
        // startingIndex -1 every view is appended; otherwise each view is inserted at
        // startingIndex, which then advances, so the header and its field views stay together.
        FormSection formSection = new FormSection(SubFormActivity.this, section);

        try {
            String sectionKey;
            if (Utilities.stringIsBlank(section.getSectionKey())) {
                // A blank section key is derived from the header and saved on the section, so
                // "Site Details" becomes "site_details".
                sectionKey = section.getSectionHeader().replace(" ", "_").toLowerCase();

                section.setSectionKey(sectionKey);
            } else {
                sectionKey = section.getSectionKey();
            }

            mFormFieldViews.put(sectionKey, formSection);

            if (startingIndex == -1) {
                mFormLayout.addView(formSection);
            } else {
                mFormLayout.addView(formSection, startingIndex++);
            }

            // Fields are built by type. Defaults or remembered values are applied to the field
            // before its view is created, so the view shows them. A failure on one field is
            // logged, and the loop continues with the next.
            for (int j = 0; j < section.getField().size(); j++) {
                TextLabel tl;
                WebLink wl;
                WebLinkEmbedded wle;
                SwitchPicker sp;
                RequiredAcknowledgment ra;
                ListPicker lp;
                ListPickerInline lpi;

                SingleLineEntryAlpha sle;
                BarCodeReader ble;
                SingleLineEntryNumeric sln;
                Timer t;
                NFCReader nfcr;
                MultiLineEntry mle;
                DatePicker dp;
                PhotoStatic ps;
                PhotoSinglePicker pp;
                PhotoMultiPicker pm;
                LocationPicker lp2;
                AudioPicker ap;
                DocumentViewer dv;
                SignaturePicker sp2;
                RatingField rf;
                ThreeStateField ts;
                ComputedLabel cl;

                FormattedInput fi;

                Field field = section.getField().get(j);

                try {
                    FieldType fieldType = field.getFieldType();

                    if (fieldType.equals(FieldType.TEXT_LABEL)) {
                        tl = new TextLabel(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), tl);

                        if (startingIndex == -1) {
                            mFormLayout.addView(tl);
                        } else {
                            mFormLayout.addView(tl, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.WEB_LINK)) {
                        // A web link with a filter key takes its value from the filter source's
                        // filtered value when the source has one.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
                            // for use in link set up with filter
                            Field filterField = getSubFormField(field.getFieldFilterKey());

                            if (filterField != null && filterField.getValue() != null) {
                                field.setValue(filterField.getFilteredValue());
                            }
                        }

                        // A maximum height equal to 100 selects the plain link view; any other
                        // height selects the embedded one.
                        if (field.getMaxHeight() == 100) {
                            wl = new WebLink(SubFormActivity.this, field);
                            mFormFieldViews.put(field.getFieldKey(), wl);

                            if (startingIndex == -1) {
                                mFormLayout.addView(wl);
                            } else {
                                mFormLayout.addView(wl, startingIndex++);
                            }
                        } else {
                            wle = new WebLinkEmbedded(SubFormActivity.this, field);
                            mFormFieldViews.put(field.getFieldKey(), wle);

                            if (startingIndex == -1) {
                                mFormLayout.addView(wle);
                            } else {
                                mFormLayout.addView(wle, startingIndex++);
                            }
                        }
                    } else if (fieldType.equals(FieldType.SWITCH_PICKER)) {
                        sp = new SwitchPicker(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), sp);
                        if (startingIndex == -1) {
                            mFormLayout.addView(sp);
                        } else {
                            mFormLayout.addView(sp, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                        ra = new RequiredAcknowledgment(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), ra);

                        if (startingIndex == -1) {
                            mFormLayout.addView(ra);
                        } else {
                            mFormLayout.addView(ra, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                        // For alpha text, memory fills only a null value, while the default fills
                        // a value that is null or empty.
                        String fieldValue = "";

                        if (field.getValue() != null) {
                            fieldValue = (String) field.getValue();
                        }

                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                        } else if ((field.getValue() == null || fieldValue.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        sle = new SingleLineEntryAlpha(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), sle);

                        if (startingIndex == -1) {
                            mFormLayout.addView(sle);
                        } else {
                            mFormLayout.addView(sle, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.BARCODE_READER)) {
                        // Barcode, NFC and multi-line memory is read under the field's own key.
                        // Alpha, numeric, list and formatted input use the parent key when one
                        // exists.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        ble = new BarCodeReader(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), ble);

                        if (startingIndex == -1) {
                            mFormLayout.addView(ble);
                        } else {
                            mFormLayout.addView(ble, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.NFC_READER)) {
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        nfcr = new NFCReader(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), nfcr);

                        if (startingIndex == -1) {
                            mFormLayout.addView(nfcr);
                        } else {
                            mFormLayout.addView(nfcr, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                        // A remembered number is restored only when the field has no value. The
                        // default applies when there is no memory setting and no value.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldNumeric(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                        } else if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        sln = new SingleLineEntryNumeric(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), sln);

                        if (startingIndex == -1) {
                            mFormLayout.addView(sln);
                        } else {
                            mFormLayout.addView(sln, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.TIMER)) {
                        // The timer is the only view here that also receives its section.
                        t = new Timer(SubFormActivity.this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), t);

                        if (startingIndex == -1) {
                            mFormLayout.addView(t);
                        } else {
                            mFormLayout.addView(t, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY)) {
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        mle = new MultiLineEntry(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), mle);

                        if (startingIndex == -1) {
                            mFormLayout.addView(mle);
                        } else {
                            mFormLayout.addView(mle, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                        // Remembered list selections are restored only when the field has no
                        // value. Failures are logged, and the picker starts without them.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            try {
                                field.setValue(Utilities.retrieveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), field));
                            } catch (Exception memEx) {
                                Utilities.logException(memEx);
                                Utilities.logError(TAG, String.format("populateSectionFields, memory field error: %s", memEx.getMessage()));
                            }
                        }
                        lp = null;
                        lpi = null;

                        // The filter source is searched in this page first and then in the parent
                        // form, so a list in the subform can be filtered by a field outside it. A
                        // source found in neither gives an unfiltered picker.
                        String filterKey = field.getFieldFilterKey();

                        if (filterKey != null && !field.getFieldFilterKey().isEmpty()) {
                            Field filterField = getSubFormField(field.getFieldFilterKey());

                            if (filterField == null) {
                                filterField = GlobalState.getInstance().currentForm.getField(field.getFieldFilterKey());
                            }

                            if (filterField != null) {
                                if (field.getDisplayInline()) {
                                    lpi = new ListPickerInline(SubFormActivity.this, field, filterField.getFilteredValue());
                                } else {
                                    lp = new ListPicker(SubFormActivity.this, field, filterField.getFilteredValue(), mFieldAsSubForm.getFieldKey());
                                }
                            } else {
                                if (field.getDisplayInline()) {
                                    lpi = new ListPickerInline(SubFormActivity.this, field, null);
                                } else {
                                    lp = new ListPicker(SubFormActivity.this, field, null, mFieldAsSubForm.getFieldKey());
                                }
                            }
                        } else {
                            if (field.getDisplayInline()) {
                                lpi = new ListPickerInline(SubFormActivity.this, field, null);
                            } else {
                                lp = new ListPicker(SubFormActivity.this, field, null, mFieldAsSubForm.getFieldKey());
                            }
                        }

                        // displayInline decides between the inline list and the dialog picker, so
                        // exactly one of lp and lpi is set and registered.
                        if (field.getDisplayInline()) {
                            mFormFieldViews.put(field.getFieldKey(), lpi);
                            if (startingIndex == -1) {
                                mFormLayout.addView(lpi);
                            } else {
                                mFormLayout.addView(lpi, startingIndex++);
                            }
                        } else {
                            mFormFieldViews.put(field.getFieldKey(), lp);

                            if (startingIndex == -1) {
                                mFormLayout.addView(lp);
                            } else {
                                mFormLayout.addView(lp, startingIndex++);
                            }
                        }

                        if (field.getHidden()) {
                            if (lp != null) {
                                lp.setVisibility(View.GONE);
                            }

                            if (lpi != null) {
                                lpi.setVisibility(View.GONE);
                            }
                        }
                    } else if (fieldType.equals(FieldType.DATE_PICKER)) {
                        dp = new DatePicker(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), dp);

                        if (startingIndex == -1) {
                            mFormLayout.addView(dp);
                        } else {
                            mFormLayout.addView(dp, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                        pm = new PhotoMultiPicker(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                        mFormFieldViews.put(field.getFieldKey(), pm);

                        if (startingIndex == -1) {
                            mFormLayout.addView(pm);
                        } else {
                            mFormLayout.addView(pm, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                        // A single photo set to show large inline gets the static photo view;
                        // otherwise it gets the picker view.
                        if (field.getShowLargeImageInline()) {
                            ps = new PhotoStatic(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                            mFormFieldViews.put(field.getFieldKey(), ps);

                            if (startingIndex == -1) {
                                mFormLayout.addView(ps);
                            } else {
                                mFormLayout.addView(ps, startingIndex++);
                            }
                        } else {
                            pp = new PhotoSinglePicker(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                            mFormFieldViews.put(field.getFieldKey(), pp);

                            if (startingIndex == -1) {
                                mFormLayout.addView(pp);
                            } else {
                                mFormLayout.addView(pp, startingIndex++);
                            }
                        }
                    } else if (fieldType.equals(FieldType.INLINE_PHOTO)) {
                        ps = new PhotoStatic(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                        mFormFieldViews.put(field.getFieldKey(), ps);

                        if (startingIndex == -1) {
                            mFormLayout.addView(ps);
                        } else {
                            mFormLayout.addView(ps, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.VIDEO_PICKER)) {
                        VideoPicker vp = new VideoPicker(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                        mFormFieldViews.put(field.getFieldKey(), vp);

                        if (startingIndex == -1) {
                            mFormLayout.addView(vp);
                        } else {
                            mFormLayout.addView(vp, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                        lp2 = new LocationPicker(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                        mFormFieldViews.put(field.getFieldKey(), lp2);

                        if (startingIndex == -1) {
                            mFormLayout.addView(lp2);
                        } else {
                            mFormLayout.addView(lp2, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.AUDIO_PICKER)) {
                        ap = new AudioPicker(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                        mFormFieldViews.put(field.getFieldKey(), ap);

                        if (startingIndex == -1) {
                            mFormLayout.addView(ap);
                        } else {
                            mFormLayout.addView(ap, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
                        dv = new DocumentViewer(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), dv);

                        if (startingIndex == -1) {
                            mFormLayout.addView(dv);
                        } else {
                            mFormLayout.addView(dv, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                        sp2 = new SignaturePicker(SubFormActivity.this, field, mFieldAsSubForm.getFieldKey());
                        mFormFieldViews.put(field.getFieldKey(), sp2);

                        if (startingIndex == -1) {
                            mFormLayout.addView(sp2);
                        } else {
                            mFormLayout.addView(sp2, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.RATING_SELECTOR)) {
                        rf = new RatingField(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), rf);

                        if (startingIndex == -1) {
                            mFormLayout.addView(rf);
                        } else {
                            mFormLayout.addView(rf, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.THREE_STATE)) {
                        ts = new ThreeStateField(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), ts);

                        if (startingIndex == -1) {
                            mFormLayout.addView(ts);
                        } else {
                            mFormLayout.addView(ts, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.COMPUTED_LABEL)) {
                        cl = new ComputedLabel(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), cl);

                        if (startingIndex == -1) {
                            mFormLayout.addView(cl);
                        } else {
                            mFormLayout.addView(cl, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                        } else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        fi = new FormattedInput(SubFormActivity.this, field);
                        mFormFieldViews.put(field.getFieldKey(), fi);

                        if (startingIndex == -1) {
                            mFormLayout.addView(fi);
                        } else {
                            mFormLayout.addView(fi, startingIndex++);
                        }
                    } else if (fieldType.equals(FieldType.VARIABLE)) {
                        // Variables have no view, and continue also skips the common setup below.
                        continue;
                    } else {
                        // log an invalid field type
                        Utilities.logError(TAG, String.format("populateSectionFields() invalid fieldType: %s", fieldType));
                    }

                    // Common setup for every created view: the enabled state comes from the field,
                    // hidden fields become GONE, and visible fields that show action buttons get
                    // their task button. Unknown types produce no view and are skipped here.
                    if (!fieldType.equals(FieldType.VARIABLE)) {
                        View view = mFormFieldViews.get(field.getFieldKey());
                        if (view != null) {
                            ((FieldRuleListener) view).setEnabled(field.getEnabled());

                            if (field.getHidden()) {
                                view.setVisibility(View.GONE);
                            }

                            if (!field.getHidden() && field.isShowActionButtons()) {
                                FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, field, this);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Utilities.logError(TAG, String.format("populateSectionFields() field error: %s", ex.getMessage()));
                }
            }
        } catch (Exception ex) {
            Utilities.logError(TAG, String.format("populateSectionFields() : %s", ex.getMessage()));
        }

        return formSection;
    }

    /**
     * Rebuilds the page's whole view tree and runs its logic once. The guards stay off while views
     * are created, and RuleUtilities is created only after all views exist, because it takes the
     * key-to-view map. The initial pass then runs default lookups, triggers, form rules,
     * calculations, rules, and form rules again, so the last form rule run sees values written by
     * calculations and rules.
     */
    private void renderFields() {
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(mFieldAsSubForm.getFieldName());
        }

        SubForm subForm = null;

        int startingIndex = -1;

        // Views and layout are cleared first, so a repeated call starts from an empty screen.
        mFormFieldViews = new LinkedHashMap<>();
        mFormLayout.removeAllViews();

        subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                populateSectionFields(section, startingIndex);
            }

            if (mReferencedFilterFields == null) {
                mReferencedFilterFields = new LinkedHashMap<>();
            }

            // Constructed after every section is rendered, so its view map covers the whole page.
            subformRuleUtility = new RuleUtilities(subForm, mFormFieldViews, subForm.getFieldMap(), subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(), subForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

            mEnableCalcs = true;
            mEnableRules = true;
            mEnableTriggers = true;

            // The populated-keys list is cleared around the default lookups. Keys they wrote then
            // do not make later lookups skip those fields.
            mMappingFieldKeysPopulated.clear();
            performLookups(null);
            mMappingFieldKeysPopulated.clear();

            performAllTriggers(mEnableTriggers);

            // Form rules run before calculations here and again after rules, so rules that hide or
            // change fields act both before and after computed values land.
            performFormRules(null);

            performCalculations(null);

            performAllRules();

            performFormRules(null);
        } else {
            // A missing page cannot be shown, and the dialog's OK closes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.subform_error);
            builder.setMessage(R.string.the_selected_subform_could_not_be_loaded);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> finish());

            if (!SubFormActivity.this.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Closes the page when it is valid. Otherwise the dialog offers the error list or closing
     * anyway.
     */
    public void performValidation() {
        ArrayList<ValidationItem> validationErrors = validateForm();

        if (validationErrors.size() == 0) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.close_subform);
            builder.setMessage(R.string.subform_validation_errors_msg);
            builder.setNegativeButton(R.string.cancel_uc, (dialog, which) -> showValidationErrors(validationErrors));
            // Closing anyway leaves the invalid values on the page; onPause still saves them.
            builder.setPositiveButton(R.string.close_uc, (dialog, which) -> SubFormActivity.this.finish());

            if (!SubFormActivity.this.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Lists the page's validation problems with group headings, checking only fields whose views
     * exist and are VISIBLE. The first problem adds a "page" heading, a problem in a new section
     * adds a "section" heading, and each invalid field adds a "field" item. So two bad fields in
     * section A and one in B give page, A, field, field, B, field.
     */
    private ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> validationErrors = new ArrayList<>();
        String lastPageKey = "";
        String lastSectionKey = "";

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null && subForm.getSection() != null) {
            for (Section section : subForm.getSection()) {
                if (section != null) {
                    for (Field field : section.getField()) {
                        if (field != null) {
                            try {
                                View view = mFormFieldViews.get(field.getFieldKey());

                                if (view != null) {
                                    if (view.getVisibility() == View.VISIBLE) {
                                        // value being sure that field visibility is considered.
                                        if (!field.valueIsValid()) {
                                            // The page heading uses the subform's name and display
                                            // mask; without a name, the generic subform label is
                                            // used.
                                            if (lastPageKey != null && !lastPageKey.equalsIgnoreCase(subForm.getFieldKey())) {
                                                if (subForm.getFieldName() == null) {
                                                    validationErrors.add(new ValidationItem("page", field.getFieldKey(), String.format("%s  %s", getString(R.string.subform), subForm.getDisplayMask() == null ? "" : subForm.getDisplayMask()), 0));
                                                } else {
                                                    validationErrors.add(new ValidationItem("page", field.getFieldKey(), String.format("%s %s", subForm.getFieldName(), subForm.getDisplayMask()), 0));
                                                }

                                                lastPageKey = subForm.getFieldKey();
                                            }

                                            if (lastSectionKey != null && !lastSectionKey.equalsIgnoreCase(section.getSectionKey())) {
                                                validationErrors.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));

                                                lastSectionKey = section.getSectionKey();
                                            }

                                            validationErrors.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), 0));
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError(TAG, String.format("validateForm() : error validating subform field %s, %s", field.getFieldKey(), ex.getMessage()));
                            }
                        }
                    }

                    // Fields inside repeating copies report under the parent section's heading and
                    // key.
                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section rSection : section.getRepeatingSections()) {
                            for (Field rField : rSection.getField()) {
                                if (rField != null) {
                                    try {
                                        View view = mFormFieldViews.get(rField.getFieldKey());

                                        if (view != null) {
                                            if (view.getVisibility() == View.VISIBLE) {
                                                // value being sure that field visibility is considered.
                                                if (!rField.valueIsValid()) {
                                                    if (lastPageKey != null && !lastPageKey.equalsIgnoreCase(subForm.getFieldKey())) {
                                                        validationErrors.add(new ValidationItem("page", rField.getFieldKey(), String.format("%s %s", subForm.getFieldName(), subForm.getDisplayMask()), 0));

                                                        lastPageKey = subForm.getFieldKey();
                                                    }

                                                    if (lastSectionKey != null && !lastSectionKey.equalsIgnoreCase(section.getSectionKey())) {
                                                        validationErrors.add(new ValidationItem("section", rField.getFieldKey(), section.getSectionHeader(), 0));

                                                        lastSectionKey = section.getSectionKey();
                                                    }

                                                    validationErrors.add(new ValidationItem("field", rField.getFieldKey(), rField.getValidationErrorText(), 0));
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Utilities.logException(ex);
                                        Utilities.logError(TAG, String.format("validateForm() : (repeating) error validating subform field %s, %s", rField.getFieldKey(), ex.getMessage()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return validationErrors;
    }

    /**
     * Shows rule debug items in a list dialog with a coloured title set through an HTML font tag.
     * Choosing an item does nothing.
     */
    private void showRulesDebug(ArrayList<RuleDebugItem> ruleDebugItems) {
        RuleDebugItemAdapter adapter = new RuleDebugItemAdapter(this, android.R.layout.select_dialog_item, ruleDebugItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", getString(R.string.rule_debug_results))));

        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
        });

        builder.setPositiveButton(R.string.done_uc, (dialogInterface, i) -> {
        });

        AlertDialog alert = builder.create();
        if (!SubFormActivity.this.isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shows a debug script with close, copy and email actions. The message defaults to "no data"
     * and is replaced when the script is non-blank and not the text "null". The email action sends
     * the script as text/plain through a chooser.
     */
    private void showScriptDebug(String script, String sh_title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setTitle(String.format("%s %s", sh_title, getString(R.string.script)));
        builder.setMessage(R.string.no_data_available);
        if (!Utilities.stringIsBlank(script) && !"null".equalsIgnoreCase(script)) {
            builder.setMessage(script);
        }
        builder.setPositiveButton(R.string.close, (dialog, which) -> {
        });
        builder.setNegativeButton(R.string.copy_to_clipboard, (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), script);

            clipboard.setPrimaryClip(clip);
        });

        builder.setNeutralButton(R.string.email_script, (dialog, which) -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", sh_title, getString(R.string.script_for_subform)));
            sendIntent.putExtra(Intent.EXTRA_TEXT, script);
            sendIntent.setType("text/plain");

            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
        });

        if (!SubFormActivity.this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Tapping an entry scrolls to the top of the view registered for its field key. For page and
     * section headings that is the field the heading was added for. The dialog then closes.
     */
    private void showValidationErrors(ArrayList<ValidationItem> validationErrors) {
        final ArrayList<ValidationItem> _validationErrors = validationErrors;
        ValidationItemAdapter adapter = new ValidationItemAdapter(this, android.R.layout.select_dialog_item, _validationErrors);
        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setCancelable(false);

        builder.setTitle(R.string.validation_errors);
        builder.setSingleChoiceItems(adapter, -1, (dialog, whichButton) -> {
            ValidationItem item = _validationErrors.get(whichButton);

            View view = mFormFieldViews.get(item.fieldKey);

            if (view != null) {
                mFormScrollView.scrollTo(0, view.getTop());
            }

            if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
        });

        AlertDialog alert = builder.create();

        if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
            alert.show();
        }
    }

    /**
     * Chooses a debug dialog from what is available. Rule debug items plus any script give a
     * chooser with up to three buttons, and items alone open the list directly. With no items, no
     * scripts give a "nothing available" message, while scripts give a chooser without the form
     * rules button.
     */
    public void onBtnDebugClicked(View view) {
        if (subformRuleUtility.getRuleDebugItems() != null && subformRuleUtility.getRuleDebugItems().size() > 0 && (!Utilities.stringIsBlank(debugRuleScript) || debugCalcScript.length() > 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle(R.string.set_up_debug);
            builder.setMessage(R.string.set_up_debug_msg);

            builder.setPositiveButton(R.string.form_rules, (dialog, which) -> {
                if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
                    dialog.dismiss();
                }

                showRulesDebug(subformRuleUtility.getRuleDebugItems());
            });
            if (debugCalcScript.length() > 0) {
                builder.setNegativeButton(R.string.calc_scripts, (dialog, which) -> {
                    if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugCalcScript.toString(), getString(R.string.calc));
                });
            }
            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton(R.string.rule_scripts, (dialog, which) -> {
                    if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugRuleScript, getString(R.string.rule));
                });
            }

            if (!SubFormActivity.this.isFinishing()) {
                builder.show();
            }
        } else if (subformRuleUtility.getRuleDebugItems() != null && subformRuleUtility.getRuleDebugItems().size() > 0) {
            showRulesDebug(subformRuleUtility.getRuleDebugItems());
        } else if (Utilities.stringIsBlank(debugRuleScript) && debugCalcScript.length() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle(R.string.no_debug_info_available);
            builder.setMessage(R.string.form_has_no_rules_vars_scripts);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            if (!SubFormActivity.this.isFinishing() && (!isDestroyed())) {
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle(R.string.set_up_debug);
            builder.setMessage(R.string.set_up_debug_msg);

            if (debugCalcScript.length() > 0) {
                builder.setNegativeButton(R.string.calc_scripts, (dialog, which) -> {
                    if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugCalcScript.toString(), getString(R.string.calc));
                });
            }
            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton(R.string.rule_scripts, (dialog, which) -> {
                    if ((!SubFormActivity.this.isFinishing()) && (!isDestroyed())) {
                        dialog.dismiss();
                    }

                    showScriptDebug(debugRuleScript, getString(R.string.rule));
                });
            }

            if (!SubFormActivity.this.isFinishing() && (!isDestroyed())) {
                builder.show();
            }
        }
    }

    /**
     * A missing subform field is treated as lost session state and forces logout. Otherwise it
     * shows the error list or a no-errors message.
     */
    private void onBtnValidationClicked() {
        if (mFieldAsSubForm == null) {
            Utilities.logError(TAG, "mField is null in btnValidationClicked. Forcing logout.");

            forceInvalidSessionLogout();
            return;
        }

        ArrayList<ValidationItem> validationErrors = validateForm();

        if (validationErrors.size() > 0) {
            showValidationErrors(validationErrors);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.no_validation_errors);
            builder.setMessage(R.string.form_valid_no_errors);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            if (!SubFormActivity.this.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Rebuilds both calculation maps from the current page, marking inputs and calculated fields
     * as used in calculations. performCalculations calls it on every run.
     */
    public void buildCalcVariables() {
        mFieldsConnectedToCalculations = fieldsConnectedToCalculations();

        mCalculationsConnectedToFields = calculationsConnectedToFields();
    }

    /**
     * The toolbar's up arrow follows the same validation path as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            performValidation();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each key's current value into search text for a local lookup, in key order. A missing
     * field or null value gives "", a DataSource gives its value, numbers give their toString, and
     * a list gives the trimmed value of its first element. Errors are logged and give "".
     */
    public ArrayList<String> getSearchData(ArrayList<String> fieldKeys) {
        ArrayList<String> searchData = new ArrayList<>();

        for (String fieldKey : fieldKeys) {
            try {
                Field f = getSubFormField(fieldKey);

                if (f != null) {
                    Object fieldSearchData = f.getValue();

                    if (fieldSearchData != null) {
                        if (fieldSearchData instanceof DataSource) {
                            fieldSearchData = ((DataSource) fieldSearchData).getValue();
                        }

                        if (fieldSearchData instanceof String) {
                            searchData.add((String) fieldSearchData);
                        } else if (fieldSearchData instanceof Integer) {
                            searchData.add(fieldSearchData.toString());
                        } else if (fieldSearchData instanceof Double) {
                            searchData.add(fieldSearchData.toString());
                        } else if (fieldSearchData instanceof ArrayList) {
                            ArrayList<?> ds = (ArrayList<?>) fieldSearchData;

                            if (ds.size() > 0) {
                                Object ds2 = ds.get(0);

                                if (ds2 instanceof DataSource) {
                                    searchData.add(((DataSource) ds2).getValue().trim());
                                } else if (ds2 instanceof String) {
                                    searchData.add(((String) ds2).trim());
                                }
                            }
                        }
                    } else {
                        searchData.add("");
                    }
                } else {
                    searchData.add("");
                }
            } catch (Exception ex) {
                Utilities.logException(ex);

                Utilities.logError(TAG, String.format("getSearchData() : Search/Lookup data error for %s not found. %s", fieldKey, ex.getMessage()));

                searchData.add("");
            }
        }

        return searchData;
    }

    /**
     * Remote lookups need a network connection; offline the user sees an alert and nothing runs.
     * Local lookups go through executeNormalLookup.
     */
    public void executeLookup(LookupField lookupField, boolean preserveExistingData) {
        if (lookupField.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookup(lookupField, preserveExistingData);
            } else {
                AlertDialog alert = new AlertDialog.Builder(SubFormActivity.this).setTitle(R.string.cannot_retrieve_remote_lookup).setIcon(R.drawable.wifi_off_red).setCancelable(false).setMessage(R.string.remote_lookup_unavailable_offline_msg).setPositiveButton(R.string.ok, (dialog, id) -> {
                }).create();

                if (!SubFormActivity.this.isFinishing()) {
                    alert.show();
                }
            }
        } else {
            executeNormalLookup(lookupField, preserveExistingData);
        }
    }

    /**
     * Sends the remote request only when at least one mapped field's filtered value differs,
     * ignoring case, from the value used in its last lookup. A field with no previous lookup value
     * counts as changed. Results come back through onRemoteLookupComplete.
     */
    public void executeRemoteLookup(LookupField lookupField, boolean preserveExistingData) {
        boolean fieldsFilled = false;
        if (lookupField.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData rfd : lookupField.getRemoteFieldMappings()) {
                Field lookupFormField = getSubFormField(rfd.getFieldKey());

                // A changed field records its new lookup value and passes it into its mapping, so
                // the same input does not fetch again.
                if (lookupFormField != null) {
                    // the field should contain the value as either a string or DataSource depending on if is list or not
                    if (!lookupFormField.getFilteredValue().equalsIgnoreCase(lookupFormField.getLookupValue())) {
                        lookupFormField.setLookupValue(lookupFormField.getFilteredValue());

                        rfd.setValue(lookupFormField.getFilteredValue());

                        fieldsFilled = true;
                    }
                }
            }
        }

        // at least one of the fields is not the same as the current value
        if (fieldsFilled) {
            try {
                FormActivity.RemoteLookupTask task = new FormActivity.RemoteLookupTask(lookupField, this, mSubFormId, preserveExistingData, null);
                task.execute();
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote(TAG, String.format("executeRemoteLookup() : %s", ex.getMessage()));
            }
        }
    }

    /**
     * Writes each returned value to its field. For repeating sections the suffix is appended to
     * the returned key, so key "city" with suffix s targets "city" followed by s, while the value
     * is still read under the unsuffixed key. Keys with no field on the page are ignored.
     */
    @Override
    public void onRemoteLookupComplete(Map<String, String> retrievedDataMap, LookupField lookupField, boolean preserveExistingDataSetting, String appended) {
        if (retrievedDataMap != null) {
            // process the data now
            ArrayList<String> fieldKeys = new ArrayList<>(retrievedDataMap.keySet());

            for (String fieldKey : fieldKeys) {
                String targetFieldKey;
                if (Utilities.stringIsBlank(appended)) {
                    targetFieldKey = fieldKey;
                } else {
                    targetFieldKey = String.format("%s%s", fieldKey, appended);
                }
                Field field = getSubFormField(targetFieldKey);

                if (field != null) {
                    String value = retrievedDataMap.get(fieldKey);

                    processLookupResult(lookupField, field, targetFieldKey, value, preserveExistingDataSetting);
                }
            }
        }
    }

    /**
     * Writes one lookup value to a field and follows up on it. With preserveExistingDataSetting, a
     * field that already has a filtered value is left alone. Afterwards the view and its dependent
     * filtered views are refreshed. If the field feeds another lookup, lookups keyed on it run, so
     * chained lookups resolve in turn.
     */
    private void processLookupResult(LookupField lookupField, Field field, String fieldKey, String value, boolean preserveExistingDataSetting) {
        if (preserveExistingDataSetting && !Utilities.stringIsBlank(field.getFilteredValue())) {
            return;
        }

        // skip if the field was already populated by a lookup with the same value
        if (mMappingFieldKeysPopulated.contains(field.getFieldKey())) {
            // The value is compared through toString, so a text field already holding "42" is not
            // rewritten with "42".
            if (field.getValue() != null && field.getValue().toString().equals(value)) {
                return;
            }
        }

        // List-type fields get the text converted into DataSource options, using the filter value
        // of the field's own filter source when it has one.
        if (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
            String filterValue = "";

            if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty())
            {
                Field filteredByField = getSubFormField(field.getFieldFilterKey());
                if (filteredByField != null) {
                    filterValue = filteredByField.getFilteredValue();
                }
            }

            // write the dataSource to the field value as we are processing a lookup for a list picker
            field.setValue(Field.convertListValueToDataSource(field, value, filterValue));

            // records that a lookup mapping field has been populated by a lookup mapping
            mMappingFieldKeysPopulated.add(field.getFieldKey());

            setTimeStampGeoLocation(field);
        } else {
            field.setValue(value);

            mMappingFieldKeysPopulated.add(field.getFieldKey());

            setTimeStampGeoLocation(field);
        }

        // this could be nested list picker
        if (mFormFieldViews.get(fieldKey) != null) {
            ((FieldRefreshListener) mFormFieldViews.get(fieldKey)).render(field);

            // Dependents are re-rendered with the new filtered value, but their values are not
            // cleared here.
            performNonLookupRules(fieldKey, field);
        }

        // if the result is the filter for another lookup we need to execute that lookup again just like what was done in the performLookups method
        LookupField lookupFilteredByField = resultInAnotherLookup(lookupField, field.getFieldKey());

        // Only the existence of such a lookup is checked. performLookups then runs every lookup
        // that includes this key.
        if (lookupFilteredByField != null) {
            performLookups(field.getFieldKey());
        }
    }

    /**
     * Returns the first lookup other than the current one, compared by reference, that includes
     * the key, or null.
     */
    private LookupField resultInAnotherLookup(LookupField currentLookupField, String filterKey) {
        ArrayList<LookupField> lookups = mFieldAsSubForm.getSubForm().getLookupMappings();

        if (filterKey != null && lookups != null && lookups.size() > 0) {
            for (LookupField lookupField : lookups) {
                if (lookupField != currentLookupField) {
                    if (LookupField.isFieldInLookup(lookupField, filterKey)) {
                        // this is true when the filterKey is the filter key referenced by any additional lookup
                        return lookupField;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Local lookup. Search and display fields and their columns are lists kept in mapping order.
     * On a match, each display field is written from the result, which is keyed by display field
     * key. An empty result writes null into each display field, a null result writes nothing, and
     * missing search data writes "". Unless preserving, dependent list pickers are then cleared.
     */
    public void executeNormalLookup(LookupField lookupField, boolean preserveExistingData) {
        if (lookupField != null) {
            ArrayList<LookupFieldData> searchMappings = lookupField.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookupField.getDisplayMappings();

            if (searchMappings != null && searchMappings.size() > 0 && displayMappings != null && displayMappings.size() > 0) {
                ArrayList<String> displayMappingFields = getFields(displayMappings);

                ArrayList<String> searchMappingFields = getFields(searchMappings);

                ArrayList<String> displayMappingColumns = getColumns(displayMappings);

                ArrayList<String> searchMappingColumns = getColumns(searchMappings);

                ArrayList<String> searchData = getSearchData(searchMappingFields);

                // The lookup runs only with search data. lookupsExecuted is set only when the
                // query returns data.
                if (searchData != null && searchData.size() > 0) {
                    DBAdapter dba = new DBAdapter(this);

                    HashMap<String, String> lookupData = dba.getLookupData(lookupField.getLookupListId(), searchMappingColumns, displayMappingColumns, searchData, displayMappingFields);

                    // assuming unique mappings create a value map of display fields
                    if (lookupData != null && lookupData.size() > 0) {
                        for (String displayField : displayMappingFields) {
                            Field field = getSubFormField(displayField);

                            if (field != null) {
                                lookupsExecuted = true;

                                processLookupResult(lookupField, field, displayField, lookupData.get(displayField), preserveExistingData);
                            }
                        }
                    } else {
                        // With an empty result, lookupData.get returns null for every key, so each
                        // display field is cleared to null.
                        for (String displayField : displayMappingFields) {
                            Field field = getSubFormField(displayField);

                            if (field != null && lookupData != null) {
                                processLookupResult(lookupField, field, displayField, lookupData.get(displayField), preserveExistingData);
                            }
                        }
                    }
                } else {
                    // no search data is present so fill in display mapping fields with empty data
                    for (String displayField : displayMappingFields) {
                        // Display fields are written with "" when there is no search data.
                        Field field = getSubFormField(displayField);
                        if (field != null) {
                            processLookupResult(lookupField, field, displayField, "", preserveExistingData);
                        }
                    }
                }

                if (!preserveExistingData) {
                    // reset all list fields that use a field from the map as list filter
                    for (Map.Entry<String, Field> entry : getListTypeFields().entrySet()) {
                        if (entry != null && entry.getValue() != null && !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) && displayMappingFields.contains(entry.getValue().getFieldFilterKey())) {
                            entry.getValue().setValue(null); // sets field value of list picker to null

                            FieldRefreshListener view = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());

                            if (view != null) {
                                view.render(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps search keys to the copies inside the given repeating section: keys in that section get
     * its suffix appended, and the others stay as they are.
     */
    public ArrayList<String> getRepeatingSectionFields(ArrayList<LookupFieldData> lookupFields, Section section) {
        ArrayList<String> fields = new ArrayList<>();

        for (LookupFieldData lf : lookupFields) {
            if (section.fieldInSection(lf.getFieldKey())) {
                fields.add(lf.getFieldKey() + section.getAppended());
            } else {
                fields.add(lf.getFieldKey());
            }
        }

        return fields;
    }

    /**
     * Repeating-section counterpart of executeLookup, with the same offline alert.
     */
    public void executeLookupRepeatingSection(LookupField lookupField, Section section, boolean preserveExistingData) {
        if (lookupField.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookupField, section, preserveExistingData);
            } else {
                AlertDialog alert = new AlertDialog.Builder(SubFormActivity.this).setTitle(R.string.cannot_retrieve_remote_lookup).setIcon(R.drawable.wifi_off_red).setCancelable(false).setMessage(R.string.remote_lookup_unavailable_offline_msg).setPositiveButton(R.string.ok, (dialog, id) -> {
                }).create();

                if (!SubFormActivity.this.isFinishing()) {
                    alert.show();
                }
            }
        } else {
            executeNormalLookupRepeatingSection(lookupField, section, preserveExistingData);
        }
    }

    /**
     * Like executeRemoteLookup, but mapped keys are redirected into the section's copies. The
     * section's suffix is passed to the request so onRemoteLookupComplete writes back into the
     * same copy.
     */
    public void executeRemoteLookupRepeatingSection(LookupField lookupField, Section section, boolean preserveExistingData) {
        boolean fieldsFilled = false;
        if (lookupField.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData rfd : lookupField.getRemoteFieldMappings()) {
                String displayField = getRepeatingSectionField(rfd.getFieldKey(), section);

                if (!Utilities.stringIsBlank(displayField)) {
                    Field lookupFormField = getSubFormField(displayField);

                    if (lookupFormField != null) {
                        // the field should contain the value as either a string or DataSource depending on if is list or not
                        if (!lookupFormField.getFilteredValue().equalsIgnoreCase(lookupFormField.getLookupValue())) {
                            lookupFormField.setLookupValue(lookupFormField.getFilteredValue());

                            rfd.setValue(lookupFormField.getFilteredValue());

                            fieldsFilled = true;
                        }
                    }
                }
            }
        }

        if (fieldsFilled) {
            try {
                FormActivity.RemoteLookupTask task = new FormActivity.RemoteLookupTask(lookupField, this, mSubFormId, preserveExistingData, section.getAppended());

                task.execute();
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote(TAG, String.format("executeRemoteLookup() : %s", ex.getMessage()));
            }
        }
    }

    /**
     * Appends the section's suffix to a key that belongs to the section; otherwise returns the key
     * unchanged.
     */
    public String getRepeatingSectionField(String displayField, Section section) {
        String result = "";
        if (section.fieldInSection(displayField)) {
            result = String.format("%s%s", displayField, section.getAppended());
        } else {
            result = displayField;
        }
        return result;
    }

    /**
     * Local lookup for one repeating copy. Search keys and display keys are suffixed when they are
     * in the section. With no match or no search data, resetLookupFieldsRepeatingSection clears
     * the display fields. Unless preserving, list pickers filtered by a suffixed display key are
     * cleared and re-rendered.
     */
    public void executeNormalLookupRepeatingSection(LookupField lookupField, Section section, boolean preserveExistingData) {
        if (lookupField != null) {
            ArrayList<LookupFieldData> searchMappings = lookupField.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookupField.getDisplayMappings();

            if (searchMappings != null && searchMappings.size() > 0 && displayMappings != null && displayMappings.size() > 0) {
                ArrayList<String> displayMappingFields = getFields(displayMappings);

                ArrayList<String> searchMappingFields = getRepeatingSectionFields(searchMappings, section);

                ArrayList<String> displayMappingColumns = getColumns(displayMappings);

                ArrayList<String> searchMappingColumns = getColumns(searchMappings);

                ArrayList<String> searchData = getSearchData(searchMappingFields);

                // lookupsExecuted is set as soon as there is search data, even when the query
                // finds nothing.
                if (searchData != null && searchData.size() > 0) {
                    lookupsExecuted = true;

                    DBAdapter dba = new DBAdapter(this);

                    HashMap<String, String> lookupData = dba.getLookupData(lookupField.getLookupListId(), searchMappingColumns, displayMappingColumns, searchData, displayMappingFields);

                    if (lookupData != null && lookupData.size() > 0) {
                        for (String displayField : displayMappingFields) {
                            String repeatingSectionField = displayField + section.getAppended();

                            // Display fields outside the section keep their plain key, so one
                            // lookup can fill both the copy and fields shared by the whole page.
                            if (!section.fieldInSection(displayField)) {
                                repeatingSectionField = displayField;
                            }

                            Field field = getSubFormField(repeatingSectionField);

                            if (field != null) {
                                processLookupResult(lookupField, field, repeatingSectionField, lookupData.get(displayField), preserveExistingData);
                            }
                        }
                    } else {
                        resetLookupFieldsRepeatingSection(displayMappingFields, section);
                    }
                } else {
                    resetLookupFieldsRepeatingSection(displayMappingFields, section);
                }

                // The list of keys compared against filter keys is built by suffixing every
                // display key.
                if (!preserveExistingData) {
                    // reset all list fields that use a field from the map as list filter
                    List<String> repeatingSectionFields = new ArrayList<>();
                    for (String field : displayMappingFields) {
                        repeatingSectionFields.add(String.format("%s%s", field, section.getAppended()));
                    }

                    for (Map.Entry<String, Field> entry : getListTypeFields().entrySet()) {
                        if (entry != null && entry.getValue() != null && !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) && repeatingSectionFields.contains(entry.getValue().getFieldFilterKey())) {
                            entry.getValue().setValue(null); // sets field value of list picker to null

                            FieldRefreshListener view = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());

                            if (view != null) {
                                view.render(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears each display field's copy in the section, using null for list types and "" for the
     * rest, then re-renders it and refreshes its dependent filtered views. Every key gets the
     * suffix here, whether or not it is in the section.
     */
    private void resetLookupFieldsRepeatingSection(ArrayList<String> fields, Section section) {
        for (String fieldKey : fields) {
            String repeatingSectionField = String.format("%s%s", fieldKey, section.getAppended());

            Field field = getSubFormField(repeatingSectionField);

            if (field != null) {
                if (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    field.setValue(null);
                } else {
                    field.setValue("");
                }

                if (mFormFieldViews.get(repeatingSectionField) != null) {
                    ((FieldRefreshListener) mFormFieldViews.get(repeatingSectionField)).render(field);

                    performNonLookupRules(repeatingSectionField, field);
                }
            }
        }
    }

    /**
     * Refreshes the views filtered by the field with its filtered value while the field has a
     * value. Unlike onValueChanged, it does not clear the dependents' values.
     */
    public void performNonLookupRules(String fieldKey, Field field) {
        if (field != null) {
            ArrayList<Field> refrencedFields = getReferencedFilterFields(field.getFieldKey());

            if (refrencedFields != null) {
                for (Field rf : refrencedFields) {
                    View view = mFormFieldViews.get(rf.getFieldKey());

                    if (field.getValue() != null && view != null) {
                        ((FieldRefreshFilterListener) view).render(rf, field.getFilteredValue());
                    }
                }
            }
        }
    }

    /**
     * Runs lookups and, when any wrote data, reruns calculations, rules, triggers and form rules.
     * With a key, each lookup that includes it runs and overwrites existing data, inside the key's
     * repeating copy when it has one. With a null key, as after rendering or section changes,
     * every lookup runs with existing values preserved.
     */
    public void performLookups(String fieldKey) {
        lookupsExecuted = false;

        SubForm subForm = mFieldAsSubForm.getSubForm();

        ArrayList<LookupField> lookupFields = subForm.getLookupMappings();

        // Each lookup with conflicting mappings is skipped in both branches.
        if (fieldKey != null && lookupFields != null && lookupFields.size() > 0) {
            for (LookupField lookupField : lookupFields) {
                if (LookupField.isFieldInLookup(lookupField, fieldKey)) {
                    if (isInvalidLookup(lookupField, lookupFields, subForm.getFormId())) {
                        continue;
                    }

                    Section repeatingSection = getFieldSection(fieldKey);

                    if (repeatingSection != null && repeatingSection.isRepeatable()) {
                        executeLookupRepeatingSection(lookupField, repeatingSection, false);
                    } else {
                        executeLookup(lookupField, false);
                    }
                }
            }
        } else if (lookupFields != null && fieldKey == null) {
            // this initializes all lookups found in a "default lookup"
            for (LookupField lookupField : lookupFields) {
                // In the null-key pass, a repeatable section is chosen from the search mappings
                // for local lookups and from the remote mappings for remote ones.
                if (isInvalidLookup(lookupField, lookupFields, subForm.getFormId())) {
                    continue;
                }

                Section repeatingSection = null;

                boolean isRepeatableSection = false;

                if (lookupField.isRemote()) {
                    repeatingSection = anyRemoteRepeatingSection(lookupField.getRemoteFieldMappings());
                } else {
                    repeatingSection = anyRepeatingSection(lookupField.getSearchMappings());
                }

                if (repeatingSection != null && repeatingSection.isRepeatable()) {
                    isRepeatableSection = true;
                }

                // A lookup tied to a repeatable section runs on that section and then on each of
                // its repeating copies.
                if (isRepeatableSection) {
                    executeLookupRepeatingSection(lookupField, repeatingSection, true);

                    if (repeatingSection.getRepeatingSections() != null && repeatingSection.getRepeatingSections().size() > 0) {
                        for (Section section : repeatingSection.getRepeatingSections()) {
                            executeLookupRepeatingSection(lookupField, section, true);
                        }
                    }
                } else {
                    executeLookup(lookupField, true);
                }
            }
        }

        // The follow-up work runs once per call, after all lookups, when a lookup has set the
        // flag.
        if (lookupsExecuted) {
            performCalculations(null);

            performAllRules();

            performAllTriggers(mEnableTriggers);

            performFormRules(null);
        }
    }

    /**
     * Asks LookupMappingCommon for conflicting mapping pairs; any pair makes the lookup invalid.
     * The alert lists each pair as 'a' & 'b', and the log lists them as "a-b".
     */
    private boolean isInvalidLookup(LookupField lookupField, List<LookupField> allLookupFields, int subFormId) {
        Set<StringPair> badPairs = LookupMappingCommon.ConflictingMappingsExist(lookupField, allLookupFields);
        if (!badPairs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            sb2.append(getString(R.string.lookup_mapping_conflicts));

            for (StringPair pair :
                    badPairs) {
                sb2.append("\n");
                sb2.append("'").append(pair.firstItem).append("' & '").append(pair.secondItem).append("'");
                sb.append(pair.firstItem).append("-").append(pair.secondItem).append(" ");
            }

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.warning)
                    .setTitle(getString(R.string.lookup_mapping_conflicts_title))
                    .setMessage(sb2)
                    .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    })
                    .create();
            // The alert is shown at most once per instance and only while the activity is alive,
            // but true is returned every time conflicts exist.
            if (!mHaveShownInvalidLookupMappingsAlert && !isFinishing() && !isDestroyed()) {
                Utilities.logInfo(TAG, String.format("isInvalidLookup: Lookup Mapping Conflicts Detected, SubFormId: %s; Conflicting mapping pairs: %s", subFormId, sb));
                alert.show();
                mHaveShownInvalidLookupMappingsAlert = true;
            }
            return true;
        }

        return false;
    }

    /**
     * Field keys of the mappings in mapping order, so positions line up with getColumns.
     */
    public ArrayList<String> getFields(ArrayList<LookupFieldData> searchData) {
        ArrayList<String> fields = new ArrayList<>();

        for (LookupFieldData fieldData : searchData) {
            fields.add(fieldData.getFieldKey());
        }

        return fields;
    }

    /**
     * Column names of the mappings, in the same order as getFields.
     */
    public ArrayList<String> getColumns(ArrayList<LookupFieldData> searchData) {
        ArrayList<String> fields = new ArrayList<>();

        for (LookupFieldData fieldData : searchData) {
            fields.add(fieldData.getColumnName());
        }

        return fields;
    }

    /**
     * Builds the inverted map from referenced key to rule field keys, marking rule fields and
     * referenced fields on the page as used in rules. Rules r1 and r2 both reading qty give
     * {"qty": ["r1", "r2"]}. Keys are kept even when the referenced field is not on the page, and
     * each list is deduplicated at the end.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules() {
        LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules = new LinkedHashMap<>();

        for (Field field : getRuleFieldsAll()) {
            field.setUsedInRule(true);

            // builds map for mFieldsConnectedToRules - (fieldKey, rule fields that reference the field)
            for (String fieldConnectedToRule : Form.getFieldsConnectedToRule(field)) {
                Field refField = getSubFormField(fieldConnectedToRule);

                if (refField != null) {
                    refField.setUsedInRule(true);
                }

                if (!fieldsConnectedToRules.containsKey(fieldConnectedToRule)) {
                    ArrayList<String> connectedRuleField = new ArrayList<>();

                    connectedRuleField.add(field.getFieldKey());

                    fieldsConnectedToRules.put(fieldConnectedToRule, connectedRuleField);
                } else {
                    fieldsConnectedToRules.get(fieldConnectedToRule).add(field.getFieldKey());
                }
            }
        }

        // remove duplicates just in case we made one
        for (String key : fieldsConnectedToRules.keySet()) {
            ArrayList<String> mFields = fieldsConnectedToRules.get(key);

            Utilities.removeDuplicates(mFields);
        }

        return fieldsConnectedToRules;
    }

    /**
     * Builds the forward map from rule field key to the keys its script references, marking those
     * present on the page as used in rules. The list from Form.getFieldsConnectedToRule is stored
     * and deduplicated in place.
     */
    public LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields = new LinkedHashMap<>();

        for (Field field : getRuleFieldsAll()) {
            field.setUsedInRule(true);

            // builds map for mRulesConnectedToFields(fieldkey, mFieldsConnectedToRules indexes connected to field)
            ArrayList<String> fieldsConnectedToRules = Form.getFieldsConnectedToRule(field);
            for (String fieldConnectedToRule :
                    fieldsConnectedToRules) {
                Field refField = getSubFormField(fieldConnectedToRule);
                // verifies that field is part of form
                if (refField != null) {
                    refField.setUsedInRule(true);
                }
            }
            rulesConnectedToFields.put(field.getFieldKey(), fieldsConnectedToRules);
        }

        // remove duplicates just in case we made one
        for (String key : rulesConnectedToFields.keySet()) {
            ArrayList<String> mFields = rulesConnectedToFields.get(key);

            Utilities.removeDuplicates(mFields);
        }

        return rulesConnectedToFields;
    }

    // mark calc field as used in calc fields
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations() {
        // Calculation counterpart of fieldsConnectedToRules: each input key maps to the calculated
        // fields that read it, deduplicated, with used-in-calculation marks set on both sides.
        LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations = new LinkedHashMap<>();

        for (Field field : getCalcFields()) {
            field.setUsedInCalc(true);

            // builds all the calculations that are connected to fields
            for (String fieldConnectedToCalculation : Form.getFieldsConnectedToCalculatedField(field)) {
                Field refField = getSubFormField(fieldConnectedToCalculation);

                if (refField != null) {
                    refField.setUsedInCalc(true);
                }

                if (!fieldsConnectedToCalculations.containsKey(fieldConnectedToCalculation)) {
                    ArrayList<String> connectedCalculationField = new ArrayList<>();

                    connectedCalculationField.add(field.getFieldKey());

                    fieldsConnectedToCalculations.put(fieldConnectedToCalculation, connectedCalculationField);
                } else {
                    fieldsConnectedToCalculations.get(fieldConnectedToCalculation).add(field.getFieldKey());
                }
            }
        }

        // remove duplicates just in case we made one
        for (String key : fieldsConnectedToCalculations.keySet()) {
            ArrayList<String> mFields = fieldsConnectedToCalculations.get(key);

            Utilities.removeDuplicates(mFields);
        }

        return fieldsConnectedToCalculations;
    }

    /**
     * Fields of the page with a non-blank formula, listing each section's own fields first and
     * then its repeating copies.
     */
    private ArrayList<Field> getCalcFields() {
        ArrayList<Field> calcFields = new ArrayList<>();

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getCalculationFormula())) {
                        calcFields.add(field);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeating : section.getRepeatingSections()) {
                        for (Field field : repeating.getField()) {
                            if (!Utilities.stringIsBlank(field.getCalculationFormula())) {
                                calcFields.add(field);
                            }
                        }
                    }
                }
            }
        }

        return calcFields;
    }

    /**
     * Fields of the page with a non-blank rule script, in the same order as getCalcFields. This
     * version sets no flags.
     */
    public ArrayList<Field> getRuleFieldsForm() {
        ArrayList<Field> ruleFields = new ArrayList<>();

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        ruleFields.add(field);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeating : section.getRepeatingSections()) {
                        for (Field field : repeating.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                ruleFields.add(field);
                            }
                        }
                    }
                }
            }
        }

        return ruleFields;
    }

    /**
     * Same list as getRuleFieldsForm, also marking each rule field as used in rules.
     */
    private ArrayList<Field> getRuleFieldsAll() {
        ArrayList<Field> ruleFields = new ArrayList<>();

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        ruleFields.add(field);

                        field.setUsedInRule(true);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeating : section.getRepeatingSections()) {
                        for (Field field : repeating.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                ruleFields.add(field);

                                field.setUsedInRule(true);
                            }
                        }
                    }
                }
            }
        }

        return ruleFields;
    }

    /**
     * Forward calculation map from calculated field key to its input keys, marking inputs present
     * on the page as used in calculations.
     */
    public LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields = new LinkedHashMap<>();

        for (Field field : getCalcFields()) {
            field.setUsedInCalc(true);

            // builds all the calculations that connect to fields
            ArrayList<String> fieldsConnectedToCalculations = Form.getFieldsConnectedToCalculatedField(field);

            for (String fieldsConnectedToCalculation : fieldsConnectedToCalculations) {
                Field connectedToField = getSubFormField(fieldsConnectedToCalculation);

                if (connectedToField != null) {
                    connectedToField.setUsedInCalc(true);
                }
            }

            calculationsConnectedToFields.put(field.getFieldKey(), fieldsConnectedToCalculations);
        }

        return calculationsConnectedToFields;
    }

    // rebuilds scripts and maps when the section holds rules or calculations or its parent is referenced by rules
    public void rebuildScripts(Section section) {
        // A rule or formula on any of the section's own fields is enough to rebuild. Otherwise the
        // parent section's key must be an input of some rule. A rebuild resets every rule map.
        boolean rebuild = false;

        for (Field field : section.getField()) {
            if (!Utilities.stringIsBlank(field.getRuleScript()) || !Utilities.stringIsBlank(field.getCalculationFormula())) {
                rebuild = true;

                break;
            }
        }

        // checks if parent section is in maps, if it is rebuild the scripts
        if (!rebuild) {
            if (mFieldsConnectedToRules.containsKey(section.getParentSectionKey())) {
                rebuild = true;
            }
        }

        if (rebuild) {
            buildCalcVariables();

            buildRuleScripts(true);
        }
    }

    /**
     * Inserts a new section copy after the section keyed afterKey, both in the page's section list
     * and in the layout. It then rebuilds scripts, triggers and RuleUtilities and reruns the page
     * logic. A blank key is derived from the header as in populateSectionFields.
     */
    @Override
    public void addSection(String afterKey, Object newSection) {
        Section section = (Section) newSection;
        String sectionKey;

        if (Utilities.stringIsBlank(section.getSectionKey())) {
            sectionKey = section.getSectionHeader().replace(" ", "_").toLowerCase();

            section.setSectionKey(sectionKey);
        }

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            int sectionIndex = 0;

            for (Section sectionItem : subForm.getSection()) {
                if (sectionItem.getSectionKey().equals(afterKey)) {
                    subForm.getSection().add(sectionIndex + 1, section);
                    break;
                }

                ++sectionIndex;
            }
        }

        // Layout position is afterKey's header index plus the new section's visual fields plus
        // one. With the header at child 4 and 3 visual fields, the new header goes to child 8,
        // just past a section of the same size.
        int index = (mFormLayout.indexOfChild(mFormFieldViews.get(afterKey)) + (section.getVisualFields().size() + 1));

        FormSection formSection = populateSectionFields(section, index);

        // Scrolls so the new section is in view.
        LibraryUtils.scrollToView(mFormScrollView, formSection);

        rebuildScripts(section);

        setupTriggers();

        // we need to redo the following here as the list of fields and section mappings have changed
        if (mReferencedFilterFields == null) {
            mReferencedFilterFields = new LinkedHashMap<>();
        }

        // Recreated because the field map, section map and trigger list now include the new copy.
        subformRuleUtility = new RuleUtilities(subForm, mFormFieldViews, subForm.getFieldMap(), subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(), subForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        // rules and calcs need to be completely re-initialized with the entire form
        performAllTriggers(mEnableTriggers);
        performCalculations(null);
        performAllRules();
        // Rule scripts are rebuilt with fresh maps after the first rule run. Calculations then run
        // again, before lookups and form rules.
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules(null);
    }

    /**
     * Removes a section copy. Its header and field views leave the layout and the key map, and the
     * section leaves the page's list. The remaining sibling copies re-render their headers. The
     * same rebuild and rerun as in addSection then follow.
     */
    @Override
    public void removeSection(String sectionKey, Object removeSection) {
        Section section = (Section) removeSection;
        mFormLayout.removeView(mFormFieldViews.get(sectionKey)); // remove the section header view
        for (Field field : section.getField()) {
            mFormLayout.removeView(mFormFieldViews.get(field.getFieldKey()));
        }

        mFormFieldViews.remove(sectionKey); // remove the section from global collection
        for (Field field : section.getField()) {
            mFormFieldViews.remove(field.getFieldKey());
        }

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            int sectionIndex = 0;

            for (Section sectionItem : subForm.getSection()) {
                if (sectionItem.getSectionKey().equals(sectionKey)) {
                    subForm.getSection().remove(sectionIndex);
                    break;
                }

                ++sectionIndex;
            }
        }

        // Remaining copies in the parent's repeating list re-render their header views, passing
        // null as the field.
        if (section.getParent() != null && section.getParent().getRepeatingSections() != null) {
            // refresh the remaining repeating section headers
            for (Section repSection : section.getParent().getRepeatingSections()) {
                View view = mFormFieldViews.get(repSection.getSectionKey());

                if (view != null) {
                    ((FieldRefreshListener) view).render(null);
                }
            }
        }

        rebuildScripts(section);

        setupTriggers();

        if (mReferencedFilterFields == null) {
            mReferencedFilterFields = new LinkedHashMap<>();
        }

        subformRuleUtility = new RuleUtilities(subForm, mFormFieldViews, subForm.getFieldMap(), subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(), subForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        // rules and calcs need to be completely re-initialized with the entire form
        performAllTriggers(mEnableTriggers);
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules(null);
    }

    /**
     * Checks that the field keys a new copy would get are free on this page. Each key becomes
     * key_counter, so "temp" with counter 2 is "temp_2", and any existing match makes the result
     * false. A null section counts as unique.
     */
    @Override
    public boolean namesUnique(Object newSection) {
        boolean unique = true;

        Section section = (Section) newSection;

        if (section != null) {
            for (Field field : section.getField()) {
                String fieldKey = String.format("%s_%s", field.getFieldKey(), section.getSectionCounter());

                // check if this new field name exists in the current form
                if (getSubFormFieldExists(fieldKey)) {
                    unique = false;
                    break;
                }
            }
        }

        return unique;
    }

    /**
     * Delegates to RuleUtilities, which holds the trigger list it was built with.
     */
    private void performAllTriggers(boolean enabled) {
        subformRuleUtility.performAllTriggers(enabled);
    }

    /**
     * Collects every field with triggers from the page, including repeating copies. RuleUtilities
     * receives this list when it is constructed, so it is recreated after this runs.
     */
    private void setupTriggers() {
        mTriggers = new ArrayList<Field>();

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (field.hasTriggers()) {
                        mTriggers.add(field);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sectionRep : section.getRepeatingSections()) {
                        for (Field field : sectionRep.getField()) {
                            if (field.hasTriggers()) {
                                mTriggers.add(field);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the source of every field filter on the page, including those in repeating copies, as
     * used in rules; variables are skipped. A missing page throws, and the error is logged.
     */
    public void markFieldFilters() {
        try {
            SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

            for (Section section : subForm.getSection()) {
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {
                            // makes all fields reference in a filter as usedInRules
                            if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE)) {
                                Field filterField = getSubFormField(field.getFieldFilterKey());

                                if (filterField != null) {
                                    filterField.setUsedInRule(true);
                                }
                            }
                        }
                    }
                }

                if (section.getField() != null) {
                    for (Field field : section.getField()) {
                        // makes all fields reference in a filter as usedInRules
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE)) {
                            Field filterField = getSubFormField(field.getFieldFilterKey());
                            if (filterField != null) {
                                filterField.setUsedInRule(true);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);

            Utilities.logError(TAG, "markFieldFilters - Error building scripts for Form in SubFormActivity");
        }
    }

    /**
     * Logs the identity restored from the bundle, then shows a dialog that cannot be cancelled.
     * Its OK opens StartActivity with type "logout" and closes this screen.
     */
    private void forceInvalidSessionLogout() {
        Utilities.logError(TAG, String.format("forceInvalidSessionLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s", loggingUserId, loggingAccountId, loggingUserName));

        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.session_state);
        builder.setMessage(R.string.session_timeout_msg_extended);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra("type", "logout");
            intent.setClass(SubFormActivity.this, StartActivity.class);
            startActivity(intent);

            SubFormActivity.this.finish();
        });

        if (!SubFormActivity.this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Passes the subform key, the zero-based page index and the page guid, so a launched task can
     * be tied to this page.
     */
    public void onButtonTaskLaunchClick(View view) {
        TasksUtils.handleButtonTaskLaunchClick(this, view, mFieldKeyOfSubForm, mItemIndex, mItemGuid);
    }

    public String getFieldKeyOfSubForm() {
        return mFieldKeyOfSubForm;
    }

    /**
     * Zero-based; script placeholders use this value plus one.
     */
    public int getSubFormInstanceNumber() {
        return mItemIndex;
    }

    public String getSubFormInstanceGuid() {
        return mItemGuid;
    }

    // Async Task Classes

    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        /**
         * The context is held weakly so a pending save does not keep the activity alive.
         */
        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Passes the whole parent form from GlobalState, not just this subform, to
            // LibraryUtils.saveFormInstanceToLocalDb with status IN_PROGRESS.
            LibraryUtils.saveFormInstanceToLocalDb(context.get(),
                    GlobalState.getInstance().currentForm,
                    FormStatus.IN_PROGRESS);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground returns true in every case, so this line is logged after each save
            // finishes.
            Utilities.logInfo(TAG, "SaveFormInstanceTask onPostExecute - Instance Saved");
        }
    }
}
