/*
 * Holds the app's shared constants: feature switches, server addresses, preference and
 * intent-extra key names, activity request and result codes, sort-preference keys, date patterns
 * and drawing defaults. It has no methods and no instance state. Every member is static, and all
 * but one are final. Values that begin with an underscore read as the tail of a longer key. The
 * rest are whole key strings or plain numbers. Within the request and result codes listed here, no
 * two share a value, so a result handler can tell them apart by value alone.
 */
package com.sydadex.fastfield.utility;

/**
 * Silences compiler and IDE warnings about members that nothing references.
 */
@SuppressWarnings("unused")
public class Constants {

	/**
	 * Final booleans with literal values are compile-time constants, which Java copies into every
	 * class that reads them, so changing one takes effect only after those readers are recompiled
	 * too.
	 */
	public static final boolean CRASH_TEST_MENU_ACTIVE = false;
	public static final boolean WHATS_NEW_TRIGGER_ACTIVE = false;
	public static final boolean RESET_IN_APP_REVIEW_MENU_ACTIVE = false;

	/**
	 * The only non-final field here: it can be reassigned while the app runs, and readers get the
	 * field's current value rather than a copy fixed at build time.
	 */
	public static boolean REMOTE_DEBUG_LOGGING_ACTIVE = false;
	public static final boolean PRELOAD_MEDIA = true;
	public static final boolean STRICT_MODE_ACTIVE_IN_DEV_MODE = false;

	/**
	 * Both switches are compile-time constants, so any code they guard is decided at build time,
	 * not at run time.
	 */
	public static final boolean DEV_MODE = false;
	public static final boolean DEV_FEATURE_MODE = false;

	public static final String START_TRIAL_URL = "https://www.product.example/start-trial.html";
	public static final String DOWNLOAD_BUCKET = "fastfield-device-downloads";
	/**
	 * Both base addresses end in a slash, so a relative path appended to one should not begin with
	 * another slash.
	 */
	public static final String BASE_DEV_URL = "https://dev-mobile.company.example/";
	public static final String BASE_PROD_US_URL = "https://gatekeeper.company.example/";
	public static final String SSO_URL_KEY = "ssoUrl";
	public static final int DEBUG_ACCOUNT_ID = -100;

	public static final String LOGIN_USER_KEY = "loginUser";
	public static final String IS_WORKING_OFFLINE_KEY = "offline";
	/**
	 * These suffixes hold only the end of a key, and a full key needs some string in front of
	 * them. One suffix can therefore back separate stored values, one for each distinct prefix.
	 */
	public static final String PROD_URL_KEY_SUFFIX = "_prodUrl";
	public static final String IS_TASKS_ENABLED_KEY_SUFFIX = "_isTasksEnabled";
	public static final String IS_FORM_STATUS_ENABLED_KEY_SUFFIX = "_formStatusEnabled";
	public static final String IS_GROUP_DISPATCH_ENABLED_KEY_SUFFIX = "_groupDispatchEnabled";

	/**
	 * LOG_ACCOUNT_ID and LOG_USER_ID serve as Crashlytics custom-key names in CrashTest, so
	 * changing their text changes the key names that reports carry.
	 */
	public static final String LOG_USER_NAME = "user_name";
	public static final String LOG_USER_ID = "user_id";
	public static final String LOG_ACCOUNT_ID = "account_id";
	public static final String LOG_CURRENT_FORM_ID = "current_form_id";

	// Custom menu pref items
	public static final String CUSTOM_MENU_VERSION_KEY_SUFFIX = "_customMenuVersion";
	public static final String CUSTOM_MENU_FILE_KEY_SUFFIX = "_customMenuFile";
	public static final String SYNC_MENU_HIDDEN_KEY_SUFFIX = "_syncMenuHidden";
	public static final String KIOSK_MENU_HIDDEN_KEY_SUFFIX = "_kioskMenuHidden";
	public static final String FORMS_MENU_HIDDEN_KEY_SUFFIX = "_formsMenuHidden";
	public static final String INBOX_MENU_HIDDEN_KEY_SUFFIX = "_inBoxMenuHidden";
	public static final String LIBRARY_MENU_HIDDEN_KEY_SUFFIX = "_libraryMenuHidden";
	public static final String SUBMITTED_MENU_HIDDEN_KEY_SUFFIX = "_submittedMenuHidden";
	public static final String EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX = "_editFormMenuHidden";
	public static final String COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX = "_copyEditMenuHidden";
	public static final String SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX = "_switchAccountsMenuHidden";

