/*
 * Sets up the app when its process starts, then serves as the single place screens read and write
 * app-wide state. onCreate runs in a fixed order: it publishes the instance, notes the start time,
 * picks the account whose custom menus are read, configures logging only when the package logger
 * has no handlers, and starts Firebase if no app exists yet. Per-user getters build their key from
 * the stored current user id on every call, while the setters take the user id as an argument.
 * Custom menu reads go through customMenuAccountId, which setCurrentAccountId, setCustomMenuFile
 * and setCustomMenuVersion all update.
 */
package com.sydadex.fastfield.utility;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.belbeno.jul.MultipleLogentriesHandlerConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.maps.GeoApiContext;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.enums.LibraryListSortChoice;
import com.sydadex.fastfield.fieldmodels.Form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The application object and app-wide state. Settings, the session and the current user live in
 * the app's default shared preferences; launch flags and the open form live in memory only.
 * Per-user settings are stored under "<userId><suffix>" and read for the current user; custom menu
 * settings are stored under "<accountId><suffix>".
 */
public class GlobalState extends Application {

    /**
     * Tag passed to Utilities.logError by onCreate and loadLoggingConfiguration.
     */
    private static final String TAG = "GlobalState";

    /**
     * The stored key is "gatekeeper" followed by Constants.PROD_URL_KEY_SUFFIX; if either part
     * changes, getProdUrl reads a different entry and returns null for a URL saved under the old
     * key.
     */
    private static final String PROD_URL_KEY = "gatekeeper" + Constants.PROD_URL_KEY_SUFFIX;
    /**
     * These names are the keys of entries in the default preferences; renaming one leaves the
     * stored value behind, and its getter then returns its default.
     */
    private static final String DEBUG_KEY = "debug";
    private static final String AUTO_SYNC_FORMS_KEY = "autoSyncForms";
    private static final String EMAIL_ON_SUBMIT_KEY = "emailOnSubmit";
    private static final String HAS_TWO_FACTOR_KEY = "hasTwoFactor";
    private static final String KIOSK_MODE_KEY = "kioskMode";
    private static final String KIOSK_FORM_ID_KEY = "kioskFormId";
    private static final String CURRENT_USER_ID_KEY = "currentUserId";
    private static final String CURRENT_ACCOUNT_ID_KEY = "currentAccountId";
    private static final String CURRENT_USER_NAME_KEY = "currentUserName";
    private static final String CURRENT_PASSWORD_KEY = "currentPassword";
    private static final String FULL_NAME_KEY = "fullName";
    private static final String SESSION_TOKEN_KEY = "sessionToken";
    /**
     * Holds the expiry as epoch milliseconds in UTC; 0 is returned when none is stored.
     */
    private static final String SESSION_TOKEN_EXPIRE_KEY = "sessionTokenExpireUtcMillis";
    private static final String DAYS_TO_KEEP_SUBMITTED_FORMS_KEY = "daysToKeepSubmittedForms";

    /**
     * Set in onCreate, so getInstance returns null for any caller that runs before the application
     * object is created.
     */
    private static GlobalState instance;

    /**
     * These public fields are read and written directly by callers, with no accessor in between.
     */
    public Context applicationContext;
    public Form currentForm;
    public Logger logEntriesLogger;

    /**
     * Taken once in onCreate; getMillisSinceRefresh measures from this moment, and no shown code
     * resets it.
     */
    private long createdMillis;
    private GeoApiContext geoApiContext;
    /**
     * Cache of parsed custom menus; null means not yet loaded, and getCustomMenus then loads it
     * from the stored file.
     */
    private ArrayList<CustomMenu> customMenus;
    /**
     * The account the custom menu settings were last written for. authenticate reads them back
     * before the current account is set.
     */
    private int customMenuAccountId;
    /**
     * Starts as an empty set rather than null, though setCurrentUserGroups can replace it with any
     * set, null included.
     */
    private HashSet<String> currentUserGroups = new HashSet<>();
    private HashMap<String, String> deepLinkOpenFormFields;

