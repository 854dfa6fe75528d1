/*
 * Lists workflow names with prefix filtering and a highlighted selection. It keeps its own list,
 * mList, which getCount, getItem and getView read instead of the base adapter's copy, and the
 * filter swaps that list for the matches. The first filter pass snapshots the list in
 * mOriginalValues, and later passes search that snapshot, returning it whole when the text is
 * empty. Two selected positions are held, one used while filter text is active and one while the
 * full list shows, and callers set the one that matches the list on screen.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WorkflowAdapter extends ArrayAdapter<String> implements Filterable {

    private long mSelectedPosition = -1;
    private long mMainSelectedPosition = -1;

    private ArrayList<String> mList;
    private List<String> mOriginalValues;

    public ArrayList<String> getList() {
        return mList;
    }

    public void setList(ArrayList<String> items) {
        mList = items;
    }

    public List<String> getOriginalValues() {
        return mOriginalValues;
    }

    /**
     * The list must be an ArrayList, because it is cast to one; any other List type throws
     * ClassCastException here.
     */
    public WorkflowAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        mList = (ArrayList<String>) items;
    }

    @Override
    public int getCount(){
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public long getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(long value) {
        mSelectedPosition = value;
    }

    public long getMainSelectedPosition() {
        return mMainSelectedPosition;
    }

    public void setMainSelectedPosition(long value) { mMainSelectedPosition = value; }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);

        //Filtered list uses its own selected position...
        long currentSelectedPos = -1;
        if (filtered)
            currentSelectedPos = mSelectedPosition;
        else
            currentSelectedPos = mMainSelectedPosition;

        if (mList != null && mList.size() > 0 && position < mList.size()) {
            TextView txt = rowView.findViewById(android.R.id.text1);
            txt.setSingleLine(false);

            txt.setText(mList.get(position));

            // A position of -1 means nothing is selected. Otherwise the row at that index in the
            // current list is drawn white on light blue, and every other row is reset to black on
            // white, because rows are recycled.
            if (currentSelectedPos != -1 && position == currentSelectedPos) {
                txt.setTextColor(Color.WHITE);
                txt.setBackgroundColor(Color.parseColor("#9BC2CF"));
            }
            else {
                txt.setTextColor(Color.BLACK);
                txt.setBackgroundColor(Color.WHITE);
            }
        }

        return rowView;
    }

    private boolean filtered = false;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mList = (ArrayList<String>) results.values;
                // Filtering is flagged only for a non-empty constraint, which picks the selected
                // position that getView uses.
                filtered = constraint != null && constraint.length() > 0;
                notifyDataSetChanged();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> filteredArrList = new ArrayList<String>();
                if (mOriginalValues == null) {
                    // The copy is made once from the current list, and later changes made through
                    // setList do not reach this snapshot.
                    mOriginalValues = new ArrayList<String>(mList);
                }

                // An empty or null constraint restores the full snapshot; publishResults clears the
                // filtered flag.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                }
                else {
                    // Both sides are lowercased, so matching is a case-insensitive prefix test:
                    // for the text Ap, Approve matches but Reapply does not.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i);
                        if (data.toLowerCase().startsWith(constraint.toString())) {
                            filteredArrList.add(mOriginalValues.get(i));
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

}