	/**
	 * Tab positions counted from zero.
	 */
	public static final int INBOX_TAB_MY_TASKS = 0;
	public static final int INBOX_TAB_GROUP_TASKS = 1;

	public static final String MENU_CURRENT_SELECTION_KEY = "menuCurrentSelection";
	/**
	 * Menu positions run from 0 through 9 without gaps, with SWITCH_ACCOUNTS taking 9 despite
	 * lacking the MENU_ prefix.
	 */
	public static final int MENU_INBOX = 0;
	public static final int MENU_LIBRARIES = 1;
	public static final int MENU_ALL_FORMS = 2;
	public static final int MENU_IN_PROGRESS = 3;
	public static final int MENU_SYNC = 4;
	public static final int MENU_SUBMITTED = 5;
	public static final int MENU_KIOSK = 6;
	public static final int MENU_SETTINGS = 7;
	public static final int MENU_LOGOUT = 8;
	public static final int SWITCH_ACCOUNTS = 9;

	public static final String DEVICE_ID_KEY = "deviceId";
	public static final String DEVICE_DESCRIPTION_KEY = "deviceDescription";
	public static final String PUSH_NOTIFICATION_TYPE_DISPATCH_KEY = "dispatch_notification";
	public static final String PUSH_NOTIFICATION_TYPE_ALREADY_OPEN_KEY = "form_already_open";
	public static final String DEEP_LINK_CONTINUE_FORM_KEY = "continueCurrentForm";

	/**
	 * Each screen gets a pair of suffixes, one for the chosen sort item and one for the ascending
	 * flag. Both must be built with the same prefix to stay matched.
	 */
	public static final String MENU_INBOX_SORT_ITEM_KEY_SUFFIX = "_menuInboxSortEnumKey";
	public static final String MENU_INBOX_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuInboxSortIsAscendingKey";
	public static final String MENU_LIBRARIES_SORT_ITEM_KEY_SUFFIX = "_menuLibrariesSortEnumKey";
	public static final String MENU_LIBRARIES_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuLibrariesSortIsAscendingKey";
	public static final String MENU_FORMS_SORT_ITEM_KEY_SUFFIX = "_menuFormsSortEnumKey";
	public static final String MENU_FORMS_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuFormsSortIsAscendingKey";
	public static final String MENU_INPROGRESS_SORT_ITEM_KEY_SUFFIX = "_menuInProgressSortEnumKey";
	public static final String MENU_INPROGRESS_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuInProgressSortIsAscendingKey";
	public static final String MENU_SYNC_SORT_ITEM_KEY_SUFFIX = "_menuSyncSortEnumKey";
	public static final String MENU_SYNC_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuSyncSortIsAscendingKey";
	public static final String MENU_SUBMITTED_SORT_ITEM_KEY_SUFFIX = "_menuSubmittedSortEnumKey";
	public static final String MENU_SUBMITTED_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuSubmittedSortIsAscendingKey";
	public static final String MENU_KIOSK_SORT_ITEM_KEY_SUFFIX = "_menuKioskSortEnumKey";
	public static final String MENU_KIOSK_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuKioskSortIsAscendingKey";

	public static final String DEFAULT_DATE_FORMAT_KEY_SUFFIX = "_defaultDateFormat";

	public static final String TASK_OBJECT_KEY = "taskObjectKey";
	public static final String TASK_LIST_KEY = "taskListKey";
	public static final String DISPATCH_ATTACHMENT_LIST_KEY = "dispatchAttachmentListKey";

	public static final String FORM_DATA_SOURCE_KEY = "formDataSource";

	public static final String FILE_DIRECTORY_PATH_KEY = "fileDirectoryPath";
	public static final String FILE_NAME_KEY = "fileName";
	public static final String FIELD_KEY_KEY = "fieldKey";
	public static final String FIELD_KEY_OF_SUBFORM_KEY = "fieldKeyOfSubForm";
	public static final String PARENT_FIELD_KEY_KEY = "parentFieldKey";
	public static final String FIELD_VALUE_STRING_KEY = "fieldValueString";
	public static final String FIELD_VALUE_STRING_ARRAY_KEY = "fieldValueStringArray";
	public static final String INSTANCE_ID_KEY = "instanceId";
	public static final String SUBFORM_INSTANCE_NUMBER_KEY = "subFormInstanceNumber";
	public static final String SUBFORM_INSTANCE_GUID_KEY = "subFormInstanceGuid";
	public static final String DISPATCH_ID_KEY = "dispatchId";
	public static final String LOCATION_KEY = "location";

