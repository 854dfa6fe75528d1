/*
 * Builds the rows of the main library menu off the UI thread and installs them in the library list
 * fragment. onPreExecute shows the shared progress dialog, doInBackground reads six form and group
 * counts and turns them into LibraryMenuItem rows, skipping built-in groups whose GlobalState hide
 * flag is set, and numbers the custom menus kept in GlobalState. onPostExecute wraps the rows in a
 * LibraryMenuAdapter, sets it on the fragment with id library_list and hides the dialog. The
 * activity is held weakly and re-read on every use, since it can be cleared between callbacks.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.ArrayList;

public class LibraryListFragmentRefreshTask extends AsyncTask<Void, String, ArrayList<LibraryMenuItem>> {

    private static final String TAG = "LibraryListRefreshTask";
    /**
     * Weak so the running task does not keep a closed activity alive; each callback calls get()
     * again rather than caching it.
     */
    private final WeakReference<FragmentActivity> mActivity;
    /**
     * Shared singleton dialog, shown in onPreExecute and hidden in onPostExecute behind the same
     * liveness check.
     */
    private final SharedProgressDialog mProgress;


    public LibraryListFragmentRefreshTask(Activity context) {
        // The cast means the caller must pass a FragmentActivity, otherwise construction throws
        // ClassCastException; onPostExecute needs it for getSupportFragmentManager.
        this.mActivity = new WeakReference<>((FragmentActivity) context);
        mProgress = SharedProgressDialog.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(TAG, String.format("startupPerformance - onPreExecute: LibraryListRefreshTask; %s", Instant.now()));

        // The dialog is only shown while the activity is alive, neither finishing nor destroyed.
        if(mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            mProgress.showProgress(mActivity.get(), GlobalState.getInstance().getRes().getString(R.string.refreshing_list_detail));
        }
    }

    @Override
    protected ArrayList<LibraryMenuItem> doInBackground(Void... params) {
        Log.i(TAG, String.format("startupPerformance - doInBackground: Starting; %s", Instant.now()));
        // All six counts are fetched up front, including those for groups that end up hidden.
        long _myFormDispatchCount = LibraryUtils.retrieveFormDispatchCountForUser(mActivity.get());
        long _sharedFormDispatchCount = LibraryUtils.retrieveFormDispatchCountForGroup(mActivity.get());
        long _inProgressFormCount = LibraryUtils.retrieveFormInstanceCountByStatus(mActivity.get(), FormStatus.IN_PROGRESS);
        long _libraryGroupCount = LibraryUtils.retriveLibraryGroupCountByStatus(mActivity.get());
        long _syncFormCount = LibraryUtils.retrieveFormInstanceCountByStatus(mActivity.get(), FormStatus.SYNC);
        long _submittedFormCount = LibraryUtils.retrieveFormInstanceCountByStatus(mActivity.get(), FormStatus.SUBMITTED);

        ArrayList<LibraryMenuItem> _items = new ArrayList<>();
        LibraryMenuItem _libraryMenuItem;
        GlobalState _globalState = GlobalState.getInstance();

        // Add inbox group
        if (!_globalState.isInBoxMenuHidden()) {
            // The first argument is the fixed row id: built-in groups use 0 to 6 and 9, custom
            // menus start at 10, so the two ranges never overlap. Inbox carries two counts, forms
            // dispatched to the user and to the group.
            _libraryMenuItem = new LibraryMenuItem(0, _globalState.getRes().getString(R.string.inbox), _globalState.getRes().getString(R.string.main_menu_inbox_description), _myFormDispatchCount, _sharedFormDispatchCount);
            _items.add(_libraryMenuItem);
        }

        // Add library group
        if (!_globalState.isLibraryMenuHidden()) {
            _libraryMenuItem = new LibraryMenuItem(1, _globalState.getRes().getString(R.string.libraries), _globalState.getRes().getString(R.string.main_menu_library_description), _libraryGroupCount, 0);
            _items.add(_libraryMenuItem);
        }

        // All Forms group
        if (!_globalState.isFormsMenuHidden()) {
            _libraryMenuItem = new LibraryMenuItem(2, _globalState.getRes().getString(R.string.all_forms), _globalState.getRes().getString(R.string.main_menu_forms_description), 0, 0);
            _items.add(_libraryMenuItem);
        }

        // In Progress group
        _libraryMenuItem = new LibraryMenuItem(3, _globalState.getRes().getString(R.string.in_progress), _globalState.getRes().getString(R.string.main_menu_in_progress_description), _inProgressFormCount, 0);
        _items.add(_libraryMenuItem);

        // Sync group
        if (!_globalState.isSyncMenuHidden()) {
            _libraryMenuItem = new LibraryMenuItem(4, _globalState.getRes().getString(R.string.sync), _globalState.getRes().getString(R.string.main_menu_sync_description), _syncFormCount, 0);
            _items.add(_libraryMenuItem);
        }

        // Submitted group
        if (!_globalState.isSubmittedMenuHidden()) {
            _libraryMenuItem = new LibraryMenuItem(5, _globalState.getRes().getString(R.string.submitted), _globalState.getRes().getString(R.string.main_menu_submitted_description), _submittedFormCount, 0);
            _items.add(_libraryMenuItem);
        }

        // Kiosk mode
        if (!_globalState.isKioskMenuHidden()) {
            _libraryMenuItem = new LibraryMenuItem(6, _globalState.getRes().getString(R.string.kiosk_mode), "", 0, 0);
            _items.add(_libraryMenuItem);
        }

        // Custom menu items
        ArrayList<CustomMenu> _customMenus = _globalState.getCustomMenus();
        if (_customMenus != null && _customMenus.size() > 0) {
            // Counts only custom menus that actually get a row, so their ids stay contiguous; for
            // [form installed, form missing, url] the ids become 10, -1, 11.
            int _customMenuIndex = 0;

            for (CustomMenu _customMenu : _customMenus) {
                // Menu type is matched case-insensitively, so "Form" and "FORM" are handled the
                // same way.
                if (_customMenu.getMenuType().equalsIgnoreCase("form")) {
                    if (LibraryUtils.formExistsInLocalDb(mActivity.get(), _customMenu.getFormId())) {
                        // Check the version of the form that is installed
                        int _installedFormVersion = LibraryUtils.getFormVersionFromLibrary(mActivity.get(), _customMenu.getFormId());
                        // The label shows the installed version, e.g. name "Audit" with version 3
                        // becomes "Audit(v:3)".
                        _libraryMenuItem = new LibraryMenuItem(10 + _customMenuIndex, String.format("%s(v:%s)", _customMenu.getMenuName(), _installedFormVersion), "", 0, 0);
                        _items.add(_libraryMenuItem);

                        // Records the row id on the CustomMenu object held by GlobalState; -1
                        // marks a menu that got no row.
                        _customMenu.setMenuIndex(10 + _customMenuIndex);
                        ++_customMenuIndex;
                    } else {
                        _customMenu.setMenuIndex(-1);  // There is no form so do not show the menu item
                    }
                } else if (_customMenu.getMenuType().equalsIgnoreCase("url")) {
                    _libraryMenuItem = new LibraryMenuItem(10 + _customMenuIndex, _customMenu.getMenuName(), "", 0, 0);
                    _items.add(_libraryMenuItem);
                    _customMenu.setMenuIndex(10 + _customMenuIndex);
                    ++_customMenuIndex;
                } else {
                    _customMenu.setMenuIndex(-1);  // Unknown menu type so do not show the menu item
                }
            }
        }

        // Switch accounts
        if (!_globalState.isSwitchAccountsMenuHidden()) {
            // Uses id 9 and is added after the custom entries, so it comes last in the list.
            _libraryMenuItem = new LibraryMenuItem(9, _globalState.getRes().getString(R.string.switch_accounts), "", 0, 0);
            _items.add(_libraryMenuItem);
        }

        Log.i(TAG, String.format("startupPerformance - doInBackground: Ending; %s", Instant.now()));
        return _items;

    }

    @Override
    protected void onPostExecute(ArrayList<LibraryMenuItem> items) {
        // With no live activity the adapter is not built.
        if (items != null && this.mActivity.get() != null) {
            LibraryMenuAdapter _menuAdapter = new LibraryMenuAdapter(this.mActivity.get(), R.layout.row_library_menu, items);
            // The fragment is found by container id; if it is not attached, the list is left
            // unchanged.
            LibraryListFragment _libraryListFragment = (LibraryListFragment) mActivity.get().getSupportFragmentManager().findFragmentById(R.id.library_list);
            if (_libraryListFragment != null) {
                _libraryListFragment.setListAdapter(_menuAdapter);
            }
        }

        // The dialog is only hidden while the activity is alive, matching the check used to show
        // it.
        if(mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed()) {
            mProgress.hideProgress();
        }
        Log.i(TAG, String.format("startupPerformance - onPostExecute: LibraryListRefreshTask finished. Setting menuAdapter; %s", Instant.now()));
    }
}
