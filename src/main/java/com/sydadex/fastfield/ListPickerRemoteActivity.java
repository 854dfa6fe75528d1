/*
 * Shows a searchable list of choices for one form field, fetches those choices from a remote
 * source when the user submits a search, and writes the user's picks back into the field. onCreate
 * finds the field in the current form held in global state, using the keys from the intent.
 * setupDataSource then narrows the field's choices by the passed filter value, and setupAdapter
 * binds them to the list in single- or multi-choice mode. A submitted query clears the field's
 * data source and value and runs RemoteDataTask in the background to refill the data source; on
 * success the list is rebuilt. Picks gather in mValues, and saveSelectedValues copies them into
 * the field and onto the launching intent, which is handed back as the result.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ListPickerRemoteActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "ListPickerRemoteActivit";

    private ListView listView;

    /**
     * Form field being edited, found in onCreate from the intent's field key, or through the
     * parent key for a sub-form field; the search and save paths read and rewrite its data source
     * and value.
     */
    private Field mField;
    private ArrayList<DataSource> mDataSource; // Source of data for the form field.
    private ArrayList<DataSource> mValues; // Values saved by user in various ways, applicable to this form field.
    /**
     * Intent value used to narrow the data source when the field has a filter key; it is null if
     * the extra is absent.
     */
    private String mFilterValue;
    /**
     * Set by either click handler; onPause saves only when this is true, so opening and leaving
     * the picker without a tap leaves the field's value as it was.
     */
    private Boolean mValuesChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_search);

        // With no current form, the null-form handler receives the saved state, which
        // onSaveInstanceState fills with the form's submission id; if the handler finishes the
        // activity, returning stops setup that would read the form.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) return;
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            String mFieldKey = b.getString("fieldKey");
            String mParentFieldKey = b.getString("parentFieldKey");
            mFilterValue = b.getString("filterValue");
            // A parent key means the field belongs to a sub-form, so it is looked up through that
            // parent; otherwise it is a top-level field.
            if (mParentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null && mField != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(mField.getFieldName());
        }

        listView = findViewById(R.id.list_remote_view);

        SearchView searchView = findViewById(R.id.list_search);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.enter_the_search_text));

        if (mField != null) {
            // With no choices loaded yet, the search box is opened and focused so a query can be
            // typed at once, and the field's last remote search text, if any, becomes the hint.
            if (mField.getDataSource() == null || mField.getDataSource().size() == 0) {
                searchView.setFocusable(true);
                searchView.setIconified(false);

                if (!Utilities.stringIsBlank(mField.getRemoteSearchText())) {
                    searchView.setQueryHint(mField.getRemoteSearchText());
                }
            }
        }

        if (mField != null && mField.getValue() != null) {
            // The field's existing selection seeds mValues so earlier picks show as checked; the
            // cast expects the value to be a list of DataSource.
            mValues = (ArrayList<DataSource>)mField.getValue();
        } else {
            mValues = new ArrayList<>();
        }

        // A failure here is logged and the activity stays open with its list left unbound.
        try {
            setupDataSource(mField.getDataSource());
            setupAdapter();
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("onCreate() %s", e.getMessage()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState gs = GlobalState.getInstance();
        if (gs.currentForm != null) {
            // Saves the form's submission id under currentFormInstanceId; onCreate passes this
            // saved state to the null-form handler.
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();

        // Multi-choice picks are saved only here, because that click handler sets the flag without
        // saving.
        if (mValuesChanged)
            saveSelectedValues();
    }

    /**
     * Always writes mValues into the field; only a non-empty selection also puts the picked
     * values, turned into strings by ListPicker.getValuesFromList, on the intent under
     * fieldValueStringArray.
     */
    private void saveSelectedValues() {
        if (mValues != null && mValues.size() > 0) {
            getIntent().putStringArrayListExtra("fieldValueStringArray", ListPicker.getValuesFromList(mValues));
            mField.setValue(mValues);
        } else {
            mField.setValue(mValues); // Clear the value of the field.
        }
    }

    /**
     * A null or empty choice list leaves mDataSource as it was. When the field has a filter key,
     * the choices are narrowed by mFilterValue through LibraryUtils.filterList; otherwise the
     * field's list is used as given.
     */
    private void setupDataSource(ArrayList<DataSource> choices) {
        try {
            if (choices != null && choices.size() > 0) {
                mDataSource = choices;
                if (!Utilities.stringIsBlank(mField.getFieldFilterKey()))
                    mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("setupDataSource() : Exception loading list datasource %s", e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // For global and lookup list pickers only, the field's data source is dropped on exit when
        // the system reports low memory, releasing the list the field holds.
        if (mField != null && mField.getDataSource() != null &&
                (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
            if (new LibraryUtils(this).getAvailableMemory().lowMemory)
                mField.setDataSource(null);
        }
    }

    // ***************************************************************************************************
    // List adapter stuff
    // ***************************************************************************************************

    private class ListPickerAdapter extends ArrayAdapter<DataSource> implements Filterable {

        /**
         * Rows now shown: it starts as the full data source and is replaced by each filter result,
         * and getCount, getItem and the click handlers read it, so positions refer to the filtered
         * rows.
         */
        private ArrayList<DataSource> listObjs;
        private ArrayList<DataSource> getListObjs() { return listObjs; }

        /**
         * The cast requires the passed list to be an ArrayList, which mDataSource is.
         */
        private ListPickerAdapter(Context context, int textViewResourceId, List<DataSource> objs) {
            super(context, textViewResourceId, objs);
            this.listObjs = (ArrayList<DataSource>) objs;
        }

        @Override
        public int getCount() {
            if (listObjs != null)
                return listObjs.size();
            return 0;
        }

        @Override
        public DataSource getItem(int i) {
            return listObjs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row; its text is then replaced with the
            // item's name, with wrapping allowed.
            View view =  super.getView(position, convertView, parent);

            if (listObjs != null && listObjs.size() > 0 && position < listObjs.size()){
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextSize(14);
                tv.setSingleLine(false);

                DataSource dataSource = listObjs.get(position);
                tv.setText(dataSource.getName());
                // Check state is recomputed from mValues on every bind, so rows keep the user's
                // picks after scrolling or filtering moves positions.
                listView.setItemChecked(position, ListPicker.inList(mValues, dataSource));
            }

            return view;
        }

        /**
         * Matches are case-insensitive substrings of the item name, e.g. the query "ab" keeps
         * "Cab" and "ABC" but not "Bat"; null items and items with null names are skipped.
         */
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                ArrayList<DataSource> tempList = new ArrayList<DataSource>();

                // A null or empty query restores the whole data source instead of matching.
                if (constraint != null && constraint.length() > 0) {

                    if (mDataSource != null) {
                        for (DataSource listObj : mDataSource) {
                            if (listObj != null) {
                                try {
                                    if (listObj.getName() != null && listObj.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                                        tempList.add(listObj);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                 } else {
                    filterResults.values = mDataSource;
                    filterResults.count = mDataSource.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Swaps in the visible list; with zero matches the view is invalidated rather than
                // just refreshed.
                listObjs = (ArrayList<DataSource>)results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return myFilter;
        }
    }

    /**
     * Binds only when the field has choices. Single-choice mode saves and closes on the first tap,
     * while multi-choice mode toggles picks and leaves saving to onPause.
     */
    private void setupAdapter(){
        if (mField.getDataSource() != null && mField.getDataSource().size() > 0){

            if (!mField.getAllowMultiSelect()) {
                ListPickerAdapter listPickerAdapter =
                        new ListPickerAdapter(this,
                                android.R.layout.select_dialog_singlechoice, mDataSource);

                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                listView.setOnItemClickListener((parent, view, position, id) -> {
                    // Reads the adapter's current rows so the tapped position maps to the filtered
                    // item, not to the full data source.
                    ListPickerAdapter currAdapter = (ListPickerAdapter) listView.getAdapter();
                    ArrayList<DataSource> listObjs = currAdapter.getListObjs();

                    // Every row is unchecked before the tapped one is checked, so only one row
                    // shows as selected.
                    for(int i=0; i < listView.getAdapter().getCount(); i++){
                        listView.setItemChecked(i, false);
                    }
                    listView.setItemChecked(position, true);

                    mValues.clear();
                    if (listObjs != null)
                        mValues.add(listObjs.get(position));

                    mValuesChanged = true;
                    saveSelectedValues();

                    // The launching intent, now holding the picked value strings, is returned as
                    // the result, with the request-code constant used as the result code.
                    setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
                    finish();
                });

                listView.setAdapter(listPickerAdapter);

            } else {
                ListPickerAdapter lpAdapter =
                        new ListPickerAdapter(this,
                                android.R.layout.select_dialog_multichoice, mDataSource);

                listView.setItemsCanFocus(false);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                listView.setOnItemClickListener((parent, view, position, id) -> {
                    CheckedTextView cTextView = (CheckedTextView) view;
                    ListPickerAdapter currAdapter = (ListPickerAdapter) listView.getAdapter();
                    ArrayList<DataSource> listObjs = currAdapter.getListObjs();

                    DataSource selDS = listObjs.get(position);

                    // Toggle by equality: an item not yet in mValues is added and checked, and one
                    // already there is removed and unchecked.
                    int idx = findIndex(mValues, selDS);

                    // new value so add to list
                    if (idx < 0) {
                        mValues.add(selDS);
                        cTextView.setChecked(true);
                    } else {
                        mValues.remove(idx);
                        cTextView.setChecked(false);
                    }

                    mValuesChanged = true;
                });

                listView.setAdapter(lpAdapter);
            }
        }
    }

    /**
     * Linear search using DataSource.equals, giving the index of the first equal entry or -1; e.g.
     * for [A, B, C], B gives 1 and D gives -1.
     */
    private int findIndex(ArrayList<DataSource> arr, DataSource item) {
        boolean exists = false;
        int idx = 0;
        for(DataSource ds : arr) {
            if (ds.equals(item)) {
                exists = true;
                break;
            }
            idx ++;
        }

        return exists ? idx : -1;
    }

    // ***************************************************************************************************
    // Overrides
    // ***************************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        // Clear empties the selection, saves the empty list into the field and returns the intent
        // the same way a single pick does.
        if (itemId == R.id.action_clear) {
            mValues.clear();
            saveSelectedValues();
            setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listpicker_filter_view, menu);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try {
            // A blank query only shows a notice, and the current list stays.
            if (Utilities.stringIsBlank(query)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_search_text);
                builder.setMessage(R.string.no_search_text_msg);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                });

                builder.show();
            } else {
                // The query is stored on the field because RemoteDataTask reads the search text
                // from it; the old choices, value and list are dropped first so earlier picks
                // don't carry over into the new results.
                mField.setRemoteSearchText(query);
                mField.setDataSource(null);
                mField.setValue(null);
                mValues = new ArrayList<>();
                listView.setAdapter(null);

                /* Retrieve data from remote source. */
                RemoteDataTask remoteDataTask = new RemoteDataTask(mField) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (!Boolean.TRUE.equals(result)) {
                            Utilities.logError(TAG, "onQueryTextSubmit() : remote data retrieval failed");
                            return;
                        }
                        setupDataSource(mField.getDataSource());
                        setupAdapter();
                    }
                };
                remoteDataTask.execute();
            }
            // True tells SearchView the submit was handled.
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false keeps SearchView's default handling; no search runs until submit.
        return false;
    }

    /**
     * Static, so it holds only the field and not the activity. It fetches choices using the
     * field's remote URL, search text and search id, stores them on the field, and returns false
     * if the fetch throws.
     */
    private static class RemoteDataTask extends AsyncTask<Object, String, Boolean> {

        private final Field field;

        RemoteDataTask(Field field) {
            this.field = field;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Uses the application context from global state because the task holds no activity.
            LibraryUtils utils = new LibraryUtils(GlobalState.getInstance().applicationContext);
            try {
                field.setDataSource(utils.getDataSourceRemote(field.getRemoteURL(), field.getRemoteSearchText(), field.getRemoteSearchId(), "RemoteDataTask: doInBackground()"));
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("RemoteDataTask.doInBackground() %s", e.getMessage()));
                return false;
            }
            return true;
        }
    }
}
