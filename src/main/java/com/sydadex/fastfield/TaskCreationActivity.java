/*
 * Runs a screen for creating or editing a task, either one passed in through the launching intent
 * or a new one seeded from the triggering field's action-button settings. onCreate binds the views
 * and starts a background load of the attachments that can be offered. When the load returns, the
 * task is settled, copied into the views, and each control is enabled or disabled by its editable
 * flag. Pickers, child screens and priority buttons write into mTask. Save, delete and exit each
 * return the launching intent with RESULT_OK, and only the extras they carry differ.
 */
package com.sydadex.fastfield;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.ActionButtonsSettings;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskAttachment;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/** Task Create Activity */
public class TaskCreationActivity extends AppCompatActivity {

    /**
     * Tag for the info log lines written when a default source field cannot be used.
     */
    private static final String TAG = "TaskCreationActivity";

    /**
     * Key of the field that opened this screen; it is copied into every result intent and kept
     * across recreation through the saved state.
     */
    private String mFieldKey;
    /**
     * The task being edited and the target of every picker and button. For a fresh start it stays
     * null until onLoadAvailableAttachmentsTaskComplete runs; when the screen is recreated it is
     * restored in onCreate instead.
     */
    private Task mTask;

    private TextInputEditText mEditTxtTitle;
    private TextInputLayout mTextLayoutTaskTitle;
    private TextInputEditText mEditTxtNotes;
    private TextInputEditText mEditTxtDueDate;
    private TextInputLayout mTextLayoutTaskDueDate;
    private TextInputEditText mEditTxtProject;
    private TextInputEditText mEditTxtAssignTo;
    private TextInputLayout mTextLayoutTaskAssignTo;
    private TextInputEditText mEditTxtLocation;
    private TextInputLayout mTextLayoutTaskLocation;
    private MaterialButton mBtnSelectedTaskStatus;
    /**
     * Last status chosen in the status selector. It is saved and restored on its own so the status
     * button's text and colour can be set again in onCreate.
     */
    private TaskStatus mTaskStatus;


    private MaterialButton mBtnPriorityNa;
    private MaterialButton mBtnPriorityLow;
    private MaterialButton mBtnPriorityMedium;
    private MaterialButton mBtnPriorityHigh;

    /**
     * Photos item; it is enabled only when the background load finds at least one attachment.
     */
    private MenuItem mBtnTaskPhotos;
    /**
     * Delete item; it is enabled only when the task came from the launching intent.
     */
    private MenuItem mBtnTaskDelete;

    /**
     * Stays null unless the background load returns a non-empty list; it is then handed to the
     * attachment selector.
     */
    private ArrayList<TaskAttachment> mAvailableTaskAttachments;

    /**
     * Action-button settings of the triggering field; they supply the default values and the
     * editable flags used for a new task.
     */
    private ActionButtonsSettings mActionButtonsSettings;

    /**
     * Each editable flag starts true, and a default in the settings can clear it. Eight of them
     * are saved as a boolean array in onSaveInstanceState and read back by index in onCreate, so
     * the two orders must match.
     */
    private boolean mIsTitleEditable = true;
    private boolean mIsDescriptionEditable = true;
    private boolean mIsProjectNameEditable = true;
    private boolean mIsTaskFormStatusNameEditable = true;
    private boolean mIsTaskPriorityEditable = true;
    private boolean mIsDueDateEditable = true;
    private boolean mIsRecipientTypeEditable = true;
    private boolean mIsUserEditable = true;
    private boolean mIsLocationEditable = true;

    /**
     * Both formatters are built once, from the global default date format. The second appends a
     * 12-hour time with an AM/PM marker, so 14:05 renders as "2:05 PM".
     */
    private final DateTimeFormatter mDateFormatter = DateTimeFormatter.ofPattern(GlobalState.getInstance().getDefaultDateFormat());
    private final DateTimeFormatter mDateTimeFormatter = DateTimeFormatter.ofPattern(GlobalState.getInstance().getDefaultDateFormat() + " h:mm a");

    /**
     * Formats coordinates with at most seven decimal places and no trailing zeros.
     */
    private final DecimalFormat mDecimalFormat;

