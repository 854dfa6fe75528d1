/*
 * Shows a list of key/value text pairs, one Pair per row, with the key in high-emphasis and the
 * value in medium-emphasis text colour. Rows are recycled through a holder kept in the view's tag.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydadex.fastfield.R;

import java.util.List;

public class LocationInfoAdapter extends ArrayAdapter<Pair<String, String>> {

    private final List<Pair<String, String>> mLocationItems;
    private final Context mContext;
    private final int mLayoutResourceId;

    public LocationInfoAdapter(Context context, int layoutResourceId, List<Pair<String, String>> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLocationItems = data;
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);
            holder = new RowHolder();
            holder.locationItemName = convertView.findViewById(R.id.text_location_info_key);
            holder.locationItemValue = convertView.findViewById(R.id.text_location_info_value);

            // Colours are set only when a row is inflated, because they never vary between items
            // and survive recycling.
            holder.locationItemName.setTextColor(mContext.getResources().getColor(R.color.textHighEmphasis));
            holder.locationItemValue.setTextColor(mContext.getResources().getColor(R.color.textMediumEmphasis));

            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        Pair<String, String> item = mLocationItems.get(position);

        // A null pair skips binding, so a recycled row keeps the text of its earlier item.
        if (item != null) {
            holder.locationItemName.setText(item.first);
            holder.locationItemValue.setText(item.second);
        }

        return convertView;
    }

    private static class RowHolder {
        TextView locationItemName, locationItemValue;
    }
}
