package com.sydadex.fastfield;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private static final String TAG = "FormActivity";

    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";

    public static final String VISIBLE = "visible";

    private BottomNavigationView mBottomNavigationView;
    private MenuItem mBtnPrev;
    private MenuItem mBtnNext;

    private NestedScrollView mFormScrollView;

    private LinearLayout mFormLayout;
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, View> mFormFieldViews;
    private ArrayList<Field> mTriggers;

    private LinkedHashMap<String, Section> mSections;

    private RuleUtilities ruleUtility;

    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;

    private ArrayList<String> keys;

    private String mRuleTemplate;
    private String mCalculationTemplate;

    private int lastTrimMemory = 0, mPageCount, mPageIndex;
    private int mSavedScrollX, mSavedScrollY;

    private boolean isDirectPostAccount;
    private boolean isActivityRunning;
    private boolean mFormHasSummaryTriggers;

    private Boolean mEnableCalcs = false;
    private Boolean mEnableRules = false;
    private Boolean mEnableTriggers = false;
    private Boolean mRenderingForm = false;

    private String debugRuleScript = "";
    private String debugCalcScript = "";
    private final ArrayList<String> scripts = new ArrayList<>();

    private ErrorType errorType = ErrorType.OTHER;
    private String errorFileName = "";
    private String exceptionMsg = "";
    private String errorMediaDirectory = "";

    private String script;

    private Field missingField = null;

    private boolean creatingForm = true;
    private boolean lookupsExecuted = false;

    private boolean mHaveShownInvalidLookupMappingsAlert;

    private int mWorkflowPosition = -1;

    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    private ExtendedFloatingActionButton mEfabBtnTaskInfo;
    private final String CURRENT_PAGE_INDEX_KEY = "mCurrentPageIndex";
    private final String SAVED_SCROLL_X_KEY = "mSavedScrollX";
    private final String SAVED_SCROLL_Y_KEY = "mSavedScrollY";


    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores the page, scroll position and logging identity kept by onSaveInstanceState; the
        // keys read here must stay equal to the literal keys written there.
        if (savedInstanceState != null) {

            // some of the GlobalState object will have moved to Activity instance state
            mPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX_KEY, 0);
            mSavedScrollX = savedInstanceState.getInt(SAVED_SCROLL_X_KEY, 0);
            mSavedScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y_KEY, 0);

            // With no default given, a missing key gives 0 for these ints and null for the name,
            // not the -1 and "" they start with.
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);

            boolean nullFormState = GlobalState.getInstance().currentForm == null;
            Utilities.logInfo(TAG, String.format("Populated user info from savedInstanceState in onCreate. CurrentForm null?: %s", nullFormState));
        }

        // One recovery attempt rebuilds the form from saved state; if it is still null the session
        // is ended and nothing below runs, since every later step reads currentForm.
        if (GlobalState.getInstance().currentForm == null) {

            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, false);

            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        }

        // Stays true until renderForm has finished, marking the first build of the form.
        creatingForm = true;
        GlobalState.getInstance().setSubmitted(false);

        if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation())
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        // The layout must be set before setupNavMenu and the findViewById calls below, or they
        // find no views.
        setContentView(R.layout.activity_form);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {

            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                ab.setDisplayHomeAsUpEnabled(false); // hide Up button
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
            }

            ab.setTitle(R.string.form_instance);
        }

        setupNavMenu();

        mFormScrollView = (NestedScrollView) findViewById(R.id.scrollViewFormActivity);
        mFormLayout = (LinearLayout) findViewById(R.id.layoutFormActivity);

        // True when either the data or the media post override URL is set, e.g. a blank data URL
        // with a media URL set still counts as direct post.
        isDirectPostAccount = !(Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(this.getApplicationContext()))
                && Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(this.getApplicationContext())));

        // Lets the scroll view take focus ahead of its children, so it can hold focus without any
        // field being focused.
        mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mFormScrollView.setFocusable(true);
        mFormScrollView.setFocusableInTouchMode(true);

        // Hides the keyboard on every touch down and up; returning false lets scrolling and the
        // fields still receive the touch.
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

        mFields = GlobalState.getInstance().currentForm.getFieldMap();
        mSections = GlobalState.getInstance().currentForm.getSectionMap();

        // Number of pages in the form, read once here; the form is not re-read for it later.
        mPageCount = GlobalState.getInstance().currentForm.getPage().size();

        // Rule scripts, calculation maps and triggers are all prepared from the form before it is
        // rendered.
        buildRuleScripts();
        buildCalcVariables();

        setupTriggers();

        renderForm();

        creatingForm = false;
    }

    /**
     * Wires the bottom navigation, the submit button and the overflow popup, and sets which popup
     * items show for the current form.
     */
    private void setupNavMenu() {

        final Form currentForm = GlobalState.getInstance().currentForm;

        // prepare popup menu
        final PopupMenu popup = new PopupMenu(this, mBottomNavigationView);

        // setup buttons
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.activity_form_bottom_navigation);
        Menu bottomNavMenu = mBottomNavigationView.getMenu();

        mBtnPrev = bottomNavMenu.findItem(R.id.menu_form_activity_item_previous);
        mBtnNext = bottomNavMenu.findItem(R.id.menu_form_activity_item_next);

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            if (item.getItemId() == R.id.menu_form_activity_item_menu) {

                // show pop up menu
                MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), mBottomNavigationView);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();

                // re-show Summary menu if triggers found.
                if (mFormHasSummaryTriggers) {
                    MenuItem miSummary = popup.getMenu().findItem(R.id.menu_item_form_summary);
                    if (miSummary != null)
                        miSummary.setVisible(true);
                }

                // control visibility of some menu items based on if mapped fields
                MenuItem miDirections = popup.getMenu().findItem(R.id.menu_item_form_directions);
                // Directions are offered only when the form has a lat/lon or an address location.
                if (!MappingUtils.formHasLatLonLocation(currentForm) && !MappingUtils.formHasAddressLocation(currentForm)) {
                    miDirections.setVisible(false);
                } else if (miDirections != null) {
                    miDirections.setVisible(true);
                }

                MenuItem miTasks = popup.getMenu().findItem(R.id.menu_item_form_tasks);
                // The tasks entry shows its count; a null task list counts as 0, so three tasks
                // give the tasks label followed by " (3)".
                if (currentForm != null && GlobalState.getInstance().isTasksEnabled()) {
                    miTasks.setVisible(true);

                    int count = 0;
                    if (currentForm.getTasks() != null) {
                        count = currentForm.getTasks().size();
                    }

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

            // Returning true marks the tapped item as selected in the bottom navigation, including
            // Menu, Previous and Next.
            return true;
        });

        FloatingActionButton btnSubmit = (FloatingActionButton) findViewById(R.id.fab_form_submit);
        btnSubmit.setOnClickListener(v -> onSubmitButtonClick());

        // inflate popup menu
        popup.inflate(R.menu.menu_form_activity_popup);

        // setup popup menu handler
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_item_form_validate) {
                onBtnValidationClicked();
            } else if (item.getItemId() == R.id.menu_item_form_notes) {
                onBtnCommentsClicked();

            } else if (item.getItemId() == R.id.menu_item_form_tasks) {

                if (currentForm != null && GlobalState.getInstance().isTasksEnabled()) {
                    Intent intent = new Intent(this, TaskEditSelectorActivity.class);
                    intent.putParcelableArrayListExtra("taskListKey",
                            currentForm.getTasks() != null ? (ArrayList) currentForm.getTasks() : new ArrayList<>());
                    startActivityForResult(intent, 1450);
                }
            } else if (item.getItemId() == R.id.menu_item_form_dispatch_attachments) {
                onBtnDispatchAttachmentsClicked();
            } else if (item.getItemId() == R.id.menu_item_form_directions) {
                MappingUtils.startNavigation(currentForm, this);
            } else if (item.getItemId() == R.id.menu_item_form_summary) {
                onBtnSummaryClicked();
            } else if (item.getItemId() == R.id.menu_item_form_debug) {
                onBtnDebugClicked();
            }

            return true;
        });

        if (currentForm != null) {

            // hide the notes menu item if no workflow
            MenuItem miNotes = popup.getMenu().findItem(R.id.menu_item_form_notes);

            // Notes are shown only when the workflow has at least one stage.
            if (currentForm.getWorkflow() != null
                    && currentForm.getWorkflow().getStages() != null
                    && currentForm.getWorkflow().getStages().size() > 0
                    && miNotes != null) {
                miNotes.setVisible(true);
            } else {
                miNotes.setVisible(false);
            }

            MenuItem miAttachments = popup.getMenu().findItem(R.id.menu_item_form_dispatch_attachments);

            // Attachments are shown only when the form has at least one dispatch attachment.
            if (currentForm.getDispatchAttachments() == null || currentForm.getDispatchAttachments().isEmpty()) {
                miAttachments.setVisible(false);
            } else {
                miAttachments.setVisible(true);
            }

            initTaskInfoFabButton(currentForm);
        }

        MenuItem miDebug = popup.getMenu().findItem(R.id.menu_item_form_debug);

        // Debug is only shown in debug mode
        if (GlobalState.getInstance().isDebug()) {
            miDebug.setVisible(true);
        } else {
            miDebug.setVisible(false);
        }
    }

    /**
     * Dereferences form at the end, so it must not be null; it is only called when currentForm is
     * set.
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

        // The task info button appears only for forms tied to a dispatch, i.e. a dispatch id above
        // 0.
        if (form.getDispatchId() > 0)
            showTaskInfoFabButton();
    }

    private void showTaskInfoFabButton() {

        if (mEfabBtnTaskInfo != null) {

            if (GlobalState.getInstance().isTwoPane()) {
                float moveDpDown = 10f;
                float moveDown = ImageUtils.convertDpToPixel(moveDpDown);
                mEfabBtnTaskInfo.setTranslationY(mEfabBtnTaskInfo.getY() - moveDown);
            }

            // Slides the button in from 500 px to the right to its resting place, starting after 1
            // s and taking 500 ms.
            ObjectAnimator show = ObjectAnimator.ofFloat(mEfabBtnTaskInfo, "translationX", 500f, 0f);
            show.setStartDelay(1000); // delay 1 sec
            show.setDuration(500);
            show.setInterpolator(new DecelerateInterpolator());
            show.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible only when the slide starts, so the button does not sit in place
                    // during the 1 s delay.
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

    @Override
    public void onSaveInstanceState(Bundle pOutState) {

        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");

        //
        // parameters necessary for rebuilding currentForm (or populate prop in GlobalState using these)
        //
        pOutState.putInt("mCurrentPageIndex", mPageIndex);

        // Scroll is saved only when the view exists; otherwise onCreate restores 0, 0.
        if (mFormScrollView != null) {
            pOutState.putInt("mSavedScrollX", mFormScrollView.getScrollX());
            pOutState.putInt("mSavedScrollY", mFormScrollView.getScrollY());
        }

        GlobalState state = GlobalState.getInstance();

        if (state.currentForm != null) {
            pOutState.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }

        pOutState.putInt("accountIdKey", state.getCurrentAccountId());
        pOutState.putInt("userIdKey", state.getCurrentUserId());
        pOutState.putString("userNameKey", state.getCurrentUserName());

        super.onSaveInstanceState(pOutState);
    }

    private void buildCalcVariables() {

        Form currentForm = GlobalState.getInstance().currentForm;
        mFieldsConnectedToCalculations = currentForm.fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = currentForm.calculationsConnectedToFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form_activity_action_items, menu);

        // Clearing the form is offered only in kiosk mode.
        if (!GlobalState.getInstance().isKioskMode()) {
            MenuItem item = menu.findItem(R.id.action_formclear);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }

        // Exit is offered only when the form was launched by anonymous dispatch.
        if (!GlobalState.getInstance().isAnonDispatchLaunch()) {
            MenuItem item = menu.findItem(R.id.action_formexit);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }

        return true; //return false if you don't want menu shown.
    }


    @Override
    public void onResume() {
        super.onResume();
        Utilities.logRemote(TAG, "onResume");
        // Without a current form nothing in this activity can run, so the session is ended at
        // once.
        if (!(GlobalState.getInstance() != null && GlobalState.getInstance().currentForm != null)) {
            Utilities.logError(TAG, "GlobalState Invalid in onResume. Forcing Logout.");
            forceInvalidSessionLogout();
            return;
        }

        if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation())
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        // An expired session while online ends the session, unless kiosk mode can log in again
        // with the stored user name and password.
        if (!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().isWorkOffline()) {

            boolean forceInvalidSession = true;
            // Kiosk re-login needs a kiosk form id other than 0.
            if (GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().getKioskFormId() != 0) {

                if (!Utilities.stringIsBlank(GlobalState.getInstance().getCurrentUserName()) &&
                        !Utilities.stringIsBlank(GlobalState.getInstance().getCurrentPassword())) {

                    AuthenticateResult authenticateResult = null;
                    try {
                        // Waits for the login result; any failure leaves authenticateResult null
                        // and the logout below still happens.
                        Object objResp = new PerformLoginTask(this).execute(
                                GlobalState.getInstance().getCurrentUserName(),
                                GlobalState.getInstance().getCurrentPassword()).get();

                        if (objResp != null && objResp instanceof AuthenticateResult)
                            authenticateResult = (AuthenticateResult) objResp;

                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("onResume() : kiosk mode - PerformLoginTask() task exception %s", e.getLocalizedMessage()));
                    }

                    // A successful re-login starts a fresh kiosk form and restarts this activity.
                    if (authenticateResult != null) {
                        forceInvalidSession = false;
                        clearFormKiosk();
                    }
                }
            }

            if (forceInvalidSession) {
                Utilities.logError(TAG, "Session Invalid in onResume. Possible shared login? Forcing Logout.");
                forceInvalidSessionLogout();
                // Returning here leaves isActivityRunning unset after a forced logout.
                return;
            }
        } else if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation())
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        isActivityRunning = true;
    }


    /**
     * Replaces the current form with a new instance of the kiosk form and restarts this activity
     * with its original intent.
     */
    private void clearFormKiosk() {
        // Cleared first so no state of the old form remains if the kiosk form cannot be loaded.
        GlobalState.getInstance().currentForm = null;

        LibraryUtils libraryUtils = new LibraryUtils(this);
        int kioskFormId = GlobalState.getInstance().getKioskFormId();
        Form formObj = libraryUtils.retrieveLibraryForm(kioskFormId);
        // If the kiosk form cannot be loaded the user is logged out with an error message.
        if (formObj == null) {
            Utilities.logError(TAG, String.format("Error in clearFormKiosk - Form ID %s is null after attempting load", kioskFormId));
            forceUnexpectedErrorLogout(this.getString(R.string.error), this.getString(R.string.kiosk_form_not_found_message));
        } else {

            // The new instance is stamped with the time it starts.
            formObj.setCreationTimeStamp(OffsetDateTime.now().toString());
            LibraryUtils.startFormInstance(formObj, this);

            Intent intent = getIntent();

            finish();

            startActivity(intent); // restart current activity
        }
    }

    /**
     * Lists invalid visible fields in form order, each preceded by a page and a section header
     * when those change; an empty list means every visible field is valid.
     */
    private ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> validationItems = new ArrayList<>();

        Form form = GlobalState.getInstance().currentForm;
        if (form != null && form.getPage() != null) {

            // Counts every page, including those with no errors, so the index matches the page's
            // position in the form.
            int pageIndex = 0;
            String lastPageName = "", lastSectionKey = "";

            for (Page page : form.getPage()) {

                for (Section section : page.getSection()) {
                    for (Field field : section.getField()) {
                        // Fields hidden themselves or by their section are never reported.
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
     * Collects, for list picker fields linked to form rule fields, one numeric value per field
     * key, as a JSON object keyed by field key.
     */
    private JSONObject getCalcNumberValues() {

        JSONObject calcValues = new JSONObject();
        ArrayList<Field> ruleFieldsForm = GlobalState.getInstance().currentForm.getRuleFieldsForm();
        for (Field ruleField : ruleFieldsForm) {
            // Rule fields with no connected keys are skipped.
            ArrayList<String> ruleKeys = mRulesConnectedToFields.get(ruleField.getFieldKey());
            if (ruleKeys != null) {
                for (String ruleKey : ruleKeys) {
                    Field connectedField = mFields.get(ruleKey);
                    if (connectedField != null) {

                        // save numerical value if list picker
                        if (connectedField.getFieldType().equals(FieldType.LIST_PICKER) ||
                                connectedField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                                connectedField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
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
     * Builds the rule scripts with the flag set to false.
     */
    private void buildRuleScripts() {
        buildRuleScripts(false);
    }

}
