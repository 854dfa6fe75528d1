/*
 * Shows validation errors as a three-level outline of page, section and field rows. The base
 * ArrayAdapter supplies each row and its text1 view, and getView restyles that view by the item's
 * type: pages bold and black, sections bold in the navigation bar color, fields normal weight and
 * indented.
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
import com.sydadex.fastfield.data.ValidationItem;

import java.util.ArrayList;

public class ValidationItemAdapter extends ArrayAdapter<ValidationItem> {

    private int mLayoutResourceId;
    private Context mContext;
    private ArrayList<ValidationItem> mData;

    public ValidationItemAdapter(Context context, int layoutResourceId, ArrayList<ValidationItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Requires the row layout to hold a TextView with id android.R.id.text1.
        View rowView = super.getView(position, convertView, parent);

        // Get the Item from ListView
        ValidationItem item = mData.get(position);

        TextView text1 = rowView.findViewById(android.R.id.text1);
        // Wrapping is allowed so long error messages stay readable.
        text1.setSingleLine(false);

        if (item.type.equalsIgnoreCase("page")) {
            text1.setText(item.validationErrorText);
            text1.setTextSize(18);
            text1.setTypeface(null, Typeface.BOLD);
            text1.setTextColor(Color.BLACK);
        }
        else if (item.type.equalsIgnoreCase("section")) {
            text1.setText(item.validationErrorText);
            text1.setTextSize(16);
            text1.setTypeface(null, Typeface.BOLD);
            text1.setTextColor(ContextCompat.getColor(mContext, R.color.navigation_bar));
        }
        else if (item.type.equals("field")) {
            text1.setText(String.format("   %s", item.validationErrorText));
            text1.setTextSize(14);
            text1.setTypeface(null, Typeface.NORMAL);
            text1.setTextColor(Color.BLACK);
        }

        return rowView;
    }
}