	public static final String PHOTOS_KEY = "photos";
	public static final String PHOTOS_MULTIPLE_KEY = "multiple";
	public static final String PHOTOS_NO_LOCATION_KEY = "nolocation";
	public static final String PHOTO_QUALITY_KEY = "photoQuality";
	public static final String PHOTO_EXTENSION_KEY = "photoExtension";
	public static final String RETAKE_OLD_FILE_NAME_WITH_EXT = "retakeOldFileNameWithExt";

	public static final String TASKS_DELETING_TASK_ID_KEY = "deletingTaskId";

	/**
	 * Task request codes fall between 1400 and 1700, well below the field codes, which start at
	 * 3000, and the form activity code, 11000.
	 */
	public static final int TASKS_ASSIGN_TO_REQUEST_CODE = 1500;
	public static final String TASKS_ASSIGN_TO_RESULT_KEY = "assignToResult";

	public static final int TASKS_STATUS_SELECT_REQUEST_CODE = 1600;
	public static final String TASKS_STATUS_SELECTOR_POSITION_KEY = "taskStatusSelectedPosition";
	public static final String TASKS_STATUS_SELECTOR_RESULT_KEY = "taskStatusSelectResult";

	public static final int TASKS_PHOTO_SELECT_REQUEST_CODE = 1700;
	public static final String TASKS_PHOTO_SELECT_RESULT_KEY = "taskPhotoSelectResult";
	public static final String TASKS_PHOTO_SELECT_AVAILABLE_KEY = "taskPhotoSelectAvailable";

	public static final int TASK_CREATION_REQUEST_CODE = 1400;
	public static final String TASKS_TRIGGER_FIELD_KEY_KEY = "taskTriggerFieldKey";

	public static final int TASK_EDIT_REQUEST_CODE = 1450;

	public static final String HAS_MIGRATED_TO_SCOPED_STORAGE_KEY = "hasMigratedToScopedStorage";

	public static final String SYNC_FORMS_KEY = "syncForms";

	public static final String HAS_LOGGED_IN_KEY = "hasLoggedIn";

	// Activity Request Codes
	public final static int ACTIVITY_FORM_REQUEST_CODE = 11000;

	/**
	 * The field codes are boxed Integer objects, unlike the int codes above. So they are not
	 * constant expressions and cannot be used as switch case labels. Comparing one with == against
	 * an int unboxes it and compares values, but comparing it with == against another Integer
	 * compares references.
	 */
	public final static Integer FIELD_AUDIOPICKER_REQUEST_CODE = 3000;
	public final static Integer FIELD_SUBFORMPICKER_REQUEST_CODE = 4000;
	public final static Integer FIELD_SIGNATUREPICKER_REQUEST_CODE = 5000;
	// Photo
	public final static Integer FIELD_PHOTOPICKER_REQUEST_CODE = 6000;
	public final static Integer FIELD_PHOTOPICKER_MULTI_REQUEST_CODE = 6500;
	public final static Integer FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE = 6600;
	public final static Integer FIELD_PHOTOGALLERY_REQUEST_CODE = 6750;
	public final static Integer FIELD_PHOTOEDITOR_REQUEST_CODE = 6900;
	// Result codes for retaking an existing image from the camera or image library, or deleting it
	public final static Integer RESULT_RETAKE_PHOTO_CAMERA = 6999;
	/**
	 * These three result codes step down by ten from 6999, staying above 6900, the highest photo
	 * request code, and below the video code, 7000.
	 */
	public final static Integer RESULT_RETAKE_PHOTO_LIBRARY = 6989;
	public final static Integer RESULT_DELETE_PHOTO = 6979;

	public final static Integer FIELD_VIDEOPICKER_REQUEST_CODE = 7000;
	public final static Integer FIELD_LISTPICKERFILTER_REQUEST_CODE = 8000;
	public final static Integer FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE = 8500;
	public final static Integer FIELD_LOCATION_REQUEST_CODE = 9000;
	public final static Integer FIELD_WEBLINK_REQUEST_CODE = 9900;
	public final static Integer FIELD_BARCODE_CODE = 10000;
	public final static Integer FIELD_NFC_CODE = 10100;

