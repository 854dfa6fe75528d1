/*
 * Renders a list of form index entries by reusing the base ArrayAdapter row and restyling its
 * single text view according to the entry's type. Page entries get large bold black text, section
 * entries get bold text in the navigation bar colour, and field entries get normal black text, so
 * the list reads as an outline of the form.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.FormIndexItem;

import java.util.ArrayList;

public class FormIndexItemAdapter extends ArrayAdapter<FormIndexItem> {

    private Context mContext;
    private int mLayoutResourceId;
    /**
     * This is the same list handed to the base adapter, so a position passed to getView indexes
     * into it directly.
     */
    private ArrayList<FormIndexItem> mData;

    public FormIndexItemAdapter(Context context, int resource, ArrayList<FormIndexItem> objects) {
        super(context, resource, objects);

        mContext = context;
        mLayoutResourceId = resource;
        mData = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The base class inflates or recycles the row and fills its text from the item's
        // toString(); the lines below then overwrite that text with the field name.
        View row = super.getView(position, convertView, parent);
        TextView textView = row.findViewById(android.R.id.text1);

        FormIndexItem formIndexItem = mData.get(position);
        textView.setText(formIndexItem.fieldName);
        // Turns off single-line mode so long field names wrap instead of being cut off.
        textView.setSingleLine(false);

        // A type must be non-null or these comparisons throw. Page and section match regardless of
        // case, but field matches only exactly, and a type matching none of the three leaves
        // whatever style the recycled row already had.
        if ( formIndexItem.type.equalsIgnoreCase("page") ) {
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor( Color.BLACK );
        }
        else if ( formIndexItem.type.equalsIgnoreCase("section") ) {
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor( ContextCompat.getColor(mContext, R.color.navigation_bar) );
        }
        else if ( formIndexItem.type.equals("field")) {
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor( Color.BLACK );
        }

        return row;
    }
}