    /**
     * In memory only, so it is false again after a process restart even while the session token is
     * still stored.
     */
    private boolean loggedIn;
    private boolean clearCookies;
    private boolean dispatchLaunch;
    private boolean dispatchRefLaunch;
    private boolean anonDispatchLaunch;
    private boolean openFormLaunch;
    private boolean openFormLoading;
    private boolean openInBox;
    private boolean returnToURLOnSubmit;
    private boolean needsLocation;
    private boolean newSubForms;
    private boolean submitted;
    private boolean twoPane;
    private String launchToken;
    private String notificationTargetUserName;
    private String returnUrl;
    /**
     * The data post credentials below are held in memory only and are empty again after a restart
     * until they are set anew.
     */
    private String dataPostSecurityMethod;
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;
    private int currentSubformIndex;
    private int menuSelectedPosition;
    private int inboxCurrentTabPosition;

    public static GlobalState getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first, so code running later in onCreate, or after it, finds
        // it through getInstance.
        instance = this;
        applicationContext = getApplicationContext();
        createdMillis = System.currentTimeMillis();
        // Seeding from the stored account means that after a restart the custom menu getters read
        // the last account's keys until one of the setters changes the account.
        customMenuAccountId = getCurrentAccountId();

        // Handlers come from the LogManager configuration: "logentries.handler.names" naming this
        // logger, plus "<name>.token", "<name>.region" (or "<name>.host") and "<name>.port", as
        // the logging.properties asset gives them.
        logEntriesLogger = Logger.getLogger(getPackageName());
        // The asset is merged into the LogManager first, so the properties the handler config
        // reads are in place when it is constructed; if the logger already has handlers, neither
        // step runs again.
        if (logEntriesLogger.getHandlers().length == 0) {
            loadLoggingConfiguration();
            new MultipleLogentriesHandlerConfig();
        }

