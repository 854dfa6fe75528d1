/*
 * Drives the main form-browsing screen. It picks which section is shown (inbox, libraries, all
 * forms, in progress, sync, submitted, kiosk, account switching or a custom menu entry), swaps the
 * bottom navigation menu to match, and opens FormActivity when a launch token or the current form
 * calls for it. onStart decides two-pane mode from the layout; onResume then chooses a selection
 * from GlobalState flags and form counts, calls onItemSelected, and finally calls checkRemoteOpen,
 * which consumes any pending dispatch, reference or open-form launch token. Much of the shared
 * state lives in the GlobalState singleton, which this activity both reads and resets. Account
 * switching, dispatch loading and custom-menu form loading run in nested AsyncTasks that hold the
 * activity weakly, share its progressDialog and check that it is still alive before touching the
 * UI.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.dialog.LocationsMapDialog;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.FloatingUserSwitchResult;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements three callback interfaces. List fragment selections arrive in onItemSelected, the
 * account selector dialog reports through onFloatingUserAccountSelect, and offline toggles end in
 * onOfflineToggleComplete.
 */
public class LibraryListActivity extends AppCompatActivity implements LibraryListFragment.Callbacks, AccountSelectorDialogFragment.FloatingUserSelectorDialogListener, OfflineToggleListener {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    /**
     * The single bottom navigation bar. onItemSelected clears and re-inflates its menu for each
     * section, so a MenuItem looked up from it is only valid until the next section change.
     */
    private BottomNavigationView mBottomNavigationView;
    /**
     * Filled in onCreate from GlobalState. onResume reads the "offline" flag from it, which works
     * because the lifecycle always runs onCreate first.
     */
    private SharedPreferences mPreferences;
    /**
     * The detail fragment in the two-pane container. In this class it is only assigned by
     * setDetailFragmentContainer in two-pane mode, so it can be null before the first section is
     * shown or in single-pane mode. The nav bar handlers act on whatever instance it holds.
     */
    LibraryDetailFragment mLibraryDetailFragment;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. It is handed to the progress dialog below.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Shared progress dialog. The account and dispatch tasks reach it through their weak activity
     * reference to show and hide progress, and onDestroy hides it so it does not outlive the
     * window.
     */
    private final TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, this);

    /**
     * Debugging tag used by the Android logger.
     */
    private final static String TAG = "LibraryListActivity";

    /**
     * Builds the layout and wires the bottom navigation before anything else touches
     * mBottomNavigationView. onResume depends on both the nav bar and mPreferences being set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.util.Log.i(TAG, String.format("onCreate: Start %s", Instant.now()));

        setContentView(R.layout.activity_library_list);

        setupNavMenu();

        if (mPreferences == null) {
            mPreferences = GlobalState.getInstance().getSharedPreferences();
        }

    }

    /**
     * Detects two-pane mode from the inflated layout. Only a layout that contains
     * library_detail_container, together with an action bar, turns it on. The result is stored
     * both in mTwoPane and in GlobalState.
     */
    @Override
    protected void onStart() {
        super.onStart();

        android.util.Log.i(TAG, String.format("onStart: Start %s", Instant.now()));

        ActionBar actionBar = getSupportActionBar();

        if (findViewById(R.id.library_detail_container) != null && actionBar != null) {
            mTwoPane = true;

            switch (GlobalState.getInstance().getMenuSelectedPosition()) {
                case Constants.MENU_INBOX:
                    actionBar.setTitle(R.string.inbox);
                    break;
                case Constants.MENU_LIBRARIES:
                    actionBar.setTitle(R.string.libraries);
                    break;
                case Constants.MENU_ALL_FORMS:
                    actionBar.setTitle(R.string.all_forms);
                    break;
                case Constants.MENU_IN_PROGRESS:
                    actionBar.setTitle(R.string.in_progress);
                    break;
                case Constants.MENU_SYNC:
                    actionBar.setTitle(R.string.ready_to_sync);
                    break;
                case Constants.MENU_SUBMITTED:
                    actionBar.setTitle(R.string.submitted);
                    break;
                case Constants.MENU_KIOSK:
                    actionBar.setTitle(R.string.kiosk_mode);
                    break;
            }

            // Published for setupNavMenu's listener. That listener reads GlobalState rather than
            // mTwoPane to decide whether the map, delete-all and expand/collapse items apply.
            GlobalState.getInstance().setTwoPane(true);
            LibraryListFragment libraryListFragment = ((LibraryListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.library_list));
            if (libraryListFragment != null) {
                // In two-pane mode, list items should be given the
                // 'activated' state when touched.
                libraryListFragment.setActivateOnItemClick(true);
            }

        } else {
            // Cleared on every start without the detail container, so the GlobalState flag always
            // reflects the current layout.
            GlobalState.getInstance().setTwoPane(false);
        }

        if (actionBar != null) {
            actionBar.setTitle(R.string.forms_cc);
        }

    }

    /**
     * Runs each time the screen returns. It refreshes the offline icon, forgets the current form
     * unless FormActivity asked to continue it, chooses the section to show, and then lets
     * checkRemoteOpen handle any pending launch token. The two-pane and single-pane branches
     * choose the section differently.
     */
    @Override
    protected void onResume() {
        super.onResume();

        android.util.Log.i(TAG, String.format("onResume: Start %s", Instant.now()));

        // Syncs the online/offline icon with the stored "offline" preference, defaulting to
        // online. Going through onOfflineToggleComplete also runs the session-token check when
        // online.
        onOfflineToggleComplete(mPreferences.getBoolean("offline", false));

        Intent intent = getIntent();
        // An intent without the extra counts as false, so by default the current form is
        // discarded. checkRemoteOpen later reads the same extra to reopen FormActivity.
        if (!intent.getBooleanExtra("continueCurrentForm", false)) {
            // not continuing from the FormActivity - reset
            GlobalState.getInstance().currentForm = null;
        }

        if (mTwoPane) {

            // menuPosition is a local copy. The remap below only steers this switch; the stored
            // selection changes only where a branch calls setMenuSelectedPosition.
            int menuPosition = GlobalState.getInstance().getMenuSelectedPosition();

            if (menuPosition >= 10) {
                // custom menus use Form behavior
                menuPosition = 2;
            }
            
            // The first case group recomputes the selection from launch flags and form counts.
            // Every other position is shown again as stored.
            switch (menuPosition) {
                case Constants.MENU_INBOX: // Inbox
                case Constants.MENU_LIBRARIES: // Library
                case Constants.MENU_ALL_FORMS: // All Forms
                case Constants.MENU_IN_PROGRESS: // In Progress
                case Constants.MENU_KIOSK: // Kiosk Mode
                case Constants.MENU_SETTINGS:
                case Constants.MENU_LOGOUT:
                case Constants.SWITCH_ACCOUNTS: // Account Selector
                    android.util.Log.i(TAG, String.format("onPostResume: calling retrieveFormDispatchCount %s", Instant.now()));
                    // The dispatch count is queried on the main thread before choosing, and the
                    // surrounding log lines time that call. A stored inbox selection stays on the
                    // inbox through this count only when it is above zero.
                    long onStartDispatchCount = LibraryUtils.retrieveFormDispatchCountForUser(this);
                    android.util.Log.i(TAG, String.format("onPostResume: returned from retrieveFormDispatchCount %s", Instant.now()));

                    // Any dispatch, reference or inbox launch flag, or an inbox selection with
                    // pending dispatches, moves to position 0, but only while the inbox menu is
                    // not hidden. Example: isOpenInBox true with the inbox visible gives 0; the
                    // same state with the inbox hidden falls through to the in-progress and forms
                    // checks below.
                    if ((GlobalState.getInstance().isDispatchLaunch()
                            || GlobalState.getInstance().isDispatchRefLaunch()
                            || GlobalState.getInstance().isOpenInBox()
                            || (menuPosition == Constants.MENU_INBOX && onStartDispatchCount > 0)) && (!GlobalState.getInstance().isInBoxMenuHidden())) {
                        GlobalState.getInstance().setMenuSelectedPosition(0);
                    } else {
                        android.util.Log.i(TAG, String.format("onPostResume: calling retrieveFormInstanceCountByStatus %s", Instant.now()));

                        // The in-progress count is fetched only when the inbox branch above was
                        // not taken.
                        long onStartInProgressCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.IN_PROGRESS);

                        android.util.Log.i(TAG, String.format("onPostResume: returned from retrieveFormInstanceCountByStatus %s", Instant.now()));

                        // Position 3 is chosen here only if MENU_IN_PROGRESS was selected and at
                        // least one in-progress instance exists. Otherwise the code takes the
                        // first visible of forms (2) and library (1), and 3 when both are hidden.
                        // Example: forms hidden and library visible gives 1, whatever was selected
                        // before.
                        if (menuPosition == Constants.MENU_IN_PROGRESS && onStartInProgressCount > 0) {
                            GlobalState.getInstance().setMenuSelectedPosition(3);
                        } else {
                            if (!GlobalState.getInstance().isFormsMenuHidden()) {
                                GlobalState.getInstance().setMenuSelectedPosition(2);
                            } else if (!GlobalState.getInstance().isLibraryMenuHidden()) {
                                GlobalState.getInstance().setMenuSelectedPosition(1);
                            } else {
                                GlobalState.getInstance().setMenuSelectedPosition(3);
                            }
                        }


                    }
                    // Shows whatever the branch above stored, so the stored choice and the visible
                    // section stay in step.
                    onItemSelected(GlobalState.getInstance().getMenuSelectedPosition());
                    break;
                default:
                    // Positions outside the first group are shown again with the stored value
                    // unchanged.
                    onItemSelected(GlobalState.getInstance().getMenuSelectedPosition());
                    break;
            }
            // On an inbox launch the inbox was already selected above, so checkRemoteOpen is
            // skipped here. On this path only the inbox flag is reset; the dispatch flags that
            // checkRemoteOpen resets at its end stay set.
            if (!GlobalState.getInstance().isOpenInBox()) {
                checkRemoteOpen();
            } else {
                GlobalState.getInstance().setOpenInBox(false);
            }
        } else {
            // Single-pane mode replaces the title with the custom action_bar_main view and skips
            // the launch-flag logic. The selection is simply position 3 when any form is in
            // progress and 2 otherwise; for example, one in-progress form gives 3.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
                // inflate an action bar view from resources
                actionBar.setCustomView(R.layout.action_bar_main);
            }

            long onStartInProgressCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.IN_PROGRESS);

            if (onStartInProgressCount > 0) {
                GlobalState.getInstance().setMenuSelectedPosition(3);
            } else {
                GlobalState.getInstance().setMenuSelectedPosition(2);
            }

            // The list refresh task is not started once the activity is finishing.
            if (!isFinishing()) {
                new LibraryListFragmentRefreshTask(this).execute();
            }


            // Unlike the two-pane branch, the single-pane path always calls checkRemoteOpen,
            // including for inbox launches.
            checkRemoteOpen();
        }

        android.util.Log.i(TAG, String.format("onResume: Done. %s", Instant.now()));
    }

    /**
     * Installs one listener for every menu the bar will later inflate. It matches taps by item id,
     * so it keeps working after onItemSelected swaps menus.
     */
    private void setupNavMenu() {
        mBottomNavigationView =
                findViewById(R.id.library_bottom_navigation);

        // A null tint list makes the bar draw each icon in its own colors, so the red and green
        // online/offline drawables keep their colors.
        mBottomNavigationView.setItemIconTintList(null);

        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            int itemId = item.getItemId();

            // Settings, online/offline and logout are handled in either pane mode. Settings goes
            // through an authentication step first when GlobalState asks for password protection.
            if (itemId == R.id.menu_nav_item_settings) {
                if (GlobalState.getInstance().isPasswordProtectSettings()) {
                    Utilities.authenticateAndStartSettingsActivity(LibraryListActivity.this);
                } else {
                    Intent intent = new Intent(this, SettingsActivity.class);

                    startActivity(intent);
                }
                return true;
            } else if (itemId == R.id.menu_nav_item_online_offline) {

                // Requests the opposite of the current GlobalState offline flag. This activity is
                // passed as the OfflineToggleListener, so the outcome can arrive in
                // onOfflineToggleComplete.
                LibraryUtils.toggleOfflineMode(this, mLibraryDetailFragment,
                        !GlobalState.getInstance().isWorkOffline(), this);

                return true;
            } else if (itemId == R.id.menu_nav_item_logout) {
                Utilities.logout(this);
                return true;
            }

            // The remaining items belong to the two-pane menus. The flag comes from GlobalState as
            // set in onStart.
            if (GlobalState.getInstance().isTwoPane()) {
                if (itemId == R.id.menu_nav_inbox_item_map && mLibraryDetailFragment != null) {

                    // The detail fragment's list adapter is cast to MapDetailContainer to get the
                    // points for the map dialog. With no adapter yet, the tap does nothing but
                    // still returns true.
                    if (!isFinishing() && mLibraryDetailFragment.getListAdapter() != null) {
                        MapDetailContainer mapDetailContainer = (MapDetailContainer) mLibraryDetailFragment.getListAdapter();

                        List<MapDetail> mapDetails = mapDetailContainer.getMapDetailList();

                        LocationsMapDialog dialog = new LocationsMapDialog(mapDetails);

                        dialog.show(getSupportFragmentManager(), "locationsMapDialog");
                    }

                    return true;
                } else if (itemId == R.id.menu_nav_submitted_item_delete_all) {
                    // Deletion runs only after confirmation. The dialog cannot be cancelled by
                    // tapping outside, so the user must pick cancel or delete.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.delete_all_submitted_forms_prompt)
                            .setMessage(R.string.delete_all_submitted_forms_confirm)
                            .setNegativeButton(R.string.cancel_uc, null)
                            .setPositiveButton(R.string.delete_uc, (dialog, which) -> {
                                mLibraryDetailFragment.deleteAllSubmittedForms();
                                item.setEnabled(false); // disable until forms that qualify is retrieved again
                            }).show();
                    return true;
                } else if (itemId == R.id.menu_nav_item_expand_collapse) {
                    // After the utility updates the list and the item, expand/collapse falls
                    // through to the final return true.
                    LibraryUtils.toggleListExpandContract(
                            mLibraryDetailFragment, mLibraryDetailFragment.getListAdapter(), item);
                }
            }
            // Returning true marks the tapped item as selected in the bar. This happens for every
            // id, including ones no branch handles.
            return true;
        });
    }

    /**
     * Sets the online/offline icon from the given flag. When online, it also checks the gatekeeper
     * session token and hands an invalid session to LibraryUtils. onResume calls it with the
     * preference value, and refreshOnOfflineIconState calls it with the GlobalState flag.
     */
    @Override
    public void onOfflineToggleComplete(boolean isWorkOffline) {
        // Looked up on every call because menu swaps replace the item. There is no null check, so
        // every menu inflated into the bar must contain this id.
        MenuItem onlineOfflineIcon = mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_online_offline);

        if (isWorkOffline) {
            onlineOfflineIcon.setIcon(R.drawable.wifi_off_red);
        } else {
            onlineOfflineIcon.setIcon(R.drawable.wifi_green);

            if (!GatekeeperApiClient.getInstance().isSessionTokenValid()) {
                LibraryUtils.handleSessionTimeout(this);
            }
        }

    }

    /**
     * Re-applies the icon from GlobalState after each section change, because re-inflating the
     * menu gives the item its resource icon again.
     */
    private void refreshOnOfflineIconState() {
        boolean isWorkOffline = GlobalState.getInstance().isWorkOffline();

        onOfflineToggleComplete(isWorkOffline);
    }

    /**
     * Checks whether this has been launched with a request to open a dispatched form, a library form
     * or the inbox, or to continue the current form.
     */
    private void checkRemoteOpen() {
        android.util.Log.i(TAG, String.format("startupPerformance - checkRemoteOpen: Starting; %s", System.currentTimeMillis()));

        // Handles at most one pending launch, in priority order: dispatch by id, dispatch by
        // reference, then library form by id. With no usable token, it may only switch to the
        // inbox or resume the current form.
        LibraryUtils libraryUtils = new LibraryUtils(this);

        // A null target user name counts as a match; otherwise the names are compared ignoring
        // case. Only the dispatch-by-id branch uses this. On a mismatch that branch is skipped,
        // the dispatch flags are still reset at the end, and the token itself is kept.
        boolean launchTokenMatchesCurrentUser = GlobalState.getInstance().getNotificationTargetUserName() == null ||
                GlobalState.getInstance().getNotificationTargetUserName().equalsIgnoreCase(
                        GlobalState.getInstance().getCurrentUserName());

        if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) &&
                GlobalState.getInstance().isDispatchLaunch() && launchTokenMatchesCurrentUser) {
            try {
                String dispatchLaunchToken = GlobalState.getInstance().getLaunchToken();
                // The flags and token are cleared before any lookup, so a failure below, or a
                // later onResume, does not process the same token again.
                GlobalState.getInstance().setDispatchLaunch(false);
                GlobalState.getInstance().setDispatchRefLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);

                // A dispatch already in progress locally is reopened from its stored instance at
                // position 3. Otherwise position 0 is chosen and the form is loaded in the
                // background.
                if (libraryUtils.formDispatchInProgress(dispatchLaunchToken)) {
                    GlobalState.getInstance().setMenuSelectedPosition(3);
                    String formInstanceId = libraryUtils.getFormDispatchInProgressInstanceId(dispatchLaunchToken);

                    GlobalState.getInstance().currentForm = LibraryUtils.retrieveFormInstanceForm(formInstanceId, this);

                    if (GlobalState.getInstance().currentForm != null) {
                        // only start the FormActivity if the form instance is found
                        Intent intent = new Intent(this, FormActivity.class);
                        startActivity(intent);
                    } else {
                        alertDispatchNotFound();
                    }
                } else {
                    GlobalState.getInstance().setMenuSelectedPosition(0);
                    // Integer.valueOf throws for a non-numeric token, and the catch below only
                    // logs it, so no dialog appears. The raw token is passed as the second
                    // parameter for the anonymous status update.
                    new LoadFormDispatchByIdentifierTask(this).execute(Integer.valueOf(dispatchLaunchToken), dispatchLaunchToken);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG,
                        String.format("checkRemoteOpen - open dispatch: %s", e.getMessage()));
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) &&
                GlobalState.getInstance().isDispatchRefLaunch()) {
            try {
                String dispatchRefLaunchToken = GlobalState.getInstance().getLaunchToken();
                GlobalState.getInstance().setDispatchLaunch(false);
                GlobalState.getInstance().setDispatchRefLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);

                // Same flow as the id branch but keyed by reference id. The user-name match is not
                // required here.
                if (libraryUtils.formDispatchInProgressRef(dispatchRefLaunchToken)) {
                    GlobalState.getInstance().setMenuSelectedPosition(3);
                    String formInstanceId = libraryUtils.getFormDispatchRefInProgressInstanceId(dispatchRefLaunchToken);

                    GlobalState.getInstance().currentForm = LibraryUtils.retrieveFormInstanceForm(formInstanceId, this);

                    if (GlobalState.getInstance().currentForm != null) {
                        // only start the FormActivity if the form instance is found
                        Intent intent = new Intent(this, FormActivity.class);
                        startActivity(intent);
                    } else {
                        alertDispatchNotFound();
                    }
                } else {
                    GlobalState.getInstance().setMenuSelectedPosition(0);
                    new LoadFormDispatchByReferenceIdTask(this).execute(dispatchRefLaunchToken);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG,
                        String.format("checkRemoteOpen - ref launch: %s", e.getMessage()));
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().getLaunchToken()) &&
                GlobalState.getInstance().isOpenFormLaunch()) {
            try {
                String launchId = GlobalState.getInstance().getLaunchToken();
                GlobalState.getInstance().setOpenFormLaunch(false);
                GlobalState.getInstance().setLaunchToken(null);
                // The loading flag brackets the library lookup, which runs synchronously on the
                // main thread. Integer.parseInt rejects a non-numeric id, and the catch turns that
                // into the form-not-found alert.
                GlobalState.getInstance().setOpenFormLoading(true);

                Form targetOpenForm = libraryUtils.retrieveLibraryForm(Integer.parseInt(launchId));

                GlobalState.getInstance().setOpenFormLoading(false);

                if (GlobalState.getInstance().getDeepLinkOpenFormFields() != null) {
                    // it has been consumed or there was not a match - don't attempt to use it any longer
                    GlobalState.getInstance().setDeepLinkOpenFormFields(null);
                }

                if (targetOpenForm != null) {
                    targetOpenForm.setCreationTimeStamp(OffsetDateTime.now().toString());

                    LibraryUtils.startFormInstance(targetOpenForm, this);

                    Intent intent = new Intent(this, FormActivity.class);
                    startActivity(intent);
                } else {
                    alertFormNotFound();
                }
            } catch (Exception e) {
                alertFormNotFound();
                Utilities.logException(e);
                Utilities.logError(TAG,
                        String.format("checkRemoteOpen - open form: %s", e.getMessage()));
            }
        } else {
            // With no usable token, an inbox request is shown at once through
            // setDetailFragmentContainer. A continue request reopens FormActivity only if a
            // current form still exists.
            if (GlobalState.getInstance().isOpenInBox()) {
                // just trying to bring up the active inbox tab
                GlobalState.getInstance().setMenuSelectedPosition(0);

                setDetailFragmentContainer(0);
            } else if (getIntent().getBooleanExtra("continueCurrentForm", false)) {
                // just a user going back to continue the current form
                if (GlobalState.getInstance().currentForm != null) {
                    // Removing the extra means the next onResume reads false: it discards the
                    // current form instead of reopening it.
                    getIntent().removeExtra("continueCurrentForm");

                    Intent intent = new Intent(this, FormActivity.class);
                    startActivity(intent);
                }
            }
        }

        // The dispatch and inbox flags are cleared whichever branch ran. The open-form flag is
        // cleared only inside its own branch.
        GlobalState.getInstance().setDispatchLaunch(false);
        GlobalState.getInstance().setDispatchRefLaunch(false);

        GlobalState.getInstance().setOpenInBox(false);

        android.util.Log.i(TAG, String.format("startupPerformance - checkRemoteOpen: Complete; %s", System.currentTimeMillis()));
    }

    /**
     * Reports a dispatch whose form could not be found. The dialog is only shown while the
     * activity is alive, because showing a dialog on a finishing or destroyed activity fails for
     * lack of a valid window.
     */
    private void alertDispatchNotFound() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LibraryListActivity.this);

        alertDialogBuilder.setTitle(R.string.dispatch_not_found);
        alertDialogBuilder.setMessage(R.string.dispatch_not_found_msg);
        alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
        });

        if (!isFinishing() && !isDestroyed()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * The same guarded alert, used for a library form requested by id that could not be loaded or
     * opened.
     */
    private void alertFormNotFound() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LibraryListActivity.this);

        alertDialogBuilder.setTitle(R.string.form_not_found);
        alertDialogBuilder.setMessage(R.string.form_requested_not_found_msg);
        alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
        });

        if (!isFinishing() && !isDestroyed()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * In two-pane mode, a new LibraryDetailFragment is built for the target section and replaces
     * the container, and mLibraryDetailFragment is pointed at it so the nav handlers act on the
     * visible list. commit is asynchronous, so the fragment is not yet attached when this returns.
     * In single-pane mode, LibraryDetailActivity is started with the same menuCurrentSelection
     * key.
     */
    private void setDetailFragmentContainer(int targetMenuSelection) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putInt("menuCurrentSelection", targetMenuSelection);
            mLibraryDetailFragment = new LibraryDetailFragment();
            mLibraryDetailFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.library_detail_container, mLibraryDetailFragment)
                    .commit();

            if (!isFinishing()) {
                new LibraryListFragmentRefreshTask(this).execute();
            }
        } else {
            Intent detailIntent = new Intent(this, LibraryDetailActivity.class);
            detailIntent.putExtra("menuCurrentSelection", targetMenuSelection);
            startActivity(detailIntent);
        }
    }

    /**
     * Callback method from {@link LibraryListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(int targetMenuSelection) {

        // Each call first lets the list fragment set the title. In two-pane mode each section then
        // swaps the bottom menu and shows its content. The offline icon and the optional auto-sync
        // are refreshed at the end.
        ActionBar actionBar = getSupportActionBar();

        LibraryListFragment libraryListFragment = ((LibraryListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.library_list));

        if (libraryListFragment != null) {
            libraryListFragment.setMenuTitle(actionBar, targetMenuSelection);
        }

        switch (targetMenuSelection) {
            case Constants.MENU_INBOX: // Inbox
            case Constants.MENU_IN_PROGRESS: // In Progress
                if (mTwoPane) {
                    // The menu is cleared first because inflateMenu adds items to the existing
                    // menu; without clearing, the previous section's items would remain.
                    mBottomNavigationView.getMenu().clear();
                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_inbox_list);
                    // Settings and logout are forced visible on each freshly inflated menu,
                    // whatever visibility the resource gives them.
                    showSettingsNavButton();
                    showLogoutNavButton();
                }
                setDetailFragmentContainer(targetMenuSelection);
                break;
            case Constants.MENU_SYNC: // Sync
                if (mTwoPane) {
                    mBottomNavigationView.getMenu().clear();
                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_sync_list);
                    showSettingsNavButton();
                    showLogoutNavButton();
                }
                setDetailFragmentContainer(targetMenuSelection);
                break;
            case Constants.MENU_SUBMITTED: // Submitted
                if (mTwoPane) {
                    mBottomNavigationView.getMenu().clear();
                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_submitted_list);

                    final MenuItem deleteAllSubmittedFormsNavItem = mBottomNavigationView.getMenu().findItem(R.id.menu_nav_submitted_item_delete_all);

                    // The delete-all item is enabled only when at least one submitted instance
                    // exists; for example, zero submitted gives a disabled item. The confirm
                    // handler in setupNavMenu disables it again after deleting.
                    long submittedCount = LibraryUtils.retrieveFormInstanceCountByStatus(this, FormStatus.SUBMITTED);

                    if (submittedCount > 0) {
                        deleteAllSubmittedFormsNavItem.setEnabled(true);
                    } else {
                        deleteAllSubmittedFormsNavItem.setEnabled(false);
                    }

                    showSettingsNavButton();
                    showLogoutNavButton();
                }
                setDetailFragmentContainer(targetMenuSelection);
                break;
            case Constants.MENU_LIBRARIES: // Library
                if (mTwoPane) {

                    // The old detail fragment's tabs are hidden only if it is still attached. The
                    // container is then replaced by LibraryGroupFragment, while
                    // mLibraryDetailFragment keeps its previous value.
                    if (mLibraryDetailFragment != null && mLibraryDetailFragment.isAdded()) {
                        mLibraryDetailFragment.setTabVisibility(false);
                    }

                    mBottomNavigationView.getMenu().clear();
                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);
                    showSettingsNavButton();
                    showLogoutNavButton();

                    LibraryGroupFragment libraryGroupFragment = new LibraryGroupFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.library_detail_container, libraryGroupFragment)
                            .commit();

                    if (!isFinishing()) {
                        new LibraryListFragmentRefreshTask(this).execute();
                    }
                } else {
                    Intent detailIntent = new Intent(this, LibraryDetailActivity.class);
                    detailIntent.putExtra("menuCurrentSelection", targetMenuSelection);
                    startActivity(detailIntent);
                }
                break;
            case Constants.MENU_ALL_FORMS: // All Forms
            case Constants.MENU_KIOSK: // Kiosk Mode
                if (mTwoPane) {
                    mBottomNavigationView.getMenu().clear();
                    mBottomNavigationView.inflateMenu(R.menu.menu_nav_forms_list);
                    showSettingsNavButton();
                    showLogoutNavButton();
                }
                setDetailFragmentContainer(targetMenuSelection);
                break;
            case Constants.SWITCH_ACCOUNTS: // Account Selector
                // Account switching changes neither the bottom menu nor the detail content. It
                // only starts the account-list flow.
                showFloatingUserAccountSwitcherDialog();
                break;
            default:
                // Positions of 10 and above are looked up as custom menus. An unknown position, or
                // a missing menu, does nothing beyond the icon refresh below.
                if (targetMenuSelection >= 10) {
                    // must be a custom menu
                    CustomMenu customMenu =
                            GlobalState.getInstance().getCustomMenu(targetMenuSelection);
                    if (customMenu != null) {

                        // Menu types are compared ignoring case. A "form" entry asks for
                        // confirmation and then loads its form id in the background, a "url" entry
                        // opens WebLinkActivity with the url extra, and any other type is ignored.
                        if (customMenu.getMenuType().equalsIgnoreCase("form")) {
                            AlertDialog.Builder confirmationBuilder =
                                    new AlertDialog.Builder(LibraryListActivity.this);

                            confirmationBuilder.setTitle(R.string.start_a_new_form);
                            confirmationBuilder.setMessage(R.string.start_a_new_form_confirm);
                            confirmationBuilder.setNegativeButton(R.string.cancel_uc, null);
                            confirmationBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                Utilities.logInfo(TAG,
                                        "Starting new custom menu form");
                                LoadFormByIdentifierTask loadFormByIdentifierTask =
                                        new LoadFormByIdentifierTask(LibraryListActivity.this);
                                loadFormByIdentifierTask.execute(
                                        Integer.valueOf(customMenu.getFormId()));
                            });

                            confirmationBuilder.show();
                        } else if (customMenu.getMenuType().equalsIgnoreCase("url")) {

                            Bundle bundleExtras = new Bundle();
                            bundleExtras.putString("url", customMenu.getUrl());

                            Intent intent = new Intent(this, WebLinkActivity.class);
                            intent.putExtras(bundleExtras);
                            startActivity(intent);
                        }
                    }
                }
                break;
        }

        // Runs after every branch because a swapped menu brings a fresh online/offline item.
        refreshOnOfflineIconState();

        // Auto-sync applies only in two-pane mode and only to the five listed sections. Libraries,
        // kiosk, account switching and custom entries never trigger it here.
        if (mTwoPane && GlobalState.getInstance().isAutoSyncForms()) {
            if (targetMenuSelection == Constants.MENU_INBOX || // Inbox
                    targetMenuSelection == Constants.MENU_IN_PROGRESS || // In Progress
                    targetMenuSelection == Constants.MENU_SYNC || // Sync
                    targetMenuSelection == Constants.MENU_ALL_FORMS || // All Forms
                    targetMenuSelection == Constants.MENU_SUBMITTED) { // Submitted

                // auto sync pending forms if enabled
                LibraryUtils.syncPendingFormQueueIfOnline(this, mLibraryDetailFragment);
            }
        }
    }

    private void showSettingsNavButton() {
        final MenuItem settingsNavItem = mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_settings);
        settingsNavItem.setVisible(true);
    }

    private void showLogoutNavButton() {
        final MenuItem logoutNavItem = mBottomNavigationView.getMenu().findItem(R.id.menu_nav_item_logout);
        logoutNavItem.setVisible(true);
    }

    /**
     * The account list needs the network. Offline, only an explanatory alert is shown. Online, the
     * progress dialog opens here and RetrieveFloatingAccountsTask closes it.
     */
    private void showFloatingUserAccountSwitcherDialog() {
        if (!Utilities.isNetworkAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LibraryListActivity.this);

            alertDialogBuilder.setTitle(R.string.account_switch_needs_connection);
            alertDialogBuilder.setMessage(R.string.account_switch_needs_connection_msg);
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
            });

            alertDialogBuilder.show();
        } else {
            progressDialog.showProgress(getString(R.string.retrieving_account_list));
            new RetrieveFloatingAccountsTask(this).execute();
        }
    }

    @Override
    public void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog) {
        // Ignores a null dialog or a missing selection. The chosen account goes both to the task
        // constructor, for onPostExecute, and to execute, for doInBackground.
        if (dialog != null && dialog.getSelectedFloatingUserAccount() != null) {
            FloatingUserAccount selectedAccount = dialog.getSelectedFloatingUserAccount();

            progressDialog.showProgress(String.format("%s: %s…", getString(R.string.switching_to_account), selectedAccount.getAccountName()));

            new SwitchFloatingAccountTask(this, selectedAccount).execute(selectedAccount);
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the shared progress dialog before destruction. The tasks skip hiding it once the
        // activity is finishing.
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }

        super.onDestroy();
    }

    /**
     * Re-lays out the content view after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only for configuration changes the activity handles itself without
        // being recreated, so the content view is invalidated and laid out again here.
        View contentView = findViewById(android.R.id.content);
        contentView.invalidate();
        contentView.requestLayout();
    }

    /**
     * Only results for ACTIVITY_FORM_REQUEST_CODE are examined, and in this class only
     * LoadFormByIdentifierTask starts FormActivity with that code. A missing intent or extra means
     * no review check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ACTIVITY_FORM_REQUEST_CODE) {
            boolean doAppReviewCheck =
                    data != null && data.getBooleanExtra("doAppReviewCheck", false);

            if (doAppReviewCheck) {
                InAppReview inAppReview = new InAppReview();
                inAppReview.checkOrLaunchReviewRequest(this);
            }
        }
    }

    /**
     * Fetches, off the main thread, the accounts the user may switch to, and shows them in
     * AccountSelectorDialogFragment. A GatekeeperException is logged and yields a null list, which
     * is still passed to the dialog.
     */
    private static class RetrieveFloatingAccountsTask extends AsyncTask<Void, String, ArrayList<FloatingUserAccount>> {

        // avoid memory leaks by only keeping a weak reference to the activity
        private final WeakReference<LibraryListActivity> fragment;

        private final static String LOG_TAG = RetrieveFloatingAccountsTask.class.getSimpleName();

        RetrieveFloatingAccountsTask(LibraryListActivity activity) {
            fragment = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<FloatingUserAccount> doInBackground(Void... params) {

            GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();

            ArrayList<FloatingUserAccount> floatingUserAccounts = null;

            try {
                floatingUserAccounts = gatekeeperApiClient.getFloatingUserAccounts();
            } catch (GatekeeperException e) {
                Utilities.logError(LOG_TAG, e.getMessage());
            }

            return floatingUserAccounts;
        }

        @Override
        protected void onPostExecute(ArrayList<FloatingUserAccount> floatingUserAccounts) {
            super.onPostExecute(floatingUserAccounts);

            // Progress is hidden while the activity exists and is not finishing. The dialog is
            // shown only if the fragment manager has not saved state, because showing a
            // DialogFragment after that throws an IllegalStateException.
            if (fragment.get() != null && !fragment.get().isFinishing()) {
                fragment.get().progressDialog.hideProgress();
            }

            LibraryListActivity activity = fragment.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || activity.getSupportFragmentManager().isStateSaved()) {
                return;
            }

            AccountSelectorDialogFragment dialog =
                    AccountSelectorDialogFragment.newInstance(floatingUserAccounts);

            dialog.show(activity.getSupportFragmentManager(), "accountSwitcherDialog");
        }
    }

    /**
     * Switches the gatekeeper session to another account, then applies that account's data post
     * settings and reruns StartActivity's form listing load. In the background step it may fetch a
     * data post override, then calls setFloatingUserAccount, and re-authenticates with the stored
     * credentials only on success.
     */
    private static class SwitchFloatingAccountTask
            extends AsyncTask<FloatingUserAccount, String, FloatingUserSwitchResult> {

        // avoid memory leaks by only keeping a weak reference to the activity
        private final WeakReference<LibraryListActivity> activity;

        private final FloatingUserAccount selectedAccount;

        private final static String LOG_TAG = SwitchFloatingAccountTask.class.getSimpleName();

        SwitchFloatingAccountTask(LibraryListActivity sourceActivity,
                                  FloatingUserAccount targetAccount) {
            activity = new WeakReference<>(sourceActivity);
            selectedAccount = targetAccount;
        }

        @Override
        protected FloatingUserSwitchResult doInBackground(FloatingUserAccount... params) {

            FloatingUserSwitchResult switchResult = new FloatingUserSwitchResult();
            LibraryUtils libraryUtils = new LibraryUtils(activity.get());

            GlobalState globalState = GlobalState.getInstance();

            // With no account passed, no server call is made and the result is returned as
            // constructed.
            if (params != null && params[0] != null) {
                GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();

                try {
                    // The override is fetched before the switch, and only for accounts flagged
                    // with a data post URL override. A GatekeeperException at any step marks the
                    // result as failed.
                    if (params[0].isHasDataPostUrlOverride()) {
                        switchResult.setDataPostOverride(gatekeeperApiClient.getDataPostOverride(params[0].getAccountId()));
                    }

                    switchResult.setSuccess(gatekeeperApiClient.setFloatingUserAccount(params[0]));

                    if (switchResult.isSuccess()) {
                        libraryUtils.authenticate(globalState.getCurrentUserName(),
                                globalState.getCurrentPassword(), null);
                    }
                } catch (GatekeeperException exception) {
                    switchResult.setSuccess(false);
                    Utilities.logError(LOG_TAG, exception.getMessage());
                }
            }

            return switchResult;
        }

        @Override
        protected void onPostExecute(FloatingUserSwitchResult result) {
            super.onPostExecute(result);

            if (activity.get() != null && !activity.get().isFinishing()) {
                activity.get().progressDialog.hideProgress();
            }

            // On success, the current account id and the crash-report key change and cached custom
            // menus are dropped. On failure, only the error dialog appears.
            if (result.isSuccess()) {
                GlobalState.getInstance().setCurrentAccountId(selectedAccount.getAccountId());

                GlobalState.getInstance().setCustomMenus(null); // their menus can be different

                FirebaseCrashlytics.getInstance().setCustomKey("account_id", selectedAccount.getAccountId());

                // With neither a data nor a media override flag, the saved override URLs and all
                // data post credentials are cleared. If only the media flag is set, doInBackground
                // fetched no override, so the null check below skips the block and the previous
                // values stay.
                if (!selectedAccount.isHasDataPostUrlOverride() && !selectedAccount.isHasMediaPostUrlOverride()) {
                    Utilities.saveDataPostOverrideUrl(activity.get(), null);
                    Utilities.saveMediaPostOverrideUrl(activity.get(), null);

                    GlobalState.getInstance().setDataPostSecurityMethod(null);
                    GlobalState.getInstance().setDataPostUserName(null);
                    GlobalState.getInstance().setDataPostPassword(null);
                    GlobalState.getInstance().setDataPostAPIKey(null);
                } else {
                    DataPostOverride dataPostOverride = result.getDataPostOverride();

                    if (dataPostOverride != null) {
                        Utilities.saveDataPostOverrideUrl(activity.get(), dataPostOverride.getDataPostURLOverride());
                        Utilities.saveMediaPostOverrideUrl(activity.get(), dataPostOverride.getMediaPostURLOverride());

                        // Username and password are replaced only for "Basic Auth" (any case). For
                        // other methods they are cleared, while the API key below is always
                        // overwritten, even with null.
                        if (dataPostOverride.getDataPostSecurityMethod() != null && dataPostOverride.getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth")) {
                            GlobalState.getInstance().setDataPostSecurityMethod(dataPostOverride.getDataPostSecurityMethod());
                            GlobalState.getInstance().setDataPostUserName(dataPostOverride.getDataPostUserName());
                            GlobalState.getInstance().setDataPostPassword(dataPostOverride.getDataPostPassword());
                        } else {
                            GlobalState.getInstance().setDataPostSecurityMethod(dataPostOverride.getDataPostSecurityMethod());
                            GlobalState.getInstance().setDataPostUserName(null);
                            GlobalState.getInstance().setDataPostPassword(null);
                        }

                        GlobalState.getInstance().setDataPostAPIKey(dataPostOverride.getDataPostAPIKey());
                    }
                }

                // run the master start activity load process again
                try {
                    // Reruns the start-up listing load with this activity's progress dialog. A
                    // cleared activity reference makes this line throw; the catch then only logs,
                    // because the error dialog also needs the activity.
                    StartActivity.LoadFormSimpleListingStartTask loadFormSimpleListingStartTask =
                            new StartActivity.LoadFormSimpleListingStartTask(activity.get(), activity.get().progressDialog, null);
                    loadFormSimpleListingStartTask.execute();
                } catch (Exception exception) {
                    Utilities.logError(LOG_TAG, exception.getMessage());

                    if (activity.get() != null && !activity.get().isFinishing()) {
                        displayErrorDialog();
                    }
                }
            } else {
                if (activity.get() != null && !activity.get().isFinishing()) {
                    displayErrorDialog();
                }
            }
        }

        /**
         * Both callers check that the activity still exists and is not finishing before calling
         * this.
         */
        private void displayErrorDialog() {
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(
                    activity.get());

            errorBuilder.setTitle(R.string.error_switching_account);
            errorBuilder.setMessage(R.string.error_switching_account_msg);
            errorBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
            });

            errorBuilder.show();
        }
    }

    /**
     * Loads a dispatched form by numeric dispatch id and opens it in FormActivity. params[0] must
     * be an Integer and params[1] the raw token string used for the anonymous status update;
     * checkRemoteOpen passes both.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {

        // avoid memory leaks by only keeping a weak reference to the activity
        private final WeakReference<LibraryListActivity> libraryListActivity;

        private static final String TAG = "LoadFormDispatchByIdent";

        LoadFormDispatchByIdentifierTask(LibraryListActivity activity) {
            libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (libraryListActivity.get() != null && !libraryListActivity.get().isFinishing()) {
                libraryListActivity.get().progressDialog.showProgress(libraryListActivity
                        .get().getString(R.string.getting_dispatch));
            }
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form targetForm = null;
            // The cast unboxes params[0], so any other type throws before the try block.
            int dispatchId = (int) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(libraryListActivity.get());

                // Looks the dispatch up locally first. Only when it is missing and the network is
                // available is the dispatch library synced and the lookup retried.
                targetForm = libraryUtils.retrieveDispatchForm(dispatchId);

                if (Utilities.isNetworkAvailable()) {

                    try {
                        if (targetForm == null && libraryListActivity.get() != null &&
                                !libraryListActivity.get().isFinishing()) {
                            // this form may not exist locally - attempt to sync
                            libraryUtils.syncAndReturnFormDispatchLibrary(
                                    libraryListActivity.get().progressDialog);

                            targetForm = libraryUtils.retrieveDispatchForm(
                                    dispatchId);
                        }

                        // A blank dispatch status means the dispatch was never started, so the
                        // server is told "Started": anonymously by token, or by user and dispatch
                        // id. Errors from the sync or the status call are logged, and the form is
                        // still returned.
                        if (targetForm != null) {
                            if (Utilities.stringIsBlank(targetForm.getDispatchStatus())) {
                                // this dispatched form has not been started before so the status
                                // should be updated now

                                if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                                    GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus((String) params[1], "Started");
                                } else {
                                    GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
                                    gatekeeperApiClient.updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(),
                                            targetForm.getDispatchId(), "Started");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("doInBackground: %s", e.getMessage()));
                    }
                }

                // The local copy is marked Started with a fresh creation time even when offline or
                // when the server update failed.
                if (targetForm != null) {
                    targetForm.setDispatchStatus("Started");
                    targetForm.setCreationTimeStamp(OffsetDateTime.now().toString());
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, e.getMessage());
                return null;
            }

            return targetForm;
        }

        @Override
        protected void onPostExecute(Form targetForm) {
            // Once the activity is finishing or destroyed, nothing happens here, not even hiding
            // the progress dialog.
            if (libraryListActivity.get() != null && !libraryListActivity.get().isFinishing() &&
                    !libraryListActivity.get().isDestroyed()) {

                libraryListActivity.get().progressDialog.hideProgress();

                // A found form becomes GlobalState's current form and is started as a dispatch
                // instance before FormActivity opens. A null form shows the not-found alert.
                if (targetForm != null) {
                    GlobalState.getInstance().currentForm = targetForm;

                    LibraryUtils libraryUtils = new LibraryUtils(libraryListActivity.get());
                    libraryUtils.startFormDispatchInstance(targetForm);

                    Intent intent = new Intent(libraryListActivity.get(), FormActivity.class);
                    libraryListActivity.get().startActivity(intent);
                } else {
                    libraryListActivity.get().alertDispatchNotFound();
                }
            }
        }
    }

    /**
     * Same flow keyed by a reference id string, with three differences: no progress dialog, no
     * library sync when the form is missing locally, and status update errors are dropped without
     * logging.
     */
    private static class LoadFormDispatchByReferenceIdTask extends AsyncTask<Object, String, Form> {

        // avoid memory leaks by only keeping a weak reference to the activity
        private final WeakReference<LibraryListActivity> libraryListActivity;

        private static final String LOG_TAG = LoadFormDispatchByReferenceIdTask.class.getSimpleName();

        LoadFormDispatchByReferenceIdTask(LibraryListActivity activity) {
            libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form targetForm = null;
            String dispatchRefId = (String) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(libraryListActivity.get());

                targetForm = libraryUtils.retrieveDispatchFormByReferenceId(dispatchRefId);

                // The status update is attempted only when online and only for a form found
                // locally.
                if (Utilities.isNetworkAvailable() && (targetForm != null)) {
                    try {
                        if (Utilities.stringIsBlank(targetForm.getDispatchStatus())) {
                            // this dispatched form has not been started before so the status
                            // should be updated now

                            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                                GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(dispatchRefId, "Started");
                            } else {
                                GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
                                gatekeeperApiClient.updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(),
                                        targetForm.getDispatchId(), "Started");
                            }
                        }
                    } catch (Exception e) {
                        // ignore status update errors
                    }
                }

                if (targetForm != null) {
                    targetForm.setDispatchStatus("Started");
                    targetForm.setCreationTimeStamp(OffsetDateTime.now().toString());
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(LOG_TAG,
                        String.format("LoadFormDispatchByIdentifierTask: %s", e.getMessage()));
                return null;
            }

            return targetForm;
        }

        @Override
        protected void onPostExecute(Form targetForm) {
            // Returns quietly when the activity is gone. Otherwise it opens the form or shows the
            // dispatch-not-found alert.
            LibraryListActivity activity = libraryListActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (targetForm != null) {
                GlobalState.getInstance().currentForm = targetForm;

                LibraryUtils libraryUtils = new LibraryUtils(libraryListActivity.get());
                libraryUtils.startFormDispatchInstance(targetForm);

                Intent intent = new Intent(libraryListActivity.get(), FormActivity.class);
                libraryListActivity.get().startActivity(intent);
            } else {
                libraryListActivity.get().alertDispatchNotFound();
            }
        }
    }

    /**
     * Loads a library form by id for a custom menu entry and opens FormActivity for a result, so
     * onActivityResult can run the review check. It shows no progress dialog and no alert.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {

        // avoid memory leaks by only keeping a weak reference to the activity
        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormByIdentifierTask(LibraryListActivity activity) {
            libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form targetForm = null;
            // params[0] is unboxed before the try block, so the caller must pass an Integer, as
            // the custom menu handler does with Integer.valueOf.
            int formId = (int) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(libraryListActivity.get());

                // A null lookup result makes the next call throw. The catch logs it and the task
                // returns null, and onPostExecute then does nothing.
                targetForm = libraryUtils.retrieveLibraryForm(formId);
                targetForm.setCreationTimeStamp(OffsetDateTime.now().toString());
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryListActivity",
                        String.format("LoadFormByIdentifierTask - custom menu: %s", e.getMessage()));
                return null;
            }

            return targetForm;
        }

        @Override
        protected void onPostExecute(Form targetForm) {
            LibraryListActivity activity = libraryListActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (targetForm != null) {
                LibraryUtils.startFormInstance(targetForm, libraryListActivity.get());

                Intent intent = new Intent(libraryListActivity.get(), FormActivity.class);
                // Starting FormActivity with ACTIVITY_FORM_REQUEST_CODE is what routes its
                // doAppReviewCheck extra back to onActivityResult.
                libraryListActivity.get().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
            }
        }

    }
}
