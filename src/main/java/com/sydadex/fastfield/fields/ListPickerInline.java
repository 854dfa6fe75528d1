/*
 * Shows a field's options as an inline grid of checkboxes (multi-select) or radio buttons (single
 * select), and keeps the chosen DataSource items in a list that becomes the field's value. The
 * constructor inflates the layout and resolves the options through loadDataSources and
 * setupDataSource. It then builds the grid and calls render. Each tap edits mSelectedValues in
 * place, and pushValues hands that list to the hosting activity's FieldListener. The outer view
 * and the nested adapter share the same option and selection lists, so after notifyDataSetChanged
 * the adapter redraws from them without being rebuilt.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class ListPickerInline extends ConstraintLayout implements FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private Activity mActivity;
    private Field mField;
    private String mFilterValue;
    /**
     * Chosen options. pushValues stores this same list object as the field's value, and the
     * adapter reads it to draw checked state.
     */
    private ArrayList<DataSource> mSelectedValues;
    /**
     * Options currently shown. After initialize it is the adapter's own list, and setupDataSource
     * refills it in place.
     */
    private ArrayList<DataSource> mAllValues;
    private ListPickerInlineAdapter mListPickerInlineAdapter = null;
    private RecyclerView mRecyclerView;
    private TextView mName;
    private FieldListener mListener;
    /**
     * Set by setEnabled; while false, taps on rows are ignored.
     */
    private boolean mIsClickable = true;

    /**
     * Requires an Activity so it can be cast to FieldListener. filterValue narrows the options of
     * fields that have a filter key.
     */
    public ListPickerInline(Activity context, Field field, String filterValue) {
        super(context);
        mActivity = context;
        mField = field;
        mFilterValue = filterValue;
        initialize();
        render(mField, mFilterValue);
    }

    /**
     * Builds a bare view: no layout is inflated and mField stays null, while render and setEnabled
     * depend on state that only the other constructor sets up.
     */
    public ListPickerInline(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_list_picker_inline, this);
        mName = findViewById(R.id.txt_field_description);

        try {
            // The hosting Activity must implement FieldListener; otherwise construction fails with
            // a ClassCastException naming the activity.
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
        }
        // Reuses the field's existing value list, so earlier selections are checked on first draw.
        // The cast assumes the value is an ArrayList<DataSource>.
        if (mField.getValue() != null) {
            mSelectedValues = (ArrayList<DataSource>) mField.getValue();
        }
        else {
            mSelectedValues = new ArrayList<>();
        }

        loadDataSources();
        // With no options, no grid or adapter is set up, and later render calls only relabel and
        // recolour.
        if (mAllValues != null && mAllValues.size() > 0) {
            mRecyclerView = findViewById(R.id.recyclerListPickerInline);
            // Two-pane tablets and phones each take their own column count from the field.
            int numberOfColumns = GlobalState.getInstance().isTwoPane() ? mField.getColumnsForTablets() : mField.getColumnsForPhones();
            mRecyclerView.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(mActivity, numberOfColumns);
            mRecyclerView.setLayoutManager(layoutManager);
            // The adapter holds these same list objects, so mSelectedValues must be changed in
            // place (add, remove, clear) and never reassigned, or the checked state drawn by the
            // adapter goes stale.
            // The adapter gets its own list so later filtering can refresh it in place without
            // touching the field's data source.
            mAllValues = new ArrayList<>(mAllValues);
            mListPickerInlineAdapter = new ListPickerInlineAdapter(mAllValues, mSelectedValues, mField);
            mRecyclerView.setAdapter(mListPickerInlineAdapter);


            // position is the tapped row's adapter position, which indexes mAllValues because the
            // adapter reads that same list.
            mListPickerInlineAdapter.setOnItemClickListener((view, position) -> {
                if (mIsClickable) {
                    // Multi-select flips the checkbox and then adds or removes that option. The
                    // contains checks keep the selection free of duplicates.
                    if (mField.getAllowMultiSelect()) {
                        CheckBox cb = view.findViewById(R.id.checkboxListpicker);
                        cb.setChecked(!cb.isChecked());
                        if (cb.isChecked()) {
                            if (!mSelectedValues.contains(mAllValues.get(position))) {
                                mSelectedValues.add(mAllValues.get(position));
                            }
                        } else {
                            if (mSelectedValues.contains(mAllValues.get(position))) {
                                // Removes by an index found through equals rather than by object.
                                // For example, with selection [A, B, C] and B tapped off,
                                // indexForListValue returns 1 and B is removed.
                                mSelectedValues.remove(indexForListValue(mSelectedValues, mAllValues.get(position)));
                            }
                        }
                    } else {
                        RadioButton rb = view.findViewById(R.id.radioListpicker);
                        // Single select records whether this row was already on, and only then
                        // clears every attached row's radio. Tapping an unchecked row makes it the
                        // only selection, and tapping the checked one leaves nothing selected.
                        // Rows scrolled off screen are not children, so they take their state from
                        // mSelectedValues when bound again.
                        boolean setRadio = rb.isChecked();
                        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                            RadioButton rbtnOther = mRecyclerView.getChildAt(i).findViewById(R.id.radioListpicker);
                            rbtnOther.setChecked(false);
                        }
                        if (!setRadio) {
                            rb.setChecked(true);
                            mSelectedValues.clear();
                            mSelectedValues.add(mAllValues.get(position));
                        } else {
                            mSelectedValues.clear();
                        }

                    }

                    // Runs after every accepted tap, including a deselection that leaves the list
                    // empty.
                    pushValues();
                }
            });
        }
    }

    /**
     * Picks where the options come from. Because && binds tighter than ||, the field's own data
     * source is used as is in two cases: when it is non-empty and no filter value is given, or
     * whenever the type is neither GLOBAL_LIST_PICKER nor LOOKUP_LIST_PICKER. For example, a
     * LIST_PICKER always takes this path, while a GLOBAL_LIST_PICKER with a filter value goes
     * through setupDataSource.
     */
    private void loadDataSources() {
        // See if Field has its main values in its dataSource array.
        if ((mField.getDataSource() != null && mField.getDataSource().size() != 0)
                && Utilities.stringIsBlank(mFilterValue)
                || !(mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                || mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
            // Fills mAllValues only the first time; an existing list is left as it is.
            if (mAllValues == null) {
                mAllValues = mField.getDataSource();
            }
        } else {
            // Load dataSources according to the field type
            setupDataSource(mField.getDataSource());
        }
        // Whichever path was taken, a field still lacking a data source gets the library list for
        // its list id stored on it. mAllValues is not changed here, so this only affects later
        // calls.
        if (mField.getDataSource() == null || mField.getDataSource().size() == 0) {
            LibraryUtils library = new LibraryUtils(GlobalState.getInstance().applicationContext);
            mField.setDataSource(library.getDataSources(mField.getListId()));
        }
    }

    /**
     * Recomputes the shown options from dataSourceFromField, fetching from the library by field
     * type when it is empty, then filtering. Once the adapter exists, the result is copied into
     * the adapter's list in place, so the grid sees it after notifyDataSetChanged. During
     * initialize the adapter is still null, so mAllValues is simply replaced.
     */
    private void setupDataSource(ArrayList<DataSource> dataSourceFromField) {
        ArrayList<DataSource> shownValues = mListPickerInlineAdapter != null ? mAllValues : null;
        mAllValues = dataSourceFromField;
        // GLOBAL and LOOKUP results are also stored on the field, so later calls start from them.
        if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && (mAllValues == null || mAllValues.size() == 0)) {
            // Retrieve values from Library
            LibraryUtils library = new LibraryUtils(GlobalState.getInstance().applicationContext);
            mAllValues = library.getDataSources(mField.getListId());
            mField.setDataSource(mAllValues);

        } else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER) && (mAllValues == null || mAllValues.size() == 0)) {
            // Retrieve lookup list values
            LibraryUtils library = new LibraryUtils(GlobalState.getInstance().applicationContext);
            mAllValues = library.getLookupListDataSources(mField);
            mField.setDataSource(mAllValues);

        } else if (mField.getFieldType().equals(FieldType.LIST_PICKER) && (mAllValues == null || mAllValues.size() == 0)) {
            // Get dataSource from field
            mAllValues = mField.getDataSource();
        }
        // Apply filter, if any
        if (mAllValues != null && mAllValues.size() > 0) {
            // Filtering runs only for fields with a filter key, and uses the current mFilterValue.
            if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                mAllValues = LibraryUtils.filterList(mAllValues, mFilterValue);
            }
        }
        // Keep the list held by the adapter in step with the current options.
        if (shownValues != null && mAllValues != null) {
            // Copies before clearing, so the source survives even when mAllValues and shownValues
            // are the same object.
            ArrayList<DataSource> values = new ArrayList<>(mAllValues);
            shownValues.clear();
            shownValues.addAll(values);
            mAllValues = shownValues;
        }
    }

    @Override
    public String getFieldKey() {
        return mField != null ? mField.getFieldKey() : null;
    }

    /**
     * A null field keeps the current one. Options are recomputed only when the field has a value
     * or is a LIST_PICKER; then the label, colours and adapter rows are refreshed.
     */
    @Override
    public void render(Field field, String filterValue) {
        if (field != null) {
            mField = field;
        }
        mFilterValue = filterValue;
        if (mField != null) {
            if (mSelectedValues == null && mField.getValue() != null) {
                mSelectedValues = (ArrayList<DataSource>) mField.getValue();
            }
            if (mField.getValue() != null
                    || mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                setupDataSource(mField.getDataSource());
            }
            String title = mField.getFieldName();
            // A blank name leaves the label text as it was. Required fields get the prefix built
            // by FieldUtils.
            if (title.length() > 0) {
                if (mField.getRequired()) {
                    mName.setText(FieldUtils.createFieldLabelPrefixRequired(title));
                } else {
                    mName.setText(title);
                }
            }
            updateBackgroundColor();
            if (mListPickerInlineAdapter != null) {
                mListPickerInlineAdapter.notifyDataSetChanged();

            }
            // A hidden label takes no space, unless tasks are enabled, in which case INVISIBLE
            // keeps its space in the layout.
            if (mField.getLabelHidden()) {
                if (!GlobalState.getInstance().isTasksEnabled()) {
                    mName.setVisibility(View.GONE);
                } else {
                    mName.setVisibility(View.INVISIBLE);
                }
            }
 
        }
    }

    /**
     * Same refresh as render(field, filterValue) but without touching the label text or the filter
     * value. Here the options are recomputed when the selection is non-empty, rather than when the
     * field value is non-null.
     */
    @Override
    public void render(Field field) {
        if (field != null) {
            mField = field;
        }
        if (mField != null) {
            if (mSelectedValues == null && mField.getValue() != null) {
                mSelectedValues = (ArrayList<DataSource>) mField.getValue();
            }
            if (mSelectedValues.size() != 0
                    || mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                setupDataSource(mField.getDataSource());
            }
            updateBackgroundColor();
            if (mListPickerInlineAdapter != null) {
                mListPickerInlineAdapter.notifyDataSetChanged();
            }
            if (mField.getLabelHidden()) {
                if (!GlobalState.getInstance().isTasksEnabled()) {
                    mName.setVisibility(View.GONE);
                } else {
                    mName.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Colours come from the field when set, otherwise from the Utilities defaults.
     * Color.parseColor throws IllegalArgumentException for a string it cannot read.
     */
    private void updateBackgroundColor() {
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor((mField.getBgColor())));
        } else {
            setBackgroundColor(Color.parseColor((Utilities.defaultBackgroundColor())));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor((mField.getFontColor())));

        } else {
            mName.setTextColor(Color.parseColor((Utilities.defaultFontColor())));
        }
    }

    /**
     * Besides recolouring, this gates the tap handler through mIsClickable. The label switches
     * between the default and disabled font colours, not the field's own font colour.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mIsClickable = enabled;
        if (enabled) {
            mName.setTextColor(Color.parseColor((Utilities.defaultFontColor())));
        } else {
            mName.setTextColor(Color.parseColor((Utilities.defaultFontColorDisabled())));
        }
        if (mListPickerInlineAdapter != null) {
            mListPickerInlineAdapter.setItemsColorEnabled(enabled);
            mListPickerInlineAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Stores the live selection list itself as the field value, then reports it to the listener,
     * sending null instead of an empty list.
     */
    private void pushValues() {
        mField.setValue(mSelectedValues);
        if (mSelectedValues.size() > 0) {
            mListener.onValueChanged(mField.getFieldKey(), mSelectedValues);

        } else {
            mListener.onValueChanged(mField.getFieldKey(), null);
        }
    }

    @Override
    public void clearValue() {
    }

    /**
     * Linear search by equals that returns the first matching index, or -1 when the value is
     * absent or the list is empty.
     */
    private static int indexForListValue(ArrayList<DataSource> listValues, DataSource value) {
        int index = 0;
        int idx = -1;
        if (listValues.size() > 0) {
            for (DataSource v : listValues) {
                if (v.equals(value)) {
                    idx = index;
                    break;
                }
                index++;
            }
        }
        return idx;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }

    /**************
     *  Recycle View Adapter
     **************/

    private static class ListPickerInlineAdapter extends RecyclerView.Adapter<ListPickerInlineAdapter.ListPickerInlineViewHolder> {
        /**
         * Shared with the outer view, not copied: the adapter reads whatever the view last put in
         * these lists.
         */
        private final ArrayList<DataSource> mAllValuesA;
        private final ArrayList<DataSource> mSelectedValuesA;
        private final Field mField;
        private OnItemClickListener listener;
        /**
         * Fixed from the field at construction. It chooses both the row layout and which view the
         * holder looks up.
         */
        private boolean mMultiSelect = true;
        private boolean mIsItemsColorEnabled = true;


        public ListPickerInlineAdapter(ArrayList<DataSource> allValues, ArrayList<DataSource> selectedValues, Field field) {
            mAllValuesA = allValues;
            mSelectedValuesA = selectedValues;
            mField = field;
            mMultiSelect = field.getAllowMultiSelect();
        }

        public interface OnItemClickListener {
            void onItemClick(View itemView, int position);
        }


        /**
         * Holds only the radio or only the checkbox, matching mMultiSelect; the other stays null.
         */
        public class ListPickerInlineViewHolder extends RecyclerView.ViewHolder {
            RadioButton radioView;
            CheckBox checkboxView;

            public ListPickerInlineViewHolder(View itemView) {
                super(itemView);
                if (!mMultiSelect) {
                    radioView = itemView.findViewById(R.id.radioListpicker);
                } else {
                    checkboxView = itemView.findViewById(R.id.checkboxListpicker);
                }
                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        // getAdapterPosition returns NO_POSITION while a row is being removed or
                        // awaits layout, and such taps are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                });
            }
        }

        @Override
        public ListPickerInlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;
            if (!mMultiSelect) {
                view = inflater.inflate(R.layout.row_listpicker_inline, parent, false);
            } else {
                view = inflater.inflate(R.layout.row_checkbox_listpicker_inline, parent, false);
            }
            return new ListPickerInlineViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListPickerInlineViewHolder holder, int position) {
            if (!mMultiSelect) {
                holder.radioView.setText(mAllValuesA.get(position).getName());
                // Checked state comes from an equals-based contains on the shared selection list.
                holder.radioView.setChecked(mSelectedValuesA.contains(mAllValuesA.get(position)));
                if (!Utilities.stringIsBlank(mField.getBgColor())) {
                    holder.radioView.setBackgroundColor(Color.parseColor((mField.getBgColor())));
                } else {
                    holder.radioView.setBackgroundColor(Color.parseColor((Utilities.defaultBackgroundColor())));
                }
                // The disabled colour overrides the field's font colour, while the background
                // still follows the field.
                if (!mIsItemsColorEnabled) {
                    holder.radioView.setTextColor(Color.parseColor((Utilities.defaultFontColorDisabled())));
                } else {
                    if (!Utilities.stringIsBlank(mField.getFontColor())) {
                        holder.radioView.setTextColor(Color.parseColor((mField.getFontColor())));

                    } else {
                        holder.radioView.setTextColor(Color.parseColor((Utilities.defaultFontColor())));
                    }
                }
            } else {
                holder.checkboxView.setText(mAllValuesA.get(position).getName());
                holder.checkboxView.setChecked(mSelectedValuesA.contains(mAllValuesA.get(position)));
                if (!Utilities.stringIsBlank(mField.getBgColor())) {
                    holder.checkboxView.setBackgroundColor(Color.parseColor((mField.getBgColor())));
                } else {
                    holder.checkboxView.setBackgroundColor(Color.parseColor((Utilities.defaultBackgroundColor())));
                }
                if (!mIsItemsColorEnabled) {
                    holder.checkboxView.setTextColor(Color.parseColor((Utilities.defaultFontColorDisabled())));
                } else
                {
                    if (!Utilities.stringIsBlank(mField.getFontColor())) {
                        holder.checkboxView.setTextColor(Color.parseColor((mField.getFontColor())));

                    } else {
                        holder.checkboxView.setTextColor(Color.parseColor((Utilities.defaultFontColor())));
                    }
                }

            }
        }

        @Override
        public int getItemCount() {
            return mAllValuesA.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public void setItemsColorEnabled(boolean isItemsColorEnabled) {
            mIsItemsColorEnabled = isItemsColorEnabled;
        }
    }

}
