/*
 * Feeds an expandable list in which each group is a library and each child is a form in it. Group
 * headers show the library name in bold, with ' Library' appended unless the name already ends in
 * one of three forms of that word. Child rows show the thumbnail, the form name, and the raw
 * update time with its version. The whole list can be replaced through setLibraryGroupList. Ids
 * are plain positions and hasStableIds returns false.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryGroupAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * Not final, because setLibraryGroupList replaces it; getLibraryGroupList hands back this same
     * reference.
     */
    private ArrayList<LibraryGroup> mListDataHeader;


    public LibraryGroupAdapter(Context context, ArrayList<LibraryGroup> data) {
        mContext = context;
        mListDataHeader = data;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Indexes the group, then the form within it; a position out of range throws from the
        // list.
        return this.mListDataHeader.get(groupPosition).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions, unique only within one group, which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        RowHolder holder;

        // Child views are recycled; the holder saved in the tag avoids repeated lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_library_form, parent, false);
            holder = new RowHolder();
            holder.formIcon =       convertView.findViewById(R.id.imgFormLibraryIcon);
            holder.formName =       convertView.findViewById(R.id.txtFormLibraryFormName);
            holder.formLastUpdated =convertView.findViewById(R.id.txtFormLibraryLastUpdated);

            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // Reset these for bug, as the state gets saved in the recycle and causes the app to
        // preform funny.
        holder.formIcon.clearColorFilter();

        // A null child skips binding, so a recycled row keeps its earlier name and date.
        if (mListDataHeader.get(groupPosition).get(childPosition) != null) {
            FormSimple item = mListDataHeader.get(groupPosition).get(childPosition);

            if (item != null) {
                if (!Utilities.stringIsBlank(item.getFormThumbnail())) {
                    Bitmap image = LibraryUtils.getFormThumbnailImage(item.getFormThumbnail());

                    if (image != null) {
                        holder.formIcon.setVisibility(View.VISIBLE);
                        holder.formIcon.setImageBitmap(image);
                    } else {
                        holder.formIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.formIcon.setVisibility(View.GONE);
                }

                holder.formName.setText(item.getFormName());
                // Shows the updatedAt string unformatted, e.g. '<updatedAt> (v:2)'.
                holder.formLastUpdated.setText(String.format("%s (v:%s)", item.getUpdatedAt(), item.getVersion()));
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Null groups, and groups whose form list is null, count as having no children.
        return (mListDataHeader.get(groupPosition) == null || mListDataHeader.get(groupPosition).getForms() == null) ? 0 : mListDataHeader.get(groupPosition).getForms().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LibraryGroup libraryGroup = (LibraryGroup) getGroup(groupPosition);
        String libraryName = libraryGroup.getLibraryName();

        if (convertView == null) {
            // Group headers are recycled too, but hold a single label, so no holder is kept.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_library_group, parent, false);
        }

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        // Bold is reapplied on every bind, since the header view may be recycled.
        lblListHeader.setTypeface(null, Typeface.BOLD);

        // If the library doesn't contain the word 'library', let's append it to the name.
        if (!libraryName.endsWith("Library") && !libraryName.endsWith("Libraries") && !libraryName.endsWith("library")) {
            lblListHeader.setText(String.format("%s Library", libraryName));
        } else {
            lblListHeader.setText(libraryName);
        }

        return convertView;
    }

    public ArrayList<LibraryGroup> getLibraryGroupList() {
        return this.mListDataHeader;
    }

    public void setLibraryGroupList(ArrayList<LibraryGroup> data) {
        this.mListDataHeader = data;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class RowHolder {
        ImageView formIcon;
        TextView formName, formLastUpdated;
    }
}
