/*
 * Runs the page-by-page editor for the form held in GlobalState.currentForm. onCreate builds the
 * rule script, the calculation dependency maps and the trigger list once, then renderForm turns
 * the current page into views inside mFormLayout. Edits arrive through onValueChanged, and picker
 * screens report back through onActivityResult. Both store the value on the Field model and then
 * run lookups, calculations, rules, triggers and form rules, each gated by the mEnable flags that
 * renderForm clears while views are being built. Lookups query the local DBAdapter or a background
 * RemoteLookupTask that calls back into onRemoteLookupComplete. Submitting validates every page,
 * asks for a status or workflow recipient, saves the instance locally and then uploads media and
 * data in SubmitFormResultTask, whose recorded error type chooses the failure dialog.
 */
package com.sydadex.fastfield;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.adapters.FormIndexItemAdapter;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.adapters.WorkflowAdapter;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.dialog.FormSubmitDialog;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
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
import com.sydadex.fastfield.fields.FormSectionEnd;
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
import com.sydadex.fastfield.fields.SubFormPicker;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Timer;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.model.StringPair;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LookupMappingCommon;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.owasp.encoder.Encode;

/**
 * This class is responsible for the form's fields, lookups, calculations and rules.
 *
 * Shows one page of the form held in GlobalState.currentForm and handles its navigation, kiosk
 * exit and submit flow. It acts as the field, section and remote-lookup listener for the views it
 * creates.
 *
 * Screen for filling in one form page by page. Field models and their rendered views are both
 * keyed by field key, and mPageIndex is the zero-based page shown; picker results come back
 * through onActivityResult and re-run lookups, calculations and rules.
 *
 * Hosts a form: each section's fields are turned into views and added to mFormLayout.
 *
 * Form screen that keeps each Field and its rendered View in maps keyed by field key, and reacts
 * to value changes from the field views.
 *
 * Form screen that turns the current form's rule and calculation formulas into JavaScript, runs
 * them through JavascriptBridge and applies the results to fields and their views.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private static final String TAG = "FormActivity";

    /**
     * Bundle keys that onCreate reads back. onSaveInstanceState writes the same text as string
     * literals rather than through these constants, so renaming one here also means changing the
     * matching literal there.
     */
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";

    public static final String VISIBLE = "visible";

    private BottomNavigationView mBottomNavigationView;
    /**
     * Previous and next items of the bottom navigation bar. setPageNavButtonState rewrites their
     * enabled state and their titles each time renderForm runs, so both must be assigned before
     * the first render.
     */
    private MenuItem mBtnPrev;
    private MenuItem mBtnNext;

    // Active instances
    private NestedScrollView mFormScrollView;

    /**
     * Vertical container for the page's section headers, field views and section end containers,
     * in display order. renderForm empties it, and addSection inserts into it at computed child
     * indexes, so its child order has to stay in step with the order of sections and fields.
     */
    private LinearLayout mFormLayout;
    // List of all fields, static, variable, visual
    // contains a reference to the underlying field models
    private LinkedHashMap<String, Field> mFields; // Member access by key.
    /**
     * Views keyed by field key, kept in insertion order. Only fields that produced a view appear
     * here.
     * Keys are field keys, section keys and "<sectionKey>_end" for section end containers.
     */
    private LinkedHashMap<String, View> mFormFieldViews;  //contains a reference to the current fields on the form (key = field key)
    /**
     * Every field with triggers, including fields in repeating copies. setupTriggers fills it
     * once, and addSection and removeSection keep it current. The same list object is handed to
     * RuleUtilities, so adding to it or removing from it changes what the rule utility sees.
     */
    private ArrayList<Field> mTriggers;

    // List of all sections
    private LinkedHashMap<String, Section> mSections;

    /**
     * Rebuilt by each renderForm call once the page's views exist, because its constructor takes
     * the new mFormFieldViews map. Every rule, trigger and form rule call goes through it.
     */
    private RuleUtilities ruleUtility;    // this makes rules run

    /**
     * Built once in buildRuleScripts and passed to RuleUtilities. Unlike the other maps set there,
     * a forced rebuild does not recompute it.
     */
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    /**
     * Keyed by the key of a field that owns a rule. Each value lists the field keys whose
     * placeholders appear in that rule. buildRuleScripts uses it to rewrite placeholders, and
     * getCalcNumberValues uses it to collect list picker numbers.
     */
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    /**
     * performAllRules looks up a changed field key here and runs the stored script function of
     * each listed rule-owning field.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules; //contains a list key-value pairs of field to field relationships between rule values and rule targets
    /**
     * performCalculationsNew reads the values stored under a changed key as the calculated fields
     * that must be re-run, recursing through each of them.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations; //contains a list key-value pairs of field relationships between calculation values and calculation targets
    /**
     * Keyed by calculated field. Each value lists the keys its formula references. runFieldCalc
     * uses it to rewrite placeholders, total list picker numbers and choose which values go into
     * the data JSON.
     */
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    /**
     * Maps a calculated field's key to the names of the form rules that runFieldCalc re-runs
     * through runVariableByName after that field's value changes.
     */
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    /**
     * Source map from which buildRuleScripts derives mFormRulesConnectedToFields and
     * mAssociatedRules, so it must be computed before them.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    /**
     * Derived from mFieldsConnectedToFormRules and passed to RuleUtilities when renderForm creates
     * it.
     */
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    /**
     * Created empty on the first render if still null, then handed to every RuleUtilities
     * instance.
     */
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;

    /**
     * Snapshot of the keys of mFieldsConnectedToRules taken when the rule script is built.
     * performAllRules passes it to fieldValuesToJson to choose which field values fill the
     * script's data placeholder.
     */
    private ArrayList<String> keys;

    /**
     * Text of the rules.js asset, read once and reused. buildRuleScripts fills its placeholders
     * into the field named script.
     */
    private String mRuleTemplate;
    /**
     * Text of the calculation.js asset, read once. runFieldCalc makes a fresh copy of it for each
     * calculated field and fills in that field's data, formula and numbers.
     */
    private String mCalculationTemplate;

    /**
     * mPageIndex is the zero-based index of the page on screen and survives recreation through the
     * saved bundle. mPageCount is recomputed on every render. lastTrimMemory only suppresses
     * repeated log lines in onTrimMemory.
     */
    private int lastTrimMemory = 0, mPageCount, mPageIndex;
    /**
     * Scroll offsets restored from the saved bundle. renderForm applies them once and then sets
     * them to zero, so later page changes start at the top.
     */
    private int mSavedScrollX, mSavedScrollY;

    /**
     * True when either a data-post or a media-post override URL is configured. It turns a 401 into
     * the DIRECT_POST error type and decides whether the server's error text is shown after a
     * failed submit.
     */
    private boolean isDirectPostAccount;
    /**
     * Raised in onResume and lowered in onPause. SubmitFormResultTask shows its logout dialog only
     * while this is true.
     */
    private boolean isActivityRunning;
    /**
     * Set by populateSectionFields when any rendered field has a summary trigger. The bottom menu
     * handler then makes the Summary popup item visible each time the popup opens.
     */
    private boolean mFormHasSummaryTriggers;

    /**
     * Gate for calculations and form rules. renderForm clears it while it builds views and sets it
     * again once the page exists, so performCalculationsNew and performFormRules return at once in
     * between.
     */
    private Boolean mEnableCalcs = false;
    /**
     * Gate for performAllRules. It also serves as a re-entry guard: performAllRules clears it
     * while scripts run and sets it again on every exit path.
     */
    private Boolean mEnableRules = false;
    private Boolean mEnableTriggers = false;  // used by rules.  If True, tells rules to evaluate triggers, if False, tell rules to ignore triggers.
    /**
     * Passed to performAllTriggers by renderForm and by the structural section operations. It is
     * false while a page is being built.
     */
    private Boolean mRenderingForm = false;

    /**
     * Full rule script of the last run over all rules, kept only in debug mode for the debug
     * menu's viewer. Every performAllRules call clears it first.
     */
    private String debugRuleScript = "";
    /**
     * Calculation template text plus, in debug mode, per-field calc scripts, shown by the debug
     * menu. Each performCalculationsNew call resets it.
     */
    private String debugCalcScript = "";
    /**
     * Names of the generated rule functions, in rule-field order, for example script1 and script2.
     * performAllRules runs them one by one when no field key is given.
     */
    private final ArrayList<String> scripts = new ArrayList<>();

    /**
     * Failure category set by processGateKeepException or SubmitFormResultTask on the background
     * thread and read in SubmitFormResultTask.onPostExecute to choose the error dialog.
     */
    private ErrorType errorType = ErrorType.OTHER;
    /**
     * Name of the media file whose upload failed. With errorMediaDirectory it locates the file to
     * check whether it still exists on disk.
     */
    private String errorFileName = "";
    /**
     * Server error text from the last GatekeeperException. It is shown to the user only for
     * direct-post accounts.
     */
    private String exceptionMsg = "";
    /**
     * Media directory of the form whose upload failed, set alongside errorFileName.
     */
    private String errorMediaDirectory = "";

    /**
     * Rule template with the section fields and all rule functions already filled in, but with the
     * calc data and calc number placeholders left for performAllRules. It stays null until a form
     * with at least one referencing rule is built.
     */
    private String script;

    /**
     * Also set by the MEDIA branch of the submit failure handling. missingWorkflowFieldKey reads
     * its name and key, so it must be assigned before that dialog is built.
     */
    private Field missingField = null; // info about any missing values in workflowField

    /**
     * While true, onValueChanged ignores every callback. This stops views that report their
     * starting values during construction from starting lookups or scripts. Page changes raise it
     * around renderForm.
     */
    private boolean creatingForm = true;
    private boolean lookupsExecuted = false;  //used to track if any lookups have executed, if so calculations and rules will be executed

    private boolean mHaveShownInvalidLookupMappingsAlert;  // true when we have already shown conflict alert message in current session

    // used to determine the uid of the next user in the workflow
    private int mWorkflowPosition = -1;

    /**
     * Process-wide progress dialog shared with the submit and PDF tasks.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    /**
     * Task-info button, shown with a slide-in animation only when the form belongs to a dispatch.
     */
    private ExtendedFloatingActionButton mEfabBtnTaskInfo;
    /**
     * Keys for page index and scroll position in the instance bundle. onSaveInstanceState writes
     * matching literal strings, not these fields.
     */
    private final String CURRENT_PAGE_INDEX_KEY = "mCurrentPageIndex";
    private final String SAVED_SCROLL_X_KEY = "mSavedScrollX";
    private final String SAVED_SCROLL_Y_KEY = "mSavedScrollY";


    /**
     * User identity restored from the saved bundle. It is used only in the log lines written
     * before a forced logout.
     */
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";


    /**
     * Order matters here. State is restored, the form is recovered or the user logged out, views
     * and menus are bound, and then the rule script, calc maps and trigger list are built before
     * the first render. These last three must come before renderForm, whose rule and calculation
     * passes read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating the activity, so the page, the scroll
        // position and the identity used in logs come from it instead of their defaults.
        if (savedInstanceState != null) {

            // some of the GlobalState object will have moved to Activity instance state
            mPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX_KEY, 0);
            mSavedScrollX = savedInstanceState.getInt(SAVED_SCROLL_X_KEY, 0);
            mSavedScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y_KEY, 0);

            // getInt without a default yields 0 when the key is absent.
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);

            boolean nullFormState = GlobalState.getInstance().currentForm == null;
            Utilities.logInfo(TAG, String.format("Populated user info from savedInstanceState in onCreate. CurrentForm null?: %s", nullFormState));
        }

        // The form lives in GlobalState. If it was lost, LibraryUtils tries to rebuild it from the
        // bundle. If it is still missing, the method shows the logout dialog and returns before
        // setContentView, so no form views are built.
        if (GlobalState.getInstance().currentForm == null) {

            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, false);

            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        }

        // Value callbacks fired while renderForm builds the first page are ignored until this flag
        // is cleared at the end of onCreate.
        creatingForm = true;
        // Clears the submitted flag so onPause saves this instance again. A submit from an earlier
        // session must not block saving.
        GlobalState.getInstance().setSubmitted(false);

        // Location updates are resumed only when the form needs location and the permission check
        // passes.
        if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation())
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        setContentView(R.layout.activity_form);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {

            // Launches from an anonymous dispatch get no Up arrow, so the only exit is the form's
            // own exit action.
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                ab.setDisplayHomeAsUpEnabled(false); // hide Up button
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
            }

            ab.setTitle(R.string.form_instance);
        }

        // Binds the bottom bar, the submit button and the popup menu. It has to run before
        // renderForm, because setPageNavButtonState uses the previous and next items.
        setupNavMenu();

        mFormScrollView = findViewById(R.id.scrollViewFormActivity);
        mFormLayout = findViewById(R.id.layoutFormActivity);

        // True when either override URL is non-blank. For example, a blank data URL with a set
        // media URL gives !(true && false), which is true.
        isDirectPostAccount = !(Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(this.getApplicationContext()))
                && Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(this.getApplicationContext())));

        // The scroll view takes focus before its children, so a text field on the page is not
        // focused, and its keyboard not opened, just because the page was laid out.
        mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mFormScrollView.setFocusable(true);
        mFormScrollView.setFocusableInTouchMode(true);

        // Hides the keyboard on any touch down or up on the form. It returns false so the scroll
        // view still scrolls.
        mFormScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        Utilities.hideKeyBoard(FormActivity.this, v);
                }
                return false;
            }
        });

        // Model maps keyed by field key and section key. addSection and removeSection update both
        // as repeating copies come and go.
        mFields = GlobalState.getInstance().currentForm.getFieldMap();
        mSections = GlobalState.getInstance().currentForm.getSectionMap();

        // Number of pages, used to bound next navigation. renderForm recomputes it.
        mPageCount = GlobalState.getInstance().currentForm.getPage().size();

        // Fills the rule maps, the keys snapshot and script. The first render's rule pass reads
        // all of them.
        buildRuleScripts();
        // Fills the two calculation dependency maps. performCalculations also refreshes them
        // before every run.
        buildCalcVariables();

        // The trigger list must exist before renderForm, because renderForm passes it to the new
        // RuleUtilities.
        setupTriggers();

        renderForm();

        creatingForm = false;
    }

    /**
     * Wires the bottom navigation, the submit button and the popup menu. The popup items'
     * visibility is set once here, and again each time the Menu item opens it, because the form's
     * tasks and locations can change.
     */
    private void setupNavMenu() {

        final Form currentForm = GlobalState.getInstance().currentForm;

        // prepare popup menu
        final PopupMenu popup = new PopupMenu(this, mBottomNavigationView);

        // setup buttons
        mBottomNavigationView = findViewById(R.id.activity_form_bottom_navigation);
        // Bottom navigation items: Menu opens the popup, and Index, Submit, Previous and Next map
        // to their handlers.
        Menu bottomNavMenu = mBottomNavigationView.getMenu();

        mBtnPrev = bottomNavMenu.findItem(R.id.menu_form_activity_item_previous);
        mBtnNext = bottomNavMenu.findItem(R.id.menu_form_activity_item_next);

        // Returning true for every item marks the tapped item as selected in the bar.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            if (item.getItemId() == R.id.menu_form_activity_item_menu) {

                // show pop up menu
                MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), mBottomNavigationView);
                // MenuPopupHelper is used, instead of popup.show(), so the popup items display
                // their icons.
                menuHelper.setForceShowIcon(true);
                menuHelper.show();

                // re-show Summary menu if triggers found.
                if (mFormHasSummaryTriggers) {
                    // The Summary item is only shown again here, after at least one rendered field
                    // reported a summary trigger.
                    MenuItem miSummary = popup.getMenu().findItem(R.id.menu_item_form_summary);
                    if (miSummary != null)
                        miSummary.setVisible(true);
                }

                // control visibility of some menu items based on if mapped fields
                MenuItem miDirections = popup.getMenu().findItem(R.id.menu_item_form_directions);
                // Directions are offered only when the form has a latitude and longitude or an
                // address location to navigate to.
                if (!MappingUtils.formHasLatLonLocation(currentForm) && !MappingUtils.formHasAddressLocation(currentForm)) {
                    miDirections.setVisible(false);
                } else if (miDirections != null) {
                    miDirections.setVisible(true);
                }

                // The Tasks item title carries the current count, for example "Tasks (3)". A form
                // without a task list shows 0.
                MenuItem miTasks = popup.getMenu().findItem(R.id.menu_item_form_tasks);
                if (currentForm != null && GlobalState.getInstance().isTasksEnabled()) {
                    miTasks.setVisible(true);

                    int count = 0;
                    if (currentForm.getTasks() != null) {
                        count = currentForm.getTasks().size();
                    }

                    // Built each time the popup opens, so tasks added or removed since the last
                    // open are counted.
                    String title = String.format("%s (%s)", getString(R.string.tasks), count);
                    miTasks.setTitle(title);
                } else {
                    miTasks.setVisible(false);
                }
            } else if (item.getItemId() == R.id.menu_form_activity_item_index) {
                onBtnIndexClicked();
            } else if (item.getItemId() == R.id.menu_form_activity_item_submit) {
                onSubmitButtonClick();
            } else if (item.getItemId() == R.id.menu_form_activity_item_previous) {
                onBtnPrevClicked();
            } else if (item.getItemId() == R.id.menu_form_activity_item_next) {
                onBtnNextClicked();
            }

            return true;
        });

        // The floating submit button and the bottom Submit item both lead to onSubmitButtonClick.
        FloatingActionButton btnSubmit = findViewById(R.id.fab_form_submit);
        btnSubmit.setOnClickListener(v -> onSubmitButtonClick());

        // inflate popup menu
        popup.inflate(R.menu.menu_form_activity_popup);

        // setup popup menu handler
        popup.setOnMenuItemClickListener(item -> {
            // Handles the popup items. The task editor returns through onActivityResult with
            // TASK_EDIT_REQUEST_CODE, where the edited task list is applied.
            if (item.getItemId() == R.id.menu_item_form_validate) {
                onBtnValidationClicked();
            } else if (item.getItemId() == R.id.menu_item_form_notes) {
                onBtnCommentsClicked();

            } else if (item.getItemId() == R.id.menu_item_form_tasks) {

                if (currentForm != null && GlobalState.getInstance().isTasksEnabled()) {
                    Intent intent = new Intent(this, TaskEditSelectorActivity.class);
                    // The form's task list is passed as a parcelable list extra, or an empty list
                    // when the form has none.
                    intent.putParcelableArrayListExtra("taskListKey",
                            currentForm.getTasks() != null ? (ArrayList) currentForm.getTasks() : new ArrayList<>());
                    startActivityForResult(intent, Constants.TASK_EDIT_REQUEST_CODE);
                }
            } else if (item.getItemId() == R.id.menu_item_form_dispatch_attachments) {
                onBtnDispatchAttachmentsClicked();
            } else if (item.getItemId() == R.id.menu_item_form_directions) {
                // Starts navigation to the form's mapped location.
                MappingUtils.startNavigation(currentForm, this);
            } else if (item.getItemId() == R.id.menu_item_form_summary) {
                onBtnSummaryClicked();
            } else if (item.getItemId() == R.id.menu_item_form_debug) {
                onBtnDebugClicked();
            }

            return true;
        });

        // Popup items that depend on the form itself are set once here.
        if (currentForm != null) {

            // hide the notes menu item if no workflow
            MenuItem miNotes = popup.getMenu().findItem(R.id.menu_item_form_notes);

            // Notes, meaning prior workflow comments, appear only when the workflow has at least
            // one recorded stage, because that is what onBtnCommentsClicked lists.
            if (currentForm.getWorkflow() != null
                    && currentForm.getWorkflow().getStages() != null
                    && currentForm.getWorkflow().getStages().size() > 0
                    && miNotes != null) {
                miNotes.setVisible(true);
            } else {
                miNotes.setVisible(false);
            }

            // Dispatch attachments appear only when the form carries at least one attachment.
            MenuItem miAttachments = popup.getMenu().findItem(R.id.menu_item_form_dispatch_attachments);

            if (currentForm.getDispatchAttachments() == null || currentForm.getDispatchAttachments().isEmpty()) {
                miAttachments.setVisible(false);
            } else {
                miAttachments.setVisible(true);
            }

            // The task-info button is set up only when there is a current form.
            initTaskInfoFabButton(currentForm);
        }

        // The Debug item is tied to the global debug mode, which is also when rule and calc script
        // text is captured.
        MenuItem miDebug = popup.getMenu().findItem(R.id.menu_item_form_debug);

        // Debug is only shown in debug mode
        if (GlobalState.getInstance().isDebug()) {
            miDebug.setVisible(true);
        } else {
            miDebug.setVisible(false);
        }
    }

    /**
     * Binds the task-info button. Its click opens TaskOverviewActivity with a dispatchId extra of
     * 0. The button is revealed only for forms with a positive dispatch id.
     */
    private void initTaskInfoFabButton(Form form) {

        mEfabBtnTaskInfo = findViewById(R.id.fab_form_task_info);

        mEfabBtnTaskInfo.setOnClickListener(v -> {
            if (form != null) {
                Intent intent = new Intent(this, TaskOverviewActivity.class);
                intent.putExtra("dispatchId", 0);
                startActivity(intent);
            }
        });

        // Forms not created from a dispatch have an id of zero or less and keep the button hidden.
        if (form.getDispatchId() > 0)
            showTaskInfoFabButton();
    }

    /**
     * Slides the task-info button in from the right. It starts 500 pixels to the right and moves
     * to its place over 500 ms after a 1 second delay, decelerating. In two-pane layouts its
     * vertical offset is first set to its current y minus 10dp converted to pixels.
     */
    private void showTaskInfoFabButton() {

        if (mEfabBtnTaskInfo != null) {

            if (GlobalState.getInstance().isTwoPane()) {
                float moveDpDown = 10f;
                // Converts 10 dp to pixels for the current display density.
                float moveDown = ImageUtils.convertDpToPixel(moveDpDown);
                mEfabBtnTaskInfo.setTranslationY(mEfabBtnTaskInfo.getY() - moveDown);
            }

            // Animates translationX from 500 pixels back to 0, its laid-out position.
            ObjectAnimator show = ObjectAnimator.ofFloat(mEfabBtnTaskInfo, "translationX", 500f, 0f);
            show.setStartDelay(1000); // delay 1 sec
            show.setDuration(500);
            show.setInterpolator(new DecelerateInterpolator());
            show.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // The button is made visible only when the slide begins, so it does not sit in
                    // place during the one-second delay.
                    mEfabBtnTaskInfo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            show.start();
        }
    }

    /**
     * Saves what onCreate needs to rebuild the screen: page index, scroll offsets, the form's
     * submission id and the current account, user id and user name. The literal keys match the
     * constants onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {

        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");

        //
        // parameters necessary for rebuilding currentForm (or populate prop in GlobalState using these)
        //
        pOutState.putInt("mCurrentPageIndex", mPageIndex);

        // The scroll view may not exist if onCreate returned early after a forced logout.
        if (mFormScrollView != null) {
            pOutState.putInt("mSavedScrollX", mFormScrollView.getScrollX());
            pOutState.putInt("mSavedScrollY", mFormScrollView.getScrollY());
        }

        GlobalState state = GlobalState.getInstance();

        if (state.currentForm != null) {
            // Only the submission id is stored, not the form itself. Rebuilding the form from it
            // is left to LibraryUtils.handleActivityNullFormState in onCreate.
            pOutState.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }

        pOutState.putInt("accountIdKey", state.getCurrentAccountId());
        pOutState.putInt("userIdKey", state.getCurrentUserId());
        pOutState.putString("userNameKey", state.getCurrentUserName());

        // The superclass call comes last, after the custom values are in the bundle.
        super.onSaveInstanceState(pOutState);
    }

    /**
     * Recomputes both calculation dependency maps from the current form. performCalculations calls
     * it before every run, so fields added by repeating sections are picked up.
     */
    private void buildCalcVariables() {

        Form currentForm = GlobalState.getInstance().currentForm;
        mFieldsConnectedToCalculations = currentForm.fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = currentForm.calculationsConnectedToFields();
    }

    /**
     * Inflates the action bar items, then hides Clear unless the app is in kiosk mode and hides
     * Exit unless the form was opened by an anonymous dispatch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form_activity_action_items, menu);

        // Clearing the form is only possible in kiosk mode, where clearFormKiosk restarts the
        // kiosk form.
        if (!GlobalState.getInstance().isKioskMode()) {
            MenuItem item = menu.findItem(R.id.action_formclear);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }

        // Exit returns to the anonymous dispatch completion screen, so it is only useful for that
        // launch type.
        if (!GlobalState.getInstance().isAnonDispatchLaunch()) {
            MenuItem item = menu.findItem(R.id.action_formexit);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }

        return true; //return false if you don't want menu shown.
    }


    /**
     * Checks the session each time the screen returns to the foreground. A missing form forces
     * logout. An expired token while online forces logout, except in kiosk mode, where the stored
     * credentials are used to sign in again and the form is restarted fresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utilities.logRemote(TAG, "onResume");
        // Without a current form none of the maps or views are usable, so the user is sent back to
        // log in.
        if (!(GlobalState.getInstance() != null && GlobalState.getInstance().currentForm != null)) {
            Utilities.logError(TAG, "GlobalState Invalid in onResume. Forcing Logout.");
            forceInvalidSessionLogout();
            return;
        }

        if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation())
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        // An invalid token only matters when online. Working offline skips the check.
        if (!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().isWorkOffline()) {

            boolean forceInvalidSession = true;
            // Kiosk mode with a kiosk form can recover by signing in again with the saved user
            // name and password.
            if (GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().getKioskFormId() != 0) {

                if (!Utilities.stringIsBlank(GlobalState.getInstance().getCurrentUserName()) &&
                        !Utilities.stringIsBlank(GlobalState.getInstance().getCurrentPassword())) {

                    AuthenticateResult authenticateResult = null;
                    try {
                        // get() makes this thread wait for the background login, so its result can
                        // be checked right here.
                        Object objResp = new PerformLoginTask(this).execute(
                                GlobalState.getInstance().getCurrentUserName(),
                                GlobalState.getInstance().getCurrentPassword()).get();

                        // Anything other than an AuthenticateResult, including null from a failed
                        // login, leaves authenticateResult null and keeps the forced logout.
                        if (objResp != null && objResp instanceof AuthenticateResult)
                            authenticateResult = (AuthenticateResult) objResp;

                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("onResume() : kiosk mode - PerformLoginTask() task exception %s", e.getLocalizedMessage()));
                    }

                    // After a successful silent login the kiosk form is discarded and restarted
                    // from a clean copy.
                    if (authenticateResult != null) {
                        forceInvalidSession = false;
                        clearFormKiosk();
                    }
                }
            }

            if (forceInvalidSession) {
                Utilities.logError(TAG, "Session Invalid in onResume. Possible shared login? Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        } else if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation())
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        // Marks the screen as in the foreground for the submit task's dialogs.
        isActivityRunning = true;
    }


    /**
     * Discards the current kiosk form and opens a fresh copy of the kiosk library form. The copy
     * gets a new creation timestamp and is passed to LibraryUtils.startFormInstance, then this
     * activity restarts with its original intent so onCreate rebuilds everything. If the library
     * form cannot be loaded, the user is logged out with an explanation.
     */
    private void clearFormKiosk() {
        GlobalState.getInstance().currentForm = null;

        LibraryUtils libraryUtils = new LibraryUtils(this);
        int kioskFormId = GlobalState.getInstance().getKioskFormId();
        Form formObj = libraryUtils.retrieveLibraryForm(kioskFormId);
        if (formObj == null) {
            Utilities.logError(TAG, String.format("Error in clearFormKiosk - Form ID %s is null after attempting load", kioskFormId));
            forceUnexpectedErrorLogout(this.getString(R.string.error), this.getString(R.string.kiosk_form_not_found_message));
        } else {

            formObj.setCreationTimeStamp(OffsetDateTime.now().toString());
            LibraryUtils.startFormInstance(formObj, this);

            Intent intent = getIntent();

            // finish comes before startActivity with the same intent, so the old screen goes away
            // and a new one is created for the fresh form.
            finish();

            startActivity(intent); // restart current activity
        }
    }

    /**
     * Walks every page, section and field and returns a flat list of validation rows. A page row
     * appears the first time an invalid field is found on a page with a new name, and a section
     * row the first time for a new section key, each followed by one row per invalid field. For
     * example, two bad fields in one section on the second page give page, section, field, field,
     * all with pageIndex 1.
     */
    private ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> validationItems = new ArrayList<>();

        Form form = GlobalState.getInstance().currentForm;
        if (form != null && form.getPage() != null) {

            // Counts every page, including error-free ones, so a row's pageIndex matches the index
            // renderForm uses.
            int pageIndex = 0;
            String lastPageName = "", lastSectionKey = "";

            for (Page page : form.getPage()) {

                for (Section section : page.getSection()) {
                    for (Field field : section.getField()) {
                        // Fields that are hidden, or sit in a hidden section, are never reported,
                        // whatever their value.
                        if (!field.getHidden() && !field.isSectionHidden()) {
                            if (!field.valueIsValid()) {

                                // page
                                if (!lastPageName.equalsIgnoreCase(page.getPageName())) {
                                    validationItems.add(new ValidationItem("page",
                                            field.getFieldKey(), page.getPageName(), pageIndex));
                                    lastPageName = page.getPageName();
                                }

                                // section
                                if (!lastSectionKey.equalsIgnoreCase(section.getSectionKey())) {
                                    validationItems.add(new ValidationItem("section",
                                            field.getFieldKey(), section.getSectionHeader(), pageIndex));
                                    lastSectionKey = section.getSectionKey();
                                }

                                //field
                                validationItems.add(new ValidationItem("field",
                                        field.getFieldKey(), field.getValidationErrorText(), pageIndex));
                            }
                        }
                    }
                }

                pageIndex++;
            }
        }

        return validationItems;
    }


    /**
     * Builds the numbers JSON for the rule script. For each rule, every referenced list picker
     * contributes the number of its first selected item that has one, keyed by field key, for
     * example {"size": 2.0}. runFieldCalc instead adds up all selected numbers.
     */
    private JSONObject getCalcNumberValues() {

        JSONObject calcValues = new JSONObject();
        ArrayList<Field> ruleFieldsForm = GlobalState.getInstance().currentForm.getRuleFieldsForm();
        for (Field ruleField : ruleFieldsForm) {
            // Fields named by rules may have no entry, in which case they add nothing.
            ArrayList<String> ruleKeys = mRulesConnectedToFields.get(ruleField.getFieldKey());
            if (ruleKeys != null) {
                for (String ruleKey : ruleKeys) {
                    Field connectedField = mFields.get(ruleKey);
                    if (connectedField != null) {

                        // save numerical value if list picker
                        if (connectedField.getFieldType().equals(FieldType.LIST_PICKER) ||
                                connectedField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                                connectedField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                            // List-type pickers store their value as a list of DataSource items.
                            // The cast relies on that.
                            ArrayList<DataSource> values = (ArrayList<DataSource>) connectedField.getValue();
                            if (values != null) {
                                for (DataSource dataSource : values) {
                                    if (dataSource.getNumberValue() != null) {
                                        // keep only the first numeric value per field
                                        if (!calcValues.has(connectedField.getFieldKey())) {
                                            try {
                                                calcValues.put(connectedField.getFieldKey(), dataSource.getNumberValue());
                                            } catch (JSONException e) {
                                                Utilities.logException(e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return calcValues;
    }

    /**
     * Builds without forcing, so the connection maps built earlier are reused.
     */
    private void buildRuleScripts() {
        buildRuleScripts(false);
    }

    /**
     * Rewrites every rule into a named JavaScript function, joins them into the rules.js template
     * and stores the result in script. When forced, the connection maps are recomputed first,
     * which is needed after repeating sections add or remove fields. Any failure is logged and
     * leaves the previous script in place.
     */
    private void buildRuleScripts(boolean forced) {
        try {
            StringBuilder sb = new StringBuilder();

            // While stepping through the fields and rules we keep lookup tables that show,
            // for a given field, which rules relate to it.
            // They are built once and rebuilt only when forced.
            mFieldsConnectedToRules = (mFieldsConnectedToRules == null || forced) ? GlobalState.getInstance().currentForm.fieldsConnectedToRules() : mFieldsConnectedToRules;

            mRulesConnectedToFields = (mRulesConnectedToFields == null || forced) ? GlobalState.getInstance().currentForm.rulesConnectedToFields() : mRulesConnectedToFields;

            // Must come before the next two lines, which derive the form-rule maps from it.
            mFieldsConnectedToFormRules = (mFieldsConnectedToFormRules == null || forced) ? GlobalState.getInstance().currentForm.fieldsConnectedToFormRules() : mFieldsConnectedToFormRules;

            mFormRulesConnectedToFields = (mFormRulesConnectedToFields == null || forced) ? GlobalState.getInstance().currentForm.formRulesConnectedToFields(mFieldsConnectedToFormRules) : mFormRulesConnectedToFields;

            mAssociatedRules = (mAssociatedRules == null || forced) ? GlobalState.getInstance().currentForm.formRulesConnectedToRules(mFieldsConnectedToFormRules) : mAssociatedRules;

            // Only built when absent, so a forced rebuild keeps the first version.
            mVariablesConnectedToFields = mVariablesConnectedToFields == null ? GlobalState.getInstance().currentForm.variablesConnectedToFields() : mVariablesConnectedToFields;

            // Flags fields used as filter sources as used in rules, so changing them makes
            // onValueChanged run calculations and rules.
            markFieldFilters(GlobalState.getInstance().currentForm);

            // The counter advances for every rule field, even ones skipped below, so names can
            // have gaps. Rules A, which references no fields, and B produce only script2, for B.
            int count = 0;
            // Cleared so a forced rebuild does not keep function names from the previous build.
            scripts.clear();

            for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {
                count++;
                String script = field.getRuleScript();

                // A rule that references no fields gets no function and is never run by
                // performAllRules.
                ArrayList<String> usedFieldKeys = mRulesConnectedToFields.get(field.getFieldKey());
                if (usedFieldKeys == null) {
                    continue; // This rule references no fields
                }

                // replace the field key placeholders with value accessors such as value('fieldKey')
                for (String key : usedFieldKeys) {
                    // The "#$key$" form is replaced first, because "$key$" is a substring of it
                    // and would otherwise be replaced inside it. For example "#$qty$ > 3" becomes
                    // "valueNumber('qty') > 3". A plain "$qty$" becomes valueAsNumber for numeric
                    // and timer fields and value otherwise.
                    String modifiedScript = script.replace(String.format("#$%s$", key), String.format("valueNumber('%s')", key));

                    final Field keyField = mFields.get(key);
                    if (keyField != null && (keyField.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || keyField.getFieldType().equals(FieldType.TIMER))) {
                        modifiedScript = modifiedScript.replace(String.format("$%s$", key), String.format("valueAsNumber('%s')", key));
                    } else {
                        modifiedScript = modifiedScript.replace(String.format("$%s$", key), String.format("value('%s')", key));
                    }
                    script = modifiedScript;
                }

                // Each function resets scriptResult, sets currentField and currentSection to the
                // rule's own field and section, runs the rewritten rule and returns
                // actionResult(). Those names must exist in the template it is joined into.
                sb.append(String.format("\nfunction script%s() {", count)); // This script will be added to the main set of rule evaluation scripts.
                sb.append("\nscriptResult = '';");
                sb.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                sb.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                sb.append(String.format("\n%s", script));
                sb.append("\nreturn actionResult();");
                sb.append("\n}");

                // Kept in rule-field order for the run over all rules.
                scripts.add(String.format("script%s", count));
                field.setScript(String.format("script%s", count));
                // The function name stored on the field lets its rule be executed on its own.
            }

            // No generated function means the template is not filled, so script keeps its earlier
            // value and performAllRules returns early while it is null.
            if (sb.length() > 0) {
                keys = new ArrayList<>();
                // The keys snapshot decides which field values performAllRules sends to the
                // script.
                keys.addAll(mFieldsConnectedToRules.keySet());

                // A JSON failure leaves section fields null, and the placeholder is then replaced
                // with an empty string.
                JSONObject sectionFields = null;
                try {
                    sectionFields = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException e) {
                    // Section fields are left empty
                }

                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }

                // Only the placeholders that stay fixed are filled here. The calc data and calc
                // numbers placeholders are replaced on every run with current values.
                script = mRuleTemplate;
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
        // Any exception is logged, and the flag is restored after the catch, so a failing script
        // does not leave rules switched off.
        try {
            debugRuleScript = "";

            // Also false while a page renders, and while another performAllRules is running.
            if (!mEnableRules) { // No reason to perform rules at this time
                return;
            }
            // Cleared for the rest of the run, so a nested call made while rule actions apply
            // returns at once instead of running again.
            mEnableRules = false;

            // If the field that has changed is not connected to any rules, we won't continue.
            if (fieldKey != null && (!mFieldsConnectedToRules.containsKey(fieldKey) && !lookupsExecuted)) {
                // A change to a field no rule reads is skipped, unless a lookup just ran and may
                // have changed other fields.
                mEnableRules = true;
                return;
            }

            JSONObject jsonFormOfCalcData = null;
            JSONObject jsonFormOfCalcNumberValues = null;
            String scriptForExecution;

            // The script is null when the form has no rule that references a field. The flag is
            // restored before returning.
            if (script == null || script.length() <= 0) {
                mEnableRules = true;
                return;
            }

            try {
                // Values of the fields in keys, plus first-item list picker numbers from
                // getCalcNumberValues.
                jsonFormOfCalcData = GlobalState.getInstance().currentForm.fieldValuesToJson(keys);
                jsonFormOfCalcNumberValues = getCalcNumberValues();
            } catch (JSONException e) {
                Utilities.logException(e);
            }

            // A failed JSON build puts an empty string in place of the placeholder.
            scriptForExecution = script.replace("$CALC_DATA$", jsonFormOfCalcData != null ? jsonFormOfCalcData.toString() : "");
            scriptForExecution = scriptForExecution.replace("$CALC_NUMBERS$", jsonFormOfCalcNumberValues != null ? jsonFormOfCalcNumberValues.toString() : "");

            Object result;
            JavascriptBridge bridge;

            // With no field key every rule script is executed, otherwise only the
            // scripts connected to the given field
            if (fieldKey == null) {
                Log.i("FormActivity", "performAllRules - ALL SCRIPTS");
                Log.i("FormActivity", String.format("performAllRules scriptCount: %d", scripts.size()));

                // One bridge loads the whole script once, then each named function runs in turn
                // against the same state.
                bridge = new JavascriptBridge();
                bridge.setup(scriptForExecution);

                // Only debug mode keeps the executed text, for the debug menu.
                if (GlobalState.getInstance().isDebug()) {
                    debugRuleScript = scriptForExecution;
                }

                for (String scriptKey : scripts) {
                    // An Undefined result is logged and skipped. Any other non-null result is
                    // handed to performRuleAction as text.
                    result = bridge.execute(scriptKey);

                    if (result instanceof Undefined) {
                        Utilities.logError("FormActivity", String.format("performAllRules: script result error script: %s result: %s", scriptKey, result));
                    } else {
                        if (result != null) {
                            // Perform the actions against the form
                            ruleUtility.performRuleAction(String.valueOf(result));
                        }
                    }
                }

                // Releases the bridge after all functions have run.
                bridge.teardown();
            } else { // Execute only the given subsets of scripts associated with the given field
                Log.i("FormActivity", "performAllRules - Specific Scripts only");

                // Rule-owning field keys linked to the changed field. Each field's stored function
                // name is executed.
                ArrayList<String> subsetofsripts = mFieldsConnectedToRules.get(fieldKey);

                if (subsetofsripts != null) {
                    Log.i("FormActivity", String.format("performAllRules scriptCount: %d", subsetofsripts.size()));

                    bridge = new JavascriptBridge();
                    bridge.setup(scriptForExecution);

                    for (String name : subsetofsripts) {
                        Field field = mFields.get(name);

                        // Fields without a function name, because their rule referenced no fields,
                        // are skipped.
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

                    // Released only when a bridge was set up, that is, when the changed field had
                    // linked rules.
                    bridge.teardown();
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", String.format("performAllRules() : , fieldKey: %s %s", fieldKey, e.getMessage()));
        }

        // Reached on normal completion and after a caught exception.
        mEnableRules = true;
    }

    /**
     * Collects the fields with triggers from all pages, sections and repeating sections of the form
     */
    private void setupTriggers() {
        // Only run this once, when triggers is null
        if (mTriggers == null) {
            // Built once, from every page including pages not yet shown. Repeating copies added
            // later are handled by addTriggers.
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

                    // Existing repeating copies are scanned too, since their fields are separate
                    // objects with their own triggers.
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
        // Shares the calculation gate, so form rules stay off while renderForm is building views.
        if (!mEnableCalcs) {
            return;
        }

        // Order matters: form rule state is reset, variables are computed, and then form rules are
        // evaluated against those variables.
        ruleUtility.resetAllFormRules();
        ruleUtility.runAllVariables();
        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
    }

    /**
     * Run the calculations affected by the given field
     */
    private void performCalculations(String fieldKey) {
        // Refreshes the dependency maps first, so sections added or removed since the last run are
        // reflected.
        buildCalcVariables();
        // A fresh list per top-level call, so each run can visit each field key once.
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
            // A key already visited returns here. For example, if A feeds B and B feeds A, the
            // call for A runs B's formula and recurses into B, which runs A's formula and then
            // recurses into A and stops here.
            return;
        }
        // Recorded before the gate checks, so a blocked key also counts as visited for this run.
        calculationsRun.add(fieldKey);

        // Cleared on every call, recursive ones included.
        debugCalcScript = "";

        if (!mEnableCalcs) {
            // Encode.forJava escapes the key so it cannot break the log line.
            Log.i("FormActivity", String.format("performCalculations, mEnabledCalcs = FALSE; RETURN; fieldKey: %s", Encode.forJava(fieldKey)));
            return;
        }

        // If the fieldKey is not connected to any calculations, we won't continue.
        boolean linked = (mFieldsConnectedToCalculations.containsKey(fieldKey) || lookupsExecuted);

        // A null key always continues to the full pass below.
        if (!linked && fieldKey != null) {
            Log.i("FormActivity", String.format("performCalculations, ======RETURN======; fieldKey: %s; linked: %s", Encode.forJava(fieldKey), linked));
            return;
        }

        // Read once from assets and reused for every field.
        if (Utilities.stringIsBlank(mCalculationTemplate)) {
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }

        // The targeted path runs only for a named field when no lookup has just run. After a
        // lookup any number of values may have changed, so the full pass is used.
        if (fieldKey != null && !lookupsExecuted) {
            final ArrayList<String> usedFieldKeys = mFieldsConnectedToCalculations.get(fieldKey);

            if (usedFieldKeys != null) {
                // One bridge serves every dependent calculation in this call.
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
                    // Computes the dependent field, then follows the chain from it.
                    runFieldCalc(field, bridge);

                    // Execute the calculation (this is recursive) for any other calcs
                    // connected to this calc.
                    Log.i("FormActivity", String.format("Making recursive call for : %s", keyField));
                    // Recursion shares calculationsRun, so a field reached twice in one chain is
                    // handled once.
                    performCalculationsNew(calculationsRun, keyField);
                }

                debugCalcScript += mCalculationTemplate;
            }
        } else {
            // Full pass: every calculated field on the form, in form order.
            ArrayList<Field> calculatedFields = GlobalState.getInstance().currentForm.getCalculatedFieldsForm();
            Log.i("FormActivity", String.format("performCalculations, Total Calc Fields : %d", calculatedFields.size()));

            JavascriptBridge bridge = new JavascriptBridge();
            int index = 0;
            // Set when some formula refers to a field that is calculated later in the list, which
            // needs a second pass to see the fresh value.
            boolean shouldRunAgain = false;

            for (Field field : calculatedFields) {
                runFieldCalc(field, bridge);

                if (!shouldRunAgain) {
                    // Checked only until the first hit. For example, [total, tax] where total's
                    // formula contains tax's key sets it while handling total.
                    shouldRunAgain = referencedLater(field.getCalculationFormula(), index, calculatedFields);
                }
                index++;
            }

            // A formula that uses a field calculated later on needs a second pass
            if (shouldRunAgain) {
                // The second pass reruns every calculated field, not only the affected ones.
                for (Field field : calculatedFields) {
                    runFieldCalc(field, bridge);
                }
            }

            debugCalcScript += mCalculationTemplate;
        }
    }

    /**
     * Returns true when the formula text contains the key of any field listed after index. The
     * check is a plain substring test on the formula.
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
     * Runs one field's calculation and applies the result. It turns the formula into a function
     * body, fills the calculation template with values and numbers, evaluates executeRules,
     * normalizes the result into the field and refreshes its view. Then it re-runs linked form
     * rules and re-filters fields that filter on it.
     */
    private void runFieldCalc(Field field, JavascriptBridge bridge) {
        String calculationFormula = field.getCalculationFormula();

        // A blank formula leaves the field's value untouched.
        if (Utilities.stringIsBlank(calculationFormula)) {
            return;
        }

        try {
            // Bare expressions become a return statement. For example "$a$ + $b$" becomes "return
            // $a$ + $b$;". A formula containing "return" anywhere, even in a word, is left without
            // the prefix.
            if (!calculationFormula.contains("return")) {
                calculationFormula = String.format("return %s", calculationFormula);
            }
            if (!calculationFormula.endsWith(";")) {
                calculationFormula = String.format("%s;", calculationFormula);
            }
            JSONObject jsonCalcNumberValues = new JSONObject();
            ArrayList<String> usedFieldKeys = mCalculationsConnectedToFields.get(field.getFieldKey());

            if (usedFieldKeys != null) {
                for (String key : usedFieldKeys) {
                    Field referenceField = mFields.get(key);

                    // List-type pickers add up the numbers of all selected items, skipping NaN.
                    // For example, selections with numbers 2 and 3 give 5.0 under that field key
                    // in the numbers JSON.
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
                                ArrayList<DataSource> list = (ArrayList<DataSource>) referenceField.getValue();
                                for (DataSource item : list) {
                                    if (item.getNumberValue() != null && !item.getNumberValue().isNaN()) {
                                        // Later items add to the running total stored under the
                                        // same key.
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

                    // Sub form pickers only get their "$key$" form replaced with value(). Other
                    // known fields first have "#$key$" replaced with valueNumber, then "$key$"
                    // with valueAsNumber for numeric and timer fields or value otherwise. Unknown
                    // keys get value().
                    if (referenceField != null && referenceField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        calculationFormula = calculationFormula.replace(String.format("$%s$", key), String.format("value('%s')", key));
                    } else if (referenceField != null) {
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

            // Values of the referenced fields only, used for the calc data placeholder.
            JSONObject object = GlobalState.getInstance().currentForm.fieldValuesToJson(usedFieldKeys);

            // A fresh copy of the template per field. Its placeholders take the data JSON, the
            // formula body and the list picker totals.
            String modifiedScript = mCalculationTemplate;
            modifiedScript = modifiedScript.replace("$CALC_DATA$", object.toString());
            modifiedScript = modifiedScript.replace("$CALC_RULES$", calculationFormula);
            modifiedScript = modifiedScript.replace("$CALC_NUMBERS$", jsonCalcNumberValues.toString());

            // In debug mode, the text from the template start up to the first "};" after
            // executeRules() is added to the debug dump, with a closing brace and header and
            // footer lines naming the field.
            if (GlobalState.getInstance().isDebug()) {
                int position = modifiedScript.indexOf("executeRules()");
                if (position != -1) {
                    int endPosition = modifiedScript.substring(position, modifiedScript.length() - 1).indexOf("};");

                    if (endPosition != -1) {
                        debugCalcScript += String.format("// ===== Script for calc for field : %s '%s'\n\r", field.getFieldKey(), field.getFieldName());
                        debugCalcScript += String.format("%s}", modifiedScript.substring(0, endPosition + position));
                        debugCalcScript += String.format("// ===================== end of calc for %s========================\n\r", field.getFieldKey());
                    }
                }
            }

            // The regexes remove literal backslash-t and backslash-r sequences, and the last line
            // turns escaped quotes into plain quotes before evaluation.
            String scriptForExecution = modifiedScript.replaceAll("\\\\t", "");
            scriptForExecution = scriptForExecution.replaceAll("\\\\r", "");
            scriptForExecution = scriptForExecution.replace("\\\"", "\"");

            // Runs the whole script and calls its executeRules function.
            Object result = bridge.evaluateScript(scriptForExecution, "executeRules");

            // Strings pass through, Booleans become "true" or "false", and a JavaScript array
            // yields its first element. Any other value is kept only when its text is numeric,
            // otherwise it becomes null. Undefined and null both end as null.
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

            // Null is stored too, so a failed or non-numeric result clears the field.
            field.setValue(result);
            // Only fields on the current page have a view to refresh.
            View calcView = mFormFieldViews.get(field.getFieldKey());
            if (calcView != null) {
                // This refreshes the UI of the field being calculated.
                ((FieldRefreshListener) calcView).render(field);
            }

            // Each linked form rule variable is run, followed by a full evaluation of the form
            // rules. The reset happens once, before the loop.
            if (field.isUsedInFormRule()) {
                ArrayList<String> associatedFormRule = mFormRulesConnectedToFields.get(field.getFieldKey());

                if (associatedFormRule != null) {
                    ruleUtility.resetAllFormRules();

                    for (String rule : associatedFormRule) {
                        ruleUtility.runVariableByName(rule);
                        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
                    }
                }
            }

            // Fields on this page whose filter key is this field are re-filtered with its new
            // filtered value.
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

    /**
     * Shows the form index as a single-choice list. Choosing a page on another page saves the
     * form, switches page and re-renders. Choosing a section does the same and then scrolls to
     * that section's header view. The list closes after any choice.
     */
    private void showFormIndex(final ArrayList<FormIndexItem> listItems) {
        FormIndexItemAdapter adapter = new FormIndexItemAdapter(FormActivity.this, android.R.layout.select_dialog_item, listItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_index);
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            FormIndexItem item = listItems.get(which);

            // Page rows only change page. Re-rendering the current page is skipped.
            if (item.type.equalsIgnoreCase("page")) {
                if (item.pageIndex != mPageIndex) {
                    // The current page's values are saved in the background before the page index
                    // changes.
                    new SaveFormInstanceTask(getApplicationContext()).execute();
                    mPageIndex = item.pageIndex;
                    // Raised during the render so view callbacks for the new page are ignored.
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

                // Section rows carry a section key, and populateSection registered the header view
                // under that key.
                View view = mFormFieldViews.get(item.fieldKey);

                if (view != null) {
                    // Scrolling is posted 30 ms later so the new page has been laid out and getTop
                    // returns the view's real position.
                    mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, view.getTop()), 30);
                }
            }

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

    /**
     * Lists validation rows. Tapping a field row goes to its page, rendering it if needed, scrolls
     * to the field and closes the list. Page and section rows do nothing and keep the list open.
     */
    private void showValidationErrors(final ArrayList<ValidationItem> errors) {
        ValidationItemAdapter adapter = new ValidationItemAdapter(FormActivity.this, android.R.layout.select_dialog_item, errors);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The title is colored through an HTML font tag.
        Spanned title = Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", getString(R.string.validation_errors)));
        builder.setTitle(title);
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            ValidationItem error = errors.get(which);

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

    /**
     * Shows the rule utility's debug items in a read-only list. Taps do nothing and Done closes
     * it.
     */
    private void showRulesDebug(ArrayList<RuleDebugItem> data)
    {
        RuleDebugItemAdapter adapter = new RuleDebugItemAdapter(this, android.R.layout.select_dialog_item, data);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String dialogTitle = getString(R.string.rule_debug_results);
        builder.setTitle(Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", dialogTitle)));

        builder.setSingleChoiceItems(adapter, -1, (dialog, position) ->
        {
            // Do nothing
        });

        builder.setPositiveButton(R.string.done_uc, (dialog, position) ->
        {
            //  do nothing
        });

        AlertDialog dialog = builder.create();

        if ( !isFinishing() && !isDestroyed() )
        {
            dialog.show();
        }
    }
    /**
     * Shows a script as the dialog message, with Close, Copy to clipboard and Email buttons. A
     * blank script, or the literal text "null", shows a no-data message, though the copy and email
     * actions still use the raw text.
     */
    private void showScriptDebug(String script, String formName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(String.format("%s %s", formName, getString(R.string.script)));
        builder.setMessage(R.string.no_data_available);

        if( !Utilities.stringIsBlank(script) &&  !"null".equalsIgnoreCase(script))
        {
            builder.setMessage(script);
        }

        builder.setPositiveButton(R.string.close, (dialog, position) ->
        {
        });

        builder.setNegativeButton(R.string.copy_to_clipboard, (dialog, position) ->
        {
            // Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), script);
            // The clip is labeled with a localized caption and holds the raw script text.
            clipboard.setPrimaryClip(clip);
        });

        builder.setNeutralButton(R.string.email_script, (dialog, position) ->
        {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The later setType("text/plain") replaces this value, so the chooser offers apps that
            // accept plain text.
            intent.setType("text/html");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s %s",formName , getString(R.string.script)));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, script);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        });

        if ( !isFinishing() && !isDestroyed() )
        {
            builder.show();
        }
    }

    /**
     * On a touch down outside the focused text field, that field loses focus. It compares raw
     * screen coordinates with the field's global visible rectangle. The event is always passed on,
     * so the tap still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if ( v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * Called by field views when a value changes. It stores the value on the model, stamps time
     * and location, saves memory fields and clears fields that filter on this one, recursively.
     * Then it runs lookups, script rebuilds for repeatable sections, calculations and all rules,
     * triggers, form rules, task buttons, keyboard and focus handling. Ignored while creatingForm
     * is raised.
     */
    @Override
    public void onValueChanged(String fieldKey, Object newVal)
    {
        Log.i("FormActivity","onValueChanged: Start");
        long startTime = System.currentTimeMillis();

        try
        {
            // View construction during a render reports starting values. Those must not start
            // lookups or scripts.
            if (!creatingForm)
            {
                if ( GlobalState.getInstance().isNeedsLocation() && permissionLocation())
                {
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
                }
                // An unknown key does nothing beyond the timing log.
                Field field = mFields.get(fieldKey);

                if ( field != null)
                {
                    FieldType fieldType = field.getFieldType();

                    //START: Save Value to Field Object & Memory Field
                    if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER))
                    {
                        // A null value from a numeric or timer field leaves the stored value
                        // unchanged.
                        if (newVal != null)
                        {
                            try
                            {
                                if (newVal instanceof String)
                                {
                                    // A blank string clears the field.
                                    if (Utilities.stringIsBlank(newVal))
                                    {
                                        field.setValue(null);
                                    }
                                    else
                                    {
                                        // Uses the device locale's decimal separator. With 2
                                        // decimal places and a dot separator, "3.5" becomes Double
                                        // 3.5 and "12" becomes Integer 12. With 0 decimal places,
                                        // "3.5" makes parseInt throw, and the catch stores the raw
                                        // string.
                                        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                                        if (field.getDecimalPositions() > 0 && ((String) newVal).contains(String.valueOf(decimalSeparator)))
                                        {
                                            field.setValue(Utilities.parseDouble((String)newVal));
                                        }
                                        else
                                        {
                                            field.setValue(Integer.parseInt((String) newVal));
                                        }
                                    }
                                }
                                else if (newVal instanceof Integer || newVal instanceof Double)
                                {
                                    // Numbers from the view are stored as they are.
                                    field.setValue(newVal);
                                }
                            } catch (Exception ex)
                            {
                                // Any parse failure keeps the raw input instead of dropping it.
                                field.setValue(newVal);
                            }
                        }
                    }
                    // List, lookup, and Global list pickers keep their value as it is
                    else if ((fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) ))
                    {

                    }
                    else    // Everything else fieldType
                    {
                        // Every type other than numeric, timer and list pickers stores the new
                        // value directly.
                        field.setValue(newVal);
                    }


                    // Runs after the value is stored, so the timestamp and location belong to this
                    // edit.
                    setTimeStampGeoLocation(field);

                    // Memory fields remember their last value per form id, under the parent field
                    // key when one is set, otherwise under the field's own key.
                    if (field.getIsMemoryField())
                    {
                        if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER))
                        {
                            // List pickers save the model's value because this method does not
                            // store their value; the view sets it.
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>) field.getValue());
                        }
                        else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA))
                        {
                            Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) newVal);
                        }
                        else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) )
                        {
                            if (newVal != null)
                            {
                                // Text that cannot be parsed, and blank text, are remembered as 0.
                                // For example "abc" is saved as 0.
                                double val = 0;
                                try
                                {
                                    if (newVal instanceof String)
                                    {
                                        if (!Utilities.stringIsBlank(newVal))
                                        {
                                            val = Utilities.parseDouble(((String) newVal));
                                        }
                                    }
                                    else
                                    {
                                        val = ((Number) newVal).doubleValue();
                                    }
                                } catch (Exception ex)
                                {
                                }

                                // A null value clears the remembered number instead.
                                Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), val);
                            }
                            else
                            {
                                // Clear number
                                Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey());
                            }
                        }
                        else if (fieldType.equals(FieldType.FORMATTED_INPUT) )
                        {
                            Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), String.valueOf(newVal));
                        }
                    }

                    // For every type except list pickers, fields on this page that filter on this
                    // field are emptied in the model and in the form, re-rendered with this
                    // field's filtered value, and then processed recursively with null. A chain
                    // such as country, state and city clears all the way down.
                    if (! (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) )
                    {
                        // If we changed a parent field, reset any child fields
                        ArrayList<Field> referencingFields = getReferencedFilterFields(field.getFieldKey());
                        for(Field filterField : referencingFields)
                        {
                            filterField.setValue(null);
                            // Also cleared through the form, in addition to the model object.
                            GlobalState.getInstance().currentForm.setFieldValue(filterField.getFieldKey(), null);
                            // We need to refresh those fields as well

                            View bottomLayout = mFormFieldViews.get(filterField.getFieldKey());
                            if (bottomLayout != null)
                            {
                                // Only views that can re-filter are refreshed. Others are logged.
                                if (bottomLayout instanceof FieldRefreshFilterListener)
                                {
                                    ((FieldRefreshFilterListener) bottomLayout).render(filterField, field.getFilteredValue());
                                }
                                else
                                {
                                    Utilities.logRemote("FormActivity", String.format("onValueChanged() :  Field does not support FieldRefreshFilterListener %s", filterField.getFieldType()));
                                }
                            }

                            // Also do dependent fields (cascading)
                            if (!filterField.getFieldKey().equals(field.getFieldKey()))
                            {
                                // Skips a field that filters on itself, which would otherwise
                                // recurse forever.
                                onValueChanged(filterField.getFieldKey(), null);
                            }
                        }
                    }
                    else    // Picker value has been selected.  Find dependent fields and refresh them
                    {
                        // A list picker selection re-filters dependents with the value of its
                        // first selected item. For example, a selection with value "CA" re-renders
                        // a dependent list filtered by "CA".
                        ArrayList<Field> referencingFields = getReferencedFilterFields(field.getFieldKey());
                        for(Field filterField : referencingFields)
                        {
                            filterField.setValue(null);
                            View bottomLayout = mFormFieldViews.get(filterField.getFieldKey());

                            ArrayList<DataSource> data = null;
                            String filteredValue = null;
                            if ( field.getValue() != null )
                            {
                                data = (ArrayList<DataSource>)field.getValue();
                                if ( data != null && data.size() >0 )
                                {
                                    filteredValue = data.get(0).getValue();
                                }
                            }

                            // The view is assumed to support filter refresh here.
                            if (bottomLayout != null)
                            {
                                ((FieldRefreshFilterListener)bottomLayout).render(filterField, filteredValue);
                            }

                            // Also do dependent fields (cascading)
                            if (!filterField.getFieldKey().equals(field.getFieldKey()))
                            {
                                // Each dependent is then processed with null, which clears its own
                                // dependents in turn.
                                onValueChanged(filterField.getFieldKey(), null);
                            }
                        }

                    }

                    // Lookups keyed on this field run after the value and its dependents have
                    // settled.
                    performLookups(fieldKey);

                    //START: Do Scripting, if applicable
                    Section section = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                    // Fields in a repeatable section may belong to a copy whose keys are not yet
                    // in the scripts, so scripts are rebuilt when the section's fields are
                    // involved in rules or calculations.
                    if (section != null && section.isRepeatable())
                    {
                        rebuildScripts(section);
                    }
                    //END: Do Scripting, if applicable

                    //START: Do calculation, if applicable
                    if ( field.isUsedInCalc() || field.isUsedInRule() )
                    {
                        // Fields in a repeatable section use the full calculation pass. Other
                        // fields use the targeted pass for their key.
                        if (section != null &&  section.isRepeatable())
                        {
                            performCalculations(null);
                        }
                        else
                        {
                            performCalculations(fieldKey);
                        }

                        // Every rule runs, not only those linked to this field.
                        performAllRules(null);
                    }
                    //END: Do calculation, if applicable

                    //START: Action buttons
                    if (!field.getHidden() && field.isShowActionButtons() )
                    {
                        // Rebuilds the field's task buttons, whose state can depend on the new
                        // value.
                        View bottomLayout = mFormFieldViews.get(field.getFieldKey());
                        if (bottomLayout != null)
                        {
                            FieldUtils.initializeTaskButton((ViewGroup) bottomLayout, GlobalState.getInstance().currentForm, field, this);
                        }
                    }
                    //END: Action buttons

                    //START: Run all triggers, if applicable
                    if (field.hasTriggers())
                    {
                        Log.i("FormActivity","RULES **** ON VALUE CHANGED ****");
                        // Triggers can change other values, so a full calculation pass follows.
                        ruleUtility.performAllTriggers(true);
                        performCalculations(null);
                    }
                    //END: Run all triggers, if applicable

                    //START: Do Form Rules, if applicable
                    if (field.isUsedInFormRule())
                    {
                        // Form rules are re-evaluated only for fields they reference.
                        performFormRules();
                    }
                    //END: Do  Form Rules, if applicable

                    // hide keyboard after value changes for controls that don't have text entry
                    if (!fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) && !fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) &&
                            !fieldType.equals(FieldType.MULTI_LINE_ENTRY) && !fieldType.equals(FieldType.FORMATTED_INPUT) && !fieldType.equals(FieldType.TIMER) &&
                            !(getCurrentFocus() instanceof EditText))
                    {
                        // Controls without typed input, such as pickers and switches, hide the
                        // keyboard after a change, unless a text field still has focus.
                        View bottomLayout = mFormFieldViews.get(fieldKey);
                        Utilities.hideKeyBoard(this, bottomLayout);
                    }

                    // After a date or list choice, focus moves to the field's view.
                    if (fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) )
                    {
                        // Give focus to the changed field's view
                        View bottomLayout = mFormFieldViews.get(fieldKey);
                        if (bottomLayout != null)
                        {
                            bottomLayout.requestFocus();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logRemote("FormActivity", String.format("onValueChanged() : %s", ex.getMessage()));
        }

        // Total time for the whole cascade, including recursive calls, is logged.
        long endTime = System.currentTimeMillis();
        Log.i("FormActivity",String.format("onValueChanged: End - Duration: %sms", (endTime - startTime)));
    }


    /**
     * Stamps a field after its value changes. When the field captures location and permission is
     * granted, it stores the current location, or shows an alert and keeps the old location if
     * none is available. When it captures a timestamp, it stores the current time as ISO-8601 text
     * with offset. Failures are logged.
     */
    private void setTimeStampGeoLocation(Field field)
    {
        if (field != null)
        {
            try
            {
                if (field.isCaptureGeoLocation() && permissionLocation())
                {
                    FastFieldLocation location = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();
                    if (location != null)
                    {
                        field.setLocation(location);
                    }
                    else
                    {
                        // The alert only informs. The edit has already been stored.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.no_location_service_available);
                        builder.setMessage(R.string.no_location_service_msg);
                        builder.setPositiveButton(R.string.ok, (dialog, position) ->
                        {

                        });

                        if ( !isFinishing() && !isDestroyed() )
                        {
                            builder.show();
                        }
                    }
                }

                if (field.isCaptureTimeStamp())
                {
                    OffsetDateTime dateTime = OffsetDateTime.now();
                    String tempTimestamp = dateTime.toString();
                    field.setTimestamp(tempTimestamp);
                }
            }
            catch (Exception ex)
            {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", String.format("setTimeStampGeoLocation() : %s", ex.getMessage()));
            }

        }
    }

    /**
     * Takes results from picker and editor screens. Document viewer results are handled first and
     * return. After that, photo, video, task, list filter and sub form requests, and any result
     * other than OK, barcode or NFC, go through the first branch. The remaining results set the
     * field value from extras. A shared tail stamps the field, runs its calculations, rules,
     * triggers and form rules when allowed, rebuilds task buttons and refreshes its view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The active document viewer key is kept in a preference while the chooser is open. It is
        // read and deleted in one call here.
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            if (resultCode != RESULT_CANCELED) {
                if (GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey") != null) {
                    DocumentViewer docView = (DocumentViewer)mFormFieldViews.get(GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey"));
                    if (docView != null) {
                        docView.processFileChooserResult(data);
                    }
                }
            } else {
                // Cancelling still deletes the stored key, so a later result cannot reach the
                // wrong field.
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
            }
            return;
        }

        // A special result code, or maps that were never built because onCreate returned early,
        // mean the session is unusable.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID || mFields == null) {
            Utilities.logError("FormActivity", "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        Field currentField = null;
        FieldType fieldType = null;
        Bundle extras;
        String fieldKey = null, fieldValueString;
        // The sub form branch runs every pass itself and turns this off so the tail does not
        // repeat them.
        boolean runScripts = true;

        if (data != null) {
            extras = data.getExtras();
        } else {
            extras = null;
        }

        // Almost every picker returns the affected field key under "fieldKey".
        if (extras != null) { // get the field key value
            fieldKey = extras.getString("fieldKey");
        }

        // 1400 and 1450 are the task create/edit request codes
        if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE || requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE || requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE || requestCode == Constants.TASK_CREATION_REQUEST_CODE || requestCode == Constants.TASK_EDIT_REQUEST_CODE || (resultCode != RESULT_OK && resultCode != Constants.FIELD_BARCODE_CODE && resultCode != Constants.FIELD_NFC_CODE)) {
            // The photo editor branch only re-stamps time and location. It does not change the
            // field value.
            if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
                if (!Utilities.stringIsBlank(fieldKey)) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                        setTimeStampGeoLocation(currentField);
                    }
                }
            } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
                // Audio results carry the value as a string. Missing extras store null.
                fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        currentField.setValue(fieldValueString);
                        fieldType = currentField.getFieldType();
                    }
                }
            } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {

                // The list screen has already updated the model. Here the memory value is saved,
                // fields that filter on this list are cleared and re-filtered with its first
                // selected value, and lookups keyed on it run.
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();

                        if (currentField.getIsMemoryField() && (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), currentField.getParentFieldKey() != null ? currentField.getParentFieldKey() : currentField.getFieldKey(), (ArrayList)currentField.getValue());
                        }

                        // fire other filtered fields
                        ArrayList<Field> filteredFields = getReferencedFilterFields(currentField.getFieldKey());

                        for (Field necessaryFilterField : filteredFields) {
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
                // With a key, only that field is prepared for the shared tail. Without one, every
                // sub form picker view on the current page is re-rendered.
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }
                } else {
                    if (GlobalState.getInstance().currentForm == null) {
                        Utilities.logError("FormActivity", "GlobalState Invalid on SubForm Picker request return. Forcing Logout");
                        forceInvalidSessionLogout();
                        return;
                    } else {
                        // Only the page on screen has views to refresh.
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

                // A sub form may change many values, so every lookup, calculation and rule runs.
                performLookups(null);
                performCalculations(null);
                performAllRules(null);
                runScripts = false;
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
                Boolean noLocation = null;

                if (extras != null) {
                    noLocation = (Boolean)extras.get("nolocation");
                }

                // Shows a notice when the multi-photo screen reports it could not get a location.
                if (noLocation != null && noLocation && !isFinishing() && !isDestroyed()) {
                    final AlertDialog.Builder noLocationAlert = new AlertDialog.Builder(this);

                    noLocationAlert.setTitle(R.string.no_location_service);
                    noLocationAlert.setMessage(R.string.no_location_service_photo_msg);

                    noLocationAlert.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
                    noLocationAlert.show();
                }

                if (data != null) {
                    // New photo names are appended with empty comments to the existing list. For
                    // example, 2 existing and 3 returned give 5 entries.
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

                    // Saves in the background, so the new photo references survive if the app is
                    // closed.
                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
                // Multi-photo edits are already applied by the editor screen. Here the field is
                // looked up and the form is saved.
                if (!Utilities.stringIsBlank(fieldKey)) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }

                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
                // A single photo result is a string value taken from extras.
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
                // A video result is a string value, stored the same way as a single photo.
                fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                if (fieldKey != null && !fieldKey.isEmpty()) {
                    currentField = mFields.get(fieldKey);

                    if (currentField != null) {
                        currentField.setValue(fieldValueString);
                        fieldType = currentField.getFieldType();
                    }

                    new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute(); // save the form to disk
                }
            } else if (requestCode == Constants.TASK_CREATION_REQUEST_CODE || requestCode == Constants.TASK_EDIT_REQUEST_CODE) {
                // TasksUtils applies the task result and returns the key of the field whose task
                // changed, so that field's task buttons can be rebuilt.
                Form form = GlobalState.getInstance().currentForm;

                if (form != null) {
                    if (!Utilities.stringIsBlank(fieldKey)) {
                        currentField = mFields.get(fieldKey);
                    }

                    if (currentField != null) {
                        fieldType = currentField.getFieldType();
                    }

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
            // Results here are OK, barcode or NFC, and carry the new value as a string.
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

                // The location picker's value is not taken from the string extra. Only the
                // timestamp is refreshed in the tail.
                if (!fieldType.equals(FieldType.LOCATION_PICKER)) { // location picker field returning from add a location
                    currentField.setValue(fieldValueString);
                }

                // A scanned value can feed lookup filters. Fields filtering on it are cleared and
                // re-filtered with its filtered value, or with an empty string when the value is
                // null.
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

                        if (fieldView != null) {
                            ((FieldRefreshFilterListener)fieldView).render(necessaryFilterField, currentField.getValue() != null ? currentField.getFilteredValue() : "");
                        }
                    }
                }

                performLookups(fieldKey);
            }
        }

        // Only results that name a field take part in the stamping, scripting and refresh below.
        if (!Utilities.stringIsBlank(fieldKey)) {
            if (currentField != null) {

                // Location pickers get a timestamp only. Other fields get both the timestamp and
                // location stamping.
                if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    if (currentField.isCaptureTimeStamp()) {
                        currentField.setTimestamp(OffsetDateTime.now().toString());
                    }
                } else {
                    setTimeStampGeoLocation(currentField);
                }

                if (runScripts) {
                    // calculations

                    if (currentField.isUsedInCalc()) {
                        // Here calculations and rules are targeted by this field's key, unlike
                        // onValueChanged, which runs every rule.
                        performCalculations(fieldKey);
                    }

                    // rules

                    if (currentField.isUsedInRule()) {
                        performAllRules(fieldKey);
                    }

                    // triggers

                    if (currentField.hasTriggers()) {
                        // Runs only this field's trigger, not all triggers.
                        ruleUtility.executeTrigger(currentField);
                    }

                    // form rules

                    if (currentField.isUsedInFormRule()) {
                        performFormRules();
                    }
                }

                if (!currentField.getHidden() && currentField.isShowActionButtons()) {
                    View taskView = mFormFieldViews.get(currentField.getFieldKey());

                    if (taskView != null) {
                        FieldUtils.initializeTaskButton((ViewGroup)taskView, GlobalState.getInstance().currentForm, currentField, this);
                    }
                }
            }

            // refresh the view of the updated field

            View fieldView = mFormFieldViews.get(fieldKey);

            // Re-renders the field's view with its updated model when the view supports refresh.
            if (currentField != null && fieldView instanceof FieldRefreshListener) {
                ((FieldRefreshListener)fieldView).render(currentField);
            }
        }

        Utilities.logRemote("FormActivity", String.format("onActivityResult() done - fieldKey: %s, fieldType: %s, requestCode: %s", fieldKey, fieldType, Integer.valueOf(requestCode)));
    }

    /**
     * Opens the form index built from the current form's pages and sections.
     */
    private void onBtnIndexClicked() {
        if (GlobalState.getInstance().currentForm != null) {
            showFormIndex(GlobalState.getInstance().currentForm.retrieveFormIndex());
        }
    }

    /**
     * Validates the whole form. It shows the error list, or a message saying there are no errors.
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
     * Picks what the debug menu shows. With rule debug items and at least one captured script, a
     * chooser offers form rules plus the calc and rule scripts that exist. With debug items only,
     * it shows them directly. With nothing, a warning. With scripts only, a chooser of those
     * scripts.
     */
    private void onBtnDebugClicked() {
        if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0 && (!Utilities.stringIsBlank(debugRuleScript) || !Utilities.stringIsBlank(debugCalcScript))) {
            final AlertDialog.Builder debugScriptAlert = new AlertDialog.Builder(this);

            debugScriptAlert.setTitle(R.string.set_up_debug);
            debugScriptAlert.setMessage(R.string.set_up_debug_msg);

            debugScriptAlert.setPositiveButton(R.string.form_rules, (dialog, which) -> {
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

    /**
     * Lists prior workflow stage comments. Taps are ignored while a page is rendering or when the
     * workflow has no stages.
     */
    private void onBtnCommentsClicked() {
        if (mRenderingForm) { // do not open comments page until the initial render is done
            return;
        }

        Form form = GlobalState.getInstance().currentForm;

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

    /**
     * Opens the attachment list with the form's attachments and the path of its media folder.
     */
    private void onBtnDispatchAttachmentsClicked() {
        Form form = GlobalState.getInstance().currentForm;

        if (form != null && !Utilities.stringOrListIsEmpty(form.getDispatchAttachments())) {
            Intent taskDetailActivityIntent = new Intent();
            taskDetailActivityIntent.setClass(this, DispatchAttachmentListActivity.class);
            taskDetailActivityIntent.putParcelableArrayListExtra("dispatchAttachmentListKey", (ArrayList)form.getDispatchAttachments()); // load the field and forms attachment list
            taskDetailActivityIntent.putExtra("dispatchAttachmentsPath", Utilities.getFormMediaDirectoryPath(form.getSubmissionId())); // path to form media folder
            startActivity(taskDetailActivityIntent);
        }
    }

    /**
     * Opens the summary screen. Failing to start it is treated as an unexpected error and logs the
     * user out.
     */
    private void onBtnSummaryClicked() {
        Intent summaryActivityIntent = new Intent();
        summaryActivityIntent.setClass(this, SummaryActivity.class);

        try {
            startActivity(summaryActivityIntent);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("onBtnSummaryClicked: %s", ex.getMessage()));
            forceUnexpectedErrorLogout(null, null);
        }
    }

    /**
     * Moves to the previous page. creatingForm is raised first, so view callbacks from the new
     * page are ignored. The current page is saved in the background before the index changes, and
     * the new page is shown from the top.
     */
    private void onBtnPrevClicked() {
        creatingForm = true;

        if (mRenderingForm) {
            return;
        }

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

        // Moves forward only while a later page exists. With 3 pages, indexes 0 and 1 can advance,
        // and at index 2 the test 4 <= 3 fails.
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
     * Enables and titles the navigation items by position. On the second of three pages, Previous
     * reads "Page 1" and Next reads "Page 3". The first page disables Previous, the last disables
     * Next, and a single page disables both.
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
     * Returns the fields on the current page whose filter key equals the given key, ignoring case.
     * Fields on other pages are not included.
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

    /**
     * Creates a view for each field of the section, registers it by field key and adds it to the
     * layout. With -1 every view is appended and -1 is returned. Otherwise views are inserted at
     * consecutive indexes from the given one, and the next free index is returned: starting at 5
     * with three views gives 5, 6, 7 and returns 8.
     */
    private int populateSectionFields(Section section, int num_fields_already_added) {
        View view;
        int num_fields_added = num_fields_already_added;

        for (Field field : section.getField()) {
            try {
                switch (field.getFieldType()) {
                    case TEXT_LABEL:
                        view = new TextLabel(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case WEB_LINK:
                        // A web link with a filter key shows the filter field's filtered value as
                        // its link.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey())) { // Filter set
                            Field filter_field = mFields.get(field.getFieldFilterKey());
                            if (filter_field != null && filter_field.getValue() != null) {
                                field.setValue(filter_field.getFilteredValue());
                            }
                        }

                        // A max height of exactly 100 picks WebLink. Any other value picks
                        // WebLinkEmbedded.
                        if (field.getMaxHeight() == 100) { // WebLink
                            view = new WebLink(this, field);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        } else { // WebLinkEmbedded
                            view = new WebLinkEmbedded(this, field);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        }
                        break;

                    case SWITCH_PICKER:
                        view = new SwitchPicker(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case REQUIRED_ACKNOWLEDGMENT:
                        view = new RequiredAcknowledgment(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SINGLE_LINE_ENTRY_ALPHA:
                        // An empty text field is filled from its remembered value when it is a
                        // memory field with no value, otherwise from its default when its value is
                        // null or empty.
                        String textVal = field.getValue() != null ? (String) field.getValue() : "";
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                        } else if ((field.getValue() == null || textVal.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new SingleLineEntryAlpha(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case BARCODE_READER:
                        // Barcode fields look up their remembered value under their own key, not
                        // under a parent key.
                        textVal = field.getValue() != null ? (String) field.getValue() : "";

                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if ((field.getValue() == null || textVal.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new BarCodeReader(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case NFC_READER:
                        textVal = field.getValue() != null ? (String) field.getValue() : "";

                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        } else if ((field.getValue() == null || textVal.length() == 0) && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new NFCReader(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SINGLE_LINE_ENTRY_NUMERIC:
                        // Numeric defaults apply only when the value is null.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                        } else if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new SingleLineEntryNumeric(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case TIMER:
                        // The timer view also receives its section.
                        view = new Timer(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case MULTI_LINE_ENTRY:
                        if (field.getValue() == null && field.getDefaultValue() != null) {
                            field.setValue(field.getDefaultValue());
                        }
                        view = new MultiLineEntry(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case LIST_PICKER:
                    case GLOBAL_LIST_PICKER:
                    case LOOKUP_LIST_PICKER:
                        // A failure reading a remembered list selection is logged, and the field
                        // is rendered without it.
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            try {
                                field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), field));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("FormActivity", String.format("populateSectionFields - memory field error: %s", e.getMessage()));
                            }
                        }
                        // Inline pickers show their options on the form. Others open a separate
                        // list.
                        if (field.getDisplayInline()) {

                            ListPickerInline list_picker;

                            if (!Utilities.stringIsBlank(field.getFieldFilterKey())) { // Filter set
                                // The filter field is looked up by its exact key, then by the
                                // lowercased key.
                                Field filter_field = mFields.get(field.getFieldFilterKey());
                                if (filter_field == null) {
                                    filter_field = mFields.get(field.getFieldFilterKey().toLowerCase());
                                }
                                if (filter_field != null) {
                                    list_picker = new ListPickerInline(this, field, filter_field.getFilteredValue());
                                } else {
                                    // A missing filter field is logged, and the list is shown
                                    // unfiltered.
                                    Utilities.logError("FormActivity", String.format("populateSectionFields - (Inline)Filtered Field not Found : %s", field.getFieldFilterKey()), false);
                                    list_picker = new ListPickerInline(this, field, null);
                                }
                            } else {
                                list_picker = new ListPickerInline(this, field, null);
                            }

                            view = list_picker;
                            mFormFieldViews.put(field.getFieldKey(), view);

                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        } else {
                            ListPicker list_picker;
                            if (!Utilities.stringIsBlank(field.getFieldFilterKey())) { // Filter set
                                Field filter_field = mFields.get(field.getFieldFilterKey());
                                if (filter_field == null) {
                                    filter_field = mFields.get(field.getFieldFilterKey().toLowerCase());
                                }
                                if (filter_field != null) {
                                    list_picker = new ListPicker(this, field, filter_field.getFilteredValue(), null);
                                } else {
                                    Utilities.logError("FormActivity", String.format("populateSectionFields - Filtered Field not Found : %s", field.getFieldFilterKey()), false);
                                    list_picker = new ListPicker(this, field, null, null);
                                }
                            } else {
                                list_picker = new ListPicker(this, field, null, null);
                            }

                            view = list_picker;
                            mFormFieldViews.put(field.getFieldKey(), view);

                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        }
                        break;
                    case DATE_PICKER:
                        view = new DatePicker(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case MULTI_PHOTO_PICKER:
                        view = new PhotoMultiPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case PHOTO_PICKER:
                        // Photo pickers flagged to show a large image inline use the static photo
                        // view.
                        if (field.getShowLargeImageInline()) {
                            view = new PhotoStatic(this, field, null);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        } else {
                            view = new PhotoSinglePicker(this, field, null);
                            mFormFieldViews.put(field.getFieldKey(), view);
                            if (num_fields_already_added == -1) {
                                mFormLayout.addView(view);
                            } else {
                                mFormLayout.addView(view, num_fields_added++);
                            }
                        }
                        break;

                    case INLINE_PHOTO:
                        view = new PhotoStatic(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case LOCATION_PICKER:
                        view = new LocationPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case AUDIO_PICKER:
                        view = new AudioPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SUB_FORM_PICKER:
                        view = new SubFormPicker(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case DOCUMENT_VIEWER:
                        view = new DocumentViewer(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case SIGNATURE_CAPTURE:
                        view = new SignaturePicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case RATING_SELECTOR:
                        view = new RatingField(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case THREE_STATE:
                        view = new ThreeStateField(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case COMPUTED_LABEL:
                        view = new ComputedLabel(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case FORMATTED_INPUT:
                        if (field.getIsMemoryField() && field.getValue() == null) {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                        } else if (Utilities.stringIsBlank(field.getValue()) && !Utilities.stringIsBlank(field.getDefaultValue())) {
                            field.setValue(field.getDefaultValue());
                        }

                        view = new FormattedInput(this, field);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    case VIDEO_PICKER:
                        view = new VideoPicker(this, field, null);
                        mFormFieldViews.put(field.getFieldKey(), view);
                        if (num_fields_already_added == -1) {
                            mFormLayout.addView(view);
                        } else {
                            mFormLayout.addView(view, num_fields_added++);
                        }
                        break;

                    // Variables have no view. They live only in the model and the rule engine.
                    case VARIABLE:
                        // Deliberate Pass
                        break;

                    default:
                        // Unknown types are logged and get no view, so the post-processing below
                        // finds nothing to set up.
                        Utilities.logInfo("FormActivity", String.format("renderForm invalid fieldType: %s", field.getFieldType()));
                        break;
                }

                // Every rendered view takes its enabled state from the field, is hidden when the
                // field or its section is hidden, and gets task buttons when the visible field
                // shows action buttons.
                if (!field.getFieldType().equals(FieldType.VARIABLE)) {
                    // All field view types have to set enabled and visibility by the field and parent section - It might start disabled, and hidden if within hidden section.
                    view = mFormFieldViews.get(field.getFieldKey());
                    if (view != null) {
                        ((FieldRuleListener) view).setEnabled(field.getEnabled());
                        if (field.getHidden() || section.isHidden()) {
                            view.setVisibility(View.GONE);
                        }
                        if (!field.getHidden() && field.isShowActionButtons()) {
                            FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, field, this);
                        }
                    }
                     // This form has Summary Triggers
                    if(field.getSummaryTrigger() != null) {
                        // Any field with a summary trigger makes the popup show the Summary item.
                        mFormHasSummaryTriggers = true;
                    }
                }
            } catch (Exception e) {
                // Errors are caught per field, so one failing field does not stop the rest of the
                // section from rendering.
                Utilities.logException(e);
                String error = field != null ? field.getFieldKey() : " null field";
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
                Utilities.logError("FormActivity", String.format("populateSectionFields *** ERROR *** Error Adding field to Form, field key: '%s', Error: %s", error , e.getMessage()));
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
            }
        }

        return num_fields_added;
    }

    /**
     * Adds a section header view and then its fields. A section without a key but with a header
     * gets a key from the header, for example "Site Info" becomes "site_info", so rules and the
     * index can reach it.
     */
    private void populateSection(Section section) {
        FormSection secView = new FormSection(this, section);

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
        // Raised for the whole render. Navigation and the comments button ignore taps until it is
        // cleared at the end.
        mRenderingForm = true;

        // Disable calcs, rules and triggers
        mEnableCalcs = false;
        // Rules and triggers stay off while views are built, so the values they report do not
        // start script runs against a half-built page.
        mEnableRules = false;
        mEnableTriggers = false;

        if(GlobalState.getInstance().currentForm != null) {
            // Get the form's metadata form name or table name
            String formName = GlobalState.getInstance().currentForm.getFormName();

            // Only the text before the first "~" is shown. For example "Inspection~v2" is shown as
            // "Inspection".
            if(formName.contains("~")) {
                formName = formName.split("~")[0];
            }
            // Update the toolbar with the form name
            if(getSupportActionBar() != null) {
                if(GlobalState.getInstance().isKioskMode()) {
                    // In kiosk mode the title also names the exit-kiosk action.
                    getSupportActionBar().setTitle(String.format("%s (%s)", getString(R.string.exit_kiosk),  formName));
                }
                else {
                    getSupportActionBar().setTitle(formName);
                }
            }

            // Map of all views of the page, keyed by section and field keys
            mFormFieldViews = new LinkedHashMap<>();

            // All views of the previous page are removed before the new page is built into a fresh
            // view map.
            mFormLayout.removeAllViews();

            // Define page count
            mPageCount = GlobalState.getInstance().currentForm.getPage().size();
            // Set navigation button state
            this.setPageNavButtonState();

            // Fetch the form page to render
            Page page = null;

            // An out-of-range index, for example after the form changed, falls back to the first
            // page.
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

            // Everything below needs a page. Otherwise an alert explains that the page could not
            // be found.
            if(page != null) {
                // Iterate all sections and add to the form layout
                for (Section section : page.getSection()) {
                    this.populateSection(section);
                }

                // Re-enable calcs, rules and triggers
                mEnableCalcs  = true;
                // Re-enabled only after every view exists, so the script passes below can reach
                // all field views.
                mEnableRules = true;
                mEnableTriggers = true;

                // Instantiate rule utility
                Form form = GlobalState.getInstance().currentForm;

                // Create referenced filter fields map to avoid null pointer
                if(mReferencedFilterFields == null) {
                    // Created once, because RuleUtilities is handed the same map on every render.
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

                // When a lookup ran, performLookups has already run calculations, rules, triggers
                // and form rules, so the block below is skipped to avoid running them twice.
                boolean remoteLookupsPerformed = performLookups(null);

                // Form rules run before and after the calculation and rule passes, so they see
                // values those passes produced.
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
                    // The restored scroll position applies once, after recreation. It is then
                    // reset so later renders start at the top.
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

                if(!this.isFinishing() && !this.isDestroyed()) {
                    alertDialog.show();
                }
            }

        }

        // Cleared even when the form or page was missing.
        mRenderingForm = false;
    }

    /**
     * Wraps the shared permission check with the application context.
     */
    private boolean permissionLocation() {
        return Utilities.permissionLocation(getApplicationContext());
    }

    /**
     * Turns a submit exception into an error type. A 401 on a direct-post account becomes
     * DIRECT_POST. Otherwise 301, 401, 403 and 429 map to protocol, authentication, session and
     * quota errors. Any other code becomes MEDIA for media uploads or FORM_DATA otherwise. The
     * server's message goes into exceptionMsg.
     */
    private void processGateKeepException(GatekeeperException ex, String exceptionMsgParam, boolean isMedia) {
        String postError;

        int errorCode = ex.getStatusCode();

        // Stored for the failure dialog, which shows it only to direct-post accounts.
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

    @Override
    public void onBackPressed() {
        // In kiosk mode, Back asks for the password instead of leaving. The superclass is never
        // called, so Back does nothing outside kiosk mode.
        if(GlobalState.getInstance().isKioskMode()) {
            checkPasswordDialog();
        }
        // Otherwise the back press is ignored
    }

    /**
     * Asks for the kiosk exit password in a dialog that cannot be cancelled by tapping outside. A
     * match with the logged-in password turns kiosk mode off, clears the kiosk form id and closes
     * this screen. A mismatch offers Retry, which opens this dialog again.
     */
    private void checkPasswordDialog() {
        // Show alert dialog input to get kiosk password
        // Set the inflated layout view object to the AlertDialog builder.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_kiosk_login, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);

        final EditText pwdEntered = view.findViewById(R.id.kioskPassword);

        // Make it show the alert dialog on the screen.
        alertDialog.setCancelable(false).setTitle(R.string.exiting_kiosk_mode)
                .setMessage(R.string.kiosk_mode_exit_pwd)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Compare password
                    String kioskAttempt = pwdEntered.getText().toString();

                    // Blank input is always rejected, even if the stored password is blank.
                    if(!Utilities.stringIsBlank(kioskAttempt) && kioskAttempt.equals(GlobalState.getInstance().getCurrentPassword())) {
                        // Close the form if the password is correct
                        GlobalState.getInstance().setKioskMode(false);
                        GlobalState.getInstance().setKioskFormId(0);

                        Utilities.hideKeyBoard(this, pwdEntered);
                        // Finishes without submitting. onPause, which runs next, decides whether
                        // the instance is saved.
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
                                (retryDialog, retryWhich) -> checkPasswordDialog());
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

    /**
     * Up leaves the form, or asks for the kiosk password in kiosk mode. Exit goes to the anonymous
     * dispatch flow. Clear asks for confirmation and restarts the kiosk form.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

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
                // Confirmed clearing throws away this kiosk instance and starts a new one.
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
     * Starts a submit. With blocking validation errors it offers the error list. An offline
     * preview cannot end. Otherwise it stamps the end time and asks either for a task status
     * through FormSubmitDialog or for a plain confirmation, both of which end in processSubmit.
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

        // When the form allows submissions with errors, validation errors do not block submitting.
        boolean allowSubmissionsWithErrors = GlobalState.getInstance().currentForm.getAllowFormSubmissionsWithErrors();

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

                // The end time is stamped before the user confirms, so it is set even if they
                // cancel.
                currentForm.setEndFormTimeStamp(
                        OffsetDateTime.now().toString());

                boolean isFormStatusEnabled = GlobalState.getInstance().isFormStatusEnabled();
                boolean isTasksEnabled = GlobalState.getInstance().isTasksEnabled();

                boolean formTasksHaveStatuses = TasksUtils.currentFormHasStatuses(this);
                // Exactly one status override means no choice is needed. That status is applied
                // after the plain confirmation instead.
                boolean isExpecting1Status = currentForm.getFormStatusOverrides() != null && currentForm.getFormStatusOverrides().size() == 1;

                // The status picker appears only when statuses or tasks are enabled, the form's
                // tasks have statuses, the form is not a preview and more than one status is
                // possible.
                if((isFormStatusEnabled || isTasksEnabled) && formTasksHaveStatuses && !currentForm.isPreview() && !isExpecting1Status) {
                    List<Task> taskList = currentForm.getTasks();
                    int taskListSize = 0;

                    if (!Utilities.stringOrListIsEmpty(taskList)) {
                        taskListSize = taskList.size();
                    }

                    // The dialog is told how many tasks the form has.
                    FormSubmitDialog formSubmitDialog = new FormSubmitDialog(taskListSize);

                    formSubmitDialog.show(getSupportFragmentManager(), "FormSubmitDialog");
                    // The chosen status arrives as a fragment result under
                    // "taskStatusSelectResult". Submission goes ahead even if no status came back.
                    getSupportFragmentManager().setFragmentResultListener("taskStatusSelectResult", this,
                            (requestKey, result) -> {
                                TaskStatus taskStatus = result.getParcelable("taskStatusSelectResult");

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
                        // With one expected status, the first applicable status is applied before
                        // submitting.
                        if (isExpecting1Status) {
                            List<TaskStatus> formStatuses = FormUtils.getApplicableFormStatuses(currentForm, this);

                            if (formStatuses != null && !formStatuses.isEmpty()) {
                                TaskStatus formStatus = formStatuses.get(0);

                                if (formStatus != null && !Utilities.stringIsBlank(formStatus.getName())) {
                                    GlobalState.getInstance().currentForm.setFormStatus(formStatus.getName());
                                }
                            }
                        }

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

    /**
     * Runs WorkflowUtility.checkForWorkflowInfo for the given form in the background. The result
     * is null when that call threw. Callers subclass it to use the result in onPostExecute.
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {
        private static final String TAG = "WorkflowTask";

        @Override
        protected WorkflowWrapper doInBackground(Object... params) {
            WorkflowWrapper result = null;

            try {
                result = WorkflowUtility.checkForWorkflowInfo((Form) params[0]);
            } catch (Exception e) {
                Utilities.logError(TAG, e.getMessage());
            }

            return result;
        }

    }

    /**
     * Decides how a confirmed submit is delivered. Offline, and online without a network, the form
     * is saved locally as IN_PROGRESS, SYNC or PREVIEWED after a dialog. Online with a network, a
     * workflow form goes through workflow recipient handling and any other form is saved as SYNC
     * and uploaded at once.
     */
    private void processSubmit() {

        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError("FormActivity", "GlobalState current form null on submit click. Forcing Logout.");
            forceInvalidSessionLogout();
            return;
        }

        new LibraryUtils(getApplicationContext());

        // Working offline: a workflow not at its final stage cannot be forwarded, so the form
        // stays in progress. A preview is ended and closed.
        if (GlobalState.getInstance().isWorkOffline()) {
            // allowOfflineWorkflow is true only on the last stage, where no forwarding is needed.
            if (GlobalState.getInstance().currentForm.getWorkflow() != null && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.working_offline);
                if (GlobalState.getInstance().currentForm.isPreview()) {
                    adb.setMessage(R.string.preview_offline_will_end_it);
                } else {
                    adb.setMessage(R.string.workflow_no_internet_msg);
                }
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (GlobalState.getInstance().currentForm.isPreview()) {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                        GlobalState.getInstance().currentForm = null;
                        finish();
                    } else {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                    }

                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }

            } else if (GlobalState.getInstance().isEmailOnSubmit()) {
                // With email-on-submit, OK keeps the form open and in progress, so the PDF email
                // can happen once online. No Email saves it for sync and closes.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.working_offline);
                adb.setMessage(R.string.form_submit_offline_email_msg);
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                });

                adb.setNegativeButton(R.string.no_email, (dialog, which) -> {
                    LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                    GlobalState.getInstance().currentForm = null;
                    finish();
                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }

            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.working_offline);
                if (GlobalState.getInstance().currentForm.isPreview()) {
                    adb.setMessage(R.string.preview_offline_will_end_it);
                } else {
                    adb.setMessage(R.string.form_submit_offline_msg);
                }
                // The form is saved as previewed or queued for sync, through the kiosk variant in
                // kiosk mode, then the screen closes, and kiosk mode shows its completion screen.
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (GlobalState.getInstance().currentForm == null) {
                        Utilities.logError("FormActivity", "GlobalState Invalid in Working Offline form result. Forcing Logout");
                        forceInvalidSessionLogout();
                    } else {
                        if (GlobalState.getInstance().currentForm.isPreview()) {
                            if (GlobalState.getInstance().isKioskMode()) {
                                LibraryUtils.createFormInstanceKiosk(this, GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                            } else {
                                LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                            }
                        } else {
                            if (GlobalState.getInstance().isKioskMode()) {
                                LibraryUtils.createFormInstanceKiosk(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            } else {
                                LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            }
                        }
                        GlobalState.getInstance().currentForm = null;
                        finish();
                        if (GlobalState.getInstance().isKioskMode()) {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                            startActivity(intent);
                        }
                    }


                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }
            }
        } else {
            // Online mode with no network behaves like offline: workflow forms that need
            // forwarding stay in progress, and others are queued for sync.
            if (!Utilities.isNetworkAvailable()) {
                if (GlobalState.getInstance().currentForm.getWorkflow() != null && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.no_internet_connection);
                    adb.setMessage(R.string.form_submit_offline_multi_stage_msg);
                    adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                    });

                    if (!isFinishing() && !isDestroyed()) {
                        adb.show();
                    }

                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.no_internet_connection);
                    adb.setMessage(R.string.form_submit_no_network_msg);
                    adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (GlobalState.getInstance().isKioskMode()) {
                            LibraryUtils.createFormInstanceKiosk(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                        } else {
                            LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                        }
                        GlobalState.getInstance().currentForm = null;
                        finish();
                        if (GlobalState.getInstance().isKioskMode()) {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                            startActivity(intent);
                        }
                    });


                    if (!isFinishing() && !isDestroyed()) {
                        adb.show();
                    }

                }

            } else {
                // Online with a workflow: the workflow info is fetched in the background before
                // deciding whether recipients must be chosen.
                if (GlobalState.getInstance().currentForm.getWorkflow() != null) {
                    // checkForWorkflowInfo runs in the background and its result arrives in
                    // onPostExecute. The result is null when that call threw.
                    new WorkflowTask() {
                        // Runs on the main thread. A wrapper that uses a field for the user name,
                        // or one that lists recipients, opens the recipient dialog. Otherwise a
                        // stage is recorded for the current user with no forward target, and the
                        // form is saved for sync and uploaded.
                        @Override
                        protected void onPostExecute(WorkflowWrapper workflowWrapper) {
                            super.onPostExecute(workflowWrapper);
                            try {
                                ArrayList<Stage> stages = GlobalState.getInstance().currentForm.getWorkflow().getStages();

                                if (workflowWrapper != null && workflowWrapper.isUseFieldForUsername()) {
                                    promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, workflowWrapper.getRecipients(), GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                } else if (stages == null || stages.size() == 0) {
                                    if (workflowWrapper != null && workflowWrapper.getRecipients() != null && workflowWrapper.getRecipients().size() != 0) {
                                        promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, workflowWrapper.getRecipients(), GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                    } else { // 1st stage of current workflow, no recipients  set submitter and current timestamp
                                        // The new stage records the stage name, an empty comment,
                                        // the current time, the user name, id and full name, or a
                                        // not-provided label, with forward id 0 and no email.
                                        Stage stage = new Stage(
                                                GlobalState.getInstance().currentForm.getWorkflow().getStage(),
                                                "",
                                                OffsetDateTime.now().toString(),
                                                GlobalState.getInstance().getCurrentUserName(),
                                                GlobalState.getInstance().getCurrentUserId(),
                                                Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? getString(R.string.not_provided) : GlobalState.getInstance().getFullName(),
                                                0,
                                                "");
                                        // A workflow without stages gets a new list holding just
                                        // this stage.
                                        if (stages == null) {
                                            stages = new ArrayList<>();
                                        }
                                        stages.add(stage);
                                        GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);

                                        // The local copy is saved as SYNC before the upload
                                        // starts.
                                        LibraryUtils.saveFormInstanceToLocalDb(FormActivity.this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                        new SubmitFormResultTask(FormActivity.this, progressDialog, true).execute(GlobalState.getInstance().currentForm);

                                    }
                                } else { // stages exist
                                    // With existing stages, any returned wrapper opens the
                                    // recipient dialog, even without recipients.
                                    if (workflowWrapper != null) {
                                        promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, workflowWrapper.getRecipients(), GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                    } else { // no workflow info, set submitter and current timestamp
                                        Stage stage = new Stage(
                                                GlobalState.getInstance().currentForm.getWorkflow().getStage(),
                                                "",
                                                OffsetDateTime.now().toString(),
                                                GlobalState.getInstance().getCurrentUserName(),
                                                GlobalState.getInstance().getCurrentUserId(),
                                                Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? getString(R.string.not_provided) : GlobalState.getInstance().getFullName(),
                                                0,
                                                "");
                                        stages.add(stage);
                                        GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);

                                        LibraryUtils.saveFormInstanceToLocalDb(FormActivity.this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                        new SubmitFormResultTask(FormActivity.this, progressDialog, true).execute(GlobalState.getInstance().currentForm);

                                    }
                                }
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("FormActivity", String.format("processSubmit() : Error prompting the user for workflow information: %s", e.getMessage()));
                            }
                        }
                    }.execute(GlobalState.getInstance().currentForm);
                } else {  // no workflow
                    // Without a workflow the form is saved for sync and uploaded directly. The
                    // task is created with the app-review flag set.
                    try {
                        LibraryUtils.saveFormInstanceToLocalDb(this, GlobalState.getInstance().currentForm, FormStatus.SYNC);
                        new SubmitFormResultTask(this, progressDialog, true).execute(GlobalState.getInstance().currentForm);
                    } catch (Exception e) {
                        Utilities.logError("FormActivity", String.format("onOptionsItemSelected() Submitting %s", e.getMessage()));
                    }
                }
            }
        }


    }

    /**
     * Fetches the workflow info again in the background and builds the recipient dialog from that
     * fresh result. The recipients and stages passed in are used by the dialog as well.
     */
    private void promptUserForWorkflowInfo(final Context context, final Form form, final ArrayList<WorkflowInfo> workflowRecipients, final ArrayList<Stage> workflowStages) {
        // The workflow info is fetched again here, in the background, and the dialog is built
        // from it in onPostExecute.
        new WorkflowTask() {
            @Override
            protected void onPostExecute(WorkflowWrapper workflowWrapper) {
                super.onPostExecute(workflowWrapper);
                promptUserForWorkflowInfo(context, form, workflowRecipients, workflowStages, workflowWrapper);
            }
        }.execute(GlobalState.getInstance().currentForm);
    }

    /**
     * Builds and shows the forwarding dialog from the fetched workflowWrapper. A null
     * workflowWrapper throws on the next line and is caught below, so no dialog appears.
     */
    private void promptUserForWorkflowInfo(final Context context, final Form form, final ArrayList<WorkflowInfo> workflowRecipients, final ArrayList<Stage> workflowStages, WorkflowWrapper workflowWrapper) {
        try {
            // The field named by the wrapper holds the forward email when the user name comes from
            // a field.
            boolean useFieldForUsername = workflowWrapper.isUseFieldForUsername();
            Field workflowField = mFields.get(workflowWrapper.getFieldKey());

            final AppCompatDialog appCompatDialog = new AppCompatDialog(context);
            appCompatDialog.setContentView(R.layout.dialog_workflow_picker);
            appCompatDialog.setTitle(R.string.workflow);
            // The dialog cannot be dismissed except through Forward or a confirmed Cancel.
            appCompatDialog.setCancelable(false);

            TextView workflowAddnlInfo = appCompatDialog.findViewById(R.id.workflowAddnlInfo);
            workflowAddnlInfo.setText(String.format("%s - %s", getResources().getString(R.string.additional_info_needed), form.getWorkflow().getStage()));
            TextView workflowEmails = appCompatDialog.findViewById(R.id.workflowEmails);
            EditText workflowComments = appCompatDialog.findViewById(R.id.comments);
            SearchView searchView = appCompatDialog.findViewById(R.id.search_view);

            workflowComments.setHint(R.string.add_comments_here);
            ListView emailList = appCompatDialog.findViewById(R.id.emaillist);
            emailList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            final Button forwardButton = appCompatDialog.findViewById(R.id.dialogButtonOK);
            final Button cancelButton = appCompatDialog.findViewById(R.id.dialogButtonCancel);
            final Button priorButton = appCompatDialog.findViewById(R.id.dialogButtonPrior);

            // Prior comments exist only when there are recorded stages.
            if (workflowStages == null || workflowStages.size() == 0) {
                priorButton.setVisibility(View.GONE);
            }
            priorButton.setOnClickListener(v -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setAdapter(new WorkflowCommentsAdapter(context, R.layout.dialog_workflow_prior_comments, workflowStages), null);
                adb.setTitle(R.string.prior_form_comments);
                adb.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }
                });

                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }
            });

            // Cancel asks for confirmation, then closes both dialogs without submitting.
            cancelButton.setOnClickListener(v -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle(R.string.cancelling_submit);
                adb.setMessage(R.string.cancelling_submit_msg);
                adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                        appCompatDialog.dismiss();
                    }
                });
                if (!isFinishing() && !isDestroyed()) {
                    adb.show();
                }
            });

            // Forward updates the stage whose name matches the workflow's current stage, trimmed,
            // or appends a new one. It then sets the forward target from the workflow field or the
            // selected recipient, waits for a local save, starts the upload and closes the dialog.
            forwardButton.setOnClickListener(v -> {

                Workflow workflow1 = form.getWorkflow();
                ArrayList<Stage> stages = null;
                Stage oldStage = null;
                if (workflow1 != null) {
                    stages = workflow1.getStages();

                    if (stages != null) {
                        for (Stage s : workflow1.getStages()) {
                            if (s.getName().trim().equals(workflow1.getStage().trim())) {
                                oldStage = s;
                                break;
                            }
                        }
                    } else {
                        stages = new ArrayList<>();
                        workflow1.setStages(stages);
                    }
                }

                WorkflowInfo selectedWorkflowInfo = null;

                // mWorkflowPosition is -1 when nothing is selected, which leaves the recipient
                // null and forwards to id 0 with no email.
                if (mWorkflowPosition >= 0 && mWorkflowPosition <= workflowRecipients.size()) {
                    selectedWorkflowInfo = workflowRecipients.get(mWorkflowPosition);
                }

                // A new stage records the comment, time, user name, id and full name, and the
                // selected recipient.
                if (oldStage == null) {
                    Stage newStage = new Stage(workflow1.getStage(), workflowComments.getText().toString(),
                            OffsetDateTime.now().toString(),
                            GlobalState.getInstance().getCurrentUserName(),
                            GlobalState.getInstance().getCurrentUserId(),
                            Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? getString(R.string.not_provided) : GlobalState.getInstance().getFullName(),
                            selectedWorkflowInfo == null ? 0 : selectedWorkflowInfo.getUserId(),
                            selectedWorkflowInfo == null ? "" : selectedWorkflowInfo.getEmail());
                    stages.add(newStage);

                } else {

                    // An existing stage for this name is overwritten with the new comment, time,
                    // user and forward target. Its full name is set to an empty string.
                    oldStage.setComment(workflowComments.getText().toString());
                    oldStage.setCreationTimeStamp(OffsetDateTime.now().toString());
                    oldStage.setUserName(GlobalState.getInstance().getCurrentUserName());
                    oldStage.setUserId(GlobalState.getInstance().getCurrentUserId());
                    oldStage.setFullName("");
                    oldStage.setForwardTo(selectedWorkflowInfo == null ? 0 : selectedWorkflowInfo.getUserId());
                    oldStage.setForwardToEmail(selectedWorkflowInfo == null ? "" : selectedWorkflowInfo.getEmail());
                }

                // When the user name comes from a field, that field's filtered value becomes the
                // forward email.
                if (useFieldForUsername && workflowField != null) {
                    workflow1.setForwardToEmail(workflowField.getFilteredValue());
                } else {
                    workflow1.setForwardTo(selectedWorkflowInfo == null ? 0 : selectedWorkflowInfo.getUserId());
                    workflow1.setForwardToEmail(selectedWorkflowInfo == null ? "" : selectedWorkflowInfo.getEmail());
                }

                try {
                    // get() waits for the local save to finish before the upload task starts.
                    new SaveFormInstanceTask(getApplicationContext()).execute().get();
                    new SubmitFormResultTask(FormActivity.this, progressDialog, false).execute(form);
                } catch (Exception e) {
                    Utilities.logError("FormActivity", String.format("forwardButton.setOnClickListener(), Submitting %s", e.getMessage()));
                }

                if (!isFinishing() && !isDestroyed()) {
                    appCompatDialog.dismiss();
                }
            });

            // A workflow that takes its email from a field that is still empty cannot be
            // forwarded. The missing field is remembered for the alert's scroll-to action, and the
            // dialog is not shown.
            if (useFieldForUsername && workflowField != null && Utilities.stringOrListIsEmpty(workflowField.getValue())) {
                missingField = workflowField;
                AlertDialog.Builder ad = missingWorkflowFieldKey();
                ad.setCancelable(false);
                if (!isFinishing() && !isDestroyed()) {
                    ad.show();
                    return;
                }
            }

            // The wrapper named a field that this form does not have.
            if (useFieldForUsername && workflowField == null) {
                AlertDialog.Builder ad = failedWorkflowFieldKey();
                ad.setCancelable(false);
                if (!isFinishing() && !isDestroyed()) {
                    ad.show();
                    return;
                }
            }

            // With no recipients, or an email taken from a field, the list and search are hidden
            // and Forward is enabled at once.
            if (workflowRecipients == null || workflowRecipients.size() == 0 || useFieldForUsername) {
                workflowEmails.setVisibility(View.GONE);
                emailList.setVisibility(View.GONE);
                forwardButton.setEnabled(true);
                mWorkflowPosition = -1;
                searchView.setVisibility(View.GONE);
            } else if (workflowRecipients.size() == 1) {
                WorkflowInfo workflowInfo = workflowRecipients.get(0);
                String emailString = String.format("<b>%s:</b><br/>%s%s",
                        getString(R.string.this_form_will_be_forwarded_to),
                        !Utilities.stringIsBlank(workflowInfo.getFullName()) ? String.format("%s - ", workflowInfo.getFullName()) : "",
                        workflowInfo.getEmail());
                workflowEmails.setText(Html.fromHtml(emailString));
                emailList.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                mWorkflowPosition = 0;

            } else {
                // With several recipients, Forward stays disabled until one is tapped.
                workflowEmails.setTypeface(null, Typeface.BOLD);
                forwardButton.setEnabled(false);

                ArrayList<String> emails = new ArrayList<>();
                for (WorkflowInfo workflowInfo : workflowRecipients) {
                    String emailString = String.format("%s %s",
                            Utilities.stringIsBlank(workflowInfo.getFullName()) ? "" : String.format("%s -", workflowInfo.getFullName()),
                            workflowInfo.getEmail());
                    emails.add(emailString);
                }

                final WorkflowAdapter workflowAdapter = new WorkflowAdapter(context, android.R.layout.simple_list_item_1, emails);
                emailList.setAdapter(workflowAdapter);
                // Marks the tapped row. When the list is filtered, its position is mapped back to
                // the full list by matching the row text. For example, the only row left by a
                // search that was fourth originally gives position 3.
                emailList.setOnItemClickListener((parent, view, position, id) -> {

                    forwardButton.setEnabled(true);

                    // clear the selector View background color from non-checked items
                    for (int index = 0; index < emailList.getAdapter().getCount(); index++) {
                        View item = emailList.getChildAt(index);
                        if (item != null) {
                            item.setBackgroundColor(Color.WHITE);
                        }
                    }

                    WorkflowAdapter adapter = (WorkflowAdapter) emailList.getAdapter();
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                    if (adapter.getOriginalValues() == null) {
                        mWorkflowPosition = position;
                    } else {
                        mWorkflowPosition = adapter.getOriginalValues().indexOf(parent.getItemAtPosition(position));
                    }
                    adapter.setMainSelectedPosition(mWorkflowPosition);

                    Toast.makeText(context, String.format("%s: %s", getString(R.string.when_submitted_form_submitted_to), parent.getItemAtPosition(position).toString()), Toast.LENGTH_LONG).show();
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing a search clears the current selection and disables Forward until
                        // a row is picked again.
                        if (newText != null && !newText.trim().isEmpty()) {
                            workflowAdapter.setSelectedPosition(-1L);
                            workflowAdapter.setMainSelectedPosition(-1L);
                            forwardButton.setEnabled(false);
                        }
                        workflowAdapter.getFilter().filter(newText);
                        return true;
                    }
                });

            }

            if (!isFinishing() && !isDestroyed()) {
                appCompatDialog.show();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", String.format("promptUserForWorkflowInfo() : Error prompting the user for workflow information: %s", e.getMessage()));
        }
    }


    /**
     * Turns each search field's value into trimmed text for a lookup query. Strings, integers and
     * doubles become their text. A DataSource or a list uses its first item's value. A missing
     * field, or an error, adds an empty string. A null value or an empty list adds nothing, so the
     * result can be shorter than the key list.
     */
    private ArrayList<String> getSearchData(final ArrayList<String> searchFields) {
        ArrayList<String> returnData = new ArrayList<>();

        for (String searchField : searchFields) {
            try {
                Field thisField = mFields.get(searchField);

                if (thisField != null) {
                    Object thisObject = thisField.getValue();
                    if (thisObject != null) {
                        if (thisObject instanceof DataSource) {
                            DataSource dataSource = (DataSource) thisObject;
                            thisObject = dataSource.getValue();
                        }

                        if (thisObject instanceof String) {
                            String temp = (String) thisObject;
                            returnData.add(temp.trim());
                        } else if (thisObject instanceof Integer) {
                            int temp = (Integer) thisObject;
                            returnData.add(("" + temp).trim());
                        } else if (thisObject instanceof Double) {
                            double temp = (Double) thisObject;
                            returnData.add(("" + temp).trim());
                        } else if (thisObject instanceof ArrayList) {
                            if (((ArrayList) thisObject).size() > 0) {
                                Object tmp = ((ArrayList) thisObject).get(0);
                                if (tmp instanceof DataSource) {
                                    DataSource dataSource = (DataSource) tmp;
                                    if (dataSource.getValue() != null) {
                                        returnData.add(dataSource.getValue().trim());
                                    }
                                } else {
                                    returnData.add(((String) tmp).trim());
                                }
                            }
                        }
                    }
                } else {
                    returnData.add("");
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", String.format("getSearchData() : Search/Lookup data error for %s not found. %s", searchField, e.getMessage()));
                returnData.add("");
            }
        }
        return returnData;
    }

    /**
     * Rebuilds the calc maps and the rule script, forced, when any field of the section has a rule
     * or a formula, or when the section's parent key appears in the rule or calculation maps.
     * Returns whether it rebuilt.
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


    /**
     * Clears the display fields of a lookup in one repeating copy.
     */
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

    /**
     * Clears the display fields of a lookup on the main form.
     */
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
     * Sends a lookup to the remote or the local path. Remote lookups need a network. Without one,
     * the user is told the lookup is unavailable offline, and nothing changes.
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

                if(!isFinishing()){
                    alertDialog.show();
                }
            }
        } else {
            executeNormalLookup(lookupField, onlyProcessEmpty);
        }
    }

    /**
     * Starts a remote lookup only when at least one key field's filtered value differs from the
     * value last sent, which is then recorded on the field and the mapping. For example, a key
     * still "A100" after an earlier lookup with "A100" causes no request.
     */
    private void executeRemoteLookup (LookupField lookupField, boolean onlyProcessEmpty){
        boolean lookupHasData = false;
        if (lookupField.getRemoteFieldMappings() != null){
            // go through the values of RemoteFieldData objects and update these values to match the form values of the selected PK fields
            for (LookupRemoteFieldData lookupFieldData : lookupField.getRemoteFieldMappings()){
                Field pkField = mFields.get(lookupFieldData.getFieldKey());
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
                int formId = currentForm.getFormId();

                // execute asynchronous task to an api svc to get the data
                RemoteLookupTask remoteLookupTask = new RemoteLookupTask(lookupField, this, formId, onlyProcessEmpty, null);
                // The result comes back later through onRemoteLookupComplete. Remote lookups do
                // not set lookupsExecuted.
                remoteLookupTask.execute();
            } catch (Exception e){
                Utilities.logException(e);
                Utilities.logRemote("FormActivity", String.format("executeRemoteLookup() : %s", e.getMessage()));
            }
        }
    }

    /**
     * Applies a remote lookup result. Each returned key, plus the appended tag for a repeating
     * copy, names a form field, which gets the value through processLookupResult. A null result,
     * meaning the request failed, changes nothing.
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
                    // A field in a repeating copy is addressed by its base key followed by the
                    // copy's appended tag.
                    fieldKey = String.format("%s%s", returnFieldName, appendedTag);
                }

                Field field = mFields.get(fieldKey);
                if(field != null){        // precaution against a null field object
                    processLookupResult(lookupField, field, fieldKey, resultMap.get(returnFieldName), onlyProcessEmpty);
                }
            }
        }

    }

    /**
     * The repeating-copy version of executeLookup, with the same offline handling.
     */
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
     * Like executeRemoteLookup, but key fields inside the copy are addressed with the copy's
     * appended tag, and the tag travels with the task so results reach the same copy.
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
     * Looks up a row in a local lookup list. The search fields' values are matched against the
     * search columns, and the display columns fill the display fields. Lookups missing either
     * mapping are ignored. When nothing matches, display fields are cleared unless only empty
     * fields are being filled. List pickers filtered by a display field are then reset.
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
            // Any query, even one that finds nothing, counts as an executed lookup, which makes
            // performLookups run the calculation and rule passes afterwards.
            lookupsExecuted = true;
            DBAdapter dbAdapter = new DBAdapter(FormActivity.this);
            // Returns values keyed by display field key.
            HashMap<String, String> lookupResult = dbAdapter.getLookupData(lookupField.getLookupListId(), relatedSearchColumns, relatedDisplayColumns, searchData, relatedDisplayFields);
            if (lookupResult != null && lookupResult.size() > 0) {
                // process field result mappings
                for (String fieldName : relatedDisplayFields) {
                    processLookupResult(lookupField, mFields.get(fieldName), fieldName, lookupResult.get(fieldName), onlyProcessEmpty);
                }
            } else {
                // nothing found in lookup
                if (!onlyProcessEmpty) {
                    // An unmatched search empties the display fields so stale values do not
                    // remain.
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
            Map<String, Field> formListpickerFields = FormUtils.getListTypeFields(mFields);
            // List fields whose filter key names one of the display fields are reset and
            // re-rendered, since their option filter may have changed.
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
     * Writes one lookup value into a field. When only empty fields are being filled, fields with a
     * non-blank filtered value are kept. List types get the value converted to list data. The
     * view, when present, is refreshed and its filter dependents re-filtered. If another lookup
     * uses this field, lookups run again for it, cascading.
     */
    private void processLookupResult(LookupField lookupField, Field field, String fieldKey, String appendedFieldName, boolean onlyProcessEmpty) {
        if(field != null) {
            if (onlyProcessEmpty && !Utilities.stringIsBlank(field.getFilteredValue())) {
                return;
            }
            // Plain fields store the text. List types convert it into their DataSource form.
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
            // Cascading: a value returned by one lookup can be a search key of another lookup.
            if (stackedLookupFieldMapping != null) {
                // found another lookup mapping, re-run stacked mapping
                performLookups(field.getFieldKey());
            }
        }
    }


    /**
     * Clears the display fields of one repeating copy. Fields are addressed by base key plus the
     * copy's tag. Plain fields get an empty string and list types get null, then their views and
     * filter dependents are refreshed.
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
                if (mFormFieldViews.get(updatedField) != null) {
                    FieldRefreshListener refreshField = (FieldRefreshListener) mFormFieldViews.get(updatedField);
                    refreshField.render(f);
                    // process any rules connected to these fields
                    performNonLookupRules(updatedField, f);
                }
            }
        }
    }

    /**
     * Clears display fields on the main form. Plain fields get an empty string and list types get
     * null, and any view on this page is re-rendered and its dependents re-filtered.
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
     * The repeating-copy version of executeNormalLookup. Search keys found in the copy get its
     * appended tag. Display fields are written in the copy unless they belong to another section.
     * The list-picker reset compares filter keys against the tagged display keys.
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
        // Search fields outside this copy, for example in a parent section, keep their plain keys.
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
                    // Display fields are addressed in this copy by default.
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
                // Filter keys of list pickers inside the copy carry the tag, so they are compared
                // in tagged form.
                appendedDisplayFields.add(String.format("%s%s", relatedDisplayField, section.getAppended()));
            }

            // reset connected fields
            Map<String, Field> formListpickerFields = FormUtils.getListTypeFields(mFields);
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
     * Re-filters every field on this page that filters on the given field, using the changed
     * field's filtered value, or null when no field is given. Each such field is expected to have
     * a filter-capable view.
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
     * Returns the first repeatable section that holds one of the search fields, or null.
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
        // Identity comparison skips the lookup that was just processed. The first other lookup
        // using the field is returned.
        Form currentForm = GlobalState.getInstance().currentForm;
        ArrayList<LookupField> lookupFields = currentForm.getLookupMappings();
        if (fieldKey != null && lookupFields != null && lookupFields.size() > 0) {
            for (LookupField lookupField : lookupFields) {
                if (lookupField != currentLookupField && LookupField.isFieldInLookup(lookupField, fieldKey)) { // skip the lookup field just processed
                    return lookupField;
                }
            }
        }
        return null;
    }

    /**
     * Runs lookups in one of two modes. With a key, each valid lookup using that field is
     * triggered and overwrites its targets, or is reset when the key field is empty. Without a
     * key, every valid lookup runs in fill-only-empty mode, in the right repeating copies. If a
     * local lookup ran, calculations, rules, triggers and form rules follow. Returns whether one
     * ran.
     */
    private boolean performLookups(String fieldKey) {
        Form currentForm = GlobalState.getInstance().currentForm;
        if (currentForm == null) {
            forceInvalidSessionLogout();
            return false;
        }

        // Reset per call. Only local lookups that query set it.
        lookupsExecuted = false;
        ArrayList<LookupField> lookupFields = currentForm.getLookupMappings();

        if (fieldKey != null && lookupFields != null && lookupFields.size() > 0) {
            for (LookupField lookupField : lookupFields) {
                // A lookup in conflict with another mapping is skipped.
                if (LookupField.isFieldInLookup(lookupField, fieldKey) && !isInvalidLookup(lookupField, lookupFields, currentForm.getFormId())) {
                    Field field = mFields.get(fieldKey);

                    Section tempSection = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                    // Key fields in a repeatable section act on that copy. An empty value, whether
                    // null or an empty list, resets the copy's lookup.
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
                        // A blank key field on the main form resets the lookup's display fields
                        // instead of querying.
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

                    // The repeating section is found from the remote key mappings for remote
                    // lookups and from the search mappings for local ones.
                    if(lookupField.isRemote() == true) {
                        tempSection = anyRemoteRepeatingSection(lookupField.getRemoteFieldMappings());
                    } else {
                        tempSection = anyRepeatingSection(lookupField.getSearchMappings());
                    }


                    if (tempSection != null && tempSection.isRepeatable()) {
                        // Runs in the section found and then in every copy listed under it,
                        // filling only empty fields.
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

        // After any local lookup, the dependent passes run here, which is why renderForm skips its
        // own passes when this returns true.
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
     * Returns true when the lookup conflicts with another mapping. The conflict alert is shown at
     * most once per activity, but the lookup is refused on every call.
     */
    private boolean isInvalidLookup(LookupField lookupField, List<LookupField> lookupFields, int formId) {
        // check for lookup conflicts - if any are found, then dont let this lookup execute
        Set<StringPair> conflictMap = LookupMappingCommon.ConflictingMappingsExist(lookupField, lookupFields);

        if (!conflictMap.isEmpty()) {
            StringBuilder conflictMapStringListBuilder = new StringBuilder();
            StringBuilder alertMessage = new StringBuilder();

            alertMessage.append(getString(R.string.lookup_mapping_conflicts));

            for (StringPair pair : conflictMap) {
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

            // The pairs are logged and shown only the first time.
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
            results.add(d.getColumnName());
        }

        return results;
    }

   /**
    * Inserts a repeating section copy after the section with the given key. The insert index is
    * that section's child index plus the new section's visual field count plus one, for example 10
    * + 4 + 1 = 15. The model, triggers, field map and views are updated, then scripts are rebuilt
    * and every pass runs again.
    */
   @Override
   public void addSection(String sectionKey, Object newSection)
   {
      // Always true, and passed as the forced flag to buildRuleScripts.
      boolean repopulateDropDowns = true;
      Form currentForm = GlobalState.getInstance().currentForm;

      if (currentForm == null)
      {
         Utilities.logInfo("FormActivity", "addSection - Current Form is null. Calling forceInvalidSessionLogout");
         forceInvalidSessionLogout();
         return;
      }

      Section section = (Section) newSection;

      FormSection sectionView = new FormSection(this, section);
      mFormFieldViews.put(section.getSectionKey(), sectionView);
      // -1 when the given key has no view.
      int index = mFormLayout.indexOfChild(mFormFieldViews.get(sectionKey));

        // The new section view goes after the previous section's header and its visual fields
        ArrayList<Field> fields = section.getVisualFields();
        // One child per visual field plus the section header.
        int childViewsCount = fields.size() + 1;

        int previousIndex = index + childViewsCount;

        // if the section is repeatable and it has more than 6 fields, end of section container will be added. We need to use previousIndex + 1
        if ((section.isRepeatable() && section.getVisualFields().size() > 6) && !section.isParentCopy())
        {
           // An end container follows sections with more than six visual fields. Parent copies are
           // excluded from this adjustment.
           previousIndex++;
        }

       try
       {
          // If previousIndex is correct then we can add the view properly
          mFormLayout.addView(sectionView, previousIndex);
       }
       catch (Exception exception)
       {
          // Something went wrong. We lower the index by 1 to try to correct
          previousIndex--;
          // The first insert failed, so it is retried one position earlier. A second failure is
          // only logged, and the model is still updated.
          try
          {
             // Try again with an adjusted index.
             mFormLayout.addView(sectionView, previousIndex);

          }
          catch (Exception iex)
          {
             // indexes got out of sync, we tried to correct it but it was not successful.
             String msg = String.format("View section index calcs out of sync.");
             // Logs the layout child count and the index tried, for diagnosing the mismatch.
             Utilities.logException(iex, msg);
             Object childCount = mFormLayout != null ? Integer.valueOf(mFormLayout.getChildCount()) : "null";
             Utilities.logError("FormActivity", String.format("addSection: indexes out of sync or null layout. mFormLayout child count: %s; previousIndex: %s; error: %s", childCount, previousIndex, iex.getMessage()));
          }

       }

        // Add the section to our form model
        currentForm.addSectionAfter(sectionKey, section);

        // Register the section's fields that have triggers
        addTriggers(section);

        // New fields are added to the map so lookups, rules and calculations can address them.
        for (Field field : section.getField())
        {
            // Keys come from the section object, so copies must already carry unique keys (see
            // namesUnique).
            mFields.put(field.getFieldKey(), field);
        }

       // Add the section's fields to our form layout view
       previousIndex = populateSectionFields(section, previousIndex + 1);
       // Registered after its fields are inserted.
       mSections.put(section.getSectionKey(), section);

      // if the section is repeatable and it has more than 6 fields, end of section container will be added after the fields
        if (section.isRepeatable() && (section.getField() != null && section.getField().size() > 6))
        {
             // Sections with more than six fields get an end container after their fields,
             // registered as "<sectionKey>_end".
             FormSectionEnd formSectionEnd = new FormSectionEnd(this, section);
             mFormFieldViews.put(String.format("%s_end", section.getSectionKey()), formSectionEnd);
             mFormLayout.addView(formSectionEnd, previousIndex);
        }

       // Rebuilding is needed because formulas and rules may now reference the copy's fields.
       rebuildScripts(section);
       LibraryUtils.scrollToView(mFormScrollView, sectionView);
       Log.i("RULES", "**** ADD SECTION ****");
       // Order: triggers, rules, a forced script rebuild, calculations, cascading lookups and then
       // form rules.
       ruleUtility.performAllTriggers(mEnableTriggers);
       performAllRules(null);
       buildRuleScripts(repopulateDropDowns);
       performCalculations(null);
       performLookups(null);
       performFormRules();
      }

   /**
    * Removes a repeating copy. Its header, field views and end container leave the layout and the
    * view map. Tasks triggered by its fields are dropped. Its triggers, section and fields leave
    * the maps. Scripts are rebuilt, the model section is removed, sibling copies are re-rendered
    * and every pass runs again.
    */
   @Override
   public void removeSection(String sectionKey, Object sectionToDelete)
   {

      Section section = (Section) sectionToDelete;

      View sectionView = mFormFieldViews.get(sectionKey);
      // The header view is removed first, then each field view.
      mFormLayout.removeView(sectionView);

      for (Field field : section.getField())
      {
         View fieldView = mFormFieldViews.get(field.getFieldKey());
         mFormLayout.removeView(fieldView);
      }

      //Remove sections from key value pairs
      mFormFieldViews.remove(sectionKey);

      for (Field field : section.getField())
      {
         mFormFieldViews.remove(field.getFieldKey());

         // Drop the form tasks that are triggered by the removed field.
         Form form = GlobalState.getInstance().currentForm;
         if (form != null)
         {
            List<Task> tasks = form.getTasks();
            if (tasks != null && !tasks.isEmpty()) {
               // Tasks whose trigger field was in this section are removed from the form.
               tasks.removeIf(task -> task.getTriggerFieldKey().equals(field.getFieldKey()));
            }
         }

      }

      if (section.isRepeatable() && (section.getField() != null && section.getField().size() > 6))
      {
         // The end container exists only for repeatable sections with more than six fields.
         View formSectionEnd = mFormFieldViews.get(String.format("%s_end", sectionKey));
         mFormLayout.removeView(formSectionEnd);
         mFormFieldViews.remove(String.format("%s_end", sectionKey));
      }

      removeTriggers(section);

      mSections.remove(sectionKey);
      // Remove the section's fields
      for (Field field : section.getField())
      {
         // Field entries are removed after the views, so later lookups cannot reach them.
         mFields.remove(field.getFieldKey());
      }

      // Scripts are rebuilt so formulas no longer reference the removed fields.
      rebuildScripts(section);

      // Remove the section's data from our form model.
      GlobalState.getInstance().currentForm.removeSection(section);

      // Update all sibling sections' visual fields because the deleted section may
      // have been used in a filter to populate the sibling's data.
      if (section.getParent() != null)
      {
         if (section.getParent().getRepeatingSections() != null)
         {
            for (Section siblingSection : section.getParent().getRepeatingSections())
            {
               FieldRefreshListener refreshListener = (FieldRefreshListener) mFormFieldViews
                       .get(siblingSection.getSectionKey());
               if (refreshListener != null)
               {
                  // Siblings are re-rendered with null, since a removed copy may have fed their
                  // filters.
                  refreshListener.render(null);
               }
            }
         }
      }

       Log.i("RULES", "**** REMOVE SECTION ****");
       // Rules run before the forced rebuild, then calculations, lookups and form rules after it.
       ruleUtility.performAllTriggers(mEnableTriggers);
       performAllRules(null);
       buildRuleScripts(true);
       performCalculations(null);
       performLookups(null);
       performFormRules();
   }

   /**
    * Adds a new copy's triggering fields to the shared trigger list.
    */
   private void addTriggers(Section section)
   {
      for (Field field3 : section.getField())
      {
         if (field3.hasTriggers())
         {
            mTriggers.add(field3);
         }
      }
   }

   /**
    * Removes a deleted copy's triggering fields from the shared trigger list.
    */
   private void removeTriggers(Section section)
   {
      for (Field field3 : section.getField())
      {
         if (field3.hasTriggers())
         {
            mTriggers.remove(field3);
         }
      }
   }

   /**
    * Checks whether cloning the section would clash with existing keys. For each field it forms
    * key_counter, for example "temp" with counter 3 gives "temp_3", and returns false if that key
    * is already in use.
    */
   @SuppressWarnings("ConstantConditions")
   @Override
   public boolean namesUnique(Object section)
   {
      Section sectionToClone = (Section) section;
      if ((sectionToClone != null))
      {
         for (Field field : sectionToClone.getField())
         {
            // Check if cloned name is unique against all fields using a hash map lookup
            if (mFields.containsKey(String.format("%s_%s", field.getFieldKey(),
                                                  sectionToClone.getSectionCounter())))
            {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Alert used when the workflow names an email field that the form does not have. OK only closes
    * it.
    */
   private AlertDialog.Builder failedWorkflowFieldKey()
   {

      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.email_field_not_found_in_form);
      dialog.setMessage(R.string.workflow_email_field_required_msg);

      dialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
      });
      return dialog;
   }

   /**
    * Alert naming the empty workflow email field. OK scrolls to that field if its view is on this
    * page. missingField must be set before this is called.
    */
   private AlertDialog.Builder missingWorkflowFieldKey()
   {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.email_address_empty_in_form);

      // String concat is not ideal for localization of workflow_requires_email_address & workflow_requires_email_address2
      String messageString = getString(R.string.workflow_requires_email_address);
      // The field name is placed in quotes between the two localized halves of the message.
      messageString += " \"" + missingField.getFieldName() + "\" ";
      messageString += getString(R.string.workflow_requires_email_address2);

      dialog.setMessage(messageString);

      dialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
         // scroll the missing field into view
         View fieldView = mFormFieldViews.get(missingField.getFieldKey());
         if (fieldView != null)
         {

            // must delay this because scrollTo will not work unless the form is fully rendered
            mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, fieldView.getTop()), 30);
         }
      });


      return dialog;
   }

   /**
    * Marks every field used as a field filter (sibling or from a different section) as used in a rule.
    * @param selectedForm Form to mark fields in
    */
   private void markFieldFilters(Form selectedForm)
   {
      // Covers every page, not just the one on screen, and every existing repeating copy.
      for (Page page: selectedForm.getPage())
      {
         for (Section section2: page.getSection())
         {
            if (section2.isRepeatable() && section2.getRepeatingSections() != null)
            {
               for (Section section3: section2.getRepeatingSections())
               {
                  if (section3.getField() != null)
                  {
                     for (Field field: section3.getField())
                     {
                        // Variables are skipped, and their filter keys do not mark anything.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE))
                        {
                           Field filterField = mFields.get(field.getFieldFilterKey());
                           if (filterField != null)
                           {
                              filterField.setUsedInRule(true);
                           }
                        }
                     }
                  }
               }
            }
            for (Field field2: section2.getField())
            {
               if (!Utilities.stringIsBlank(field2.getFieldFilterKey()) && !field2.getFieldType().equals(FieldType.VARIABLE) )
               {
                  Field filterField = mFields.get(field2.getFieldFilterKey());
                  if (filterField != null)
                  {
                     filterField.setUsedInRule(true);
                  }
               }
            }
         }
      }
   }

   private boolean allowOfflineWorkflow(Workflow workflow)
   {
      // True only when the workflow has a nonzero current and total and is on its last stage. For
      // example, 3 of 3 gives true, 2 of 3 false and 0 of 0 false.
      return workflow != null && workflow.getCurrent() != 0 && workflow.getTotal() != 0 && workflow.getCurrent() == workflow.getTotal();
   }

   @Override
   public void onTrimMemory(int level)
   {
      // Logs memory pressure only when the level changes, to avoid repeated lines. Trimming itself
      // is left to the superclass.
      if (level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_RUNNING_CRITICAL
              || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_MODERATE
              || level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_UI_HIDDEN)
      {
         if (lastTrimMemory != level)
         {
            lastTrimMemory = level;
            Utilities.logInfo("FormActivity", String.format("onTrimMemory(), LEVEL =  %s", level));
         }
      }
      super.onTrimMemory(level);
   }

   /**
    * Logs total and free heap in megabytes, dividing bytes by 1048576.
    */
   @Override
   public void onLowMemory()
   {
      // Log total and free memory in megabytes
      long total = Runtime.getRuntime().totalMemory() / 1048576;
      long free = Runtime.getRuntime().freeMemory() / 1048576;
      Utilities.logError("FormActivity", String.format("onLowMemory() - Memory low! total Memory %smb, free memory = %smb", total, free));
      super.onLowMemory();
   }

   @Override
   protected void onStop()
   {
      Utilities.logInfo("FormActivity", "onStop");
      super.onStop();
   }

   /**
    * Leaving the screen saves the instance in the background unless it was just submitted. In that
    * case the flag is cleared so later pauses save again.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      Utilities.logRemote("FormActivity", "onPause");
      // Dialogs from SubmitFormResultTask are suppressed while paused.
      isActivityRunning = false;

      try
      {
         if (GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().isSubmitted())
         {
            // Persist form state to permanent disk storage using a background task.
            SaveFormInstanceTask saveFormTask = new SaveFormInstanceTask(getApplicationContext());
            saveFormTask.execute();
         }
         else
         {
            // Reset the flag here so future saves happen correctly
            if (GlobalState.getInstance().isSubmitted())
            {
               GlobalState.getInstance().setSubmitted(false);
            }
         }
      }
      catch (Exception e)
      {
         Utilities.logException(e);
         Utilities.logError("FormActivity", String.format("Error in onPause: %s", e.getMessage()));
      }

   }

   /**
    * Hides the keyboard and any shared progress dialog, and stops the location helper when this
    * form was using it.
    */
   @Override
   protected void onDestroy()
   {
      Utilities.hideKeyBoard(this);
      if (progressDialog != null)
      {
         progressDialog.hideProgress();
      }

      try
      {
         Utilities.logInfo("FormActivity", "onDestroy");

         if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
         {
            LocationServiceHelper.destroy();
         }

      }
      catch (Exception e)
      {
         Utilities.logException(e);
         Utilities.logError("FormActivity", String.format("Error in onDestroy: %s", e.getMessage()));
      }

      super.onDestroy();
   }

   /**
    * Asks before leaving an anonymous dispatch form. Yes shows a toast and opens the completion
    * screen with Status "Save". Opening that screen pauses this one, and onPause saves the
    * unsubmitted form.
    */
   private void returnToAnonDispatch()
   {
      AlertDialog.Builder promptExit = new AlertDialog.Builder((this));
      promptExit.setTitle(R.string.exit_form_prompt);
      promptExit.setMessage(R.string.form_saved_but_not_submitted);
      promptExit.setPositiveButton(R.string.yes_uc, (dialog, which) -> {
         try
         {
            Toast.makeText(FormActivity.this, R.string.saving_form_data, Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.setClass(getBaseContext(), AnonymousDispatchCompleteActivity.class);
            intent.putExtra("Status", "Save");
            startActivity(intent);

         }
         catch (Exception ex)
         {
            Utilities.logError("FormActivity", ex.getMessage());
         }
      });

      promptExit.setNegativeButton(R.string.no_uc, (dialog, which) -> {
      });

      if (!isFinishing() && !isDestroyed())
      {
         promptExit.show();
      }
   }

   /**
    * Shows a non-cancelable session-expired dialog. OK opens StartActivity with type "logout" and
    * closes this screen.
    */
   private void forceInvalidSessionLogout()
   {
      Utilities.logError("FormActivity", String.format("forceInvalidSessionLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s", loggingUserId, loggingAccountId, loggingUserName));
      AlertDialog.Builder invalidSessionDlg = new AlertDialog.Builder(this);
      invalidSessionDlg.setCancelable(false);
      invalidSessionDlg.setTitle(R.string.session_state);
      invalidSessionDlg.setMessage(R.string.session_timeout_msg_extended);
      invalidSessionDlg
              .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                 // send them back to startactivity for log in again
                 Intent intent = new Intent();
                 intent.putExtra("type", "logout");
                 intent.setClass(getBaseContext(), StartActivity.class);
                 startActivity(intent);
                 finish();
              });

      if (!isFinishing() && !isDestroyed())
      {
         invalidSessionDlg.show();
      }
   }

   /**
    * Like forceInvalidSessionLogout, with a custom title and message. Null values fall back to the
    * generic unexpected-error texts.
    */
   private void forceUnexpectedErrorLogout(String title, String optionalMessage)
   {
      Utilities.logError("FormActivity", String.format("forceUnexpectedErrorLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s optionalMessage: %s", loggingUserId, loggingAccountId, loggingUserName, optionalMessage));
      String message = getString(R.string.unexpected_error_logout_msg);
      AlertDialog.Builder invalidSessionDlg = new AlertDialog.Builder(this);
      invalidSessionDlg.setCancelable(false);
      invalidSessionDlg.setTitle(title != null ? title : getString(R.string.unexpected_error));
      invalidSessionDlg.setMessage(optionalMessage != null ? optionalMessage : message);

      invalidSessionDlg
              .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                 // send them back to startactivity for log in again
                 Intent intent = new Intent();
                 intent.putExtra("type", "logout");
                 intent.setClass(getBaseContext(), StartActivity.class);
                 startActivity(intent);
                 finish();
              });

      if (!isFinishing())
      {
         invalidSessionDlg.show();
      }
   }

   /**
    * Public view click handler that passes task launching to TasksUtils with no field, form or
    * extra context.
    */
   public void onButtonTaskLaunchClick(View v)
   {
      TasksUtils.handleButtonTaskLaunchClick(this, v, null, null, null);
   }

   /*
       Runs a remote lookup in the background and hands the result to the calling activity,
       which must be a RemoteLookupListener. The skipIfValue and sectionFieldKeyAppend values
       are passed back to the listener so it can tell a main section field from a copied one.
    */
   public static class RemoteLookupTask extends AsyncTask<Void, Void, Map<String, String>>
   {

      /**
       * Lookup to run. Its key mappings were already set to the current values.
       */
      private final LookupField mLookupField;
      /**
       * The same activity cast to the listener and held as a plain reference. The constructor
       * fails if the activity does not implement RemoteLookupListener.
       */
      private final RemoteLookupListener mRemoteLookupListener;
      private final WeakReference<Activity> mActivity;
      private final int mFormId;
      /**
       * Passed back unchanged: true means only empty fields are filled.
       */
      private final boolean mSkipIfValue;
      /**
       * Tag of the repeating copy, or null for the main form, passed back so results reach the
       * right fields.
       */
      private final String mSectionFieldKeyAppend;
      private final SharedProgressDialog progress = SharedProgressDialog.getInstance();

      RemoteLookupTask(LookupField lookupField, Activity activity, int formId, boolean skipIfValue, String sectionFieldKeyAppend)
      {
         mLookupField = lookupField;
         mActivity = new WeakReference<>(activity);
         mFormId = formId;
         mSkipIfValue = skipIfValue;
         mSectionFieldKeyAppend = sectionFieldKeyAppend;

         mRemoteLookupListener = (RemoteLookupListener) mActivity.get();
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         // The progress dialog is shown only while the activity is alive.
         if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
         {
            progress.showProgress(mActivity.get(), mActivity.get().getString(R.string.retrieving_remote_lookup_data));
         }
      }

      /**
       * Calls the remote lookup for the form. A null lookup, or any exception, yields null, which
       * the listener ignores.
       */
      @Override
      protected Map<String, String> doInBackground(Void... voids)
      {
         Map<String, String> dictionaryData = null;

         try
         {
            if (mLookupField != null)
            {
               LibraryUtils libraryUtils = new LibraryUtils(mActivity.get());
               dictionaryData = libraryUtils.remoteLookup(mLookupField, mFormId);
            }
         }
         catch (Exception ex)
         {
            // return null to the app on failure
            dictionaryData = null;
         }

         return dictionaryData;
      }

      @Override
      protected void onCancelled()
      {
         super.onCancelled();
         if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
         {
            progress.hideProgress();
         }
      }

      /**
       * Delivers the result on the main thread, only if the activity is still alive.
       */
      @Override
      protected void onPostExecute(Map<String, String> dictionaryData)
      {
         super.onPostExecute(dictionaryData);
         if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
         {
            progress.hideProgress();
            mRemoteLookupListener.onRemoteLookupComplete(dictionaryData, mLookupField, mSkipIfValue, mSectionFieldKeyAppend);
         }
      }
   }

   /**
    * Signs in again with stored credentials in the background, for kiosk recovery in onResume.
    * Returns null on any failure.
    */
   private static class PerformLoginTask extends AsyncTask<String, String, AuthenticateResult>
   {
      private final WeakReference<Context> context;

      PerformLoginTask(Context context)
      {
         this.context = new WeakReference<>(context);
      }

      @Override
      protected AuthenticateResult doInBackground(String... params)
      {
         Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - entry  ");

         String username = params[0];
         String password = params[1];
         AuthenticateResult userAccount = null;

         try
         {
            LibraryUtils library = new LibraryUtils(context.get());
            // authenticate against the library over http

            userAccount = library.authenticate(username, password, "");

            Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - after authenticate() ");

         }
         catch (GatekeeperException gex)
         {
            Utilities.logException(gex);
            Utilities.logError("FormActivity", String.format("PerformLoginTask() doInBackground() GEX %s", gex.getLocalizedMessage()));
         }
         catch (Exception ex)
         {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("PerformLoginTask() doInBackground() exception %s", ex.getLocalizedMessage()));
         }

         return userAccount;
      }

   }

   /**
    * Asks the server for the form's PDF and writes it to internal storage. The file is named after
    * the display mask, with "/" changed to "_", or after the submission id. For example, a mask
    * rendering "Job/12" gives "Job_12.pdf". It returns the path, or null on errors or when the
    * download is smaller than LibraryUtils.MIN_PDF_SIZE.
    */
   private static class DownloadPDFTask extends AsyncTask<Object, String, String>
   {
      private final WeakReference<FormActivity> formActivity;
      SharedProgressDialog progressDialog;
      /**
       * HTTP status from a failed request. 401 selects an authentication-specific message.
       */
      private int errorCode = 0;
      String mMediaPath = null;

      DownloadPDFTask(FormActivity activity, SharedProgressDialog progressDialog)
      {
         formActivity = new WeakReference<>(activity);
         this.progressDialog = progressDialog;
      }

      @Override
      protected void onProgressUpdate(String... values)
      {
         progressDialog.updateProgressMessage(values[0]);
      }

      @Override
      protected void onPreExecute()
      {
         // Assumes the activity is still present when the task starts.
         progressDialog.showProgress(formActivity.get(), formActivity.get().getString(R.string.generating_pdf));
      }

      @Override
      protected String doInBackground(Object... params)
      {
         // returns the pdf path, or null when there are problems
         Form form = GlobalState.getInstance().currentForm;
         int byteCount = 0;

         try
         {
            InputStream inputStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());

            if (inputStream != null)
            {
               String mediaName = form.getSubmissionId();
               if (!Utilities.stringIsBlank(form.getDisplayReferenceMask()))
               {
                  mediaName = form.renderFormDisplayMask().replaceAll("/", "_");
               }
               mMediaPath = String.format("%s/%s.pdf", Utilities.getInternalStorageDirectory(), mediaName);
               File media = new File(mMediaPath);
               // An earlier PDF with the same name is deleted before the new one is written.
               if (media.exists())
               {
                  media.delete();
                  media = new File(mMediaPath);
               }
               try
               {
                  // The stream is closed whether or not the copy succeeds. The byte count decides
                  // validity.
                  byteCount = Utilities.copy(inputStream, media);
               }
               finally
               {
                  inputStream.close();
               }
            }

         }
         catch (GatekeeperException gex)
         {
            // Request failures keep their status code for onPostExecute.
            Utilities.logError("FormActivity", String.format("DownloadPDFTask() %s", gex.getMessage()));
            errorCode = gex.getStatusCode();
            return null;
         }
         catch (Exception ex)
         {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("DownloadPDFTask() %s", ex.getMessage()));
            return null;
         }

         // if size is less than 2000 bytes, we don't have a pdf
         if (byteCount < LibraryUtils.MIN_PDF_SIZE)
         {
            return null;
         }

         // we have a pdf here
         return mMediaPath;
      }

      @Override
      protected void onPostExecute(String result)
      {
         // A valid path only reports an error if the file has since disappeared.
         if (result != null && !result.isEmpty())
         {
            if (formActivity.get() != null && !formActivity.get().isFinishing())
            {
               progressDialog.hideProgress();
            }
            File mediaFile = new File(result);

            if (!mediaFile.exists())
            {
               AlertDialog.Builder debugDialog = new AlertDialog.Builder(formActivity.get());
               debugDialog.setTitle(R.string.pdf_generation_error);
               debugDialog.setMessage(R.string.pdf_generation_error_msg);

               debugDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

               });

               if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed())
               {
                  debugDialog.show();
               }
            }
         }
         else
         {
            if (formActivity.get() != null && !formActivity.get().isFinishing())
            {
               progressDialog.hideProgress();
            }
            AlertDialog.Builder debugDialog = new AlertDialog.Builder(formActivity.get());
            // A 401 gets an authentication message. Any other failure gets a generic PDF error.
            if (errorCode == 401)
            {
               debugDialog.setTitle(R.string.pdf_authentication_error);
               debugDialog.setMessage(R.string.pdf_authentication_error_msg);
            }
            else
            {
               debugDialog.setTitle(R.string.pdf_report_error);
               debugDialog.setMessage(R.string.pdf_generation_error_msg);
            }
            debugDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

            });

            if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed())
            {
               debugDialog.show();
            }
         }
      }
   }

    /**
     * Uploads a submitted form in the background: media files first, in sorted order, then the
     * form data. A preview is recalled instead of uploaded. On success it handles the return URL,
     * the anonymous dispatch completion and the optional PDF email, and finishes the screen. On
     * failure it shows a dialog chosen by the activity's error type.
     */
    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<FormActivity> formActivity;
        private final SharedProgressDialog progressDialog;
        /**
         * When true, a successful finish sets RESULT_OK with a doAppReviewCheck extra for the
         * caller.
         */
        private final boolean doAppReviewCheck;

        SubmitFormResultTask(FormActivity fa, SharedProgressDialog progressDialog, boolean doAppReviewCheck) {
            this.formActivity = new WeakReference<>(fa);
            this.progressDialog = progressDialog;
            this.doAppReviewCheck = doAppReviewCheck;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            progressDialog.updateProgressMessage(strings[0]);
        }

        @Override
        protected void onCancelled() {
            if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Preview forms show an ending-preview message instead of a submitting message.
            if (GlobalState.getInstance().currentForm.isPreview()) {
                this.progressDialog.showProgress(formActivity.get(), formActivity.get().getString(R.string.ending_form_preview));
            } else {
                this.progressDialog.showProgress(formActivity.get(), formActivity.get().getString(R.string.submitting_form));
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean status = false;
            Form form = (Form) params[0];
            int accountId = GlobalState.getInstance().getCurrentAccountId();
            int userId = GlobalState.getInstance().getCurrentUserId();

            // Refuses to upload with a zero account id, or a zero user id, except for anonymous
            // dispatch launches where no user is signed in.
            if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) {
                Utilities.logError("FormActivity", String.format("SubmitFormResultTask - Submit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s", accountId, userId));

                if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                    // The error type is written into the activity from the background thread, for
                    // onPostExecute to read.
                    formActivity.get().errorType = ErrorType.SESSION_BAD;
                }

                return false;
            }

            try {
                JSONObject uploadParams;
                if (!form.isPreview()) {
                    LibraryUtils lu = new LibraryUtils(formActivity.get().getApplicationContext());
                    ArrayList<String> mediaFileNames = form.formMediaFiles(); // media files for this form
                    // Upload authorization is fetched once and reused for every media file and the
                    // data post.
                    uploadParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();

                    // Check for media to upload first
                    if (mediaFileNames != null && mediaFileNames.size() > 0) {
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : uploading %s media files", mediaFileNames.size()));
                        // upload in sorted order
                        Collections.sort(mediaFileNames);
                        // Progress text is built from localized strings, for example "Uploading
                        // media, 2 of 5 media files for form ...".
                        publishProgress(formActivity.get().getString(R.string.uploading_media));

                        int numMediaFiles = mediaFileNames.size();
                        int currentMediaFileNum = 1;

                        for (String mediaFileName : mediaFileNames) {
                            publishProgress(String.format("%s, %s %s %s %s\n%s \"%s\"",
                                    formActivity.get().getString(R.string.uploading_media),
                                    currentMediaFileNum,
                                    formActivity.get().getString(R.string.of),
                                    numMediaFiles,
                                    formActivity.get().getString(R.string.media_files),
                                    formActivity.get().getString(R.string.for_form),
                                    form.getFormName()));

                            try {
                                lu.saveFormMedia(accountId, uploadParams, form, mediaFileName, currentMediaFileNum, numMediaFiles);
                                // The counter advances only after a successful upload, so a
                                // failure logs the number of the file that failed.
                                currentMediaFileNum++;
                            } catch (GatekeeperException gke) {
                                // The first failing media file stops the submit. The error type
                                // and the file's directory and name are kept for the dialog.
                                formActivity.get().processGateKeepException(gke, form.getFormName(), true);
                                String errorMsg = gke.getMessage();
                                formActivity.get().errorMediaDirectory = form.mediaDirectory();
                                formActivity.get().errorFileName = mediaFileName;

                                Utilities.logError("FormActivity", String.format("SubmitFormResultTask : upload of media files failed, Error: %s, Error Message: %s, FileName = %s, %s of %s media files", formActivity.get().errorType, errorMsg, mediaFileName, currentMediaFileNum, numMediaFiles));
                                return status;
                            }
                        }

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading media files SUCCESSFUL");
                    }
                } else {
                    LibraryUtils lu = new LibraryUtils(formActivity.get().getApplicationContext());
                    // Previews are recalled on the dispatch side and count as success without
                    // posting data.
                    lu.formDispatchRecall(form.getDispatchId());
                    return true; // if preview, don't submit form
                }

                publishProgress(String.format("%s \n\"%s\"", formActivity.get().getString(R.string.submitting_data_for_form), form.getFormName()));

                try {
                    Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Submitting form, has workflow : %s", form.getWorkflow() != null));
                    // The returned status decides success. A false status with no exception falls
                    // through to the default error dialog.
                    status = LibraryUtils.saveFormDataResult(uploadParams, form, false, formActivity.get(), accountId, userId);
                    Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Form Submit Status = %s", status));
                } catch (GatekeeperException gke) {
                    formActivity.get().processGateKeepException(gke, form.getFormName(), false);
                    return status;
                }
            } catch (GatekeeperException gke) {
                if (formActivity.get() != null) {
                    formActivity.get().processGateKeepException(gke, form.getFormName(), false);
                } else {
                    Utilities.logError("FormActivity", String.format("SubmitFormResultTask : doInBackground, GatekeeperException: %s", gke.getMessage()));
                }
                return status;
            } catch (Exception e) {
                Utilities.logError("FormActivity", String.format("SubmitFormResultTask : doInBackground, Error: %s", e.getMessage()));
                return status;
            }

            return status;
        }

        /**
         * Centralized function for finishing the activity and checking Kiosk Mode status. Helpful for Email PDF onclick method.
         */
        private void finishActivityAndCheckKiosk() {
            // Reports the app-review request to the caller, then finishes. In kiosk mode the form
            // is cleared and the kiosk completion screen opens.
            if (formActivity.get() != null) {
                if (this.doAppReviewCheck) {
                    Intent data = new Intent();
                    data.putExtra("doAppReviewCheck", this.doAppReviewCheck);
                    formActivity.get().setResult(RESULT_OK, data);
                }

                formActivity.get().finish();

                if (GlobalState.getInstance().isKioskMode()) {
                    GlobalState.getInstance().currentForm = null;
                    Intent intent = new Intent();
                    intent.setClass(formActivity.get().getBaseContext(), KioskCompleteActivity.class);
                    formActivity.get().startActivity(intent);
                }
            }
        }

        /**
         * Handles the outcome on the main thread. Success may add a return URL, the anonymous
         * dispatch completion and a PDF email prompt before finishing. Failure shows an error
         * dialog or a logout prompt based on errorType.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent returnUrlIntent = null;
                boolean showReturnUrl = false; //default false, true only if all conditions are met to show the return url prompt
                boolean returnUrlCanResolve = false; //default false, true only if the return url is resolvable and can be opened in a browser
                // The return URL gets the submission id as a query parameter. It opens only if
                // some app can handle it, and the setting is turned off so it opens once.
                if (GlobalState.getInstance().isReturnToURLOnSubmit() && GlobalState.getInstance().currentForm != null) {
                    String submissionId = GlobalState.getInstance().currentForm.getSubmissionId();
                    String returnUrl = GlobalState.getInstance().getReturnUrl();
                    returnUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?SubmissionId=%s", returnUrl, submissionId)));
                    returnUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    showReturnUrl = true;
                    //make sure some activity can handle this url
                    returnUrlCanResolve = formActivity.get().getPackageManager().queryIntentActivities(returnUrlIntent, 0).size() > 0;
                    GlobalState.getInstance().setReturnToURLOnSubmit(false); //disable it so it is only launched once
                }

                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    this.progressDialog.hideProgress();
                }

                // Anonymous dispatch launches close the form and open the completion screen with
                // Status "Success".
                if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                    GlobalState.getInstance().currentForm = null;
                    formActivity.get().finish();
                    Intent intent = new Intent();
                    intent.setClass(formActivity.get().getBaseContext(), AnonymousDispatchCompleteActivity.class);
                    intent.putExtra("Status", "Success");
                    formActivity.get().startActivity(intent);
                }

                // Offers to email the PDF. OK downloads it and opens an email chooser. Both
                // buttons then finish the screen and open the return URL when one applies.
                if (GlobalState.getInstance().isEmailOnSubmit()) { // offer to email the PDF
                    AlertDialog.Builder alert = new AlertDialog.Builder(formActivity.get());
                    alert.setTitle(R.string.email_pdf);
                    alert.setMessage(R.string.email_pdf_prompt);

                    //make these final variables so the below dialog listeners can access them.
                    final boolean finalShowReturnUrl = showReturnUrl;
                    final Intent finalReturnUrlIntent = returnUrlIntent;
                    final boolean finalReturnUrlCanResolve = returnUrlCanResolve;
                    // An anonymous subclass of DownloadPDFTask handles the result. The finally
                    // block finishes the screen whether or not the email could be prepared, and
                    // the base onPostExecute then runs.
                    alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> new DownloadPDFTask(formActivity.get(), progressDialog) {
                        @Override
                        protected void onPostExecute(String localPdfFileUri) {
                        try {
                            // The download runs in the background and its result arrives here on
                            // the main thread. A null result skips the email but still finishes
                            // in the finally block.
                            if (localPdfFileUri != null) {
                                // The PDF is shared through the app's FileProvider authority, the
                                // package name plus ".provider", so the email app can read it.
                                final File pdfFile = new File(localPdfFileUri);
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                final String formName;

                                if (GlobalState.getInstance().currentForm != null) {
                                    formName = GlobalState.getInstance().currentForm.getFormName();
                                } else {
                                    formName = "";
                                }

                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", formActivity.get().getString(R.string.form_pdf_for), formName));
                                emailIntent.setType("application/octet-stream");
                                // attach the PDF through the app's FileProvider
                                final Uri pdfAttachmentUri = FileProvider.getUriForFile(
                                        formActivity.get(),
                                        String.format("%s.provider", formActivity.get().getApplicationContext().getPackageName()),
                                        pdfFile);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, pdfAttachmentUri);
                                formActivity.get().startActivity(Intent.createChooser(emailIntent, formActivity.get().getString(R.string.send_e_mail)));
                            }
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("FormActivity", String.format("Error in Email PDF onClick: %s", ex.getMessage()));
                        } finally {
                            finishActivityAndCheckKiosk();

                            if (finalShowReturnUrl && finalReturnUrlCanResolve) {
                                // The form is cleared before the return URL opens.
                                GlobalState.getInstance().currentForm = null;
                                formActivity.get().startActivity(finalReturnUrlIntent);
                            }
                        }
                        super.onPostExecute(localPdfFileUri);
                        }
                    }.execute());
                    alert.setNegativeButton(R.string.cancel_email, (dialog, whichButton) -> {
                        // Finish the activity
                        finishActivityAndCheckKiosk();

                        if (finalShowReturnUrl && finalReturnUrlCanResolve) {
                            GlobalState.getInstance().currentForm = null;
                            formActivity.get().startActivity(finalReturnUrlIntent);
                        }
                    });
                    if (!formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                        alert.create().show();
                    }
                } else {
                    // Without the email prompt, the screen finishes at once, followed by the
                    // return URL when one applies.
                    finishActivityAndCheckKiosk();

                    if (showReturnUrl && returnUrlCanResolve && formActivity.get() != null) {
                        GlobalState.getInstance().currentForm = null;
                        formActivity.get().startActivity(returnUrlIntent);
                    }
                }
            } else {
                // The error dialogs need a running activity
                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    this.progressDialog.hideProgress();

                    AlertDialog.Builder alert = new AlertDialog.Builder(formActivity.get());
                    alert.setCancelable(false);
                    // Server error text is shown only to direct-post accounts. Everyone else sees
                    // localized messages.
                    String exceptionMsg = Utilities.stringIsBlank(formActivity.get().exceptionMsg) || !formActivity.get().isDirectPostAccount ? "" : formActivity.get().exceptionMsg;
                    switch (formActivity.get().errorType) {
                        // For a media failure where the file is gone, the field that referenced it
                        // is located. If found, Yes returns the instance to in progress so the
                        // media can be captured again, and No discards the form from memory. If no
                        // field is found, the user is told and the form closes. If the file still
                        // exists, the user is logged out.
                        case MEDIA: // let user know the media file is missing
                            File mediaFile = new File(formActivity.get().errorMediaDirectory, formActivity.get().errorFileName);

                            if (!mediaFile.exists()) {
                                // The missing field is remembered on the activity, and its name
                                // and type go into the message.
                                formActivity.get().missingField = GlobalState.getInstance().currentForm.findMissingMedia(formActivity.get().errorFileName);
                                if (formActivity.get().missingField == null) {
                                    String errMsg = String.format("%s \"%s\" %s. %s %s",
                                            formActivity.get().getString(R.string.the_media_file),
                                            formActivity.get().errorFileName,
                                            formActivity.get().getString(R.string.cannot_be_found),
                                            formActivity.get().getString(R.string.the_field_cannot_be_found_either),
                                            formActivity.get().getString(R.string.please_contact_support_for_assistance));
                                    Utilities.logError("FormActivity", String.format("Form Submit Error: %s", errMsg));
                                    alert.setTitle(R.string.form_submit_error);
                                    alert.setMessage(errMsg);
                                    alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    });

                                    if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                                        try {
                                            alert.show();
                                        } catch (Exception ex) {
                                            Utilities.logError("FormActivity", String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                                        }
                                    }
                                } else {
                                    String errMsg = String.format("%s \"%s : %s\" %s\n%s",
                                            formActivity.get().getString(R.string.the_media_file_for_the_field),
                                            formActivity.get().missingField.getFieldName(),
                                            formActivity.get().missingField.getFieldType(),
                                            formActivity.get().getString(R.string.media_not_found_msg),
                                            formActivity.get().getString(R.string.please_fix_by_recapturing_media));
                                    Utilities.logError("FormActivity", String.format("Form Submit Error: %s", errMsg));
                                    alert.setTitle(R.string.form_submit_error);
                                    alert.setMessage(errMsg);
                                    alert.setPositiveButton(R.string.yes_uc, (dialog, whichButton) -> {
                                        LibraryUtils lu = new LibraryUtils(formActivity.get());
                                        // Marks the saved instance as in progress again, so it
                                        // reappears for editing.
                                        lu.changeFormInstanceStatus(FormStatus.IN_PROGRESS, GlobalState.getInstance().currentForm.getSubmissionId());
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    });
                                    alert.setNegativeButton(R.string.no_uc, (dialog, whichButton) -> {
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    });

                                    if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                                        try {
                                            alert.show();
                                        } catch (Exception ex) {
                                            Utilities.logError("FormActivity", String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                                        }
                                    }
                                }
                            } else {
                                String exceptionMsgShown = exceptionMsg;
                                // Without server text, the message names the error type and lists
                                // possible causes.
                                if (Utilities.stringIsBlank(exceptionMsgShown)) {
                                    // include the error type in the message
                                    exceptionMsgShown = String.format("%s. %s. %s", GlobalState.getInstance().getRes().getString(R.string.form_submit_error), formActivity.get() != null ? formActivity.get().errorType : "", GlobalState.getInstance().getRes().getString(R.string.form_submit_error_possible_causes));
                                }

                                Utilities.logError("FormActivity", exceptionMsgShown);
                                forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error), exceptionMsgShown);
                            }

                            break;

                        // Over quota closes the form with an explanation and no logout.
                        case OVER_QUOTA:
                            Utilities.logError("FormActivity", "Form Submit Error: Over Quota");
                            alert.setTitle(R.string.form_submit_error);
                            alert.setMessage(R.string.form_submit_error_quota_exceeded);
                            alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                GlobalState.getInstance().currentForm = null;
                                formActivity.get().finish();
                            });

                            if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed()) {
                                try {
                                    alert.show();
                                } catch (Exception ex) {
                                    Utilities.logError("FormActivity", String.format("Error displaying Form Submit Error dialog: %s", ex.getMessage()));
                                }
                            }
                            break;

                        // Direct-post, authentication, session, form data and unknown errors all
                        // end in the logout dialog, each with its own title and message.
                        case DIRECT_POST:
                            String formSubmitDirectPostMsg;
                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitDirectPostMsg = GlobalState.getInstance().getRes().getString(R.string.direct_post_error_msg);
                            } else {
                                formSubmitDirectPostMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Direct Post: %s", formSubmitDirectPostMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.direct_post_error), formSubmitDirectPostMsg);
                            break;

                        case CLIENT_PROTOCOL_AUTH:
                        case AUTHENTICATION:
                            String formSubmitAuthMsg;

                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitAuthMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_auth_msg);
                            } else {
                                formSubmitAuthMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Authentication: %s", formSubmitAuthMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_auth), formSubmitAuthMsg);
                            break;

                        case SESSION_BAD:
                            String formSubmitSessionMsg;

                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitSessionMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_auth_msg);
                            } else {
                                formSubmitSessionMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Session: %s", formSubmitSessionMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_session), formSubmitSessionMsg);
                            break;

                        case FORM_DATA:
                            String formSubmitDataMsg;

                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitDataMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_data_msg);
                            } else {
                                formSubmitDataMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Unknown: %s", formSubmitDataMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_data), formSubmitDataMsg);
                            break;

                        default:
                            String formSubmitUnknownMsg = "";
                            if (Utilities.stringIsBlank(exceptionMsg)) {
                                formSubmitUnknownMsg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_unknown_msg);
                            } else {
                                formSubmitUnknownMsg = exceptionMsg;
                            }

                            Utilities.logError("FormActivity", String.format("Error Submitting Form - Unknown: %s", formSubmitUnknownMsg));
                            forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error_unknown), formSubmitUnknownMsg);
                            break;
                    }
                } else { // formActivity null or finishing
                    // Used when the activity is gone or finishing. forceInvalidSessionLogout below
                    // shows nothing without an activity.
                    String msg = GlobalState.getInstance().getRes().getString(R.string.form_submit_error_unknown_msg);
                    Utilities.logError("FormActivity", "Error Submitting Form - onPostExecute, FormActivity null or finishing.");
                    forceInvalidSessionLogout(GlobalState.getInstance().getRes().getString(R.string.form_submit_error), msg);
                }
            }
        }

        /**
         * Shows an error dialog whose OK button logs the user out.
         */
        private void forceInvalidSessionLogout(String title, String message) {
            // Does nothing once the activity is gone.
            if (formActivity.get() != null) {
                String sessionStateStr = formActivity.get().getString(R.string.session_state);
                String timeoutMsg = formActivity.get().getString(R.string.session_timeout_msg);
                String shareContactSupportStr = formActivity.get().getString(R.string.if_issue_persists_no_share_contact_support);

                // Default message used when no message is given.
                String defaultDialogMsg = String.format("%s\n\n%s\nRef: FA2", timeoutMsg, shareContactSupportStr);

                AlertDialog.Builder alert = new AlertDialog.Builder(formActivity.get());
                alert.setCancelable(false);
                alert.setTitle(Utilities.stringIsBlank(title) ? sessionStateStr : title);
                alert.setMessage(Utilities.stringIsBlank(message) ? defaultDialogMsg : message);
                alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    Intent intent = new Intent();
                    intent.putExtra("type", "logout");
                    intent.setClass(formActivity.get().getBaseContext(), StartActivity.class);
                    formActivity.get().startActivity(intent);
                    formActivity.get().finish();
                });

                // Shown only while the activity is in the foreground.
                if (!formActivity.get().isFinishing() && !formActivity.get().isDestroyed() && formActivity.get().isActivityRunning) {
                    alert.show();
                }
            }
        }
    }

    //Items needed to avoid Memory Leaks when saving the form instance to the DB
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Weak reference to a context, so a pending save does not keep it in memory.
         */
        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        /**
         * Saves the current form as IN_PROGRESS unless the app is in kiosk mode, there is no form
         * or the form was submitted. Skipped saves still return true, and only exceptions return
         * false.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (!GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().currentForm != null
                        && !GlobalState.getInstance().isSubmitted()) {

                    // Writes to the local database on the background thread.
                    LibraryUtils.saveFormInstanceToLocalDb(context.get(), GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity", String.format("SaveFormInstanceTask.doInBackground(), Error: %s", ex.getMessage()));
                return false;
            }

            return true;
        }

        /**
         * Only logs whether the instance was saved. Nothing is shown to the user.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                boolean isKiosk = GlobalState.getInstance().isKioskMode();

                if (result  && !isKiosk && GlobalState.getInstance().currentForm != null) { // Check if form instance was saved
                    Utilities.logInfo("FormActivity", "Form Instance Saved to local db");
                } else {
                    Utilities.logInfo("FormActivity", String.format("Form Instance NOT Saved. Current form null or Kiosk mode (isKioskMode: %s), or previous logged error during save.", isKiosk));
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity", String.format("SaveFormInstanceTask.onPostExecute() Error: %s", ex.getMessage()));
            }
        }
    }

}