        try {
            // FirebaseApp.initializeApp throws if the default app already exists, so the check
            // keeps a second onCreate in the same process from failing.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                        .setApplicationId(getString(R.string.google_app_id))
                        .setApiKey(getString(R.string.google_api_key))
                        .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                        .setProjectId(getString(R.string.project_id))
                        .build());
            }
        } catch (Exception e) {
            // A failed start is only logged; the app keeps running without Firebase.
            Utilities.logError(TAG, String.format("onCreate - Firebase not started: %s", e.getMessage()));
        }
    }

    /**
     * The app's default preferences, the same file PreferenceManager.getDefaultSharedPreferences
     * opens.
     */
    public SharedPreferences getSharedPreferences() {
        // Opened by name on every call; Android caches the SharedPreferences object per file, so
        // repeated calls are cheap and all share one instance.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public Resources getRes() {
        return getResources();
    }

    public String getAppVersion() {
        return Utilities.getVersionName(this);
    }

    /**
     * Milliseconds since onCreate, that is, since this process started.
     */
    public long getMillisSinceRefresh() {
        return System.currentTimeMillis() - createdMillis;
    }

    /**
     * The backend base URL; null when not set, and the API client then uses its own default.
     */
    public String getProdUrl() {
        return getSharedPreferences().getString(PROD_URL_KEY, null);
    }

    public GeoApiContext getGeoApiContext() {
        // Built on the first call with the Maps key from resources and reused on every later call.
        if (geoApiContext == null) {
            geoApiContext = new GeoApiContext.Builder().apiKey(getString(R.string.setting_google_maps_key)).build();
        }
        return geoApiContext;
    }

    // App configuration (resources)

    public String getStorageDirectoryName() {
        return getString(R.string.setting_storage_directory_name);
    }

    public boolean isWhiteLabel() {
        return getResources().getBoolean(R.bool.setting_white_label);
    }

    public String getSingleSignOnUrl() {
        return getString(R.string.setting_single_sign_on_url);
    }

    public String getSsoReturnUrl() {
        return getString(R.string.setting_sso_return_url);
    }

    public boolean isPasswordProtectSettings() {
        return getResources().getBoolean(R.bool.setting_password_protect_settings);
    }

    public String getSettingsPwd() {
        return getString(R.string.setting_settings_password);
    }

    public boolean isAllowEditSubmittedForms() {
        return getResources().getBoolean(R.bool.setting_allow_edit_submitted_forms);
    }

    // Parked values

    public void addPreferenceString(String key, String value) {
        // apply writes to disk in the background, but the new value is visible to reads at once,
        // so a following getPreferenceString sees it.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public String getPreferenceString(String key) {
        return getSharedPreferences().getString(key, null);
    }

    /**
     * One-shot read: the entry is removed after reading, so a second call for the same key returns
     * null.
     */
    public String getPreferenceStringAndDelete(String key) {
        String value = getPreferenceString(key);
        getSharedPreferences().edit().remove(key).apply();
        return value;
    }

    // Device settings

    public boolean isWorkOffline() {
        return getSharedPreferences().getBoolean(Constants.IS_WORKING_OFFLINE_KEY, false);
    }

    public void setWorkOffline(boolean workOffline) {
        putBoolean(Constants.IS_WORKING_OFFLINE_KEY, workOffline);
    }

    public boolean isDebug() {
        return getSharedPreferences().getBoolean(DEBUG_KEY, false);
    }

    public void setDebug(boolean debug) {
        putBoolean(DEBUG_KEY, debug);
    }

    public boolean isAutoSyncForms() {
        // Unlike the other device flags, auto sync defaults to true when nothing is stored.
        return getSharedPreferences().getBoolean(AUTO_SYNC_FORMS_KEY, true);
    }

    public void setAutoSyncForms(boolean autoSyncForms) {
        putBoolean(AUTO_SYNC_FORMS_KEY, autoSyncForms);
    }

    public boolean isEmailOnSubmit() {
        return getSharedPreferences().getBoolean(EMAIL_ON_SUBMIT_KEY, false);
    }

    public void setEmailOnSubmit(boolean emailOnSubmit) {
        putBoolean(EMAIL_ON_SUBMIT_KEY, emailOnSubmit);
    }

    public boolean isHasTwoFactor() {
        return getSharedPreferences().getBoolean(HAS_TWO_FACTOR_KEY, false);
    }

    public void setHasTwoFactor(boolean hasTwoFactor) {
        putBoolean(HAS_TWO_FACTOR_KEY, hasTwoFactor);
    }

    public boolean isKioskMode() {
        return getSharedPreferences().getBoolean(KIOSK_MODE_KEY, false);
    }

    public void setKioskMode(boolean kioskMode) {
        putBoolean(KIOSK_MODE_KEY, kioskMode);
    }

    public int getKioskFormId() {
        return getSharedPreferences().getInt(KIOSK_FORM_ID_KEY, 0);
    }

    public void setKioskFormId(int kioskFormId) {
        getSharedPreferences().edit().putInt(KIOSK_FORM_ID_KEY, kioskFormId).apply();
    }

    public int getDaysToKeepSubmittedForms() {
        // Returns -1 when nothing is stored.
        return getSharedPreferences().getInt(DAYS_TO_KEEP_SUBMITTED_FORMS_KEY, -1);
    }

    /**
     * -1 keeps submitted forms without limit.
     */
    public void setDaysToKeepSubmittedForms(int daysToKeepSubmittedForms) {
        getSharedPreferences().edit().putInt(DAYS_TO_KEEP_SUBMITTED_FORMS_KEY, daysToKeepSubmittedForms).apply();
    }

    // Session and current user

    public String getSessionToken() {
        return getSharedPreferences().getString(SESSION_TOKEN_KEY, null);
    }

    public void setSessionToken(String sessionToken) {
        putString(SESSION_TOKEN_KEY, sessionToken);
    }

    public long getSessionTokenExpireUtcMillis() {
        return getSharedPreferences().getLong(SESSION_TOKEN_EXPIRE_KEY, 0);
    }

    public void setSessionTokenExpireUtcMillis(long sessionTokenExpireUtcMillis) {
        getSharedPreferences().edit().putLong(SESSION_TOKEN_EXPIRE_KEY, sessionTokenExpireUtcMillis).apply();
    }

    public int getCurrentUserId() {
        // 0 when no user is stored, and the per-user getters then read keys such as "0" followed
        // by the suffix.
        return getSharedPreferences().getInt(CURRENT_USER_ID_KEY, 0);
    }

    public void setCurrentUserId(int currentUserId) {
        getSharedPreferences().edit().putInt(CURRENT_USER_ID_KEY, currentUserId).apply();
    }

    public int getCurrentAccountId() {
        return getSharedPreferences().getInt(CURRENT_ACCOUNT_ID_KEY, 0);
    }

    public void setCurrentAccountId(int currentAccountId) {
        getSharedPreferences().edit().putInt(CURRENT_ACCOUNT_ID_KEY, currentAccountId).apply();
        // Keeping the custom menu account in step makes the menu getters follow an account switch;
        // the cached customMenus list is not cleared here, so setCustomMenus(null) is needed for
        // the next read to load the new account's file.
        customMenuAccountId = currentAccountId;
    }

    public String getCurrentUserName() {
        return getSharedPreferences().getString(CURRENT_USER_NAME_KEY, null);
    }

    public void setCurrentUserName(String currentUserName) {
        putString(CURRENT_USER_NAME_KEY, currentUserName);
    }

    public String getCurrentPassword() {
        return getSharedPreferences().getString(CURRENT_PASSWORD_KEY, null);
    }

    public void setCurrentPassword(String currentPassword) {
        putString(CURRENT_PASSWORD_KEY, currentPassword);
    }

    public String getFullName() {
        return getSharedPreferences().getString(FULL_NAME_KEY, null);
    }

    public void setFullName(String fullName) {
        putString(FULL_NAME_KEY, fullName);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public HashSet<String> getCurrentUserGroups() {
        // Returns the live set, so changes a caller makes to it change this state directly.
        return currentUserGroups;
    }

    public void setCurrentUserGroups(HashSet<String> currentUserGroups) {
        this.currentUserGroups = currentUserGroups;
    }

    public boolean isClearCookies() {
        return clearCookies;
    }

    public void setClearCookies(boolean clearCookies) {
        this.clearCookies = clearCookies;
    }

    // Data post override credentials of the current account

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public void setDataPostSecurityMethod(String dataPostSecurityMethod) {
        this.dataPostSecurityMethod = dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public void setDataPostUserName(String dataPostUserName) {
        this.dataPostUserName = dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public void setDataPostPassword(String dataPostPassword) {
        this.dataPostPassword = dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }

    public void setDataPostAPIKey(String dataPostAPIKey) {
        this.dataPostAPIKey = dataPostAPIKey;
    }

    // Per-user account settings; the defaults match the ones authenticate uses offline

    public boolean isFormsMenuHidden() {
        // For current user 42 this reads the key "42" followed by FORMS_MENU_HIDDEN_KEY_SUFFIX.
        return getUserBoolean(Constants.FORMS_MENU_HIDDEN_KEY_SUFFIX, false);
    }

    public void setFormsMenuHidden(int userId, boolean hidden) {
        // The setter writes for the given user, so a value written for any other user is not seen
        // by the getter until that user id is stored as current.
        putBoolean(userId + Constants.FORMS_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isLibraryMenuHidden() {
        // Library, kiosk and switch accounts menus default to hidden; every other menu flag in
        // this group defaults to shown.
        return getUserBoolean(Constants.LIBRARY_MENU_HIDDEN_KEY_SUFFIX, true);
    }

    public void setLibraryMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.LIBRARY_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isInBoxMenuHidden() {
        return getUserBoolean(Constants.INBOX_MENU_HIDDEN_KEY_SUFFIX, false);
    }

    public void setInBoxMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.INBOX_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isSyncMenuHidden() {
        return getUserBoolean(Constants.SYNC_MENU_HIDDEN_KEY_SUFFIX, false);
    }

    public void setSyncMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.SYNC_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isSubmittedMenuHidden() {
        return getUserBoolean(Constants.SUBMITTED_MENU_HIDDEN_KEY_SUFFIX, false);
    }

    public void setSubmittedMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.SUBMITTED_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isKioskMenuHidden() {
        return getUserBoolean(Constants.KIOSK_MENU_HIDDEN_KEY_SUFFIX, true);
    }

    public void setKioskMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.KIOSK_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isSwitchAccountsMenuHidden() {
        return getUserBoolean(Constants.SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX, true);
    }

    public void setSwitchAccountsMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isCopyEditMenuHidden() {
        return getUserBoolean(Constants.COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX, false);
    }

    public void setCopyEditMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isEditFormMenuHidden() {
        return getUserBoolean(Constants.EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX, false);
    }

    public void setEditFormMenuHidden(int userId, boolean hidden) {
        putBoolean(userId + Constants.EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX, hidden);
    }

    public boolean isTasksEnabled() {
        return getUserBoolean(Constants.IS_TASKS_ENABLED_KEY_SUFFIX, false);
    }

    public void setTasksEnabled(int userId, boolean enabled) {
        putBoolean(userId + Constants.IS_TASKS_ENABLED_KEY_SUFFIX, enabled);
    }

    public boolean isFormStatusEnabled() {
        return getUserBoolean(Constants.IS_FORM_STATUS_ENABLED_KEY_SUFFIX, false);
    }

    public void setFormStatusEnabled(int userId, boolean enabled) {
        putBoolean(userId + Constants.IS_FORM_STATUS_ENABLED_KEY_SUFFIX, enabled);
    }

    public boolean isGroupDispatchEnabled() {
        return getUserBoolean(Constants.IS_GROUP_DISPATCH_ENABLED_KEY_SUFFIX, false);
    }

    public void setGroupDispatchEnabled(int userId, boolean enabled) {
        putBoolean(userId + Constants.IS_GROUP_DISPATCH_ENABLED_KEY_SUFFIX, enabled);
    }

    public String getDefaultDateFormat() {
        // Returns null when the current user has no stored format.
        return getSharedPreferences().getString(getCurrentUserId() + Constants.DEFAULT_DATE_FORMAT_KEY_SUFFIX, null);
    }

    public void setDefaultDateFormat(int userId, String defaultDateFormat) {
        putString(userId + Constants.DEFAULT_DATE_FORMAT_KEY_SUFFIX, defaultDateFormat);
    }

    // Custom menus (per account)

    public String getCustomMenuFile() {
        // Returns "" when nothing is stored, which getCustomMenus treats as no file.
        return getSharedPreferences().getString(customMenuAccountId + Constants.CUSTOM_MENU_FILE_KEY_SUFFIX, "");
    }

    public void setCustomMenuFile(int accountId, String customMenuFile) {
        // The account is switched before the write, so a getter called right afterwards reads the
        // key just written.
        customMenuAccountId = accountId;
        putString(accountId + Constants.CUSTOM_MENU_FILE_KEY_SUFFIX, customMenuFile);
    }

    public int getCustomMenuVersion() {
        // Returns -1 when no version is stored for the account.
        return getSharedPreferences().getInt(customMenuAccountId + Constants.CUSTOM_MENU_VERSION_KEY_SUFFIX, -1);
    }

    public void setCustomMenuVersion(int accountId, int customMenuVersion) {
        customMenuAccountId = accountId;
        getSharedPreferences().edit().putInt(accountId + Constants.CUSTOM_MENU_VERSION_KEY_SUFFIX, customMenuVersion).apply();
    }

    /**
     * Loaded from the custom menu file on first use; setCustomMenus(null) makes the next call load
     * it again.
     */
    public ArrayList<CustomMenu> getCustomMenus() {
        // Loads only while the cache is empty and a file is stored; if loading yields null, the
        // cache stays empty and the next call tries again.
        if (customMenus == null && !Utilities.stringIsBlank(getCustomMenuFile())) {
            customMenus = LibraryUtils.loadCustomMenus(getCustomMenuFile());
        }
        return customMenus;
    }

    public void setCustomMenus(ArrayList<CustomMenu> customMenus) {
        this.customMenus = customMenus;
    }

    /**
     * The custom menu shown as the menu row with this id, or null.
     */
    public CustomMenu getCustomMenu(int menuIndex) {
        // Linear search by menu index; when two menus share an index, the first one in the list
        // wins.
        ArrayList<CustomMenu> menus = getCustomMenus();
        if (menus != null) {
            for (CustomMenu menu : menus) {
                if (menu.getMenuIndex() == menuIndex) {
                    return menu;
                }
            }
        }
        return null;
    }

    // List sorting: menu item ids of menu_list_sort_popup

    public int getLibraryListSortResourceId(LibraryListSortChoice choice) {
        // Switching on a null choice throws NullPointerException; NAME and any constant without
        // its own case fall to the default, the name item.
        switch (choice) {
            case CREATED_DATE:
                return R.id.menu_item_sort_by_created_date;
            case DUE_DATE:
                return R.id.menu_item_sort_by_due_date;
            case LOCATION:
                return R.id.menu_item_sort_by_location;
            case MODIFIED_DATE:
                return R.id.menu_item_sort_by_modified_date;
            case PRIORITY:
                return R.id.menu_item_sort_by_priority;
            case PROJECT:
                return R.id.menu_item_sort_by_project;
            case STATUS:
                return R.id.menu_item_sort_by_status;
            case TITLE:
                return R.id.menu_item_sort_by_title;
            default:
                return R.id.menu_item_sort_by_name;
        }
    }

    /**
     * Inverse of getLibraryListSortResourceId; an unknown id gives NAME.
     */
    public LibraryListSortChoice getLibraryListSortEnumValue(int resourceId) {
        // Any constant that falls to the default case shares the name item's id, so for that id
        // the first such constant in declaration order is returned.
        for (LibraryListSortChoice choice : LibraryListSortChoice.values()) {
            if (getLibraryListSortResourceId(choice) == resourceId) {
                return choice;
            }
        }
        return LibraryListSortChoice.NAME;
    }

    // Launch flags (in memory)

    public boolean isDispatchLaunch() {
        // The launch flags below live in memory only and are false again after a process restart.
        return dispatchLaunch;
    }

    public void setDispatchLaunch(boolean dispatchLaunch) {
        this.dispatchLaunch = dispatchLaunch;
    }

    public boolean isDispatchRefLaunch() {
        return dispatchRefLaunch;
    }

    public void setDispatchRefLaunch(boolean dispatchRefLaunch) {
        this.dispatchRefLaunch = dispatchRefLaunch;
    }

    public boolean isAnonDispatchLaunch() {
        return anonDispatchLaunch;
    }

    public void setAnonDispatchLaunch(boolean anonDispatchLaunch) {
        this.anonDispatchLaunch = anonDispatchLaunch;
    }

    public boolean isOpenFormLaunch() {
        return openFormLaunch;
    }

    public void setOpenFormLaunch(boolean openFormLaunch) {
        this.openFormLaunch = openFormLaunch;
    }

    public boolean isOpenFormLoading() {
        return openFormLoading;
    }

    public void setOpenFormLoading(boolean openFormLoading) {
        this.openFormLoading = openFormLoading;
    }

    public boolean isOpenInBox() {
        return openInBox;
    }

    public void setOpenInBox(boolean openInBox) {
        this.openInBox = openInBox;
    }

    public String getLaunchToken() {
        return launchToken;
    }

    public void setLaunchToken(String launchToken) {
        this.launchToken = launchToken;
    }

    public String getNotificationTargetUserName() {
        return notificationTargetUserName;
    }

    public void setNotificationTargetUserName(String notificationTargetUserName) {
        this.notificationTargetUserName = notificationTargetUserName;
    }

    public HashMap<String, String> getDeepLinkOpenFormFields() {
        return deepLinkOpenFormFields;
    }

    public void setDeepLinkOpenFormFields(HashMap<String, String> deepLinkOpenFormFields) {
        // Stores the map the caller passes, not a copy of it.
        this.deepLinkOpenFormFields = deepLinkOpenFormFields;
    }

    public boolean isReturnToURLOnSubmit() {
        return returnToURLOnSubmit;
    }

    public void setReturnToURLOnSubmit(boolean returnToURLOnSubmit) {
        this.returnToURLOnSubmit = returnToURLOnSubmit;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    // Open form and screen state (in memory)

    public boolean isNeedsLocation() {
        return needsLocation;
    }

    public void setNeedsLocation(boolean needsLocation) {
        this.needsLocation = needsLocation;
    }

    public boolean isNewSubForms() {
        return newSubForms;
    }

    public void setNewSubForms(boolean newSubForms) {
        this.newSubForms = newSubForms;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public int getCurrentSubformIndex() {
        return currentSubformIndex;
    }

    public void setCurrentSubformIndex(int currentSubformIndex) {
        this.currentSubformIndex = currentSubformIndex;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    public void setTwoPane(boolean twoPane) {
        this.twoPane = twoPane;
    }

    public int getMenuSelectedPosition() {
        return menuSelectedPosition;
    }

    public void setMenuSelectedPosition(int menuSelectedPosition) {
        this.menuSelectedPosition = menuSelectedPosition;
    }

    public int getInboxCurrentTabPosition() {
        return inboxCurrentTabPosition;
    }

    public void setInboxCurrentTabPosition(int inboxCurrentTabPosition) {
        this.inboxCurrentTabPosition = inboxCurrentTabPosition;
    }

    private boolean getUserBoolean(String suffix, boolean defaultValue) {
        // The current user is looked up on each call, so changing the stored user id changes every
        // per-user result at once.
        return getSharedPreferences().getBoolean(getCurrentUserId() + suffix, defaultValue);
    }

    /**
     * Loads the logging.properties asset into the LogManager. A value the LogManager already holds
     * (the host's own configuration, a setting of the machine) stays: for the asset's keys, the
     * root handlers and level, and each named logger's token, region, host, port and level.
     */
    private void loadLoggingConfiguration() {
        // The asset's values are the base; each key below is looked up in the LogManager's present
        // configuration, and any value found there replaces the asset's before the merged set is
        // loaded.
        LogManager manager = LogManager.getLogManager();
        Properties config = new Properties();
        try (InputStream in = getAssets().open("logging.properties")) {
            config.load(in);
            List<String> keys = new ArrayList<>(config.stringPropertyNames());
            // These three keys are added because the asset may not contain them, yet a value the
            // host already set for them must survive the reload.
            keys.addAll(Arrays.asList("handlers", ".level", "logentries.handler.names"));
            String names = manager.getProperty("logentries.handler.names");
            // Handler names come from the LogManager if it has them, otherwise from the asset; "a,
            // b" gives "a.token", "a.region" and so on for both names, with trim dropping the
            // space. With no names, the split yields one empty name, giving keys like ".token"
            // that are simply looked up.
            for (String name : (names != null ? names : config.getProperty("logentries.handler.names", "")).split(",")) {
                for (String key : new String[]{"token", "region", "host", "port", "level"}) {
                    keys.add(name.trim() + "." + key);
                }
            }
            for (String key : keys) {
                // Duplicate keys in the list are harmless, since setting the same property twice
                // keeps a single value.
                if (manager.getProperty(key) != null) {
                    config.setProperty(key, manager.getProperty(key));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // store writes the properties in the format readConfiguration reads back, which passes
            // the merged set through a byte buffer.
            config.store(out, null);
            // readConfiguration resets the LogManager and replaces its whole configuration, so an
            // earlier value survives only if its key was in keys.
            manager.readConfiguration(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            // A missing or unreadable asset leaves the LogManager unchanged; onCreate still
            // constructs the handler config afterwards.
            Utilities.logError(TAG, String.format("loadLoggingConfiguration - %s", e.getMessage()));
        }
    }

    private void putBoolean(String key, boolean value) {
        // Both helpers commit with apply, so the write reaches disk in the background and its
        // success is not reported to the caller.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }
}
