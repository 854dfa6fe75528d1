/*
 * Binds library form summaries to list rows built from a caller-supplied layout, using a view
 * holder so widget lookups happen once per inflated row. Each row shows an optional thumbnail, the
 * form name with its version, and a localized "updated on" line with the formatted update date.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryFormAdapter extends ArrayAdapter<FormSimple> {

    private final int mLayoutResourceId;
    private final Context mContext;
    private final ArrayList<FormSimple> mData;

    public LibraryFormAdapter(Context context, int layoutResourceId, ArrayList<FormSimple> data) {
        super(context, layoutResourceId, data);
        mLayoutResourceId = layoutResourceId;
        mContext = context;
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate only when no recycled view is offered; the holder is stored as the view's tag so
        // later binds of a reused row skip findViewById.
        if ( convertView == null ) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Passing false for attachToRoot lets the parent's layout params apply while leaving
            // it to the list to add the row.
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            
            RowHolder holder = new RowHolder();

            // provide reference to the widgets in the template for each item
            holder.formIcon = convertView.findViewById(R.id.imgFormLibraryIcon);
            holder.formName = convertView.findViewById(R.id.txtFormLibraryFormName);
            holder.formLastUpdated = convertView.findViewById(R.id.txtFormLibraryLastUpdated);
            convertView.setTag(holder);
        }

        FormSimple item = mData.get(position);
        // A null item skips binding, and the row is returned unchanged.
        if ( item != null ) {

            final RowHolder holder = (RowHolder)convertView.getTag();
            // The thumbnail is hidden when no file name is set or the bitmap can't be loaded. GONE
            // frees the space for the text, and every branch sets visibility because a recycled
            // row may still show an earlier image.
            if (!Utilities.stringIsBlank(item.getFormThumbnail())) {
                Bitmap thumbnailBitmap = LibraryUtils.getFormThumbnailImage(item.getFormThumbnail());
                if (thumbnailBitmap != null) {
                    holder.formIcon.setVisibility(View.VISIBLE);
                    holder.formIcon.setImageBitmap(thumbnailBitmap);
                } else {
                    holder.formIcon.setVisibility(View.GONE);
                }
            } else {
                holder.formIcon.setVisibility(View.GONE);
            }

            // show the item title
            String formName = String.format("%s (v:%s)", item.getFormName(), item.getVersion());
            // For a form named "Inspection" at version 3, the text becomes "Inspection (v:3)".
            holder.formName.setText(formName);

            // show last updated:
            String lastUpdated = String.format("%s %s", mContext.getString(R.string.updated_on),
                    Utilities.getAccountDateFormatFromDateString(item.getUpdatedAt(), true));
            // The localized updated_on string and a space come before the date, which the shared
            // formatter produces with its flag argument set to true.
            holder.formLastUpdated.setText(lastUpdated);
        }

        return convertView;
    }

    /**
     * Caches the three widgets of an inflated row so they can be reached through the view's tag.
     */
    private static class RowHolder {
        ImageView formIcon;
        TextView formLastUpdated;
        TextView formName;
    }
}
