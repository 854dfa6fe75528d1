/*
 * Lists the app's menu entries and reports taps to the host activity, which must implement
 * Callbacks. A tap maps the row to its menu id through the adapter, sets the action bar title for
 * that id, informs the host, and records the id in GlobalState as the selected menu. The checked
 * row position is kept across recreation through the saved state bundle.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

public class LibraryListFragment extends ListFragment {

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	private final static String TAG = "LibraryListFragment";
	private String libraryName;

	public interface Callbacks {
		void onItemSelected(int selected);
	}

	/**
	 * No-op listener used before attach and after detach, so onListItemClick always has a non-null
	 * callback.
	 */
	private static final Callbacks sDummyCallbacks = selected -> { };

	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * Row currently shown as checked; INVALID_POSITION means none. It is written to the saved
	 * state only when valid.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	public LibraryListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		libraryName = getResources().getString(R.string.library_name);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Activities containing this fragment must implement its callbacks.
		if (!(context instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Returns true for every position, including ids without a case. Ids without a case leave the
	 * current title unchanged.
	 */
	public Boolean setMenuTitle(ActionBar supportActionBar, int position) {
		switch (position) {
			case Constants.MENU_INBOX:
				supportActionBar.setTitle(R.string.inbox);
                break;
            case Constants.MENU_LIBRARIES:
                supportActionBar.setTitle(R.string.libraries);
                break;
            case Constants.MENU_ALL_FORMS:
                supportActionBar.setTitle(String.format("%s %s", getString(R.string.library_name), getString(R.string.library)));
                break;
            case Constants.MENU_IN_PROGRESS:
                supportActionBar.setTitle(R.string.in_progress);
                break;
            case Constants.MENU_SYNC:
                supportActionBar.setTitle(R.string.ready_to_sync);
                break;
            case Constants.MENU_SUBMITTED:
                supportActionBar.setTitle(R.string.submitted);
                break;
            case Constants.MENU_KIOSK:
                supportActionBar.setTitle(R.string.kiosk_mode);
                break;
        }
		return true;
	}

	@Override
	public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		int menuId = getMenuId(position);

		// In two-pane mode, tapping the entry that is already selected is ignored. The
		// switch-accounts entry is the only exception and is always passed on.
		if (GlobalState.getInstance().isTwoPane()) {
			if (menuId != Constants.SWITCH_ACCOUNTS) {
				// user clicked on already selected item, no need to process more
				if (menuId == GlobalState.getInstance().getMenuSelectedPosition()) {
					return;
				}
			}
		}

		Boolean result = setMenuTitle((getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null), menuId);

		// The host is told about every tap that gets this far, before the selection state below is
		// updated.
		mCallbacks.onItemSelected(menuId);

		if (result) {
			GlobalState.getInstance().setMenuSelectedPosition(menuId);

			setActivatedPosition(position);
			listView.setSelection(position);
			listView.setSelected(true);
		} else {
			GlobalState.getInstance().setMenuSelectedPosition(-1);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
		super.onSaveInstanceState(outState);
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick
				? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row stored in mActivatedPosition, while any other value checks
	 * the new row. In single choice mode, checking a row clears the previously checked one.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	private int getMenuId(int position) {
		LibraryMenuAdapter adapter = (LibraryMenuAdapter) getListAdapter();
		// Returns 0 when no adapter is set or the row has no item. The cast requires the list
		// adapter to be a LibraryMenuAdapter whose items are LibraryMenuItem.
		return  (adapter != null && adapter.getItem(position) != null) ? ((LibraryMenuItem) adapter.getItem(position)).id : 0;
	}
}