	// Rate app prompt when conditions are met
	public static final String DO_APP_REVIEW_CHECK = "doAppReviewCheck";
	public static final String LAST_REVIEW_REQUEST_KEY = "lastReviewRequest";
	public static final String TOTAL_SUBMISSIONS_KEY = "totalSubmissions";
	public static final int SUBMISSIONS_TO_TRIGGER_REVIEW_REQUEST = 7;
	public static final int MONTH_BETWEEN_REVIEW_REQUESTS = 4;
	/**
	 * 2629743000 ms is 2629743 seconds, about 30.44 days. This exceeds Integer.MAX_VALUE,
	 * 2147483647, so the L suffix is needed for the literal to compile. Multiplying by
	 * MONTH_BETWEEN_REVIEW_REQUESTS stays in long arithmetic because this operand is long: 4 ×
	 * 2629743000 = 10518972000 ms, about 121.7 days.
	 */
	public static final long AVERAGE_MONTH_MILLIS = 2629743000L;

	// Whats New Dialog
	public static final String LAST_WHATS_NEW_DISPLAY_VERSION_NAME = "lastWhatsNewDisplayVersionName";

	// DataCacheManager keys
	public static final String DATA_CACHE_KEY_TASK_STATUSES = "taskStatuses";

	// Tasks
	public static final String DISPATCH_STATUS_ON_DEVICE = "OnDevice";
	public static final String DISPATCH_STATUS_DISPATCHED = "Dispatched";
	public static final String DISPATCH_STATUS_STARTED = "Started";
	public static final String DISPATCH_STATUS_COMPLETED = "Completed";
	public static final String DISPATCH_ATTACHMENTS_PATH_KEY = "dispatchAttachmentsPath";

	public static final int TASK_LOAD_FORM_SIMPLE_LISTING_START_TASK = 1;

	// Image editor
	public final static int IMAGE_PROCESSING_MAX_FINAL_SIZE = 1024;
	public final static int IMAGE_THUMBNAIL_SAVE_SIZE = 300;
	public final static float IMAGE_OVERLAY_TEXT_SIZE_LINES_PER_IMAGE = 35.0f;
	// Default DB date/time format
	public final static String DB_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The quoted 'T' is a literal letter, SSS gives milliseconds, and XXX gives the zone offset
	 * with a colon, or Z at zero offset.
	 */
	public final static String FULL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	/**
	 * Output begins with a space, then h gives the 1–12 hour without zero padding and a gives the
	 * AM/PM marker. So the result can be appended straight after another formatted string without
	 * adding a separator.
	 */
	public final static String DEFAULT_TIME_FORMAT = " h:mm a";

	/**
	 * Recipients are held as one-entry String arrays. Here final fixes only the array reference,
	 * and the array's elements can still be assigned.
	 */
	public final static String[] SUPPORT_NOTIFICATION = {"support@company.example"};
	public final static String[] SUPPORT_NOTIFICATION_CC = {"team@company.example"};

	// Drawing
	public final static String DRAWING_LAST_PAINT_COLOR_SUFFIX = "_drawingLastPaintColor";
	public final static String DRAWING_LAST_LINE_MENU_ITEM_SUFFIX = "_drawingLastLineMenuItem";
	public final static String DRAWING_LAST_LINE_SIZE_SUFFIX = "_drawingLastLineSize";
	public final static String DRAWING_LAST_TOOL_SUFFIX = "_drawingLastTool";
	public final static String DRAWING_LAST_TOOL_MENU_ITEM_SUFFIX = "_drawingLastToolMenuItem";
	public final static String DRAWING_LAST_COLOR_PALETTE_ICON_SUFFIX = "_drawingLastColorPaletteIcon";
	public final static String DRAWING_LAST_COLOR_MENU_ITEM_SUFFIX = "_drawingLastColorMenuItem";

	/**
	 * 6800 falls inside the 6000–6999 span of the photo codes, yet equals none of them.
	 */
	public final static Integer REQUEST_DRAWING_ACTIVITY = 6800;
	// Selectable drawing line widths in dp
	public final static float[] DRAWING_LINE_SIZES_DP = {1.5f, 3.5f, 6f, 10f, 14f, 18f, 21f, 25f, 27f, 30f};

	/**
	 * 10 is one past SWITCH_ACCOUNTS, so this value is distinct from every menu position above.
	 */
	public final static int CUSTOM_MENU = 10;

	public final static int SUMMARY_PHOTO_THUMBNAIL_PADDING = 4;

	/**
	 * A result code rather than a request code; 7600 repeats no other code in this class.
	 */
	public static final int RESULT_GLOBAL_STATE_INVALID = 7600;

}
