/*
 * Shows one of several form listings in a ListFragment, chosen by the menuCurrentSelection
 * argument: the dispatch inbox with own and group tabs, the form library for starting new or kiosk
 * forms, and stored form instances that are in progress, pending sync or recently submitted.
 * loadFormsListing starts the AsyncTask for the current listing; each task loads in the
 * background, then on the main thread stores rows in mForms or the dispatch lists, sets an adapter
 * and reapplies any saved sort through processListSort. Tap and long-press handlers open
 * confirmation dialogs whose actions change stored instances and then call loadFormsListing again.
 * GlobalState carries the two-pane flag, the inbox tab position and the form handed to
 * FormActivity.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.adapters.LibraryFormAdapter;
import com.sydadex.fastfield.adapters.LibraryFormDispatchAdapter;
import com.sydadex.fastfield.adapters.LibraryFormInstanceAdapter;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.FormsListCreatedDateComparator;
import com.sydadex.fastfield.model.FormsListDispatchTitleComparator;
import com.sydadex.fastfield.model.FormsListDueDateComparator;
import com.sydadex.fastfield.model.FormsListFormNameComparator;
import com.sydadex.fastfield.model.FormsListLocationComparator;
import com.sydadex.fastfield.model.FormsListPriorityComparator;
import com.sydadex.fastfield.model.FormsListProjectComparator;
import com.sydadex.fastfield.model.FormsListStatusComparator;
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class LibraryDetailFragment extends ListFragment {
    /**
     * Log tag for the fragment; the nested tasks that declare no TAG of their own log under it
     * too.
     */
    private static final String TAG = "LibraryDetailFragment";
    /**
     * Which listing this fragment shows, one of the Constants.MENU_* values, set once in onCreate
     * from the arguments and 0 when none is given. Every switch in the class branches on it, and
     * it is also the key under which the chosen sort is saved and read back.
     */
    private int mMenuCurrentSelection = 0;
    /**
     * Rows for every listing except the inbox, replaced wholesale in onPostExecute of
     * LoadFormInstancesByStatusTask and LoadFormSimpleListingTask. It stays null until the first
     * load finishes, which is why most handlers test it before indexing by row position.
     */
    private ArrayList<FormSimple> mForms = null;
    /**
     * Dispatches whose isGroupDispatch() is false, split out of the loaded inbox in
     * LoadFormDispatchListingTask. The empty default lets refreshTabBadges and loadDispatchTab run
     * before the first load without a null case.
     */
    private List<FormDispatch> mMyDispatches = Collections.emptyList();
    /**
     * Dispatches whose isGroupDispatch() is true, filled by the same split as mMyDispatches.
     */
    private List<FormDispatch> mGroupDispatches = Collections.emptyList();
    /**
     * The same list object as mMyDispatches or mGroupDispatches, switched by loadDispatchTab.
     * Inbox taps and long-presses index into it by row position, so it must be the list the
     * current adapter was built from.
     */
    private List<FormDispatch> mCurrentInBoxList = Collections.emptyList();
    /**
     * Search text, or null when the box is empty. Each load task copies it in its constructor, so
     * a task already running keeps the filter it started with even if the user types on.
     */
    private String searchFilter = null;
    /**
     * Recreated on every onCreateOptionsMenu call; setSelection reads it to drop its focus.
     */
    private SearchView searchView = null;
    /**
     * Row position saved by the pending-sync and submitted long-press handlers and read later by
     * the buttons of nested dialogs, after those handlers have returned; -1 means no row has been
     * pressed yet.
     */
    private int listPosition = -1;
    /**
     * True when either data-post or media-post override URL is non-blank (set in onAttach). It
     * stops the submitted-form tap from downloading a PDF and lets a failed resubmit show the
     * server's own error message.
     */
    private boolean isDirectPostAccount;

    /**
     * Built on the first tap of the sort menu item and reused afterwards, so its checked items and
     * visible fields are set up only once.
     */
    private PopupMenu mMenuSortPopup;
    /**
     * Menu item id of the field the list was last sorted on; starts at sort-by-name and is
     * overwritten by processListSort and by a sort choice read back after a load.
     */
    private int mLastListSortField = R.id.menu_item_sort_by_name;
    /**
     * Sort direction reused when the user picks a new field; only the popup's ascending and
     * descending items and the saved-choice restore change it.
     */
    private boolean mIsListSortAscending = true;
    /**
     * Progress dialog bound to the main looper, created in onCreateView and shared by the load,
     * start-form, copy and PDF tasks.
     */
    private TaskProgressDialog progressDialog;
    /**
     * The inbox tab listener added in setupTabs and removed in onDestroyView.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibraryDetailFragment() {
    }

    /**
     * Runs before onCreate, so isDirectPostAccount is known before any listing loads. Example:
     * blank post URL with a non-blank media URL still gives true, since either override is enough.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both overrides are read through the application context, not the attaching activity.
        String postUrl = Utilities.retrieveDataPostOverrideUrl(context.getApplicationContext());
        String mediaUrl = Utilities.retrieveMediaPostOverrideUrl(context.getApplicationContext());
        isDirectPostAccount = !Utilities.stringIsBlank(postUrl) || !Utilities.stringIsBlank(mediaUrl);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked and neither the
        // search box nor the sort menu appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Arguments are optional; with no bundle or no "menuCurrentSelection" key the selection
        // stays at 0.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("menuCurrentSelection")) {
                mMenuCurrentSelection = args.getInt("menuCurrentSelection");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here, before the possible loadFormsListing call below, because the load tasks
        // capture this field when they are constructed.
        progressDialog = new TaskProgressDialog(new Handler(Looper.getMainLooper()), getActivity());

        // In two-pane mode the listing loads as soon as the view is being built; onResume skips
        // two-pane mode, so each mode starts its load from exactly one of the two places.
        if(GlobalState.getInstance().isTwoPane()) {
            loadFormsListing();
        }

        // The default ListFragment layout is used; no custom layout is inflated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the list area rather than ListFragment's own loading spinner, since progress is
        // shown through progressDialog instead.
        setListShown(true);
        // Tabs belong to the activity layout and are hidden for every listing by default; only the
        // inbox with group dispatch enabled shows them again through setupTabs.
        setTabVisibility(false);

        // Hides a progress dialog left over from an earlier view of this fragment, but only while
        // the activity is still alive.
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() &&
                progressDialog != null) {
            progressDialog.hideProgress();
        }

        // Installs the long-press behaviour per listing; Start New and Kiosk get none, and
        // Libraries only keeps the tabs hidden.
        switch (mMenuCurrentSelection) {
            // Without group dispatch no tabs are set up, and the inbox shows whatever tab position
            // GlobalState already holds.
            case Constants.MENU_INBOX:     //Inbox
                if (GlobalState.getInstance().isGroupDispatchEnabled()) {
                    setupTabs();
                }
                // Acts only while the My Tasks tab is current in GlobalState, so a long-press on
                // the group tab does nothing. Returning true in every case consumes the gesture,
                // so the row's normal click does not also fire and open the task.
                getListView().setOnItemLongClickListener((parent, view1, position, id) -> {
                    if(GlobalState.getInstance().getInboxCurrentTabPosition() == Constants.INBOX_TAB_MY_TASKS) {
                        //Only allow delete in the Dispatch tab when longclicked
                        if (getActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Not cancelable by tapping outside, so the user must choose Cancel or
                            // Delete.
                            builder.setCancelable(false);
                            builder.setTitle(R.string.form_dispatch_delete);
                            builder.setMessage(R.string.form_dispatch_delete_confirm);
                            builder.setNegativeButton(R.string.cancel_uc, null);
                            builder.setPositiveButton(R.string.delete_uc,
                                    (dialog, which) -> {
                                        try {
                                            // position is used directly as an index into
                                            // mCurrentInBoxList, the list the current adapter was
                                            // built from.
                                            if(mCurrentInBoxList != null && !mCurrentInBoxList.isEmpty()) {
                                                FormDispatch formDispatch = mCurrentInBoxList.get(position);
                                                if (formDispatch != null) {
                                                    // The recall runs on the serial executor, so the
                                                    // reload below, queued with execute(), does its
                                                    // background work only after the server call and
                                                    // any local delete are done.
                                                    new RecallDispatchTask(getActivity()).execute(formDispatch.getDispatchId());
                                                    Utilities.logRemote(TAG, String.format("User Deleting dispatched form %s, dispatchId = %s, %s from FormInstance Table",
                                                            formDispatch.getFormName(), formDispatch.getDispatchId(), formDispatch.getFormName()));
                                                    //when in Tablet mode, refresh
                                                    if (GlobalState.getInstance().isTwoPane() && getActivity() != null &&
                                                            !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                                        // In two-pane mode LibraryListFragmentRefreshTask is
                                                        // also queued, but only while the activity is live,
                                                        // so no work is started for a finishing screen.
                                                        new LibraryListFragmentRefreshTask(getActivity()).execute();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure while queuing the recall is logged here
                                            // and the reload below still runs.
                                            Utilities.logException(e);
                                            Utilities.logError(TAG, String.format("InBox LongClick error:: %s", e.getMessage()));
                                        }
                                        // Runs whether or not a recall was queued, including after
                                        // a caught exception; for the inbox this queues
                                        // LoadFormDispatchListingTask behind the recall.
                                        loadFormsListing();
                                    });
                            // Every dialog in this class is shown only when the activity is
                            // neither finishing nor destroyed, since showing a dialog on a dead
                            // window fails.
                            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                builder.show();
                            }
                        }
                    }
                    return true;
                });
                break;
            case Constants.MENU_LIBRARIES:     //Groups
                setTabVisibility(false);
                break;
            case Constants.MENU_ALL_FORMS:     //Start New
                //handled in onListItemClick
                break;
            case Constants.MENU_IN_PROGRESS:     //In Progress
                // Deletes an in-progress instance after a confirmation whose title and warning are
                // coloured red through HTML font tags.
                getListView().setOnItemLongClickListener((parent, view1, position, id) -> {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(Html.fromHtml(String.format("<font color=red>%s</font>", getString(R.string.delete_form_prompt))));
                        builder.setMessage(Html.fromHtml(String.format("%s<font color=red>%s: </font>%s",
                                getString(R.string.delete_form_confirm), getString(R.string.warning_uc), getString(R.string.form_deleted_data_gone_warning))));
                        builder.setNegativeButton(R.string.cancel_uc, null);
                        builder.setPositiveButton(R.string.delete_uc,
                                (dialog, which) -> {
                                    //delete the selected form instance
                                    if(mForms != null && mForms.size() > position) {
                                        FormSimple item = mForms.get(position);
                                        // Removes the stored instance; the row itself disappears
                                        // only with the reload below.
                                        LibraryUtils.deleteFormInstance(item.getInstanceId(), getContext());
                                        Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", item.getInstanceId(), item.getFormName()));
                                    }
                                    //when in Tablet mode, refresh
                                    if (GlobalState.getInstance().isTwoPane() && getActivity() != null &&
                                            !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                        new LibraryListFragmentRefreshTask(getActivity()).execute();
                                    }
                                    //Refresh, unless no more forms to show on single mode, then go back to list
                                    if (!GlobalState.getInstance().isTwoPane() && getActivity() != null &&
                                            !getActivity().isDestroyed() && !getActivity().isFinishing() &&
                                            mForms.size() == 1) {
                                        getActivity().finish();
                                    }
                                    else {
                                        loadFormsListing();
                                    }
                                });
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            builder.show();
                        }
                    }
                    return true;
                });
                break;
            case Constants.MENU_SYNC:     //Pending Sync
                // Offers two actions in a list dialog, each confirmed by a second dialog before
                // anything changes.
                getListView().setOnItemLongClickListener((parent, view1, position, id) -> {
                    AlertDialog.Builder builder = null;
                    if(getActivity() != null) {
                        // Stored in the field because the move and delete buttons run inside
                        // nested dialogs after this lambda returns; a later long-press overwrites
                        // it.
                        listPosition = position;
                        CharSequence pendingSyncChoiceItems[];
                        List<String> textItemsList = new ArrayList<>();
                        textItemsList.add(getString(R.string.move_to_in_progress));
                        textItemsList.add(getString(R.string.delete_form));
                        // The list becomes the CharSequence array that setItems expects; item
                        // order fixes the which values tested below.
                        pendingSyncChoiceItems = textItemsList.toArray(new CharSequence[0]);
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.move_or_delete_this_form);
                        builder.setItems(pendingSyncChoiceItems,
                                (dialog, which) -> {
                                    if(getActivity() != null) {
                                        // which is the index into pendingSyncChoiceItems: 0 is the
                                        // move item and 1 the delete item, in the order they were
                                        // added.
                                        if (which == 0) {
                                            //move to in progress
                                            if (listPosition != -1) {
                                                AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
                                                innerBuilder.setTitle(R.string.move_form_prompt);
                                                innerBuilder.setMessage(R.string.move_form_confirm);
                                                innerBuilder.setNegativeButton(R.string.cancel_uc, null);
                                                innerBuilder.setPositiveButton(R.string.move_uc,
                                                        (dialog1, which1) -> {
                                                            if (mForms != null) {
                                                                if (mForms.size() > listPosition) {
                                                                    FormSimple item = mForms.get(listPosition);
                                                                    LibraryUtils libraryUtils = new LibraryUtils(getActivity());
                                                                    // Switching the status to in progress takes the
                                                                    // instance out of the pending-sync listing, so the
                                                                    // reload below no longer shows it.
                                                                    libraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, item.getInstanceId());
                                                                    //when in Tablet mode, refresh
                                                                    if(GlobalState.getInstance().isTwoPane() && getActivity() != null &&
                                                                            !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                                                        new LibraryListFragmentRefreshTask(getActivity()).execute();
                                                                    }
                                                                    loadFormsListing();
                                                                }
                                                            }
                                                        });
                                                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                    innerBuilder.show();
                                                }
                                            }
                                        } else if (which == 1) {
                                            //clear this from the database
                                            if (listPosition != -1) {
                                                // Second confirmation before the pending instance is
                                                // deleted, with a red title built through HTML.
                                                AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
                                                innerBuilder.setTitle(Html.fromHtml(String.format("<font color=red>%s</font>", getString(R.string.delete_form_prompt))));
                                                innerBuilder.setMessage(R.string.delete_form_confirm_extended);
                                                innerBuilder.setNegativeButton(R.string.cancel_uc, null);
                                                innerBuilder.setPositiveButton(R.string.ok,
                                                        (dialog2, which2) -> {
                                                            // Deletes the instance at the saved row, logs it
                                                            // remotely and reloads so the row disappears.
                                                            FormSimple item = mForms.get(listPosition);
                                                            LibraryUtils.deleteFormInstance(item.getInstanceId(), getContext());
                                                            Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", item.getInstanceId(), item.getFormName()));
                                                            //when in Tablet mode, refresh
                                                            if (GlobalState.getInstance().isTwoPane() && getActivity() != null &&
                                                                    !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                                                                new LibraryListFragmentRefreshTask(getActivity()).execute();
                                                            }
                                                            loadFormsListing();
                                                        });
                                                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                    innerBuilder.show();
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                    // The list dialog also gets a Cancel button whose handler does nothing,
                    // because dismissing the dialog is the whole effect.
                    builder.setPositiveButton(R.string.cancel_uc,
                            (dialog, which) -> {
                            });
                    // Cancelling by back or outside tap likewise just closes the dialog with no
                    // further action.
                    builder.setOnCancelListener(
                            dialog -> {
                            });
                    AlertDialog alert = builder.create();
                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        alert.show();
                    }
                    return true;
                });
                break;
            case Constants.MENU_SUBMITTED:     //Recently Submitted
                // Builds a variable list of actions for a submitted form; the copy items and the
                // edit item are present only when GlobalState allows them.
                getListView().setOnItemLongClickListener((parent, view1, position, id) -> {
                    listPosition = position;
                    //Build the choices list
                    CharSequence[] submittedMenuChoiceItems;
                    List<String> submittedMenuTextItemsList = new ArrayList<>();
                    submittedMenuTextItemsList.add(getString(R.string.resubmit_form));
                    submittedMenuTextItemsList.add(getString(R.string.delete_form));
                    // Example: with copy items shown and edit allowed the list is resubmit,
                    // delete, copy and edit, copy without media, edit (indices 0 to 4); with copy
                    // hidden, edit moves to index 2.
                    if(!GlobalState.getInstance().isCopyEditMenuHidden()) {
                        submittedMenuTextItemsList.add(getString(R.string.copy_and_edit_form));
                        submittedMenuTextItemsList.add(getString(R.string.copy_and_edit_form_no_media));
                    }
                    if (GlobalState.getInstance().isAllowEditSubmittedForms() &&
                            !GlobalState.getInstance().isEditFormMenuHidden()) {
                        submittedMenuTextItemsList.add(getString(R.string.edit_form));
                    }

                    submittedMenuChoiceItems = submittedMenuTextItemsList.toArray(new CharSequence[0]);

                    AlertDialog.Builder builder = null;
                    AlertDialog alert = null;
                    // Nothing at all is built or shown when the activity is finishing or
                    // destroyed, yet the long-press is still consumed by the return below.
                    if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.perform_one_of_the_following_on_form);
                        builder.setItems(submittedMenuChoiceItems,
                                (dialog, which) -> {
                                    if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        // The choice is matched by its text, not by which, because
                                        // the index of an action shifts as optional entries are
                                        // left out; the text is read back from the dialog's own
                                        // adapter.
                                        String choiceItem = String.valueOf(((AlertDialog) dialog).getListView().getAdapter().getItem(which));
                                        //show the alert with a confirmation
                                        if (choiceItem.equalsIgnoreCase(getString(R.string.resubmit_form))) {
                                            if (listPosition != -1) {
                                                if (getActivity() != null) {
                                                    AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
                                                    innerBuilder.setTitle(R.string.resubmit_form_prompt);
                                                    innerBuilder.setMessage(R.string.resubmit_form_confirm);
                                                    innerBuilder.setNegativeButton(R.string.cancel_uc, null);
                                                    innerBuilder.setPositiveButton(R.string.resubmit_uc,
                                                            (dialog1, which1) -> {
                                                                // The row is read again when the user confirms, with
                                                                // a bounds check, in case a reload changed mForms in
                                                                // the meantime.
                                                                FormSimple item = (mForms.size() > listPosition ? mForms.get(listPosition) : null);
                                                                if (item != null) {
                                                                    // A null form, such as an instance that no longer
                                                                    // exists, skips the resubmit without any message.
                                                                    Form form = LibraryUtils.retrieveFormInstanceForm(item.getInstanceId(), getContext());
                                                                    if(form != null) {
                                                                        //do this on a background thread as it can take some time to process
                                                                        new ResubmitFormResultTask(this).execute(form);
                                                                    }
                                                                }
                                                            });
                                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                        innerBuilder.show();
                                                    }
                                                }
                                            }
                                        } else if (choiceItem.equalsIgnoreCase(getString(R.string.delete_form))) {
                                            if (listPosition != -1) {
                                                if (getActivity() != null) {
                                                    AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
                                                    innerBuilder.setTitle(Html.fromHtml(String.format("<font color=red>%s</font>",
                                                            getString(R.string.delete_form_prompt))));
                                                    innerBuilder.setMessage(R.string.delete_form_confirm_extended);
                                                    innerBuilder.setNegativeButton(R.string.cancel_uc, null);
                                                    innerBuilder.setPositiveButton(R.string.delete_uc,
                                                            (dialog1, which1) -> {
                                                                //delete Report PDF from disk, if it exists
                                                                FormSimple item = mForms.get(listPosition);
                                                                LibraryUtils.deleteFormReportPdf(
                                                                        LibraryUtils.retrieveFormInstanceForm(item.getInstanceId(), getContext()));
                                                                //and remove form from DB
                                                                LibraryUtils.deleteFormInstance(item.getInstanceId(), getContext());
                                                                Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", item.getInstanceId(), item.getFormName()));
                                                                //when in Tablet mode, refresh
                                                                if (GlobalState.getInstance().isTwoPane() && getActivity() != null) {
                                                                    // This two-pane refresh checks only that the
                                                                    // activity exists, not whether it is finishing.
                                                                    new LibraryListFragmentRefreshTask(getActivity()).execute();
                                                                }
                                                                loadFormsListing();
                                                            });
                                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                        innerBuilder.show();
                                                    }
                                                }
                                            }
                                        } else if ((choiceItem.equalsIgnoreCase(getString(R.string.copy_and_edit_form)) ||
                                                choiceItem.equalsIgnoreCase(getString(R.string.copy_and_edit_form_no_media))) &&
                                                getActivity() != null && !getActivity().isFinishing()) {
                                            // This branch is reached only when the copy items are
                                            // listed, so they sit at indices 2 and 3 of the choice
                                            // list.
                                            if (mForms.size() > listPosition) {
                                                //build the confirmation dialog with message to show user
                                                FormSimple item = mForms.get(listPosition);
                                                String msgTitle = item.getFormName();
                                                String msgSubtitle = "";
                                                //Handle special case where subtitle may be in the DB but formName has been sent from the server with a "~" delimiter
                                                if(item.getFormName().contains("~")) {
                                                    String[] split = item.getFormName().split("~");
                                                    msgTitle = split[0];
                                                    msgSubtitle = split[1];
                                                }
                                                // The dialog message is HTML built in steps; the
                                                // version lookup below may append a warning before
                                                // it is shown.
                                                StringBuilder message = new StringBuilder("<br>");
                                                message.append(msgTitle);
                                                //append subtitle if we have it
                                                if(!Utilities.stringIsBlank(msgSubtitle)) {
                                                    message.append("<br>");
                                                    message.append(msgSubtitle);
                                                }
                                                // which == 2 is the copy-with-media item and 3 the
                                                // copy-without-media item, given the order in which
                                                // the items were added.
                                                if(which == 2) {
                                                    //copy and edit with media
                                                    message.append("<p>");
                                                    message.append(getString(R.string.form_copy_edit_confirm));
                                                }
                                                else {
                                                    //copy and edit without media
                                                    message.append("<p>");
                                                    message.append(getString(R.string.form_copy_edit_confirm_extended));
                                                }
                                                //notify user if form is outdated if not offline
                                                try {
                                                    // Fetches the server version in the background and
                                                    // builds the dialog when it arrives. Any failure
                                                    // gives 0.
                                                    new GetFormVersionTask(getActivity()) {
                                                        // Runs on the main thread once the server version
                                                        // arrives; the fragment may have been detached
                                                        // during the lookup, hence the isAdded check before
                                                        // any UI work.
                                                        @Override
                                                        protected void onPostExecute(Integer newVersion) {
                                                            if (!isAdded() || getActivity() == null) {
                                                                return;
                                                            }
                                                            // Online, the warning appears only when the server
                                                            // version is higher. Example: server 5 against
                                                            // stored 4 appends the outdated warning; a failed
                                                            // lookup yields 0, which adds nothing for a stored
                                                            // version of 0 or more. Offline, the offline warning
                                                            // is always appended.
                                                            if(Utilities.isOnline(getActivity()) ) {
                                                                if(newVersion > item.getVersion()) {
                                                                    message.append("<p><font color='#FF7F27'> <b>");
                                                                    message.append(getString(R.string.form_outdated_copy_warning));
                                                                    message.append("</b></font>");
                                                                }
                                                            }
                                                            else {
                                                                //Warn user offline
                                                                message.append("<p><font color='#FF7F27'> <b>");
                                                                message.append(getString(R.string.form_offline_copy_warning));
                                                                message.append("</b></font>");
                                                            }
                                                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                                            //set title and message depending on context
                                                            Boolean copyThis = false;
                                                            if(which == 2) {
                                                                //copy and edit with media
                                                                copyThis = true;
                                                                alertBuilder.setTitle(R.string.copy_and_edit_this_form);
                                                            }
                                                            else {
                                                                alertBuilder.setTitle(R.string.copy_and_edit_form_confirm);
                                                            }
                                                            // A lambda may only capture effectively final locals
                                                            // and copyThis is reassigned above, so its value is
                                                            // copied here.
                                                            Boolean finalCopyThis = copyThis;
                                                            alertBuilder.setCancelable(false);
                                                            alertBuilder.setMessage(Html.fromHtml(message.toString()));
                                                            alertBuilder.setNegativeButton(R.string.cancel_uc, null);
                                                            alertBuilder.setPositiveButton(R.string.ok,
                                                                    (dialog1, which1) -> {
                                                                        // The row is fetched again on OK with a bounds check
                                                                        // because mForms may have been reloaded while the
                                                                        // dialog was open.
                                                                        FormSimple selectedItem = (mForms.size() > listPosition ? mForms.get(listPosition) : null);
                                                                        if (selectedItem != null) {
                                                                            try {
                                                                                // LibraryDetailFragment.this is named explicitly
                                                                                // because inside this anonymous task subclass a bare
                                                                                // this would be the task, not the fragment.
                                                                                new NewFormFromSubmittedTask(LibraryDetailFragment.this, progressDialog).execute(selectedItem, finalCopyThis);
                                                                            } catch (Exception ex) {
                                                                                Utilities.logException(ex);
                                                                                Utilities.logError(TAG + ":onActivityCreated", ex.getMessage());
                                                                            }
                                                                        }
                                                                    });
                                                            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                                alertBuilder.show();
                                                            }
                                                        }
                                                    }.execute(item.getFormId());
                                                }
                                                catch (Exception ex) {
                                                    // Only failures to start the version lookup are
                                                    // caught here; failures inside the lookup are
                                                    // handled in GetFormVersionTask.
                                                    Utilities.logError(TAG, ex.getMessage());
                                                }
                                            }
                                        } else if (choiceItem.equalsIgnoreCase(getString(R.string.edit_form))
                                                && getActivity() != null) {
                                            // Edits a submitted form in place, shown only when
                                            // editing submitted forms is allowed and the edit item
                                            // is not hidden.
                                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                            alertBuilder.setCancelable(false);
                                            alertBuilder.setTitle(R.string.edit_form);
                                            alertBuilder.setMessage(R.string.edit_form_prompt);
                                            alertBuilder.setNegativeButton(R.string.cancel_uc, null);
                                            alertBuilder.setPositiveButton(R.string.edit_uc,
                                                    (dialog1, which1) -> {
                                                        //do stuff when Edit selected
                                                        FormSimple item = (mForms.size() > listPosition ? mForms.get(listPosition) : null);
                                                        if (item != null) {
                                                            if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                                LibraryUtils libraryUtils = new LibraryUtils(getActivity());
                                                                // The status goes back to in progress before the
                                                                // form is read, so the instance leaves the submitted
                                                                // listing once FormActivity returns and the list
                                                                // reloads.
                                                                libraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, item.getInstanceId());
                                                                Form form = LibraryUtils.retrieveFormInstanceForm(item.getInstanceId(), getContext());
                                                                // The intent below carries no extras; the form
                                                                // reaches FormActivity only through
                                                                // GlobalState.currentForm set here.
                                                                GlobalState.getInstance().currentForm = form;

                                                                //delete Report PDF from disk, if it exists
                                                                LibraryUtils.deleteFormReportPdf(form);

                                                                Intent intent = new Intent(getActivity(), FormActivity.class);
                                                                // Started from the activity for a result, so the
                                                                // result returns to the activity with
                                                                // ACTIVITY_FORM_REQUEST_CODE, not to this fragment.
                                                                getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                                                            }
                                                        }
                                                    });
                                            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                                alertBuilder.show();
                                            }
                                        }
                                    }
                                });
                        // Cancel button and cancel listener both do nothing beyond closing the
                        // action list.
                        builder.setPositiveButton(R.string.cancel_uc,
                                (dialog, which) -> {
                                });
                        builder.setOnCancelListener(
                                dialog -> {
                                });
                        alert = builder.create();
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            alert.show();
                        }
                    }
                    return true;
                });
                break;
            case Constants.MENU_KIOSK:     //KIOSK start new Form
                break;
        }
    }

    @Override
    public void onResume() {
        // Loads the single-pane listing on every resume, which also refreshes it when returning
        // from FormActivity or TaskOverviewActivity.
        super.onResume();
        try {
            GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
            // A valid session token is required unless the user works offline; otherwise
            // LibraryUtils.handleSessionTimeout takes over and nothing is loaded.
            if(gatekeeperApiClient.isSessionTokenValid() || GlobalState.getInstance().isWorkOffline()) {
                if(!GlobalState.getInstance().isTwoPane()) {
                    loadFormsListing();
                }
            }
            else {
                LibraryUtils.handleSessionTimeout(getActivity());
            }
        }
        catch (Exception ex) {
            // Errors from the session check or from starting the load are logged and swallowed so
            // resuming never crashes the screen.
            Utilities.logException(ex);
            Utilities.logError(TAG + ":onResume()", ex.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        // The TabLayout belongs to the activity and outlives this view, so the listener is removed
        // here; left in place it would keep calling loadDispatchTab on this fragment after its
        // view is gone.
        if (mTabSelectedListener != null && getActivity() != null) {
            TabLayout tabs = getActivity().findViewById(R.id.activity_library_detail_tabs);
            if (tabs != null) {
                tabs.removeOnTabSelectedListener(mTabSelectedListener);
            }
        }
        // Cleared so a later onDestroyView without setupTabs does not try to remove the same
        // listener again.
        mTabSelectedListener = null;
        super.onDestroyView();
    }

    /**
     * Registers the inbox tab listener on the activity's TabLayout and makes the tabs visible.
     */
    private void setupTabs() {
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            TabLayout tabs = getActivity().findViewById(R.id.activity_library_detail_tabs);
            assert tabs != null;
            // The listener is removed in onDestroyView. setupTabs runs once per view creation, and
            // only for the inbox.
            mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // A tab switch after the fragment is detached is ignored, since
                    // loadDispatchTab needs the activity and resources.
                    if (isAdded()) {
                        // The tab position is passed as is; loadDispatchTab maps 0 and 1 through
                        // Constants.INBOX_TAB_MY_TASKS and INBOX_TAB_GROUP_TASKS.
                        loadDispatchTab(tab.getPosition());
                    }
                }

                // Nothing is needed when a tab loses selection; the newly selected tab replaces
                // the adapter.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                // Reselecting the current tab does not reload it; the refresh menu item does that.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            };
            tabs.addOnTabSelectedListener(mTabSelectedListener);

            // Tabs are shown only after the listener is attached, so no tab can be picked without
            // a handler.
            setTabVisibility(true);
        }
    }

    /**
     * Hides or shows the activity's TabLayout; GONE rather than INVISIBLE so hidden tabs take no
     * space. A missing TabLayout or dead activity makes it do nothing.
     */
    public void setTabVisibility(boolean visible) {
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            TabLayout tabs = getActivity().findViewById(R.id.activity_library_detail_tabs);
            if (tabs != null) {
                tabs.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // Handles a normal tap per listing; Libraries and Pending Sync taps do nothing here.
        super.onListItemClick(l, v, position, id);

        if(getActivity() != null && !getActivity().isFinishing()) {
            switch (mMenuCurrentSelection) {
                case Constants.MENU_INBOX://Task/TaskInbox
                    // The dispatch id is read from the row's FormDispatch, and
                    // TaskOverviewActivity is told the data comes from a dispatch.
                    if (mCurrentInBoxList != null && mCurrentInBoxList.size() > position &&
                            mCurrentInBoxList.get(position) != null &&
                            getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        FormDispatch selectedDispatch = mCurrentInBoxList.get(position);
                        if (selectedDispatch != null) {
                            int dispatchId = selectedDispatch.getDispatchId();
                            // The application context is used for the intent, so the activity is
                            // started from the fragment without tying the intent to the host
                            // activity.
                            Intent intent = new Intent(getActivity().getApplicationContext(), TaskOverviewActivity.class);
                            intent.putExtra("dispatchId", dispatchId);
                            intent.putExtra("formDataSource", FormDataSource.DISPATCH);
                            startActivity(intent);
                        }
                    } else {
                        // Reached when the list is empty or the position is outside the current
                        // inbox list, which is logged only.
                        Utilities.logError(TAG, "onListItemClick - Unexpected: mCurrentInBoxList.size <= position");
                    }
                    break;
                case Constants.MENU_ALL_FORMS://Forms/Start New
                    if (mForms != null && mForms.size() > position) {
                        // Starting a new form always asks for confirmation first, and the dialog
                        // cannot be dismissed by tapping outside it.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        alertBuilder.setCancelable(false);
                        alertBuilder.setTitle(R.string.form_start_new);
                        alertBuilder.setMessage(R.string.form_start_new_confirm);
                        alertBuilder.setNegativeButton(R.string.cancel_uc, null);
                        alertBuilder.setPositiveButton(R.string.start_uc,
                                (dialog1, which1) -> {
                                    // Checked again on Start because the list may have been
                                    // reloaded while the dialog was open.
                                    if (mForms != null && mForms.size() > position) {
                                        FormSimple item = mForms.get(position);
                                        //Load the available Form and add it to memory, then proceed to FormActivity
                                        new LoadFormByIdentifierTask(this, progressDialog).execute(item.getFormId());
                                    }
                                });
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            alertBuilder.show();
                        }
                    } else {
                        Utilities.logError(TAG, "onListItemClick - Unexpected: mForms.size <= position");
                    }
                    break;
                case Constants.MENU_IN_PROGRESS: {//Forms/In Progress
                    //launch the Form by retrieving the form stored in the Instance
                    FormSimple inProgressItem = mForms.get(position);
                    // Loads the stored instance in the background;
                    // LoadFormInstanceByInstanceIdTask then opens FormActivity or shows a
                    // not-found message.
                    new LoadFormInstanceByInstanceIdTask(this).execute(inProgressItem.getInstanceId());
                }
                    break;
                case Constants.MENU_SUBMITTED://Forms/Recently Submitted
                    // Opens the report PDF when a copy exists on disk; otherwise it tries a
                    // download.
                    FormSimple item = mForms.get(position);
                    //check if PDF exists and has been download, then open it, else, try to download it
                    Form selectedForm = null;
                    if (item != null && getActivity() != null && !getActivity().isFinishing()) {
                        selectedForm = LibraryUtils.retrieveFormInstanceForm(item.getInstanceId(), getContext());
                    }
                    // A null selectedForm yields a null path here, which leads to the download
                    // branch, where a null form is skipped.
                    String reportPdf = LibraryUtils.getPdfReportFilePathIfExists(selectedForm);
                    if (reportPdf != null && getActivity() != null && !getActivity().isFinishing()) {
                        Bundle arguments = new Bundle();
                        arguments.putString("pdfFilePath", reportPdf);
                        Intent intent = new Intent(getActivity().getApplicationContext(), PDFReportActivity.class);
                        intent.putExtras(arguments);
                        startActivity(intent);
                    } else {
                        // No download is tried when working offline or on a direct-post account;
                        // in those cases a tap on a row with no local PDF does nothing.
                        if (!GlobalState.getInstance().isWorkOffline() &&
                                getActivity() != null && !isDirectPostAccount && selectedForm != null) {
                            //notify user and offer to download PDF report
                            try {
                                // DownloadAndViewPDFTask shares this fragment's progress dialog
                                // while it fetches and then shows the report.
                                new LibraryUtils.DownloadAndViewPDFTask(getActivity(), progressDialog).execute(selectedForm);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError(TAG + ":onListItemClick()", ex.getMessage());
                            }
                        }
                    }
                    break;
                // Kiosk start: after confirmation GlobalState is switched to kiosk mode with the
                // chosen form id, then the form loads like a normal new form.
                case Constants.MENU_KIOSK://KIOSK start new Form
                    if (getActivity() != null) {
                        AlertDialog.Builder kioskStartBuilder = new AlertDialog.Builder(getActivity());
                        kioskStartBuilder.setCancelable(false);
                        kioskStartBuilder.setTitle(R.string.form_start_new_kiosk);
                        kioskStartBuilder.setMessage(R.string.form_start_new_kiosk_confirm);
                        kioskStartBuilder.setNegativeButton(R.string.cancel_uc, null);
                        kioskStartBuilder.setPositiveButton(R.string.start_uc,
                                (dialog, which) -> {
                                    if (mForms != null && mForms.size() > position) {
                                        FormSimple itemSelected = mForms.get(position);
                                        // Kiosk mode and form id are stored before the load
                                        // starts, so they are already set when FormActivity opens.
                                        GlobalState.getInstance().setKioskMode(true);
                                        GlobalState.getInstance().setKioskFormId(itemSelected.getFormId());
                                        new LoadFormByIdentifierTask(this, progressDialog).execute(itemSelected.getFormId());
                                    }
                                });
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            kioskStartBuilder.show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Scrolls to a row, removes focus from the search box and toggles the soft keyboard.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // searchView is set in onCreateOptionsMenu, so this relies on the options menu having been
        // created before any selection is made.
        searchView.setFocusable(false);
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null) {
                // toggleSoftInput flips the keyboard's current state rather than forcing it shown
                // or hidden.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Cleared first so items from an earlier call or from the host activity do not pile up
        // next to this listing's menu.
        menu.clear();
        switch (mMenuCurrentSelection) {
            case Constants.MENU_INBOX://Task/TaskInbox
            case Constants.MENU_IN_PROGRESS://Forms/In Progress
            case Constants.MENU_SUBMITTED://Forms/Recently Submitted
                // Inbox, In Progress and Recently Submitted share one menu resource, so they get
                // the same refresh and sort items.
                inflater.inflate(R.menu.library_dispatch, menu);
            break;
            case Constants.MENU_LIBRARIES:
                inflater.inflate(R.menu.library_groups, menu);
            break;
            case Constants.MENU_ALL_FORMS://Forms/Start New
            case Constants.MENU_KIOSK://KIOSK start new Form
                inflater.inflate(R.menu.library_forms, menu);
            break;
            case Constants.MENU_SYNC://Pending Sync
                inflater.inflate(R.menu.library_sync, menu);
                // Working offline hides the sync button, since syncPendingFormQueue would only
                // report the offline state.
                if(GlobalState.getInstance().isWorkOffline()) {
                    MenuItem item = menu.findItem(R.id.library_forms_sync_refresh);
                    item.setVisible(false);
                }
            break;
        }

        // The search item is added in code after the menu is inflated, so every listing gets it as
        // its last item, always shown in the action bar.
        MenuItem searchItem = menu.add(getString(R.string.search));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView = new SearchView(getActivity());
        // Two-pane mode shows the search field expanded; single-pane mode starts with only the
        // search icon.
        if (GlobalState.getInstance().isTwoPane()) {
            searchView.setIconifiedByDefault(false);
        } else {
            searchView.setIconifiedByDefault(true);
        }
        searchView.setFocusable(false);

        // The framework's internal views of the SearchView are found by resource name through
        // getIdentifier, so the hint, text and search icon can be coloured white.
        int textId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(textId);
        textView.setHint(R.string.form_or_ref_number);
        textView.setHintTextColor(Color.WHITE);
        textView.setTextColor(Color.WHITE);

        int searchButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButton = searchView.findViewById(searchButtonId);
        Drawable searchButtonDrawable = searchButton.getDrawable();
        // The icon drawable is tinted and set back on the button so the search glyph shows in
        // white.
        searchButtonDrawable.setTint(getResources().getColor(R.color.white));
        searchButton.setImageDrawable(searchButtonDrawable);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Created while the menu is built on the main thread, so the delayed reload also runs
            // on the main thread.
            final Handler handler = new Handler();

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Pending reloads are dropped first, which makes typing debounce. Example: typing
                // "ab" then "abc" within 800 ms cancels the first reload, and only one reload with
                // filter "abc" runs.
                handler.removeCallbacksAndMessages(null);
                // A blank submit neither changes the filter nor queues a reload; clearing is
                // handled in onQueryTextChange.
                if(newText != null && newText.trim().length() > 0) {
                    searchFilter = newText;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LibraryDetailFragment.this.loadFormsListing();
                        }
                    }, 800);
                }
                Log.i(TAG, String.format("onQueryTextSubmit searchFilter: %s", newText));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box removes the filter and reloads at once, while any non-blank
                // text goes through the delayed path of onQueryTextSubmit.
                if(newText == null || newText.trim().length() == 0) {
                    searchFilter = null;
                    loadFormsListing();
                }
                else {
                    onQueryTextSubmit(newText);
                }
                return true;
            }
        });
        searchItem.setActionView(searchView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The three refresh ids come from the three menu resources and all simply reload the
        // current listing.
        if(itemId == R.id.library_dispatch_refresh) {
            loadFormsListing();
        } else if(itemId == R.id.library_forms_refresh) {
            loadFormsListing();
        } else if(itemId == R.id.library_groups_refresh) {
            loadFormsListing();
        } else if(itemId == R.id.library_forms_sync_refresh) {
            // The sync menu item uploads pending forms instead of reloading the list.
            syncPendingFormQueue();
        } else if(itemId == R.id.menu_list_sort_item) {
            //Check for loaded List, and that is not null before showing popup
            if(getActivity() != null && getListAdapter() !=null) {
                //only create one
                if(mMenuSortPopup == null) {
                    //LIST sort popup, create it now
                    mMenuSortPopup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
                    mMenuSortPopup.inflate(R.menu.menu_list_sort_popup);
                    //allow single select in both groups
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp1, true, true);
                    mMenuSortPopup.getMenu().setGroupCheckable(R.id.menu_list_sort_grp2, true, true);
                    MenuCompat.setGroupDividerEnabled(mMenuSortPopup.getMenu(), true);

                    //set Title of Menu Sort Option
                    SpannableString titleString = new SpannableString(getResources().getString(R.string.sort_list_by));
                    // The title item is coloured black through a span over its whole text.
                    titleString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleString.length(), 0);
                    mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_title).setTitle(titleString);
                    //check the items based on last list sorted
                    mMenuSortPopup.getMenu().findItem(mLastListSortField).setChecked(true);
                    //check the sort direction
                    if(mIsListSortAscending) {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_asc).setChecked(true);
                    }
                    else {
                        mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_desc).setChecked(true);
                    }
                    //show Menu items based on the current selection being displayed and which fields can be supported for
                    // sorting the listview
                    switch (mMenuCurrentSelection) {
                        case Constants.MENU_INBOX://DispatchedTasks
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_due_date).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_priority).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_status).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_project).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_title).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_location).setVisible(true);
                            break;
                        case Constants.MENU_IN_PROGRESS://In Progress
                        case Constants.MENU_SUBMITTED://Recently Submitted
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_due_date).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_priority).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_status).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_project).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_location).setVisible(true);
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_modified_date).setVisible(true);
                            break;
                        default:
                            //Only Name sort applies
                            mMenuSortPopup.getMenu().findItem(R.id.menu_item_sort_by_name).setVisible(true);
                            break;
                    }

                    // The asc and desc items re-sort on the last field; any other item becomes the
                    // new field and keeps the current direction.
                    mMenuSortPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            //Handle click based on selection
                            //Set the sort flag, then sort the listview
                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.menu_item_sort_asc) {
                                mIsListSortAscending = true;
                                processListSort(mLastListSortField, true);
                                menuItem.setChecked(true);
                                return true;
                            } else if (itemId == R.id.menu_item_sort_desc) {
                                mIsListSortAscending = false;
                                processListSort(mLastListSortField, false);
                                menuItem.setChecked(true);
                                return true;
                            } else {
                                //set the last, active sort field
                                processListSort(itemId, mIsListSortAscending);
                                menuItem.setChecked(true);
                                return true;
                            }
                        }
                    });
                }
                //show the popup
                mMenuSortPopup.show();
            }
        }

        // true is returned for every item, including ids not handled here, so none reach other
        // handlers.
        return true;
    }

    /**
     * Sorts the current adapter in place by the chosen field and direction, redraws it and saves
     * the choice for this listing, so later loads can reapply it.
     */
    private void processListSort(int sortField, boolean isAscending) {
        ArrayAdapter adapter;
        // Both branches take the same adapter; the inbox holds FormDispatch rows and the other
        // listings FormSimple rows, so the comparators below are applied to either row type.
        if(mMenuCurrentSelection == Constants.MENU_INBOX) {
            //this will be either Dispatched or Group Dispatched Task
            adapter = (ArrayAdapter) getListAdapter();
        }
        else {
            //this will be an adapter of type FormSimple
            adapter = (ArrayAdapter) getListAdapter();
        }

        //Set the sort flag for future sorts
        mLastListSortField = sortField;

        //sort the list
        if(adapter != null) {
            //set the Sort Field and sort
            if(sortField == R.id.menu_item_sort_by_created_date) {
                // On Start New and the inbox the created-date item sorts by updated date but is
                // saved as the created-date choice, so a restored sort repeats the updated-date
                // order.
                if(mMenuCurrentSelection == Constants.MENU_ALL_FORMS || mMenuCurrentSelection == Constants.MENU_INBOX) {
                    //Start New and Dispatch sort by updated date
                    if(isAscending) {
                        adapter.sort(new FormsListUpdatedDateComparator());
                    }
                    else {
                        // Descending order reuses the same comparator through
                        // Collections.reverseOrder, as in every branch below.
                        adapter.sort(Collections.reverseOrder(new FormsListUpdatedDateComparator()));
                    }
                }
                else {
                    if(isAscending) {
                        adapter.sort(new FormsListCreatedDateComparator());
                    } else {
                        adapter.sort(Collections.reverseOrder(new FormsListCreatedDateComparator()));
                    }
                }
                // notifyDataSetChanged redraws the ListView with the reordered rows.
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    // Persisted per listing through LibraryUtils.setMenuSortChoice; skipped when
                    // the fragment has no context.
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_created_date, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_due_date) {
                if(isAscending) {
                    // Example: due date ascending applies FormsListDueDateComparator as is, and
                    // descending applies its reverse.
                    adapter.sort(new FormsListDueDateComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListDueDateComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_due_date, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_priority) {
                if(isAscending) {
                    adapter.sort(new FormsListPriorityComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListPriorityComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_priority, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_status) {
                if(isAscending) {
                    adapter.sort(new FormsListStatusComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListStatusComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_status, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_project) {
                if(isAscending) {
                    adapter.sort(new FormsListProjectComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListProjectComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_project, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_location) {
                if(isAscending) {
                    adapter.sort(new FormsListLocationComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListLocationComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_location, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_name) {
                if(isAscending) {
                    // Sort by form name, the default field and the only one offered on Start New,
                    // Kiosk, Libraries and Pending Sync.
                    adapter.sort(new FormsListFormNameComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListFormNameComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_name, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_title) {
                if(isAscending) {
                    // Title sort is offered only in the inbox popup.
                    adapter.sort(new FormsListDispatchTitleComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListDispatchTitleComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_title, isAscending);
                }
            }
            else if(sortField == R.id.menu_item_sort_by_modified_date) {
                if(isAscending) {
                    // Modified date uses the same updated-date comparator that the created-date
                    // item uses on Start New and the inbox.
                    adapter.sort(new FormsListUpdatedDateComparator());
                } else {
                    adapter.sort(Collections.reverseOrder(new FormsListUpdatedDateComparator()));
                }
                adapter.notifyDataSetChanged();
                if(getContext() != null) {
                    LibraryUtils.setMenuSortChoice(getContext(), mMenuCurrentSelection, R.id.menu_item_sort_by_modified_date, isAscending);
                }
            }
        }
    }

    /**
     * Uploads every pending-sync instance, after checking that the user is not in offline mode and
     * that a network is available.
     */
    private void syncPendingFormQueue() {
        //if user is currently in offline mode, notify user and exit
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // Offline mode and a missing network each show an explanatory dialog and stop here.
            if(GlobalState.getInstance().isWorkOffline()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.working_offline);
                builder.setMessage(R.string.form_submit_offline_msg);
                builder.setPositiveButton(R.string.ok,
                        (dialog, which) -> {
                            //Do Nothing
                        });
                builder.show();
            }
            //if Network is not available and device is offline, notify user and exit
            else if (!Utilities.isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.no_internet_connection);
                builder.setMessage(R.string.no_internet_connection_msg);
                builder.setPositiveButton(R.string.ok,
                        (dialog, which) -> {
                            //Do Nothing
                        });
                builder.show();
            }
            //sync all pending Forms
            else {
                // Reads the pending instances fresh from storage instead of using mForms, so the
                // whole queue is sent even when a search filter narrows the list.
                ArrayList<FormSimple> pendingFormsList = LibraryUtils.retrieveFormInstancesByStatus(
                        getActivity(), FormStatus.SYNC, false);
                // An empty or null queue does nothing and shows no message.
                if(pendingFormsList != null && pendingFormsList.size() > 0) {
                    try {
                        // SyncPendingFormsResultTask receives both the activity and this fragment.
                        new SyncPendingFormsResultTask(getActivity(), this).execute(pendingFormsList);
                    }
                    catch (Exception ex) {
                        Utilities.logError(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Starts the background load for the current listing; results arrive later in the task's
     * onPostExecute, which sets the new adapter.
     */
    public void loadFormsListing() {
        try {
            // On the first call from onCreateView the view does not exist yet and getListView()
            // would throw; the adapter is still null then, so this check skips the reset.
            if(getListAdapter() != null) {
                // Detaching the old adapter empties the list while the load runs.
                getListView().setAdapter(null);
            }

            // Listings with no case here, such as MENU_LIBRARIES, start no task.
            switch (mMenuCurrentSelection) {
                case Constants.MENU_INBOX:
                    // The inbox task syncs and then reads dispatches, splitting them into my and
                    // group lists.
                    new LoadFormDispatchListingTask(this, searchFilter, progressDialog).execute();
                    break;
                case Constants.MENU_ALL_FORMS:
                case Constants.MENU_KIOSK:   //KIOSK start new Form
                    //sync forms from the service, then load from the local library
                    new LoadFormSimpleListingTask(this, searchFilter, progressDialog).execute();
                    break;
                case Constants.MENU_IN_PROGRESS:
                    //load forms saved as MemoryData--InProgress
                    new LoadFormInstancesByStatusTask(this, searchFilter, mMenuCurrentSelection, progressDialog).execute(FormStatus.IN_PROGRESS);
                    break;
                case Constants.MENU_SYNC:
                    //load forms saved as MemoryData--Sync Pending
                    new LoadFormInstancesByStatusTask(this, searchFilter, mMenuCurrentSelection, progressDialog).execute(FormStatus.SYNC);
                    break;
                case Constants.MENU_SUBMITTED:
                    //load forms saved as MemoryData--RecentlySubmitted
                    new LoadFormInstancesByStatusTask(this, searchFilter, mMenuCurrentSelection, progressDialog).execute(FormStatus.SUBMITTED);
                    break;
            }
        }
        catch (Exception ex) {
            Utilities.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Shows the given inbox tab: picks its dispatch list, sets the adapter, reapplies the saved
     * sort and enables the map item when any row has map details.
     */
    public void loadDispatchTab(int tab) {
        //recreate the badge toggles
        refreshTabBadges();

        // Called from the tab listener and after each inbox load, with GlobalState's stored tab
        // position.
        GlobalState instance = GlobalState.getInstance();
        switch (tab) {
            case Constants.INBOX_TAB_MY_TASKS:
                // The tab position is stored only together with the list switch, so GlobalState
                // always names the list in mCurrentInBoxList.
                if (mMyDispatches != null) {
                    //set the Dispatched List as current
                    mCurrentInBoxList = mMyDispatches;
                    instance.setInboxCurrentTabPosition(Constants.INBOX_TAB_MY_TASKS);
                }
                break;
            case Constants.INBOX_TAB_GROUP_TASKS:
                if (mGroupDispatches != null) {
                    //set the DispatchedGroups List as current
                    mCurrentInBoxList = mGroupDispatches;
                    instance.setInboxCurrentTabPosition(Constants.INBOX_TAB_GROUP_TASKS);
                }
                break;
            // An unknown tab resets the stored position to My Tasks and returns without touching
            // the adapter, leaving the earlier list on screen.
            default:
                instance.setInboxCurrentTabPosition(Constants.INBOX_TAB_MY_TASKS);
                return;
        }

        // Set the adapter for the current tab
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // A new adapter is built on every tab switch, so a sort is lost until the saved choice
            // below is applied again.
            LibraryFormDispatchAdapter adapter = new LibraryFormDispatchAdapter(getActivity(), R.layout.row_library_form_lifecycle, mCurrentInBoxList);
            setListAdapter(adapter);

            //check if Menu Sort Choice has been persisted and use for sorting
            MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(getActivity(), mMenuCurrentSelection);
            // A saved sort item of 0 or less means nothing was saved for this listing, so the
            // order from the load is kept.
            if (menuSortChoice.getSortItem() > 0) {
                processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                mLastListSortField = menuSortChoice.getSortItem();
                mIsListSortAscending = menuSortChoice.isAscending();
            }

            //when in Tablet mode, refresh
            if (GlobalState.getInstance().isTwoPane()) {
                new LibraryListFragmentRefreshTask(getActivity()).execute();
            }

            //build the marker list for the map menu item
            List<MapDetail> mapDetails = adapter.getMapDetailList();

            //check which mode we're in and modify the correct menu view
            BottomNavigationView bottomNavigation;
            // Single-pane and two-pane layouts keep the bottom navigation under different ids, so
            // the right one is picked first.
            if(!GlobalState.getInstance().isTwoPane()) {
                bottomNavigation = getActivity().findViewById(R.id.library_detail_bottom_navigation);
            }
            else {
                bottomNavigation = getActivity().findViewById(R.id.library_bottom_navigation);
            }
            if(bottomNavigation != null) {
                MenuItem mapItem = bottomNavigation.getMenu().findItem(R.id.menu_nav_inbox_item_map);
                if(mapItem != null) {
                    mapItem.setEnabled(!mapDetails.isEmpty());
                }
            }
        }
    }

    /**
     * Shows the count of each dispatch list on its tab badge in red; an empty list hides that
     * badge. Example: 3 own dispatches and none for the group shows 3 on tab 0 and no badge on tab
     * 1.
     */
    private void refreshTabBadges() {
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            TabLayout tabs = getActivity().findViewById(R.id.activity_library_detail_tabs);
            // Tab 0 carries my dispatches and tab 1 group dispatches.
            TabLayout.Tab dispatchInbox = tabs.getTabAt(0);
            TabLayout.Tab groupInbox = tabs.getTabAt(1);
            if (dispatchInbox != null) {
                BadgeDrawable dispatchBadge = dispatchInbox.getOrCreateBadge();
                if (mMyDispatches != null && !mMyDispatches.isEmpty()) {
                    dispatchBadge.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    dispatchBadge.setNumber(mMyDispatches.size());
                    dispatchBadge.setVisible(true);
                } else {
                    dispatchBadge.setVisible(false);
                }
            }
            if (groupInbox != null) {
                BadgeDrawable groupBadge = groupInbox.getOrCreateBadge();
                if (mGroupDispatches != null && !mGroupDispatches.isEmpty()) {
                    groupBadge = groupInbox.getOrCreateBadge();
                    groupBadge.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    groupBadge.setNumber(mGroupDispatches.size());
                    groupBadge.setVisible(true);
                } else {
                    groupBadge.setVisible(false);
                }
            }
        }
    }

    /**
     * Asks the server to recall one dispatch and, only on success, deletes the matching local
     * instance; a failure shows an error dialog.
     */
    private static class RecallDispatchTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Held weakly so a pending recall does not keep a finished activity in memory.
         */
        private final WeakReference<Activity> activity;

        private RecallDispatchTask(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(Object... args) {
            Boolean result = false;
            Boolean success = false;
            // The single argument is the dispatch id, unboxed from Integer.
            int dispatchId = (int) args[0];
            try {
                try {
                    GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
                    success = gatekeeperApiClient.formDispatchRecall(dispatchId);
                }
                catch (GatekeeperException gex) {
                    Utilities.logError(TAG + ":RecallDispatchTask() - formDispatchRecall", gex.getMessage());
                }
                if(success) {
                    // The local instance is looked up by the dispatch id as text.
                    LibraryUtils.deleteFormInstance(Integer.toString(dispatchId), activity.get());
                    result = true;
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG+":RecallDispatchTask", ex.getMessage());
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            // Only a failed recall produces UI; success is silent because the caller reloads the
            // list anyway.
            if(result == false && activity.get() != null && !activity.get().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
                builder.setTitle(R.string.error_deleting_dispatch_form);
                builder.setMessage(R.string.error_deleting_dispatch_form_msg);
                builder.setPositiveButton(R.string.ok,
                        (dialog, which) -> {
                            //Do Nothing, just let this form remain
                        });
                builder.show();
            }
        }
    }

    /**
     * Loads a stored instance's Form in the background and opens it in FormActivity, or reports it
     * missing.
     */
    private static class LoadFormInstanceByInstanceIdTask extends AsyncTask<Object, String, Form> {
        //wrapping this in a SharedProgressDialog that can be held as static
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        /**
         * Held directly; every callback checks isAdded() before touching the UI because the
         * fragment may be detached by then.
         */
        private final LibraryDetailFragment listFragment;

        LoadFormInstanceByInstanceIdTask(LibraryDetailFragment listFragment) {
            this.listFragment = listFragment;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.showProgress(listFragment.getActivity(), listFragment.getString(R.string.loading_form));
            }
        }

        @Override
        protected Form doInBackground(Object...params) {
            Form result;
            // The single argument is the instance id as a String.
            String itemId = (String) params[0];
            try {
                // Any exception gives a null result, which onPostExecute reports as form not
                // found.
                result = LibraryUtils.retrieveFormInstanceForm(itemId, listFragment.getContext());
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                result = null;
                Utilities.logError(TAG, String.format("LoadFormInstanceByInstanceIdTask error: %s", ex.getMessage()));
            }

            return result;
        }

        @SuppressLint("SetTextI18n")
        protected void onPostExecute(Form currentForm) {
            //always dismiss the dialog
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                // The dialog is hidden before either branch below, so neither the FormActivity
                // launch nor the error dialog shows over it.
                sharedProgressDialog.hideProgress();
            }

            if(listFragment.isAdded()) {
                if(currentForm != null) {
                    // FormActivity is started without extras; it gets the form through
                    // GlobalState.currentForm set here.
                    GlobalState.getInstance().currentForm = currentForm;

                    //edit existing form; go directly to FormActivity now
                    Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                    listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.getActivity());
                    builder.setTitle(R.string.form_not_found);
                    builder.setMessage(R.string.form_not_found_msg);
                    builder.setPositiveButton(R.string.ok,
                            (dialog, which) -> {
                                //Do Nothing
                            });
                    if(listFragment.getActivity() != null && !listFragment.getActivity().isFinishing() &&
                            !listFragment.getActivity().isDestroyed()) {
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Reads stored instances with one status, optionally filtered, and shows them with a
     * LibraryFormInstanceAdapter.
     */
    private static class LoadFormInstancesByStatusTask extends AsyncTask<FormStatus, String, ArrayList<FormSimple>> {
        private final LibraryDetailFragment listFragment;
        private final TaskProgressDialog progressDialog;
        private final String searchFilter;
        /**
         * The listing that started the task; compared with 0 and 3 to decide whether the map item
         * is updated.
         */
        private final int mListSource;

        LoadFormInstancesByStatusTask(LibraryDetailFragment listFragment, String searchFilter, int source, TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
            this.mListSource = source;
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                // Progress shows only while the fragment is attached; onPostExecute hides it on
                // the same condition.
                progressDialog.showProgress(listFragment.getString(R.string.loading_forms));
            }
        }

        @Override
        protected ArrayList<FormSimple> doInBackground(FormStatus... params) {
            ArrayList<FormSimple> result;
            try {
                FormStatus status = params[0];
                // A blank or null filter reads every instance with the status; otherwise the
                // filtered overload is used.
                if(searchFilter != null && searchFilter.trim().length() > 0) {
                    result = LibraryUtils.retrieveFormInstancesByStatus(listFragment.getActivity(), status, false, searchFilter);
                }
                else {
                    result = LibraryUtils.retrieveFormInstancesByStatus(listFragment.getActivity(), status, false);
                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("loadFormInstancesByStatus: %s", ex.getMessage()));
                // A failure gives null, which onPostExecute logs and leaves the previous mForms
                // and list unchanged.
                result = null;
            }

            return result;
        }

        protected void onPostExecute(ArrayList<FormSimple> result) {
            if(listFragment.isAdded()) {
                if (result != null && listFragment.getActivity() != null) {
                    // mForms is replaced before the adapter is set, so tap handlers index into the
                    // list the adapter shows.
                    listFragment.mForms = result;

                    LibraryFormInstanceAdapter adapter = new LibraryFormInstanceAdapter(listFragment.getActivity(), R.layout.row_library_form_lifecycle, result);
                    listFragment.setListAdapter(adapter);

                    //check if Menu Sort Choice has been persisted and use for sorting
                    MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(listFragment.getActivity(), listFragment.mMenuCurrentSelection);
                    if (menuSortChoice.getSortItem() > 0) {
                        listFragment.processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                        listFragment.mLastListSortField = menuSortChoice.getSortItem();
                        listFragment.mIsListSortAscending = menuSortChoice.isAscending();
                    }

                    //only update the map menu item for list sources 0 and 3
                    if (mListSource == 0 || mListSource == 3) {
                        //build the marker list for the map menu item
                        List<MapDetail> mapDetails = adapter.getMapDetailList();

                        //check which mode we're in and modify the correct menu view
                        BottomNavigationView bottomNavigation;
                        if (!GlobalState.getInstance().isTwoPane()) {
                            bottomNavigation = listFragment.getActivity().findViewById(R.id.library_detail_bottom_navigation);
                        } else {
                            bottomNavigation = listFragment.getActivity().findViewById(R.id.library_bottom_navigation);
                        }
                        if (bottomNavigation != null) {
                            MenuItem mapItem = bottomNavigation.getMenu().findItem(R.id.menu_nav_inbox_item_map);
                            if (mapItem != null) {
                                mapItem.setEnabled(!mapDetails.isEmpty());
                            }
                        }
                    }
                } else {
                    // A null result or a missing activity leaves the list empty, since
                    // loadFormsListing already detached the old adapter.
                    Log.e(TAG, "onPostExecute - Result or Activity null");
                }
                //Always close the dialog
                if (listFragment.isAdded() && listFragment.getActivity() != null &&
                        !listFragment.getActivity().isFinishing()) {
                    progressDialog.hideProgress();
                }
            }
        }
    }

    /**
     * Loads a library form by id, stamps it as created now, starts a new instance from it and
     * opens FormActivity.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private static final String TAG = "LoadFormByIdentifierTas";
        private final TaskProgressDialog progressDialog;
        private final LibraryDetailFragment listFragment;

        LoadFormByIdentifierTask(LibraryDetailFragment listFragment,
                                 TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                progressDialog.showProgress(listFragment.getString(R.string.loading_forms));
            }
        }

        @Override
        protected Form doInBackground(Object...params) {
            Form currentForm;
            // The single argument is the form id, unboxed from Integer.
            int formId = (int) params[0];
            try {
                LibraryUtils utils = new LibraryUtils(listFragment.getActivity());
                currentForm = utils.retrieveLibraryForm(formId);
                if(currentForm != null) {
                    // OffsetDateTime.toString gives ISO-8601 text with the device's offset, used
                    // as the creation time of the new instance.
                    OffsetDateTime todayDate = OffsetDateTime.now();
                    currentForm.setCreationTimeStamp(todayDate.toString());
                }
            }
            catch(Exception ex) {
                Utilities.logException(ex);
                currentForm = null;
                // A failure gives null; onPostExecute then only hides the progress dialog, with no
                // message to the user.
                Utilities.logError(TAG, String.format("doInBackground error, formId: %s: %s", formId, ex.getMessage()));
            }

            return currentForm;
        }

        @SuppressLint("SetTextI18n")
        protected void onPostExecute(Form currentForm) {
            if(listFragment.isAdded()) {
                if(currentForm != null) {
                    //start the form instance
                    LibraryUtils.startFormInstance(currentForm, listFragment.getContext());

                    Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                    if(listFragment.isAdded() && listFragment.getActivity() != null &&
                            !listFragment.getActivity().isFinishing()) {
                        // Hidden just before the launch so the dialog does not stay over the form
                        // screen.
                        progressDialog.hideProgress();

                        listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
                    }

                } else {
                    if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()) {
                        progressDialog.hideProgress();
                    }
                }
            }
        }
    }

    /**
     * Syncs lookup lists and the dispatch library from the server, then reads the local dispatch
     * library and splits it into the two inbox lists.
     */
    private static class LoadFormDispatchListingTask extends AsyncTask<Object, String, ArrayList<FormDispatch>> {
        private static final String TAG = "LoadFormDispatchListing";
        private final TaskProgressDialog mProgressDialog;
        private final LibraryDetailFragment mListFragment;
        private final String mSearchFilter;
        /**
         * The status code returned by the sync, written in doInBackground and read in
         * onPostExecute; 0 means no error was reported.
         */
        private int errorCode;

        LoadFormDispatchListingTask(LibraryDetailFragment listFragment,
                                    String searchFilter,
                                    TaskProgressDialog progressDialog) {
            this.mListFragment = listFragment;
            this.mSearchFilter = searchFilter;
            this.mProgressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(mListFragment.isAdded()) {
                mProgressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(mListFragment.isAdded() && mListFragment.getActivity() != null &&
                    !mListFragment.getActivity().isFinishing()) {
                mProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(mListFragment.isAdded()) {
                mProgressDialog.showProgress(mListFragment.getString(R.string.loading_forms_from_dispatch));
            }
        }

        protected ArrayList<FormDispatch> doInBackground(Object...params) {
            ArrayList<FormDispatch> result;
            errorCode = 0;  //initialize error code here
            LibraryUtils utils = new LibraryUtils(mListFragment.getActivity());
            // Nothing is synced or read when the fragment has already left, and the null result
            // then leaves the list as it is.
            if(mListFragment.isAdded() && !mListFragment.isDetached() && mListFragment.getContext() != null) {
                try {
                    //Get shared lookup lists and save for future use, if online
                    if (Utilities.isOnline(mListFragment.getActivity()) && !GlobalState.getInstance().isWorkOffline()) {
                        publishProgress(mListFragment.getString(R.string.loading_lookup_lists));
                        new LoadLookupGlobalLists(mListFragment.getActivity()).loadLists(mProgressDialog);
                    }
                    publishProgress(mListFragment.getString(R.string.syncing_form_dispatch_library));
                    // A 401 from the sync is kept for onPostExecute; other sync failures are
                    // caught below and the local library is still read.
                    errorCode = utils.syncAndReturnFormDispatchLibrary(mProgressDialog);
                }
                catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("LoadFormDispatchListingTask error: %s", ex.getMessage()));
                }
                if (mListFragment.isAdded() && !mListFragment.isDetached() && mListFragment.getContext() != null) {
                    publishProgress(mListFragment.getString(R.string.loading_local_dispatch_library));
                }
                // The local library is read even when the sync failed, so the last synced
                // dispatches are shown.
                result = utils.getLocalFormDispatchLibrary(mSearchFilter);
            } else {
                result = null;
            }
            return result;
        }

        protected void onPostExecute(ArrayList<FormDispatch> result) {
            if(mListFragment.isAdded() && !mListFragment.isDetached() && mListFragment.getActivity() != null &&
                    !mListFragment.getActivity().isFinishing() && !mListFragment.getActivity().isDestroyed()) {
                mProgressDialog.hideProgress();
                // A 401 shows an authorization error dialog but still shows the local list below.
                if(errorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mListFragment.getActivity());
                    builder.setTitle(R.string.form_dispatch_retrieve_error_auth);
                    builder.setMessage(R.string.form_dispatch_retrieve_error_auth_msg);
                    builder.setPositiveButton(R.string.ok,
                            (dialog, which) -> {
                                //Do Nothing
                            });
                    builder.show();
                }
                if(result != null) {
                    //separate the lists for Tabs
                    mListFragment.mMyDispatches = result.stream()
                            .filter(fd -> !fd.isGroupDispatch())
                            .collect(Collectors.toList());
                    mListFragment.mGroupDispatches = result.stream()
                            .filter(fd -> fd.isGroupDispatch())
                            .collect(Collectors.toList());

                    //set the current tab to the Tab position in GlobalState
                    mListFragment.loadDispatchTab(GlobalState.getInstance().getInboxCurrentTabPosition());
                }
                else {
                    if(mListFragment.isAdded() && mListFragment.getActivity() != null &&
                            !mListFragment.getActivity().isFinishing()) {
                        mProgressDialog.hideProgress();
                    }
                }
            }
        }
    }

    /**
     * Syncs lookup lists and the form library, then reads the local form library for Start New and
     * Kiosk and shows it with a LibraryFormAdapter.
     */
    private static class LoadFormSimpleListingTask extends AsyncTask<Object, String, ArrayList<FormSimple>> {
        private static final String TAG = "LoadFormSimpleListingTa";
        private final TaskProgressDialog progressDialog;
        private final LibraryDetailFragment libraryDetailFragment;
        private final String searchFilter;
        private int errorCode;

        LoadFormSimpleListingTask(LibraryDetailFragment libraryDetailFragment,
                                  String searchFilter,
                                  TaskProgressDialog progressDialog) {
            this.libraryDetailFragment = libraryDetailFragment;
            this.searchFilter = searchFilter;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            if(libraryDetailFragment.isAdded()) {
                progressDialog.showProgress(libraryDetailFragment.getString(R.string.loading_form_library));
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(libraryDetailFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        protected ArrayList<FormSimple> doInBackground(Object...params) {
            ArrayList<FormSimple> rtn;
            LibraryUtils utils = new LibraryUtils(libraryDetailFragment.getActivity());
            errorCode = 0;
            try {
                // Server syncs run only while the fragment is attached and the activity alive;
                // otherwise only the local library is read below.
                if(libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null &&
                        !libraryDetailFragment.getActivity().isFinishing() && !libraryDetailFragment.getActivity().isDestroyed()) {
                    //Get shared lookup lists and save for future use, if online
                    if (Utilities.isOnline(libraryDetailFragment.getActivity()) && !GlobalState.getInstance().isWorkOffline()) {
                        publishProgress(libraryDetailFragment.getActivity().getString(R.string.loading_lookup_lists));
                        new LoadLookupGlobalLists(libraryDetailFragment.getActivity()).loadLists(progressDialog);
                    }
                    // Checked again after the lookup lists load, because that can take long enough
                    // for the fragment to be detached.
                    if (!libraryDetailFragment.isAdded() || libraryDetailFragment.isDetached()) {
                        return null;
                    }
                    publishProgress(libraryDetailFragment.getActivity().getString(R.string.syncing_form_library));
                    // The returned status is kept for onPostExecute; a 401 there sends the user
                    // back to the login screen.
                    errorCode = utils.syncAndReturnFormLibrary(progressDialog);

                    //only publish progress if Fragment still attached
                    if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null &&
                            !libraryDetailFragment.getActivity().isFinishing() && !libraryDetailFragment.getActivity().isDestroyed()) {
                        publishProgress(libraryDetailFragment.getActivity().getString(R.string.loading_local_form_library));
                    }
                }
                // The local library is read even after a failed sync, so previously synced forms
                // remain available.
                rtn = utils.loadLocalFormLibrary(searchFilter);
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("LibraryDetailFragment LoadFormSimpleListingTask() : %s", ex.getMessage()));
                rtn = null;
            }
            return rtn;
        }

        protected void onPostExecute(ArrayList<FormSimple> result) {
            if(libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null &&
                    !libraryDetailFragment.getActivity().isFinishing() && !libraryDetailFragment.getActivity().isDestroyed()) {
                progressDialog.hideProgress();
                // A 401 shows a non-cancelable dialog whose OK starts StartActivity with type
                // "logout" and finishes this activity.
                if (errorCode == 401) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryDetailFragment.getActivity());
                    builder.setTitle(R.string.form_retrieval_error_auth);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.form_retrieval_error_auth_msg);
                    builder.setPositiveButton(R.string.ok,
                            (dialog, which) -> {
                                //Session was invalid, navigate back to login screen
                                if (libraryDetailFragment.isAdded() && libraryDetailFragment.getActivity() != null &&
                                        !libraryDetailFragment.getActivity().isFinishing()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", "logout");
                                    intent.setClass(libraryDetailFragment.getActivity(), StartActivity.class);
                                    libraryDetailFragment.getActivity().startActivity(intent);
                                    libraryDetailFragment.getActivity().finish();
                                }
                            });
                    builder.show();
                }
                if (result != null && libraryDetailFragment.getActivity() != null) {
                    // mForms is set together with the adapter, so Start New and Kiosk taps index
                    // into the rows on screen.
                    libraryDetailFragment.mForms = result;
                    LibraryFormAdapter adapter = new LibraryFormAdapter(libraryDetailFragment.getActivity(), R.layout.row_library_form, result);
                    libraryDetailFragment.setListAdapter(adapter);

                    //check if Menu Sort Choice has been persisted and use for sorting
                    MenuSortChoice menuSortChoice = LibraryUtils.getMenuSortChoice(libraryDetailFragment.getActivity(), libraryDetailFragment.mMenuCurrentSelection);
                    if (menuSortChoice.getSortItem() > 0) {
                        libraryDetailFragment.processListSort(menuSortChoice.getSortItem(), menuSortChoice.isAscending());
                        libraryDetailFragment.mLastListSortField = menuSortChoice.getSortItem();
                        libraryDetailFragment.mIsListSortAscending = menuSortChoice.isAscending();
                    }

                    //when in Tablet mode, refresh
                    if (GlobalState.getInstance().isTwoPane() && libraryDetailFragment.getActivity() != null &&
                            !libraryDetailFragment.getActivity().isDestroyed() && !libraryDetailFragment.getActivity().isFinishing()) {
                        new LibraryListFragmentRefreshTask(libraryDetailFragment.getActivity()).execute();
                    }
                } else {
                    // A null result leaves the list empty, since loadFormsListing already detached
                    // the old adapter.
                    Utilities.logError(TAG, "LibraryDetailFragment LoadFormSimpleListingTask() onPostExecute: Result or Activity null");
                }
            }
        }
    }

    /**
     * Re-sends a submitted form: uploads each media file, then the form data, and reports the
     * first failure with a dialog chosen by errorType.
     */
    private static class ResubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
        private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
        private static final String TAG = "ResubmitFormResultTask";
        private final LibraryDetailFragment listFragment;
        /**
         * Starts as OTHER, so a failure that sets no specific type shows the generic resubmit
         * error.
         */
        private ErrorType errorType = ErrorType.OTHER;
        /**
         * Set only when a media upload fails for a file missing from the media directory; the
         * MEDIA dialog's Yes button moves this form back to in progress.
         */
        private Form currentForm;
        /**
         * The server's error message from the data upload; onPostExecute shows it only for
         * direct-post accounts.
         */
        private String exceptionMessage;

        ResubmitFormResultTask(LibraryDetailFragment listFragment) {
            this.listFragment = listFragment;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded()) {
                sharedProgressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                // Uses the shared singleton progress dialog, given the activity on each show.
                sharedProgressDialog.showProgress(listFragment.getActivity(), listFragment.getString(R.string.resubmitting_form));
            }
        }

        /*
         * @param form Form to resubmit
         * @return Boolean true|false for success or failure
         */

        @SuppressLint("DefaultLocale")
        @Override
        protected Boolean doInBackground(Object...params) {
            Boolean result = true;
            try {
                Form ff = (Form) params[0];
                int accountId = GlobalState.getInstance().getCurrentAccountId();
                int userId = GlobalState.getInstance().getCurrentUserId();
                //validate accountId and userId; one of those being 0 means Session issue
                if(accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) {
                    Utilities.logError(TAG, String.format("Resubmit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s", accountId, userId));
                    errorType = ErrorType.SESSION_BAD;
                    result = false;
                }

                if(result) {
                    LibraryUtils libraryUtils = new LibraryUtils(listFragment.getActivity());
                    GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
                    // Upload parameters are fetched once and reused for every media file and for
                    // the form data.
                    JSONObject mediaAuthParamList = gatekeeperApiClient.mediaAmazonUploadAuthParamsAll();
                    ArrayList<String> mediaFilesList = ff.formMediaFiles();
                    // Files are uploaded in name order.
                    Collections.sort(mediaFilesList);
                    int numMediaFiles = mediaFilesList.size();
                    if (numMediaFiles > 0) {
                        //Log to remote, number of media files found
                        Utilities.logRemote(TAG, String.format("ResubmitFormResultTask : uploading %s media files", numMediaFiles));
                        //show progress only on Media part of the task
                        publishProgress(listFragment.getString(R.string.uploading_media));

                        int fileCount = 1;
                        for (String mediaFile : mediaFilesList) {
                            //Update the User on which media is being uploaded
                            publishProgress(String.format("%s, %s %s %s %s\n%s\"%s\"", listFragment.getString(R.string.uploading_media),
                                    fileCount++, listFragment.getString(R.string.of), numMediaFiles, listFragment.getString(R.string.media_files),
                                    listFragment.getString(R.string.for_form), ff.getFormName()));
                            try {
                                //Will attempt to upload the media file to its directory
                                libraryUtils.saveFormMedia(accountId, mediaAuthParamList, ff, mediaFile, fileCount, numMediaFiles);
                            } catch (GatekeeperException ge) {
                                // The first failed file stops the loop and returns at once; later
                                // files are not tried and the form data is not sent.
                                result = false;
                                int errorCode = ge.getStatusCode();
                                // Status codes map to error types: 301 client protocol auth, 401
                                // authentication, 403 bad session, 429 over quota.
                                if (errorCode == 301) {
                                    errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                                } else if (errorCode == 401) {
                                    errorType = ErrorType.AUTHENTICATION;
                                } else if (errorCode == 403) {
                                    errorType = ErrorType.SESSION_BAD;
                                } else if (errorCode == 429) {
                                    errorType = ErrorType.OVER_QUOTA;
                                } else {
                                    //check which one exists
                                    File uFile = new File(ff.mediaDirectory(), mediaFile);
                                    if (uFile.exists()) {
                                        //must be form data
                                        errorType = ErrorType.FORM_DATA;
                                    } else {
                                        //must be media
                                        errorType = ErrorType.MEDIA;
                                        currentForm = ff;
                                    }
                                }
                                Utilities.logError(TAG, String.format("ResubmitFormResultTask : Submitting form FAILED, Error: %s", errorType));
                                return result;
                            }
                        }
                        Utilities.logRemote(TAG, "ResubmitFormResultTask : uploading media files SUCCESSFUL");
                    }
                    //only submit form if we don't encounter an error uploading the media
                    if (result) {
                        //Indicate to User that data is now being uploaded
                        publishProgress(String.format("%s: \n\"%s\"", listFragment.getString(R.string.resubmitting_data_for_form), ff.getFormName()));

                        try {
                            //needed for ResubmitForm, set this value before proceeding
                            ff.setResubmit(true);
                            Utilities.logRemote(TAG, String.format("ResubmitFormResultTask : re-Submitting form, has workflow : %s", (ff.getWorkflow() != null)));
                            // The result of the data upload becomes the task result; a false
                            // return without an exception keeps errorType OTHER.
                            result = LibraryUtils.saveFormDataResult(mediaAuthParamList, ff, false, listFragment.getActivity(), accountId, userId);
                            Utilities.logRemote(TAG, "Form ReSubmit SUCCESS");
                        } catch (GatekeeperException ge) {
                            //exception message will be displayed as an Error Message in the TaskResultAlert
                            exceptionMessage = ge.getErrorMessage();
                            result = false;
                            Utilities.logError(TAG, String.format("ResubmitFormResultTask : Submitting form FAILED, Error: %s", errorType));
                        }
                    }
                }
            }
            catch (GatekeeperException gex) {
                // Catches server errors outside the per-file handler, such as fetching the upload
                // parameters, using the same code-to-type mapping with OTHER as fallback.
                int errorCode = gex.getStatusCode();
                if(errorCode == 301) {
                    errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                }
                else if(errorCode == 401) {
                    errorType = ErrorType.AUTHENTICATION;
                }
                else if (errorCode == 403) {
                    errorType = ErrorType.SESSION_BAD;
                }
                else if (errorCode == 429) {
                    errorType = ErrorType.OVER_QUOTA;
                }
                else {
                    errorType = ErrorType.OTHER;
                }
                Utilities.logException(gex);
                Utilities.logError(TAG, String.format("ReSubmitting form FAILED; Error Code: %s, Error: %s", errorCode, errorType));
                result = false;
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                result = false;
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                sharedProgressDialog.hideProgress();
            }

            // After success the listing reloads; a failure shows one dialog selected by errorType.
            if(listFragment.isAdded()) {
                if (result) {
                    //Reload the Forms list
                    listFragment.loadFormsListing();
                } else {
                    //Notify user that the resubmit failed
                    String errorMsg = "";
                    // For direct-post accounts a server message replaces the built-in text of most
                    // dialogs; other accounts always get the built-in text.
                    if(!Utilities.stringIsBlank(exceptionMessage) && listFragment.isDirectPostAccount) {
                        errorMsg = exceptionMessage;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.getActivity());
                    switch (errorType) {
                        case AUTHENTICATION:
                            if(Utilities.stringIsBlank(errorMsg)) {
                                errorMsg = listFragment.getString(R.string.form_submit_error_auth_msg2);
                            }
                            Utilities.logError(TAG, "Form ReSubmit Error - Authentication");
                            builder.setTitle(R.string.form_resubmit_error_auth);
                            builder.setMessage(errorMsg);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        // Client protocol auth errors show the same title and message as
                        // authentication errors.
                        case CLIENT_PROTOCOL_AUTH:
                            if(Utilities.stringIsBlank(errorMsg)) {
                                errorMsg = listFragment.getString(R.string.form_submit_error_auth_msg2);
                            }
                            Utilities.logError(TAG, "Form ReSubmit Error - Authentication");
                            builder.setTitle(R.string.form_resubmit_error_auth);
                            builder.setMessage(errorMsg);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        case FORM_DATA:
                            if(Utilities.stringIsBlank(errorMsg)) {
                                errorMsg = listFragment.getString(R.string.form_resubmit_error_data_msg);
                            }
                            Utilities.logError(TAG, "Form ReSubmit Error - Form Data");
                            builder.setTitle(R.string.form_resubmit_error_data);
                            builder.setMessage(errorMsg);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        // A media failure asks whether to move the form back to in progress; both
                        // answers reload the listing.
                        case MEDIA:
                            String msg = listFragment.getString(R.string.form_submit_error_media_msg);
                            Utilities.logError(TAG, "Form ReSubmit Error - MEDIA");
                            builder.setTitle(R.string.form_resubmit_error_media);
                            builder.setMessage(msg);
                            builder.setPositiveButton(R.string.yes_uc,
                                    (dialog, which) -> {
                                        //change form status to In Progress, regardless of it's previous status
                                        LibraryUtils libraryUtils = new LibraryUtils(listFragment.getActivity());
                                        // The instance is found through the failed form's
                                        // submission id; currentForm is cleared afterwards.
                                        libraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, currentForm.getSubmissionId());
                                        currentForm = null;

                                        //and refresh the form library
                                        //when in Tablet mode, refresh
                                        if (GlobalState.getInstance().isTwoPane() && listFragment.getActivity() != null &&
                                                !listFragment.getActivity().isDestroyed() && !listFragment.getActivity().isFinishing()) {
                                            new LibraryListFragmentRefreshTask(listFragment.getActivity()).execute();
                                        }
                                        listFragment.loadFormsListing();
                                    });
                            builder.setNegativeButton(R.string.no_uc,
                                    (dialog, which) -> {
                                        //repull the dataset
                                        //when in Tablet mode, refresh
                                        if (GlobalState.getInstance().isTwoPane() && listFragment.getActivity() != null &&
                                                !listFragment.getActivity().isDestroyed() && !listFragment.getActivity().isFinishing()) {
                                            new LibraryListFragmentRefreshTask(listFragment.getActivity()).execute();
                                        }
                                        listFragment.loadFormsListing();
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        case SESSION_BAD:
                            if(Utilities.stringIsBlank(errorMsg)) {
                                errorMsg = listFragment.getString(R.string.form_submit_error_auth_msg2);
                            }
                            Utilities.logError(TAG, "Form ReSubmit Error - Authentication");
                            builder.setTitle(R.string.form_resubmit_error_auth);
                            builder.setMessage(errorMsg);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        // Quota errors always show the built-in quota text, even for direct-post
                        // accounts.
                        case OVER_QUOTA:
                            Utilities.logError(TAG, "Form ReSubmit Error: Over Quota");
                            builder.setTitle(R.string.form_submit_error);
                            builder.setMessage(R.string.form_submit_error_quota_exceeded);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        // Uses the direct-post text unless a server message was taken above.
                        case DIRECT_POST:
                            String errorMessage = listFragment.getString(R.string.form_resubmit_error_direct_post_msg);
                            if(!Utilities.stringIsBlank(errorMsg)) {
                                errorMessage = errorMsg;
                            }
                            Utilities.logError(TAG, "Form ReSubmit Error - Direct Post");
                            builder.setTitle(R.string.form_resubmit_error_direct_post);
                            builder.setMessage(errorMessage);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                        default:
                            if(Utilities.stringIsBlank(errorMsg)) {
                                errorMsg = listFragment.getString(R.string.form_resubmit_error_other_msg);
                            }
                            Utilities.logError(TAG, "Form ReSubmit Error - Other");
                            builder.setTitle(R.string.form_resubmit_error_other);
                            builder.setMessage(errorMsg);
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                        //do nothing
                                    });
                            if (listFragment.getActivity() != null && !listFragment.getActivity().isFinishing()
                                    && !listFragment.getActivity().isDestroyed()) {
                                builder.show();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes a new form from a submitted one, with or without its media, and opens it in
     * FormActivity when the copy produced a new current form.
     */
    private static class NewFormFromSubmittedTask extends AsyncTask<Object, String, Boolean> {
        private final TaskProgressDialog progressDialog;
        private final LibraryDetailFragment listFragment;

        NewFormFromSubmittedTask(LibraryDetailFragment listFragment,
                                 TaskProgressDialog progressDialog) {
            this.listFragment = listFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(listFragment.isAdded()) {
                progressDialog.updateProgressMessage(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if(listFragment.isAdded()) {
                progressDialog.showProgress(listFragment.getString(R.string.creating_new_form_from_submitted_form));
            }
        }

        /*
         * @param FormSimple selected form
         * @return Boolean true|false for success or failure
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // params are the FormSimple row and a Boolean that is true to copy with media.
            FormSimple item = (FormSimple) params[0];
            Boolean copyThis = (Boolean) params[1];
            // Remembered so that success can be judged by GlobalState.currentForm changing to a
            // different object.
            Form before = GlobalState.getInstance().currentForm;
            try {
                LibraryUtils.copySubmittedForm(item, copyThis, progressDialog, listFragment.getContext());
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("NewFormFromSubmittedTask error: %s", ex.getMessage()));
                // An exception from the copy returns false, and onPostExecute then only hides the
                // progress dialog.
                return false;
            }
            // copySubmittedForm logs its own errors; only a new current form means the copy was
            // made, so onPostExecute opens FormActivity only after a successful copy.
            return GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm != before;
        }

        protected void onPostExecute(Boolean result) {
            //dismiss this dialog if we reached this method, regardless
            if(listFragment.isAdded() && listFragment.getActivity() != null &&
                    !listFragment.getActivity().isFinishing()) {
                // Hidden for both outcomes, as long as the fragment is attached.
                progressDialog.hideProgress();
            }

            //open the copied form
            if(result && listFragment.getActivity() != null) {
                Intent intent = new Intent(listFragment.getActivity(), FormActivity.class);
                listFragment.getActivity().startActivityForResult(intent, Constants.ACTIVITY_FORM_REQUEST_CODE);
            }
        }
    }

    /**
     * Reads a form's current version number from the server; it has no onPostExecute, so callers
     * override it to use the result.
     */
    private static class GetFormVersionTask extends AsyncTask<Object, Integer, Integer> {
        /**
         * Held weakly so a slow request does not keep the context alive.
         */
        private final WeakReference<Context> context;

        GetFormVersionTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Object...params) {
            // Stays 0 when the request throws, so callers see 0 for any failure.
            int newVersion = 0;
            // The single argument is the form id, unboxed from Integer.
            int formId = (int) params[0];
            try {
                LibraryUtils libraryUtils = new LibraryUtils(this.context.get());
                newVersion = libraryUtils.getFormVersionFromServer(formId);
            }
            catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("GetFormVersionTask error: %s", e.getMessage()));
            }
            return newVersion;
        }
    }

    /**
     * Delete all forms in the current list, then reload the list
     */
    public void deleteAllSubmittedForms() {
        // Works on whatever mForms holds at that moment, so with a search filter active only the
        // filtered rows are deleted; a null list skips deletion but still reloads.
        if(mForms != null) {
            ListIterator<FormSimple> iterator = mForms.listIterator();
            Utilities.logRemote(TAG, "User Deleting ALL SUBMITTED FORMS from FormInstance Table");
            //iterate through the list deleting each report pdf and FormInstance entry
            while (iterator.hasNext()) {
                // For each row the report PDF is removed first, using the form read from the
                // instance, then the instance itself.
                FormSimple selectedForm = iterator.next();
                LibraryUtils.deleteFormReportPdf(LibraryUtils.retrieveFormInstanceForm(selectedForm.getInstanceId(), getActivity()));
                LibraryUtils.deleteFormInstance(selectedForm.getInstanceId(), getActivity());
                Utilities.logRemote(TAG, String.format("User Deleting form %s, %s from FormInstance Table", selectedForm.getInstanceId(), selectedForm.getFormName()));
            }
        }
        //when in Tablet mode, refresh
        if (GlobalState.getInstance().isTwoPane() && getActivity() != null &&
                !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            // In two-pane mode the refresh task also runs, only while the activity is live.
            new LibraryListFragmentRefreshTask(getActivity()).execute();
        }

        // Reloads the current listing so the deleted rows disappear.
        loadFormsListing();
    }

    /**
     * Returns the listing chosen in onCreate, one of the Constants.MENU_* values.
     */
    public int getMenuCurrentSelection() {
        return mMenuCurrentSelection;
    }

}
