/*
 * Renders rule-debug entries as single text rows whose look depends on the item's type string. The
 * base ArrayAdapter inflates or recycles the row and fills text1, and getView then overrides the
 * text, size, weight and colors for six known types. Functions, actions and conditions are
 * indented with runs of spaces and turn green on success. Their failures get blue or red
 * backgrounds and, for functions and actions, a prefix from string resources. Variables and form
 * rules share one white style, and blocks use an orange band.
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
import com.sydadex.fastfield.data.RuleDebugItem;

import java.util.ArrayList;

public class RuleDebugItemAdapter extends ArrayAdapter<RuleDebugItem> {

    private final Context mContext;
    private final ArrayList<RuleDebugItem> mData;

    public RuleDebugItemAdapter(Context context, int layoutID, ArrayList<RuleDebugItem> items) {

        super(context, layoutID, items);

        mContext = context;
        mData = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout passed to the constructor must contain a TextView with id android.R.id.text1,
        // since that view is looked up and restyled below.
        View rowView = super.getView(position, convertView, parent);

        // Get the Item from ListView
        RuleDebugItem item = mData.get(position);

        TextView text1 = rowView.findViewById(android.R.id.text1);
        // Multi-line text lets long rule expressions wrap instead of being cut to one line.
        text1.setSingleLine(false);

        if (item.type.equalsIgnoreCase("Variable")) {
            text1.setText(item.ruleDebugText);
            text1.setTextSize(18);
            text1.setTypeface(null, Typeface.BOLD);
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            text1.setTextColor(Color.BLACK);
        }
        else if (item.type.equalsIgnoreCase("FormRule")) {
            text1.setText(item.ruleDebugText);
            text1.setTextSize(18);
            text1.setTypeface(null, Typeface.BOLD);
            rowView.setBackgroundColor(Color.WHITE);
            text1.setTextColor(Color.BLACK);
        }
        else if (item.type.equalsIgnoreCase("Block")) {
            text1.setText(item.ruleDebugText);
            text1.setTextSize(16);
            text1.setTypeface(null, Typeface.BOLD);
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_light));
            text1.setTextColor(Color.WHITE);
        }
        else if (item.type.equalsIgnoreCase("Function")) {
            // A successful function is indented five spaces; an unsuccessful one gets the init
            // string and a space in front instead, with no indent.
            text1.setTextSize(16);
            if (item.success) {
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
                text1.setText(String.format("%s%s", "     ", item.ruleDebugText));
            }
            else {
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_blue_bright));
                text1.setText(String.format("%s %s", mContext.getString(R.string.init), item.ruleDebugText));
            }
            text1.setTypeface(null, Typeface.BOLD);
            text1.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }
        else if (item.type.equalsIgnoreCase("Action")) {
            text1.setTextSize(16);
            if (item.success) {
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
                // Successful actions get two five-space runs, ten spaces in all, so they sit one
                // level deeper than functions.
                text1.setText(String.format("%s%s%s", "     ", "     ", item.ruleDebugText));
            }
            else {
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_blue_bright));
                // Failed actions show the pre string, a hyphen, then the text, with no space
                // around the hyphen.
                text1.setText(String.format("%s-%s", mContext.getText(R.string.pre), item.ruleDebugText));
            }
            text1.setTypeface(null, Typeface.BOLD);
            text1.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }
        else if (item.type.equals("Condition")) {
            text1.setText(String.format("%s%s", "     ", item.ruleDebugText));
            text1.setTextSize(16);
            text1.setTypeface(null, Typeface.NORMAL);
            // Conditions keep normal weight and are the only type that turns red when they did not
            // succeed.
            if (item.success)
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
            else
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_red_light));
            text1.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }

        return rowView;
    }

}