    public TaskCreationActivity() {

        // With HALF_UP, 45.123456789 formats as "45.1234568", while 12.5 stays "12.5".
        mDecimalFormat = new DecimalFormat("#.#######");
        mDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupNavMenu and setupFields, because both look up views
        // by id.
        setContentView(R.layout.activity_task_create);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.create_a_task);
        }

        setupNavMenu();

        // Views and menu items are bound before the background load starts, because its callback
        // enables menu items and fills these views.
        setupFields();

        // Populate the available attachments
        new LoadAvailableAttachmentsTask(TaskCreationActivity.this).execute();

        // On recreation mTask comes back from the bundle, so the load callback keeps it and does
        // not build a new task.
        if (savedInstanceState != null) {

            mFieldKey = savedInstanceState.getString("fieldKey");

            if (savedInstanceState.get("taskObjectKey") != null) {

                mTask = (Task) savedInstanceState.get("taskObjectKey");
            }

            // Index order matches the array written in onSaveInstanceState: title, description,
            // project, status, priority, due date, user, location.
            final boolean[] editableFlags = savedInstanceState.getBooleanArray("editableFlags");
            if (editableFlags != null) {

                mIsTitleEditable = editableFlags[0];
                mIsDescriptionEditable = editableFlags[1];
                mIsProjectNameEditable = editableFlags[2];
                mIsTaskFormStatusNameEditable = editableFlags[3];
                mIsTaskPriorityEditable = editableFlags[4];
                mIsDueDateEditable = editableFlags[5];
                mIsUserEditable = editableFlags[6];
                mIsLocationEditable = editableFlags[7];
            }

            // Color.parseColor needs a colour string such as "#RRGGBB"; the stored status colour
            // is passed straight through.
            if(savedInstanceState.getParcelable("taskStatusSelectResult") != null) {

                mTaskStatus = savedInstanceState.getParcelable("taskStatusSelectResult");
                if(mTaskStatus != null) {

                    mBtnSelectedTaskStatus.setText(mTaskStatus.getName());
                    mBtnSelectedTaskStatus.setBackgroundColor(Color.parseColor(mTaskStatus.getColor()));
                }
            }

        } else {

            // On a fresh start only the field key is read here. The task itself is read in the
            // load callback.
            if(getIntent().getExtras() != null) {

                mFieldKey = this.getIntent().getStringExtra("fieldKey");
            }
        }
    }

    /**
     * Runs on the main thread once the attachments are loaded. It settles mTask in one of three
     * ways: keep the task restored from saved state, take the task from the intent for editing, or
     * build a new task with defaults. It then fills the views and applies the editable flags, so
     * those two steps always see a non-null task.
     */
    private void onLoadAvailableAttachmentsTaskComplete(ArrayList<TaskAttachment> availableTaskAttachments) { // Allow for chaining callbacks from the AsyncTask

        // A null or empty result leaves the Photos item in its previous state and
        // mAvailableTaskAttachments null.
        if(availableTaskAttachments != null && availableTaskAttachments.size() > 0) {

            mAvailableTaskAttachments = availableTaskAttachments;
            mBtnTaskPhotos.setEnabled(true); // Enable the Photos button when there are attachments available
        }

        if(mTask == null) {

            // A task extra in the intent means an existing task is being edited.
            mTask = getIntent().getParcelableExtra("taskObjectKey");
            if(mTask != null) {

                mBtnTaskDelete.setEnabled(true); // Enable the trash icon (Task Delete button) if the mTask value exists (is not null)
            } else {

                // Create a new Task unique Id and assign it to mTask
                mTask = new Task();

                // These stay null when the intent lacks them. The sub-form instance number is set
                // only if its key is present.
                String fieldKey = null;
                String fieldKeyOfSubForm = null;
                String subFormInstanceGuid = null;
                Integer subFormInstanceNumber = null;
                if (getIntent().getExtras() != null) {

                    fieldKey = getIntent().getExtras().getString("fieldKey");
                    fieldKeyOfSubForm = getIntent().getExtras().getString("fieldKeyOfSubForm");

                    if (getIntent().getExtras().containsKey("subFormInstanceNumber")) {
                        subFormInstanceNumber = getIntent().getExtras().getInt("subFormInstanceNumber");
                    }

                    if (getIntent().getExtras().containsKey("subFormInstanceGuid")) {
                        subFormInstanceGuid = getIntent().getExtras().getString("subFormInstanceGuid");
                    }
                }

                // A new task gets a random UUID as its id.
                mTask.setId(UUID.randomUUID().toString());
                if (fieldKey != null) {
                    mTask.setTriggerFieldKey(fieldKey);
                }

                if (fieldKeyOfSubForm != null) {
                    mTask.setTriggerSubFormKey(fieldKeyOfSubForm);
                }

                if (subFormInstanceGuid != null) {
                    mTask.setTriggerSubFormInstanceGuid(subFormInstanceGuid);
                }

                // If there is an ActionButtonSettings object grab the Settings that get populated into the fields
                final Form currentForm = GlobalState.getInstance().currentForm;

                // Defaults apply only when a form is loaded and a triggering field key was passed.
                // Otherwise the new task keeps just its id and trigger keys.
                if (currentForm != null && fieldKey != null) {

                    // Check if the field is of FieldType: INLINE_PHOTO, MULTI_PHOTO_PICKER or PHOTO_PICKER and if it has a value, then if True, add to the
                    // AttachedFormFieldKeys of the mTask Object.
                    Field field = null;
                    FieldType fieldType = null;
                    // Without a sub-form key the field is looked up on the top-level form.
                    // Otherwise it is looked up inside the sub-form instance, with instance 0 used
                    // when no number was passed.
                    if (fieldKeyOfSubForm == null) {
                        field = currentForm.getField(fieldKey);
                        fieldType = field.getFieldType();
                    } else {

                        field = currentForm.getSubFormField(subFormInstanceNumber == null ? 0 : subFormInstanceNumber, fieldKeyOfSubForm, fieldKey);
                        fieldType = field.getFieldType();
                    }

                    // A photo-type triggering field that already holds a value is attached to the
                    // new task.
                    if (fieldType.equals(FieldType.INLINE_PHOTO) || fieldType.equals(FieldType.MULTI_PHOTO_PICKER) ||
                            fieldType.equals(FieldType.PHOTO_PICKER)) {

                        if (!Utilities.stringIsBlank(field.getValue())) { // For Photo FieldTypes, the value will correspond to the "PermanentFileKey"

                            mTask.addAttachedFormFieldKey(fieldKey);
                        }
                    }

                    // Settings are read from the triggering field, whether it sits on the
                    // top-level form or in a sub-form.
                    mActionButtonsSettings = field.getActionButtonsSettings();

                    if (mActionButtonsSettings != null) {

                        // Defaults are filled before the default form id is applied; both only
                        // happen when the field has settings.
                        populateDefaultTaskValues(fieldKey, fieldKeyOfSubForm, subFormInstanceNumber, currentForm);

                        if(mActionButtonsSettings.getDefaultTaskFormId() != null) {

                            mTask.setFormId(mActionButtonsSettings.getDefaultTaskFormId()); // Set the DefaultTaskFormId on the Task if a value is assigned in the ActionButtonsSettings of the field
                        }
                    }
                }
            }
        } else if (getIntent().hasExtra("taskObjectKey")) {

            mBtnTaskDelete.setEnabled(true); // A restored task that was passed in for editing can still be deleted
        }

        // Runs for every branch above, so a restored, passed-in or new task is shown the same way.
        populateFields();

        setFieldsEnabledDisabled();
    }

    /**
     * Copies each default present in the action-button settings onto mTask and sets the matching
     * editable flag from that default's allowEdit. Title, description and project pass through tag
     * substitution against the form or sub-form. Due date, user and location may be read from
     * another field of the same form or sub-form. A default that cannot be used is skipped, but
     * its allowEdit flag still applies.
     */
    private void populateDefaultTaskValues(String fieldKey, String fieldKeyOfSubForm, Integer subFormInstanceNumber, Form currentForm) {

        if (mActionButtonsSettings != null) { // Set the default values for fields from the ActionButtonSettings object if available

            if (mActionButtonsSettings.getDefaultTitle() != null) {

                String resultString = mActionButtonsSettings.getDefaultTitle().getValue();

                // The top-level substitution is used when the trigger is not in a sub-form; the
                // sub-form variant resolves tags within the given instance, which defaults to 0.
                if (fieldKeyOfSubForm == null) {

                    resultString = FormUtils.populateFormFieldTagsString(currentForm, resultString);
                } else {

                    resultString = FormUtils.populateSubFormFieldTagsString(currentForm, subFormInstanceNumber == null ? 0 : subFormInstanceNumber, fieldKeyOfSubForm, fieldKey, resultString);
                }

                mTask.setTitle(resultString);
                mIsTitleEditable = mActionButtonsSettings.getDefaultTitle().isAllowEdit();
            }

            if (mActionButtonsSettings.getDefaultDescription() != null) {

                String resultString = mActionButtonsSettings.getDefaultDescription().getValue();

                if (fieldKeyOfSubForm == null) {

                    resultString = FormUtils.populateFormFieldTagsString(currentForm, resultString);
                } else {

                    resultString = FormUtils.populateSubFormFieldTagsString(currentForm, subFormInstanceNumber == null ? 0 : subFormInstanceNumber, fieldKeyOfSubForm, fieldKey, resultString);
                }

                mTask.setDescription(resultString);
                mIsDescriptionEditable = mActionButtonsSettings.getDefaultDescription().isAllowEdit();
            }

            if (mActionButtonsSettings.getDefaultProjectName() != null) {

                String resultString = mActionButtonsSettings.getDefaultProjectName().getValue();

                if (fieldKeyOfSubForm == null) {

                    resultString = FormUtils.populateFormFieldTagsString(currentForm, resultString);
                } else {

                    resultString = FormUtils.populateSubFormFieldTagsString(currentForm, subFormInstanceNumber == null ? 0 : subFormInstanceNumber, fieldKeyOfSubForm, fieldKey, resultString);
                }

                mTask.setProject(resultString);
                mIsProjectNameEditable = mActionButtonsSettings.getDefaultProjectName().isAllowEdit();
            }

            // A due date default needs both a value and a non-blank input type. A type other than
            // "Field" or "Manual" sets nothing, but its editable flag is still applied.
            if (mActionButtonsSettings.getDefaultDueDate() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDueDateInputType())) {

                // With type "Field", the default's value is the key of another field, and that
                // field's value is copied as the due date.
                if ("Field".equalsIgnoreCase(mActionButtonsSettings.getDueDateInputType())) {

                    Field field;
                    if (fieldKeyOfSubForm == null) {

                        field = currentForm.getField(mActionButtonsSettings.getDefaultDueDate().getValue());
                    } else {

                        field = currentForm.getSubFormField(subFormInstanceNumber == null ? 0 : subFormInstanceNumber, fieldKeyOfSubForm, mActionButtonsSettings.getDefaultDueDate().getValue());
                    }

                    // The source value is copied only if it is a non-blank String that parses as
                    // an OffsetDateTime. populateFields later parses it again for display.
                    if (field != null && !Utilities.stringIsBlank(field.getValue()) && field.getValue() instanceof String
                            && Utilities.isOffsetDateTimeString((String) field.getValue())) { // Confirm the String can successfully be parsed to an OffsetDateTime

                        mTask.setDueDate((String) field.getValue());
                    } else {

                        Utilities.logInfo(TAG, String.format("populateDefaultTaskValues: Unable to parse source field to OffsetDateTime. Source fieldKey: %s; Source fieldValue: %s", mActionButtonsSettings.getDefaultDueDate().getValue(), field != null ? field.getValue() : null));
                    }
                } else if ("Manual".equalsIgnoreCase(mActionButtonsSettings.getDueDateInputType())) {

                    // With type "Manual", the value names a preset offset from the current time.
                    // An unmatched or blank value leaves this null, which clears any due date.
                    OffsetDateTime dueDateTime = null;

                    if (mActionButtonsSettings.getDefaultDueDate() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDefaultDueDate().getValue())) {

                        final OffsetDateTime offsetDateTimeNow = OffsetDateTime.now();

                        // Matching is exact and case-sensitive. For example, "+ 48 Hours" yields
                        // now plus 48 hours, while "+ 1 Month" adds one calendar month rather than
                        // a fixed number of hours.
                        switch (mActionButtonsSettings.getDefaultDueDate().getValue()) {

                            case "+ 1 Week":
                                dueDateTime = offsetDateTimeNow.plusWeeks(1);
                                break;

                            case "+ 2 Week":
                                dueDateTime = offsetDateTimeNow.plusWeeks(2);
                                break;

                            case "+ 1 Month":
                                dueDateTime = offsetDateTimeNow.plusMonths(1);
                                break;

                            case "+ 24 Hours":
                                dueDateTime = offsetDateTimeNow.plusHours(24);
                                break;

                            case "+ 48 Hours":
                                dueDateTime = offsetDateTimeNow.plusHours(48);
                                break;

                            case "+ 72 Hours":
                                dueDateTime = offsetDateTimeNow.plusHours(72);
                                break;
                        }
                    }

                    // OffsetDateTime.toString gives ISO-8601 text with an offset, the same form
                    // the date pickers store.
                    mTask.setDueDate(dueDateTime != null ? dueDateTime.toString() : null);
                }

                mIsDueDateEditable = mActionButtonsSettings.getDefaultDueDate().isAllowEdit();
            }

            if (mActionButtonsSettings.getDefaultTaskFormStatusName() != null) {

                if (!Utilities.stringIsBlank(mActionButtonsSettings.getDefaultTaskFormStatusName().getValue())) {

                    // Look up the TaskStatus to get the "Color"
                    final Collection<TaskStatus> taskFormStatusList = TasksUtils.getTaskStatusListByUserForm(this);

                    final String formStatusName = mActionButtonsSettings.getDefaultTaskFormStatusName().getValue();
                    // The first status whose name matches case-insensitively supplies the colour.
                    final TaskStatus taskFormStatusObj = taskFormStatusList.stream().filter(taskStatus -> taskStatus.getName().equalsIgnoreCase(formStatusName)).findFirst().orElse(null);

                    mTask.setWorkflowStatus(formStatusName);
                    // With no matching status, the name is still stored and a fixed fallback
                    // colour is used.
                    mTask.setWorkFlowStatusColor(taskFormStatusObj != null ? taskFormStatusObj.getColor() : "#555555");
                }

                // The editable flag is applied even when the default status value is blank.
                mIsTaskFormStatusNameEditable = mActionButtonsSettings.getDefaultTaskFormStatusName().isAllowEdit();
            }

            if (mActionButtonsSettings.getDefaultTaskPriority() != null) {

                if (!Utilities.stringIsBlank(mActionButtonsSettings.getDefaultTaskPriority().getValue())) {

                    mTask.setPriority(mActionButtonsSettings.getDefaultTaskPriority().getValue());
                }

                mIsTaskPriorityEditable = mActionButtonsSettings.getDefaultTaskPriority().isAllowEdit();
            }

            // An assignee default needs a non-blank value and a non-blank input type.
            if (mActionButtonsSettings.getDefaultUser() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDefaultUser().getValue()) &&
                !Utilities.stringIsBlank(mActionButtonsSettings.getUserInputType())) {

                if ("Field".equalsIgnoreCase(mActionButtonsSettings.getUserInputType())) {

                    Field field;
                    if (fieldKeyOfSubForm == null) {

                        field = currentForm.getField(mActionButtonsSettings.getDefaultUser().getValue());
                    } else {

                        field = currentForm.getSubFormField(subFormInstanceNumber == null ? 0 : subFormInstanceNumber, fieldKeyOfSubForm, mActionButtonsSettings.getDefaultUser().getValue());
                    }

                    // Only a String that passes the email check is taken as the assignee; anything
                    // else is logged and the task stays unassigned.
                    if (field != null && !Utilities.stringIsBlank(field.getValue()) && field.getValue() instanceof String
                            && Utilities.isValidEmailAddress((String) field.getValue())) { // Confirms that the field's value is a valid email address to a User

                        mTask.setAssignedTo((String) field.getValue());
                    } else {

                        Utilities.logInfo(TAG, String.format("populateDefaultTaskValues: Unable to parse source field to a valid AssignedTo User. Source fieldKey: %s; Source fieldValue: %s", mActionButtonsSettings.getDefaultUser().getValue(), field != null ? field.getValue() : null));
                    }
                } else if ("Manual".equalsIgnoreCase(mActionButtonsSettings.getUserInputType())) {

                    // With type "Manual", the configured value itself must be a valid email.
                    // Otherwise nothing is assigned, but the editable flag below still applies.
                    if (Utilities.isValidEmailAddress(mActionButtonsSettings.getDefaultUser().getValue())) {

                        mTask.setAssignedTo(mActionButtonsSettings.getDefaultUser().getValue());
                    }
                }

                mIsUserEditable = mActionButtonsSettings.getDefaultUser().isAllowEdit();
            }

            // The location default's value is the key of another field. Only a location-picker
            // field holding a FastFieldLocation supplies the address, latitude and longitude.
            if (mActionButtonsSettings.getDefaultLocation() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDefaultLocation().getValue())) {

                Field field;
                if (fieldKeyOfSubForm == null) {

                    field = currentForm.getField(mActionButtonsSettings.getDefaultLocation().getValue());
                } else {

                    field = currentForm.getSubFormField(subFormInstanceNumber != null ? subFormInstanceNumber : 0, fieldKeyOfSubForm, mActionButtonsSettings.getDefaultLocation().getValue());
                }

                if (field != null && FieldType.LOCATION_PICKER.equals(field.getFieldType())) {

                    if (field.getValue() != null && field.getValue() instanceof FastFieldLocation) {

                        FastFieldLocation fastFieldLocation = (FastFieldLocation) field.getValue();
                        mTask.setLocationAddress(fastFieldLocation.getAddress());
                        mTask.setLocationLat(fastFieldLocation.getLatitude());
                        mTask.setLocationLng(fastFieldLocation.getLongitude());
                    }
                }

                mIsLocationEditable = mActionButtonsSettings.getDefaultLocation().isAllowEdit();
            }
        }
    }

    /**
     * Wires the bottom navigation for photos and delete, and the floating button for save.
     */
    private void setupNavMenu() {

        BottomNavigationView navView = findViewById(R.id.activity_task_create_bottom_navigation);

        mBtnTaskPhotos = navView.getMenu().findItem(R.id.menu_task_create_activity_photos);

        mBtnTaskDelete = navView.getMenu().findItem(R.id.menu_task_create_activity_delete);

        // The listener returns true for every item, so the tapped item is treated as handled.
        navView.setOnNavigationItemSelectedListener(
                item -> {

                    int itemId = item.getItemId();

                    if (itemId == R.id.menu_task_create_activity_photos) {

                        onTaskPhotosButtonClick();
                    } else if (itemId == R.id.menu_task_create_activity_delete) {

                        onTaskDeleteButtonClick();
                    }

                    return true;
                });

        FloatingActionButton fab = findViewById(R.id.fab_task_create_save);
        fab.setOnClickListener(
                view -> {

                    onTaskSaveButtonClick();
                });
    }

    /**
     * Binds the input views and their click handlers, hides the status controls when the current
     * form has no statuses, and marks the title as required.
     */
    private void setupFields() {

        mEditTxtTitle = findViewById(R.id.editTextTaskCreateTitle);
        mTextLayoutTaskTitle = findViewById(R.id.textInputLayoutTaskTitle);

        mEditTxtNotes = findViewById(R.id.editTextTaskCreateNotes);

        mEditTxtDueDate = findViewById(R.id.editTextTaskCreateDueDate);
        mTextLayoutTaskDueDate = findViewById(R.id.textInputLayoutTaskDueDate);

        mEditTxtProject = findViewById(R.id.editTxtTaskCreateProject);

        mEditTxtAssignTo = findViewById(R.id.editTxtTaskCreateAssignTo);
        mTextLayoutTaskAssignTo = findViewById(R.id.textInputLayoutTaskAssignTo);

        mEditTxtLocation = findViewById(R.id.editTxtTaskCreateLocation);
        mTextLayoutTaskLocation = findViewById(R.id.textInputLayoutTaskLocation);

        mBtnSelectedTaskStatus = findViewById(R.id.btnTaskCreateStatus);

        mBtnPriorityNa = findViewById(R.id.btnTaskPriorityNa);
        mBtnPriorityLow = findViewById(R.id.btnTaskPriorityLow);
        mBtnPriorityMedium = findViewById(R.id.btnTaskPriorityMedium);
        mBtnPriorityHigh = findViewById(R.id.btnTaskPriorityHigh);

        // Assignee, location and status are chosen in child screens or pickers, not typed. Their
        // edit texts act as buttons that open the choice.
        mEditTxtAssignTo.setOnClickListener(this::onAssignToClick);
        mEditTxtLocation.setOnClickListener(this::onLocationClick);
        mBtnSelectedTaskStatus.setOnClickListener(this::onStatusButtonClick);

        mBtnPriorityNa.setOnClickListener(this::onTaskPriorityNaButtonClick);
        mBtnPriorityLow.setOnClickListener(this::onTaskPriorityLowButtonClick);
        mBtnPriorityMedium.setOnClickListener(this::onTaskPriorityMediumButtonClick);
        mBtnPriorityHigh.setOnClickListener(this::onTaskPriorityHighButtonClick);

        mEditTxtDueDate.setOnClickListener(this::onDueDateTimeClick);

        TextView statusTxtView = findViewById(R.id.txt_status);

        if (!TasksUtils.currentFormHasStatuses(this)) {

            statusTxtView.setVisibility(View.GONE);
            mBtnSelectedTaskStatus.setVisibility(View.GONE);
        }

        // The red span covers only index 0 to 1, the added asterisk, so the rest of the hint keeps
        // its colour.
        CharSequence hintText = "*" + mTextLayoutTaskTitle.getHint();
        SpannableString hintSpannableString = new SpannableString(hintText.toString());
        hintSpannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
        //noinspection ConstantConditions
        mTextLayoutTaskTitle.setHint(hintSpannableString);

        // Clear the Description Field Text & Set it to "Null" if the mTextLayoutTaskNotes "X" Icon text button is clicked
        final TextInputLayout textLayoutTaskNotes = findViewById(R.id.textInputLayoutTaskNotes);
        // Clearing notes must also null the task's description. Save writes notes only when they
        // are non-blank, so clearing the text alone would keep the old value.
        textLayoutTaskNotes.setEndIconOnClickListener(v -> {

            if (textLayoutTaskNotes.getEndIconMode() == TextInputLayout.END_ICON_CLEAR_TEXT) {

                mTask.setDescription(null);
                mEditTxtNotes.setText(null);
            }
        });

        // Clear the ProjectName Field Text & Set it to "Null" if the mTextLayoutTaskProject "X" Icon text button is clicked
        final TextInputLayout textLayoutTaskProject = findViewById(R.id.textInputLayoutTaskProject);
        // Same reason as for notes: save ignores a blank project, so the task's project is nulled
        // here.
        textLayoutTaskProject.setEndIconOnClickListener(v -> {

            if (textLayoutTaskProject.getEndIconMode() == TextInputLayout.END_ICON_CLEAR_TEXT) {

                mTask.setProject(null);
                mEditTxtProject.setText(null);
            }
        });
    }

    /**
     * Copies mTask into the views. Text fields are always set, while due date, assignee and
     * location also get a clear icon when they hold a value.
     */
    private void populateFields() {

        mEditTxtTitle.setText(mTask.getTitle());
        mEditTxtNotes.setText(mTask.getDescription());

        if (!Utilities.stringIsBlank(mTask.getDueDate())) {

            // ZonedDateTime.parse accepts the ISO offset strings stored on the task, and the
            // result is shown with the date-and-time format.
            final String text = mDateTimeFormatter.format(ZonedDateTime.parse(mTask.getDueDate()));
            mEditTxtDueDate.setText(text);
            setEndIconCancelTextMode(mTextLayoutTaskDueDate, mEditTxtDueDate, mClearDueDateRunnable);
        }

        mEditTxtProject.setText(mTask.getProject());

        mEditTxtAssignTo.setText(mTask.getAssignedTo());
        if (!Utilities.stringIsBlank(mTask.getAssignedTo())) {

            setEndIconCancelTextMode(mTextLayoutTaskAssignTo, mEditTxtAssignTo, mClearTaskAssignedToRunnable);
        }

        // The location is shown if it has an address or a latitude. The address takes its own
        // line, and the coordinate line is added only when both latitude and longitude are
        // present.
        if (!Utilities.stringIsBlank(mTask.getLocationAddress()) || mTask.getLocationLat() != null) {

            StringBuilder locationBuilder = new StringBuilder();

            if (!Utilities.stringIsBlank(mTask.getLocationAddress())) {
                locationBuilder.append(mTask.getLocationAddress());
                locationBuilder.append("\n");
            }

            if (mTask.getLocationLat() != null && mTask.getLocationLng() != null) {

                locationBuilder.append(mDecimalFormat.format(mTask.getLocationLat()));
                locationBuilder.append(", ");
                locationBuilder.append(mDecimalFormat.format(mTask.getLocationLng()));
            }

            mEditTxtLocation.setText(locationBuilder);
            setEndIconCancelTextMode(mTextLayoutTaskLocation, mEditTxtLocation, mClearLocationRunnable);
        }

        // The status colour string is parsed as it was stored, either from the selector or from
        // the defaults.
        if (!Utilities.stringIsBlank(mTask.getWorkflowStatus())) {

            mBtnSelectedTaskStatus.setText(mTask.getWorkflowStatus());
            mBtnSelectedTaskStatus.setBackgroundColor(Color.parseColor(mTask.getWorkFlowStatusColor()));
        }

        // Matching is exact and case-sensitive, using the same strings the priority buttons store.
        // Any other value leaves every button unchecked.
        if (!Utilities.stringIsBlank(mTask.getPriority())) {

            // Check the Correct Priority Button
            switch (mTask.getPriority()) {

                case "High":

                    mBtnPriorityHigh.setChecked(true);
                    break;

                case "Medium":

                    mBtnPriorityMedium.setChecked(true);
                    break;

                case "Low":

                    mBtnPriorityLow.setChecked(true);
                    break;

                case "N/A":

                    mBtnPriorityNa.setChecked(true);
                    break;
            }
        }

        // The photo item title shows how many form fields are already attached.
        if (mTask.getAttachedFormFields() != null) {

            updateAttachedPhotoBtnTitleCount(mTask.getAttachedFormFields().size());
        }
    }

    /**
     * These callbacks are passed to setEndIconCancelTextMode, so that clearing a field's text also
     * clears the matching data on the task.
     */
    private final Runnable mClearTaskAssignedToRunnable = () -> mTask.setAssignedTo(null);
    private final Runnable mClearDueDateRunnable = () -> mTask.setDueDate(null);
    private final Runnable mClearLocationRunnable = () -> {

        mTask.setLocationAddress(null);
        mTask.setLocationLat(null);
        mTask.setLocationLng(null);
    };

    /**
     * Applies the editable flags to the controls. The four priority buttons share one flag.
     */
    private void setFieldsEnabledDisabled() {

        mEditTxtTitle.setEnabled(mIsTitleEditable);
        mEditTxtNotes.setEnabled(mIsDescriptionEditable);
        mEditTxtProject.setEnabled(mIsProjectNameEditable);
        mBtnSelectedTaskStatus.setEnabled(mIsTaskFormStatusNameEditable);
        mBtnPriorityNa.setEnabled(mIsTaskPriorityEditable);
        mBtnPriorityLow.setEnabled(mIsTaskPriorityEditable);
        mBtnPriorityMedium.setEnabled(mIsTaskPriorityEditable);
        mBtnPriorityHigh.setEnabled(mIsTaskPriorityEditable);
        mEditTxtDueDate.setEnabled(mIsDueDateEditable);
        mEditTxtAssignTo.setEnabled(mIsUserEditable);
        mEditTxtLocation.setEnabled(mIsLocationEditable);
    }

    /**
     * Called before each picker, child screen or priority change, so no text field keeps focus.
     */
    private void removeFocusFromTextEntryFields() {

        mEditTxtProject.clearFocus();
        mEditTxtNotes.clearFocus();
        mEditTxtTitle.clearFocus();
    }

    /**
     * The task and the selected status are saved only once a task exists; before the load
     * completes only the field key and the flags are kept.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putString("fieldKey", mFieldKey);
        outState.putBooleanArray("editableFlags", new boolean[] {mIsTitleEditable, mIsDescriptionEditable, mIsProjectNameEditable,
                mIsTaskFormStatusNameEditable, mIsTaskPriorityEditable, mIsDueDateEditable, mIsUserEditable, mIsLocationEditable});

        if (mTask != null) {

            outState.putParcelable("taskObjectKey", mTask);
            outState.putParcelable("taskStatusSelectResult", mTaskStatus);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a date picker limited to dates from today on, then a time picker. Picking a date alone
     * stores that day at local midnight, and confirming a time replaces it with that hour and
     * minute on the same day.
     */
    private void onDueDateTimeClick(View v) {

        removeFocusFromTextEntryFields();

        // Due Date Picker
        final MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();

        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        constraintsBuilder.setValidator(DateValidatorPointForward.now());
        builder.setCalendarConstraints(constraintsBuilder.build());
        builder.setTitleText(R.string.task_due_date);

        final MaterialDatePicker<Long> picker = builder.build();

        // Due Time Picker
        final MaterialTimePicker timePicker = new MaterialTimePicker.Builder().setTitleText(R.string.task_due_time).build();

        picker.show(getSupportFragmentManager(), picker.toString());
        picker.addOnPositiveButtonClickListener(selection -> {

            // Chain the next view to show the TimePicker
            ZonedDateTime zonedDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(selection), ZoneId.of("UTC")).atZone(ZoneId.systemDefault());

            // Set the Text to display a Formatted Date String
            String dateString = mDateFormatter.format(zonedDateTime);
            this.mEditTxtDueDate.setText(dateString.isEmpty() ? "" : dateString);

            // Save the Selected Date as a String property of the Task Object
            mTask.setDueDate(zonedDateTime.toOffsetDateTime().toString());

            // The date is already stored before the time picker opens, so cancelling the time
            // keeps a date-only due time at midnight.
            timePicker.show(getSupportFragmentManager(), timePicker.toString());
            timePicker.addOnPositiveButtonClickListener(view -> {

                // Only hour and minute change; the seconds are already zero from the midnight
                // start.
                ZonedDateTime zonedDateTimeWithTime = zonedDateTime.withHour(timePicker.getHour()).withMinute(timePicker.getMinute());

                // Set the Text to display a Formatted Date String
                String dateTimeString = mDateTimeFormatter.format(zonedDateTimeWithTime);
                mEditTxtDueDate.setText(dateTimeString);

                // Save the Selected Date as a String property of the Task Object
                mTask.setDueDate(zonedDateTimeWithTime.toOffsetDateTime().toString());
            });

            // The clear icon is added as soon as a date is stored, before any time is chosen.
            if (!Utilities.stringIsBlank(mTask.getDueDate())) {

                setEndIconCancelTextMode(mTextLayoutTaskDueDate, mEditTxtDueDate, mClearDueDateRunnable);
            }
        });
    }

    /**
     * Child screens report back in onActivityResult, where results are told apart by the extra
     * they carry.
     */
    private void onAssignToClick(View v) {

        removeFocusFromTextEntryFields();

        startActivityForResult(new Intent(this, UserListActivity.class), Constants.TASKS_ASSIGN_TO_REQUEST_CODE);
    }

    private void onLocationClick(View v) {

        removeFocusFromTextEntryFields();

        startActivityForResult(new Intent(this, LocationCaptureViewActivity.class), Constants.FIELD_LOCATION_REQUEST_CODE);
    }

    private void onStatusButtonClick(View v) {

        removeFocusFromTextEntryFields();

        startActivityForResult(new Intent(this, TaskStatusSelectorActivity.class), Constants.TASKS_STATUS_SELECT_REQUEST_CODE);
    }

    /**
     * The priority strings stored here are the ones populateFields matches to check a button.
     */
    private void onTaskPriorityNaButtonClick(View v) {

        removeFocusFromTextEntryFields();

        mTask.setPriority("N/A");
    }

    private void onTaskPriorityLowButtonClick(View v) {

        removeFocusFromTextEntryFields();

        mTask.setPriority("Low");
    }

    private void onTaskPriorityMediumButtonClick(View v) {

        removeFocusFromTextEntryFields();

        mTask.setPriority("Medium");
    }

    private void onTaskPriorityHighButtonClick(View v) {

        removeFocusFromTextEntryFields();

        mTask.setPriority("High");
    }

    /**
     * Passes the available attachments and the current task to the selector. Its result replaces
     * the task's attached field keys in onActivityResult.
     */
    private void onTaskPhotosButtonClick() {

        removeFocusFromTextEntryFields();

        final Intent taskAttachmentSelectActivityIntent = new Intent(this, TaskAttachmentSelectActivity.class);
        taskAttachmentSelectActivityIntent.putParcelableArrayListExtra("taskPhotoSelectAvailable", mAvailableTaskAttachments);
        taskAttachmentSelectActivityIntent.putExtra("taskObjectKey", mTask);
        startActivityForResult(taskAttachmentSelectActivityIntent, Constants.TASKS_PHOTO_SELECT_REQUEST_CODE);
    }

    /**
     * After confirmation, returns the launching intent without the task extra and with the id and
     * trigger key of the task to delete.
     */
    private void onTaskDeleteButtonClick() {

        removeFocusFromTextEntryFields();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.task_delete_title)
                .setMessage(R.string.task_delete_message)
                .setNegativeButton(R.string.cancel_uc, (dialog, which) -> {

                })
                .setPositiveButton(R.string.delete_uc, (dialog, which) -> {

                    final Intent deleteIntent = getIntent();

                    // Clear out the taskObjectKey
                    deleteIntent.removeExtra("taskObjectKey");
                    deleteIntent.putExtra("deletingTaskId", mTask.getId());
                    deleteIntent.putExtra("taskTriggerFieldKey", mTask.getTriggerFieldKey());
                    deleteIntent.putExtra("fieldKey", mFieldKey); // Retain the "fieldKey" of the currently displayed Field

                    setResult(RESULT_OK, deleteIntent);
                    finish();
                })
                .show();
    }

    /**
     * Validates the title, copies the text fields into mTask, and returns the launching intent
     * with the updated task.
     */
    private void onTaskSaveButtonClick() {

        removeFocusFromTextEntryFields();

        if (!isValid()) {

            return;
        }

        // Get the properties on the form and Save them to the Task Object
        mTask.setTitle(mEditTxtTitle.getText() != null ? mEditTxtTitle.getText().toString() : null);

        // A blank notes field leaves the stored description unchanged. Only the clear icon set up
        // in setupFields nulls it.
        if (mEditTxtNotes.getText() != null && !Utilities.stringIsBlank(mEditTxtNotes.getText().toString())) {

            mTask.setDescription(mEditTxtNotes.getText().toString());
        }

        if (mEditTxtProject.getText() != null && !Utilities.stringIsBlank(mEditTxtProject.getText().toString())) {

            mTask.setProject(mEditTxtProject.getText().toString());
        }

        // The same intent that launched the screen is reused as the result, so any other extras it
        // carried go back too.
        final Intent saveIntent = getIntent();

        // Update the taskObjectKey property to be the updated Task Object
        saveIntent.putExtra("taskObjectKey", mTask);
        saveIntent.putExtra("fieldKey", mFieldKey); // Retain the "fieldKey" of the currently displayed Field

        setResult(RESULT_OK, saveIntent);
        finish();
    }

    /**
     * The result is handled by which extra the returned intent carries, checked in this order:
     * location, assignee, status, then photo selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            if (data.getParcelableExtra("location") != null) { // FastFieldLocation Result

                final FastFieldLocation fastFieldLocation = data.getParcelableExtra("location");

                if (fastFieldLocation != null) {

                    StringBuilder locationBuilder = new StringBuilder();

                    if (!Utilities.stringIsBlank(fastFieldLocation.getFormattedAddress())) {

                        locationBuilder.append(fastFieldLocation.getFormattedAddress());
                        locationBuilder.append("\n");
                    }

                    // Both coordinates use the seven-decimal format, so 45.12345678 shows as
                    // "45.1234568".
                    locationBuilder.append(String.format("%s, %s", mDecimalFormat.format(fastFieldLocation.getLatitude()), mDecimalFormat.format(fastFieldLocation.getLongitude())));

                    mEditTxtLocation.setText(locationBuilder);

                    mTask.setLocationAddress(fastFieldLocation.getFormattedAddress());
                    mTask.setLocationLat(fastFieldLocation.getLatitude());
                    mTask.setLocationLng(fastFieldLocation.getLongitude());

                    setEndIconCancelTextMode(mTextLayoutTaskLocation, mEditTxtLocation, mClearLocationRunnable);
                }
            } else if (data.getParcelableExtra("assignToResult") != null) { // User/UserGroupUser Result

                final UserGroupUser userObject = data.getParcelableExtra("assignToResult");

                if (userObject != null) {

                    mEditTxtAssignTo.setText(userObject.getUserName());

                    setEndIconCancelTextMode(mTextLayoutTaskAssignTo, mEditTxtAssignTo, mClearTaskAssignedToRunnable);

                    // The assignee is stored as the selected user's user name.
                    mTask.setAssignedTo(userObject.getUserName());
                }
            } else if (data.getParcelableExtra("taskStatusSelectResult") != null) { // TaskStatus Result

                mTaskStatus = data.getParcelableExtra("taskStatusSelectResult");
                if (mTaskStatus != null) {

                    mBtnSelectedTaskStatus.setText(mTaskStatus.getName());
                    mBtnSelectedTaskStatus.setBackgroundColor(Color.parseColor(mTaskStatus.getColor()));

                    mTask.setWorkflowStatus(mTaskStatus.getName());
                    mTask.setWorkFlowStatusColor(mTaskStatus.getColor());
                }
            } else if (data.getParcelableArrayListExtra("taskPhotoSelectResult") != null) { // TaskAttachmentList Result

                // Update the selected photos
                mTask.setAttachedFormFields(null);

                // The selection replaces the attached list rather than adding to it, and the title
                // count is the number of entries selected.
                int selectedPhotoCount = 0;
                final ArrayList<TaskAttachment> selectedTaskAttachments = data.getParcelableArrayListExtra("taskPhotoSelectResult");
                if (selectedTaskAttachments != null && !selectedTaskAttachments.isEmpty()) {

                    for (TaskAttachment selectedAttachment : selectedTaskAttachments) {

                        selectedPhotoCount++;
                        mTask.addAttachedFormFieldKey(selectedAttachment.getFieldKey());
                    }

                    updateAttachedPhotoBtnTitleCount(selectedPhotoCount);
                } else {

                    updateAttachedPhotoBtnTitleCount(0);
                }
            }
        }
    }

    /**
     * Switches the end icon to clear-text and shows it. Its listener, which replaces any earlier
     * one on that layout, empties the edit text and then runs the callback so the task data is
     * cleared as well.
     */
    private void setEndIconCancelTextMode(TextInputLayout textInputLayout, TextInputEditText relatedTextInputEditText, Runnable clickCallback) {

        textInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        textInputLayout.setEndIconVisible(true);

        textInputLayout.setEndIconOnClickListener(v -> {

            relatedTextInputEditText.setText(null);
            runOnUiThread(clickCallback);
        });
    }

    /**
     * With a count above zero the title gets the count in parentheses, such as "Photos (3)". Zero
     * restores the plain title.
     */
    private void updateAttachedPhotoBtnTitleCount(int selectedPhotoCount) {

        if (selectedPhotoCount > 0) {

            mBtnTaskPhotos.setTitle(String.format("%s (%s)", getResources().getText(R.string.photos), selectedPhotoCount));
        } else {

            mBtnTaskPhotos.setTitle(getResources().getText(R.string.photos));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button does not leave directly. A confirmation dialog lets the user keep editing,
        // or leave with the launching intent, without its task extra.
        if (item.getItemId() == android.R.id.home) {

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.task_exit_without_saving)
                    .setMessage(R.string.task_exit_no_save_message)
                    .setNegativeButton(R.string.keep_editing, (dialog, which) -> {

                    })
                    .setPositiveButton(R.string.exit, (dialog, which) -> {

                        final Intent cancelIntent = getIntent();
                        cancelIntent.removeExtra("taskObjectKey");
                        cancelIntent.putExtra("fieldKey", mFieldKey); // Retain the "fieldKey" of the currently displayed Field

                        // Exit also returns RESULT_OK, as save and delete do. The three differ
                        // only in the extras they carry.
                        setResult(RESULT_OK, cancelIntent);
                        finish();
                    })
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Super is not called, so the system back gesture does nothing. The screen is left only
     * through save, delete or the confirmed up button.
     */
    @Override
    public void onBackPressed() {

        // Disable Back Press Here
    }

    /**
     * The only rule checked is a non-empty title. TextUtils.isEmpty treats text of spaces as
     * non-empty, so that text passes.
     */
    private boolean isValid() {

        boolean isValid = true;

        // Must set a Title For a Task Before Saving
        if (mEditTxtTitle.getText() == null || TextUtils.isEmpty(mEditTxtTitle.getText().toString())) {

            isValid = false;

            mTextLayoutTaskTitle.setError(getString(R.string.required));
        }

        return isValid;
    }

    /**
     * Loads the offerable attachments off the main thread. The activity is held through a
     * WeakReference so a pending load does not keep it alive.
     */
    private static class LoadAvailableAttachmentsTask extends AsyncTask<Void, String, ArrayList<TaskAttachment>> {

        private WeakReference<TaskCreationActivity> activity;

        public LoadAvailableAttachmentsTask(TaskCreationActivity activity) {

            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<TaskAttachment> doInBackground(Void... voids) {

            // Runs on a background thread; the result is delivered to onPostExecute on the main
            // thread.
            return TasksUtils.getTaskAvailableAttachments();
        }

        @Override
        protected void onPostExecute(ArrayList<TaskAttachment> taskAttachments) {

            super.onPostExecute(taskAttachments);

            // The callback is skipped when the activity has been collected, is finishing or is
            // destroyed, so the views are never filled on a dead screen.
            if (activity.get() != null && (!activity.get().isFinishing() && !activity.get().isDestroyed())) {

                activity.get().onLoadAvailableAttachmentsTaskComplete(taskAttachments);
            }
        }
    }
}
