/*
 * Shows library groups in an expandable list, fetching a group's forms only when that group is
 * expanded and starting a new form when a confirmed child row is tapped. Three background tasks do
 * the work. The listing task fills mLibraries and installs a new adapter on the list. The
 * per-group task syncs one group, writes its forms back into mLibraries and reapplies the saved
 * sort. The form task fetches a form by id and opens FormActivity. All tasks share one progress
 * dialog and the fragment's errorCode, which each task resets before its sync step and checks for
 * 401 afterwards.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import com.sydadex.fastfield.adapters.LibraryGroupAdapter;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.FormsListFormNameComparator;
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryGroupFragment extends Fragment {

	private final static String TAG = "LibraryGroupFragment";
	/**
	 * Groups from the last listing task. This is null until that task finishes, so the expand and
	 * child-click handlers check for null before indexing into it.
	 */
	private ArrayList<LibraryGroup> mLibraries = null;

	private ExpandableListView expListView;
	private LibraryGroupAdapter mLibraryGroupAdapter;
	private PopupMenu mMenuSortPopup;
	/**
	 * Current sort direction and field. They set the popup's initial checks and are overwritten
	 * from the saved choice after each group load.
	 */
	private boolean mIsListSortAscending = true;
	private int mLastListSortField = R.id.menu_item_sort_by_name;

	/**
	 * Result code of the last remote step, reset to 0 before each sync. A value of 401 makes the
	 * post-execute step show an authorization error dialog, although the list is still updated.
	 */
	private int errorCode = 0;

	/**
	 * One dialog instance is passed to every task started here, so a dialog shown by one task can
	 * be retitled or hidden by another.
	 */
	Handler progressHandler = new Handler();
	TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, getActivity());

	public LibraryGroupFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.row_library_list_group, container, false);

		expListView = rootView.findViewById(R.id.lvExp);

		// Every expansion starts a fresh fetch, even for a group that is already loaded. The group
		// position is used directly as the index into mLibraries.
		expListView.setOnGroupExpandListener(groupPosition -> {
            try {
                new LoadLibraryGroupFormsTask(this, progressDialog).execute(groupPosition);
            } catch (Exception e) {
                Utilities.logError(TAG, e.getMessage());
            }
        });

		// Collapsing does nothing, so forms already loaded into a group stay attached to it.
		expListView.setOnGroupCollapseListener(groupPosition -> { });

	    expListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.start_a_new_form);
                builder.setMessage(R.string.start_a_new_form_confirm);
                builder.setNegativeButton(R.string.cancel_uc, null);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // These checks run when OK is pressed, not when the row is tapped. They skip
                    // the start if the groups were never loaded or this group's forms were never
                    // fetched.
                    if (mLibraries != null && mLibraries.get(groupPosition) != null &&
                            mLibraries.get(groupPosition).getForms() != null) {
                        // start a new form now
                        FormSimple fSimple = mLibraries.get(groupPosition).getForms().get(childPosition);
                        if (fSimple != null) {
                            // Only the form id is passed on; the task builds the new form and
                            // opens FormActivity.
                            new LoadFormByIdentifierTask(this, progressDialog).execute(fSimple.getFormId());
                        }
                    }
                });
                builder.show();
            }
            // Returning false leaves the click unconsumed, so the list's default child-click
            // handling still runs.
            return false;
        });

		if (GlobalState.getInstance().isTwoPane()) {
			// 2-pane, load here
			new LoadLibraryGroupListingTask(this, progressDialog).execute();
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The listing is loaded only with a valid session or in offline mode. Otherwise the
			// session timeout handler runs and nothing is loaded.
			if (GatekeeperApiClient.getInstance().isSessionTokenValid() || GlobalState.getInstance().isWorkOffline()) {
				if (!GlobalState.getInstance().isTwoPane()) {
					// handsets will load here
					new LoadLibraryGroupListingTask(this, progressDialog).execute();
				}
			} else {
				// session timeout; logoff
				LibraryUtils.handleSessionTimeout(getActivity());
			}
		}
		catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("onResume(): %s", e.getMessage()));
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// The menu is cleared before inflating, so only this fragment's items are shown.
		menu.clear();
		inflater.inflate(R.menu.library_groups, menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.library_groups_refresh) {
			new LoadLibraryGroupListingTask(this, progressDialog).execute();
		} else if (id == R.id.menu_list_sort_item) {
			// The popup needs an adapter that already holds groups, because processListSort
			// iterates over the adapter's group list.
			if (getActivity() != null && !getActivity().isFinishing() &&
					mLibraryGroupAdapter != null && mLibraryGroupAdapter.getLibraryGroupList() != null) {

				// The popup is built once and then kept, so later taps reuse it with the checks
				// left by the last choice.
				if (mMenuSortPopup == null) {
					mMenuSortPopup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
					mMenuSortPopup.inflate(R.menu.menu_list_sort_popup);
					// Each group is checkable as exclusive, so the field group and the direction
					// group each keep exactly one checked item.
					mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp1, true, true);
					mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp2, true, true);
					MenuCompat.setGroupDividerEnabled(mMenuSortPopup.getMenu(), true);
					// The title item is recoloured black with a span over its whole text.
					SpannableString s = new SpannableString(getResources().getString(R.string.sort_list_by));
					s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
					mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_title).setTitle(s);
					mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
					mMenuSortPopup.getMenu().findItem(mLastListSortField).setChecked(true);

					if (mIsListSortAscending) {
						mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_asc).setChecked(true);
					} else {
						mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_desc).setChecked(true);
					}

					// Direction items keep the current field, and any other item becomes the new
					// field with the current direction. For example, tapping descending while name
					// is the field calls processListSort(name id, false), which sorts each group's
					// forms by name in reverse.
					mMenuSortPopup.setOnMenuItemClickListener(menuItem -> {
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.menu_item_sort_asc) {
                            mIsListSortAscending = true;
                            // re-sort ascending using current sort field
                            processListSort(mLastListSortField, true);
                            menuItem.setChecked(true);
                            return true;
                        } else if (itemId == R.id.menu_item_sort_desc) {
                            mIsListSortAscending = false;
                            // re-sort descending using current sort field
                            processListSort(mLastListSortField, false);
                            menuItem.setChecked(true);
                            return true;
                        } else {
                            // sort new field using current ascending/descending value
                            processListSort(itemId, mIsListSortAscending);
                            menuItem.setChecked(true);
                            return true;
                        }
                    });
				}
				mMenuSortPopup.show();
			}
		}
		return true;
	}

	/**
	 * Sorts every group's forms in place. It then saves the choice under list key 1, the same key
	 * the forms task reads back after each group load.
	 */
	private void processListSort(int id, boolean isAscending) {
		for (LibraryGroup lg : mLibraryGroupAdapter.getLibraryGroupList()) {
			doListSort(lg.getForms(), id, isAscending);
		}

		if (getContext() != null) {
			// save sort choice for this list
			LibraryUtils.setMenuSortChoice(getContext(), 1, id, isAscending);
		}
	}

	/**
	 * Records id as the current field before any check, even when the list is empty or id matches
	 * neither sort. The list is sorted in place, and reverseOrder on the same comparator gives
	 * descending order. The created-date item sorts with the updated-date comparator. Any other id
	 * leaves the list as it is and skips the adapter refresh.
	 */
	private void doListSort(List<FormSimple> lst, int id, boolean isAscending) {
		mLastListSortField = id;
		if (lst != null && !lst.isEmpty()) {
			if (id == R.id.menu_item_sort_by_created_date) {
				if (isAscending) {
					Collections.sort(lst, new FormsListUpdatedDateComparator());
				} else {
					Collections.sort(lst, Collections.reverseOrder(new FormsListUpdatedDateComparator()));
				}
				mLibraryGroupAdapter.notifyDataSetChanged();
			} else if (id == R.id.menu_item_sort_by_name) {
				if (isAscending) {
					Collections.sort(lst, new FormsListFormNameComparator());
				} else {
					Collections.sort(lst, Collections.reverseOrder(new FormsListFormNameComparator()));
				}
				mLibraryGroupAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fetches one group's forms off the main thread. The group index arrives as the first
	 * parameter and is kept in mLibIndex so that onPostExecute writes the result back to the same
	 * group.
	 */
	private static class LoadLibraryGroupFormsTask extends AsyncTask<Object, String, ArrayList<FormSimple>> {

		private int mLibIndex = 0;
		private final LibraryGroupFragment libraryGroupFragment;
		private final TaskProgressDialog progressDialog;

		LoadLibraryGroupFormsTask(LibraryGroupFragment lgf, TaskProgressDialog pd) {
            libraryGroupFragment = lgf;
            progressDialog = pd;
		}

		@Override
		protected void onPreExecute() {

			// The dialog is shown only while the fragment is attached to a live activity, since
			// the message is read from the activity's resources.
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
				progressDialog.showProgress(libraryGroupFragment.getActivity().getString(R.string.loading_library_forms));
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getContext() != null) {
				progressDialog.updateProgressMessage(values[0]);
			}
		}

		@Override
		protected void onCancelled() {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()
					&& libraryGroupFragment.getContext() != null) {
				progressDialog.hideProgress();
			}
		}

		@Override
		protected ArrayList<FormSimple> doInBackground(Object... params) {

			ArrayList<FormSimple> formSimpleList = new ArrayList<>();
			// The first parameter must be an Integer group position, as passed by the expand
			// listener.
			mLibIndex = (int) params[0];

			// If the index is out of range, or the fragment checks below fail, the empty list
			// created above is returned.
			if (libraryGroupFragment.mLibraries != null && libraryGroupFragment.mLibraries.size() > mLibIndex) {

                LibraryGroup lg = libraryGroupFragment.mLibraries.get(mLibIndex);

                LibraryUtils libUtils = new LibraryUtils(libraryGroupFragment.getActivity());

                // The error code is cleared before the sync so that a 401 left by an earlier task
                // does not show again.
                libraryGroupFragment.errorCode = 0;
                if (libraryGroupFragment.isAdded() && !libraryGroupFragment.isDetached() && libraryGroupFragment.getContext() != null
                        && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {

                    String loadingFormsMsg = libraryGroupFragment.getActivity().getString(R.string.loading_library_group_forms);
                    try {
                        publishProgress(libraryGroupFragment.getActivity().getString(R.string.retrieving_library_group_data));

                        // retrieve group library forms from site
                        libraryGroupFragment.errorCode = libUtils.syncAndReturnLibraryGroup(lg.getLibraryId(), progressDialog);

                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("loadFormSimpleListingTask() : %s", e.getMessage()));
                    }

					publishProgress(loadingFormsMsg);

                    // load updated list of forms
                    formSimpleList = libUtils.loadLocalLibraryGroupForms(lg.getLibraryId());
                }
            }
			return formSimpleList;
		}

		@Override
		protected void onPostExecute(ArrayList<FormSimple> result) {
			// Both the dialog hide and the list update are skipped when the fragment or its
			// activity has gone away.
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()
					&& libraryGroupFragment.getContext() != null) {
				progressDialog.hideProgress();

				if (libraryGroupFragment.errorCode == 401) {
					AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
					builder.setTitle(R.string.library_group_forms_retrieve_error_auth);
					builder.setMessage(R.string.library_group_forms_retrieve_error_auth_msg);
					builder.setPositiveButton(R.string.ok, (dialog, which) -> { });
					builder.show();
				}

                // mLibIndex is checked against the current size because a refresh may have
                // replaced mLibraries while this task ran.
                if (result != null && libraryGroupFragment.mLibraries != null && mLibIndex < libraryGroupFragment.mLibraries.size()) {
					LibraryGroup lg = libraryGroupFragment.mLibraries.get(mLibIndex);
					if (lg != null) {
						lg.setForms(result);
					}
					// The adapter is read back from the list view rather than created here, so it
					// is whichever one the listing task installed. Its group list is then pointed
					// at mLibraries.
					libraryGroupFragment.mLibraryGroupAdapter = (LibraryGroupAdapter) libraryGroupFragment.expListView.getExpandableListAdapter();
					libraryGroupFragment.mLibraryGroupAdapter.setLibraryGroupList(libraryGroupFragment.mLibraries);

					// A saved sort item above 0 is reapplied to every group, including the one
					// just loaded, and also becomes the current field and direction. Otherwise the
					// adapter is only told to redraw.
					MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(libraryGroupFragment.getContext(), 1);
					if (menuSortChoice.getSortItem() > 0) {
						libraryGroupFragment.processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
						// keep track of current sort field
						libraryGroupFragment.mLastListSortField = menuSortChoice.getSortItem();
						libraryGroupFragment.mIsListSortAscending = menuSortChoice.isAscending();
					} else {
						libraryGroupFragment.mLibraryGroupAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Loads the group listing: it refreshes lookup lists and the remote group data, then always
	 * reads the groups back from local storage.
	 */
	private static class LoadLibraryGroupListingTask extends AsyncTask<Object, String, ArrayList<LibraryGroup>> {

		private static final String TAG = "LoadLibraryGroupListing";

		private final LibraryGroupFragment libraryGroupFragment;
		private final TaskProgressDialog progressDialog;

        LoadLibraryGroupListingTask(LibraryGroupFragment lgf, TaskProgressDialog pd) {
            libraryGroupFragment = lgf;
            progressDialog = pd;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (libraryGroupFragment.isAdded()) {
                progressDialog.updateProgressMessage(values[0]);
			}
		}

		@Override
		protected void onCancelled() {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
				progressDialog.hideProgress();
			}
		}

		@Override
		protected void onPreExecute() {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
				progressDialog.showProgress(libraryGroupFragment.getActivity().getString(R.string.loading_libraries));
			}
		}

		@Override
		protected ArrayList<LibraryGroup> doInBackground(Object... params) {
			LibraryUtils libUtils = new LibraryUtils(libraryGroupFragment.getActivity());
			// The error code is reset here so that only this run's result can trigger the 401
			// dialog.
			libraryGroupFragment.errorCode = 0;
			try {
                if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                    // Lookup lists refresh only when the device is online and offline mode is off.
                    // The remote group fetch below runs either way.
                    if (Utilities.isOnline(libraryGroupFragment.getActivity())) {
                        if (!GlobalState.getInstance().isWorkOffline()) {
                            publishProgress(libraryGroupFragment.getActivity().getString(R.string.loading_lookup_lists));
                            // load lookup lists
                            LoadLookupGlobalLists lookupLists = new LoadLookupGlobalLists(libraryGroupFragment.getActivity());
                            lookupLists.loadLists(progressDialog);
                        }
                    }
                    if (libraryGroupFragment.isAdded() && !libraryGroupFragment.isDetached()) {
						publishProgress(libraryGroupFragment.getActivity().getString(R.string.loading_library_group));
						// get remote group library items
						libraryGroupFragment.errorCode = LibraryUtils.returnLibraryGroup(libraryGroupFragment.getActivity());
                    } else {
                        // not added, return null
                        return null;
                    }
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("doInBackground : %s", e.getMessage()));
			}
			// Exceptions are logged and the local groups are still returned, so a failed fetch
			// falls back to stored data.
			return libUtils.loadLocalLibraryGroup();
		}

		@Override
		protected void onPostExecute(ArrayList<LibraryGroup> result) {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }

			if (libraryGroupFragment.isAdded()) {
                if (libraryGroupFragment.errorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle(R.string.library_group_retrieve_error_auth);
                    builder.setMessage(R.string.library_group_retrieve_error_auth_msg);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> { });
                    builder.show();
                }

                // A new adapter replaces the old one on every successful load. The per-group task
                // later reads this adapter back from the list view rather than keeping its own.
                if (result != null && libraryGroupFragment.getActivity() != null) {
                    libraryGroupFragment.mLibraries = result;
                    // set group list
                    LibraryGroupAdapter mLibraryGroupAdapter = new LibraryGroupAdapter(libraryGroupFragment.getActivity(), result);
                    libraryGroupFragment.expListView.setAdapter(mLibraryGroupAdapter);
                }
			}
		}
	}

	/**
	 * Fetches a library form by id, stamps it with the current time and opens it in FormActivity.
	 */
	private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {

		private final LibraryGroupFragment libraryGroupFragment;
		private TaskProgressDialog progressDialog;

        LoadFormByIdentifierTask(LibraryGroupFragment lgf, TaskProgressDialog pd) {
            libraryGroupFragment = lgf;
            progressDialog = pd;
		}

		@Override
		protected void onCancelled() {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
				progressDialog.hideProgress();
			}
		}

		@Override
		protected void onPreExecute() {
			if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
				progressDialog.showProgress(libraryGroupFragment.getActivity().getString(R.string.loading_forms));
			}
		}

		@Override
		protected Form doInBackground(Object... params) {
			// The first parameter must be an Integer form id, taken from the chosen FormSimple.
			int iId = (int) params[0];
			Form startForm = null;
			try {
				LibraryUtils libUtils = new LibraryUtils(libraryGroupFragment.getActivity());
				startForm = libUtils.retrieveLibraryForm(iId);

				// The creation stamp is the current local time with its UTC offset, in ISO-8601
				// text from OffsetDateTime.toString.
				OffsetDateTime creationDate = OffsetDateTime.now();
				String formatDate = creationDate.toString();
				startForm.setCreationTimeStamp(formatDate);

			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("LoadFormByIdentifierTask: %s", e.getMessage()));
				// Any failure, including a form that could not be set up, yields null, and
				// onPostExecute then only hides the dialog.
				return null;
			}
			return startForm;
		}

		@Override
		protected void onPostExecute(Form result) {
			if (libraryGroupFragment.isAdded()) {
				if (result != null) {
					// The form is registered through startFormInstance before FormActivity opens.
					// The host activity starts it with ACTIVITY_FORM_REQUEST_CODE, so the result
					// goes back to that activity.
					LibraryUtils.startFormInstance(result, libraryGroupFragment.getContext());
					Intent i = new Intent(libraryGroupFragment.getActivity(), FormActivity.class);
					if (libraryGroupFragment.isAdded() && libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                        libraryGroupFragment.getActivity().startActivityForResult(i, Constants.ACTIVITY_FORM_REQUEST_CODE);
                    }
				} else {
					// On failure the dialog is hidden and no message is shown; the error was only
					// logged in doInBackground.
					if (libraryGroupFragment.getActivity() != null && !libraryGroupFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                    }
				}
			}
		}
	}
}
