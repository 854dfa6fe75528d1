/*
 * Lets the user choose one or several DataSource entries for a list-picker field of the current
 * form, with a search box that narrows the list by name. onCreate resolves the field from intent
 * extras, directly or inside a subform, seeds mValues from the field's saved value and narrows the
 * data source when the field has a filter key. It then installs a single- or multi-choice
 * ListPickerAdapter. A single-choice tap saves and finishes at once. Multi-choice taps toggle
 * entries in mValues, which are written back on pause, back, up or clear through
 * saveSelectedValues, but only while mValuesChanged is set.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

public class ListPickerFilterActivity extends AppCompatActivity {
    private static final String TAG = "ListPickerFilterActivit";

    /**
     * Holds the ListPickerAdapter; the search box's watcher filters through it and does nothing
     * while it is null.
     */
    private ArrayAdapter<?> mAdapter;
    /**
     * Rows that can be picked, possibly already narrowed by mFilterValue; the search filter always
     * starts from this list, not from the rows currently shown.
     */
    private ArrayList<DataSource> mDataSource;
    private String mFieldKey;
    private Field mField;
    private ListView listView;
    /**
     * Current selection, taken from the field's value when that value is a List, otherwise started
     * empty.
     */
    private ArrayList<DataSource> mValues;
    /**
     * From the filterValue extra; used only when the field has a non-blank filter key.
     */
    private String mFilterValue;
    /**
     * Set by every pick or clear; onPause and cleanupAndFinish write values back only when it is
     * true.
     */
    private Boolean mValuesChanged = Boolean.valueOf(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mParentFieldKey = null;

        setContentView(R.layout.activity_list_picker_filter);

        GlobalState _appState = GlobalState.getInstance();
        // The null-form handler may finish the activity; if it does not, the code below goes on to
        // read currentForm.
        if (_appState.currentForm == null) {
            // No current form, so hand off to the null form state handling
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        Bundle _bundle = getIntent().getExtras();
        if (_bundle != null) {
            mFieldKey = _bundle.getString("fieldKey");
            mParentFieldKey = _bundle.getString("parentFieldKey");
            mFilterValue = _bundle.getString("filterValue");
        }

        if (mFieldKey != null) {
            // A parentFieldKey means the field lives inside a subform and is looked up through it.
            if (mParentFieldKey != null) {
                mField = _appState.currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            } else {
                mField = _appState.currentForm.getField(mFieldKey);
            }
        }

        if (mField != null) {   // Should not be null
            // Setup action bar and title
            ActionBar _ab = getSupportActionBar();
            if (_ab != null) {
                _ab.setDisplayHomeAsUpEnabled(true);
                _ab.setTitle(mField.getFieldName());
            }

            listView = findViewById(R.id.list_view);
            EditText _searchEditText = findViewById(R.id.inputSearch);
            _searchEditText.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mAdapter != null) {
                        // Each text change reruns the adapter's filter against the full
                        // mDataSource.
                        mAdapter.getFilter().filter(s);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            // Populate the mValues array from the saved values
            if (mField.getValue() != null && mField.getValue() instanceof List) {
                // Unchecked cast: a List value is assumed to be an ArrayList of DataSource.
                mValues = (ArrayList<DataSource>) mField.getValue();
            } else {
                mValues = new ArrayList<>();
            }

            try {
                // setupDataSource shows a dialog when the source is empty; the adapter is built
                // only for a non-empty source, so otherwise the list stays blank.
                setupDataSource(mField.getDataSource());

                if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
                    if (!mField.getAllowMultiSelect()) {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_singlechoice, mDataSource);
                        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                        // OnItemClick event for the list view
                        listView.setOnItemClickListener((parent, view, position, id) -> {
                            ArrayAdapter<DataSource> adapter = (ListPickerAdapter) listView.getAdapter();
                            // listObjs is the currently filtered list, so position indexes the
                            // visible rows, not mDataSource.
                            ArrayList<DataSource> listObjs = ((ListPickerAdapter) adapter).getListObjs();

                            // Unchecks every row and then checks the tapped one, so exactly one
                            // row shows as checked.
                            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                                listView.setItemChecked(i, false);
                            }
                            listView.setItemChecked(position, true);

                            mValues.clear();
                            if (listObjs != null) {
                                mValues.add(listObjs.get(position));
                            }

                            mValuesChanged = true;
                            saveSelectedValues();
                            // The request-code constant is passed as the result code; the intent
                            // carries the extra written by saveSelectedValues.
                            setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue(), getIntent());
                            finish();
                        });

                        listView.setAdapter(mAdapter);
                    } else {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_multichoice, mDataSource);

                        listView.setItemsCanFocus(false);
                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        // OnItemClick event for the list view
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // The cast relies on select_dialog_multichoice rows being
                                // CheckedTextViews.
                                CheckedTextView t = (CheckedTextView) view;
                                ArrayAdapter<DataSource> adapter = (ListPickerAdapter) listView.getAdapter();
                                DataSource o = (DataSource) ((ListPickerAdapter) adapter).getListObjs().get(position);
                                if (t != null) {
                                    // Toggles by equals: with mValues [A, B], tapping B removes it
                                    // at index 1 and unchecks the row, while tapping C appends it
                                    // and checks the row.
                                    int index = findIndex(mValues, o);

                                    if (index < 0) {
                                        mValues.add(o);
                                        t.setChecked(true);
                                    } else {
                                        mValues.remove(index);
                                        t.setChecked(false);
                                    }

                                    mValuesChanged = true;
                                }
                            }
                        });

                        listView.setAdapter(mAdapter);
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("onCreate() %s", e.getMessage()));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState _appContext = GlobalState.getInstance();
        if (_appContext.currentForm != null) {
            // Stores the form's submission id under currentFormInstanceId; onCreate hands
            // savedInstanceState to the null-form handler when currentForm is null.
            outState.putString("currentFormInstanceId", _appContext.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
        // Pausing without any pick leaves the field's value untouched.
        if (mValuesChanged.booleanValue()) {
            saveSelectedValues();
        }
    }

    private void saveSelectedValues() {
        // A non-empty selection is put in the intent as strings from ListPicker.getValuesFromList;
        // an empty one removes that extra. Both branches store mValues as the field value.
        if (mValues.size() > 0) {
            getIntent().putStringArrayListExtra("fieldValueStringArray", ListPicker.getValuesFromList(mValues));
            mField.setValue(mValues);
        } else {
            getIntent().removeExtra("fieldValueStringArray");
            mField.setValue(mValues);
        }
    }

    private void setupDataSource(ArrayList<DataSource> dataSource) {
        try {
            if (dataSource != null && dataSource.size() > 0) {
                mDataSource = dataSource;
                // Narrowing by mFilterValue happens only when the field has a non-blank filter
                // key; otherwise all rows are kept.
                if (mDataSource.size() > 0 && !Utilities.stringIsBlank(this.mField.getFieldFilterKey())) {
                    mDataSource = LibraryUtils.filterList(this.mDataSource, this.mFilterValue);
                }
            } else {
                // Show dialog saying no data source values
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_data_for_list);
                builder.setMessage(R.string.no_data_for_list_msg);
                // The OK handler is empty, so the button just dismisses the dialog.
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                });
                // The dialog is only shown while the activity is neither finishing nor destroyed.
                if(!isFinishing() && !isDestroyed()) {
                    builder.show();
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("setupDataSource() : Exception loading list datasource %s", e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // For global and lookup list pickers only, the field's data source is dropped when the
        // system reports low memory.
        if (mField != null && mField.getDataSource() != null && (
                mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                        mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
            if (new LibraryUtils(this).getAvailableMemory().lowMemory) {
                // Release memory by clearing the dataSource objects
                mField.setDataSource(null);
            }
        }
    }

    /**
     * The base ArrayAdapter keeps the original list, while the filter swaps listObjs; getCount,
     * getItem and getView are overridden so the rows follow listObjs.
     */
    public class ListPickerAdapter extends ArrayAdapter<DataSource> implements Filterable {
        private ArrayList<DataSource> listObjs;

        public ArrayList<DataSource> getListObjs() {
            return this.listObjs;
        }

        public void setListObjs(ArrayList<DataSource> listObjs) {
            this.listObjs = listObjs;
        }

        public ListPickerAdapter(Context context, int resource, List<DataSource> objects) {
            super(context, resource, objects);
            // The cast requires callers to pass an ArrayList.
            this.listObjs = (ArrayList<DataSource>) objects;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (this.listObjs != null) {
                count = this.listObjs.size();
            }
            return count;
        }

        @Override
        public DataSource getItem(int position) {
            return (DataSource) this.listObjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates the row; its text is then replaced from listObjs so it
            // matches the filtered list.
            View row = super.getView(position, convertView, parent);

            if (this.listObjs != null && this.listObjs.size() > 0 && position < this.listObjs.size()) {
                TextView locationTextView = row.findViewById(android.R.id.text1);
                locationTextView.setTextSize(14.0f);
                locationTextView.setSingleLine(false);

                DataSource _item = (DataSource) this.listObjs.get(position);
                locationTextView.setText(_item.getName());

                // Null number and filter values are replaced with 0.0 and "" on the item itself
                // while it is drawn.
                if (_item.getNumberValue() == null) {
                    _item.setNumberValue(0.0);
                }
                if (_item.getFilterValue() == null) {
                    _item.setFilterValue("");
                }

                // The check state is recomputed from mValues on every draw, so recycled rows and
                // rows moved by filtering show the right selection.
                if (ListPicker.inList(mValues, _item)) {
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, false);
                }
            }
            return row;
        }

        @Override
        public Filter getFilter() {
            return this.myFilter;
        }

        /**
         * A case-insensitive substring match on the name, so "ab" matches both "Cab" and "ABC"; an
         * empty constraint restores all of mDataSource.
         */
        Filter myFilter = new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<DataSource> tempList = new ArrayList<>();
                //constraint is the search by string
                if (constraint != null && constraint.length() > 0) {

                    if (mDataSource != null) {
                        for (DataSource obj : mDataSource) {
                            if (obj != null) {
                                // An item whose name comparison throws is left out of the results.
                                try {
                                    if (obj.getName() != null) {
                                        // The listObjs text is the name property
                                        if (obj.getName().toLowerCase()
                                                .contains(constraint.toString().toLowerCase())) {
                                            tempList.add(obj);
                                        }
                                    }
                                } catch (Exception e) {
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

            protected void publishResults(CharSequence contraint, FilterResults results) {
                // When nothing matches, listObjs becomes empty and the list shows no rows.
                if (results != null) {
                    // Replacing listObjs changes which item each position means, and the click
                    // handlers read positions from this list.
                    listObjs = (ArrayList) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Linear scan using equals that returns the position of the first match or -1; finding B in
     * [A, B, B] gives 1.
     */
    public int findIndex(ArrayList<DataSource> arr, DataSource obj) {
        boolean bFound = false;
        int i = 0;

        for (DataSource o : arr) {
            if (o.equals(obj)) {
                bFound = true;
                break;
            }
            i++;
        }

        if (!bFound) {
            i = -1;
        }

        return i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up and back write any pending picks before finishing.
        if (id == android.R.id.home) {
            // Up goes through cleanupAndFinish so pending picks are saved and the result is set.
            cleanupAndFinish();
            return true;
        } else if (id == R.id.action_clear) {
            // Clear the selected values
            if (mValues != null) {
                // Clearing stores an empty selection, which also removes the string extra, then
                // finishes.
                mValues.clear();
                mValuesChanged = true;
                saveSelectedValues();
                cleanupAndFinish();
            } else {
                Utilities.logInfo(TAG, "mValues unexpectedly null in onOptionsItemSelected. Ignoring Clear call.");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back also goes through cleanupAndFinish instead of the default handling, so changed picks
     * are saved before the activity closes.
     */
    public void onBackPressed() {
        cleanupAndFinish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listpicker_filter_view, menu);
        return true;
    }

    private void cleanupAndFinish() {
        // Writes back only when something changed, but always sets the result with the current
        // intent before finishing.
        if (mValuesChanged.booleanValue()) {
            saveSelectedValues();
        }
        setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue(), getIntent());
        finish();
        return;
    }
}
