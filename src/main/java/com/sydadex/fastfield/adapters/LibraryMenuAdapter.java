/*
 * Builds the rows of the side menu from LibraryMenuItem entries. Each row shows an icon, a title,
 * an optional description and a primary count badge; the dispatch row can also show an open-count
 * badge when group dispatch is on. The item's id chooses the icon and which badges show: ids 0 to
 * 6 and 9 map to built-in sections, and ids of 10 and up are looked up as custom menus in
 * GlobalState. In two-pane mode, the row whose id equals GlobalState's selected menu position is
 * painted white and every other row light gray.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryMenuAdapter extends ArrayAdapter<LibraryMenuItem> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<LibraryMenuItem> mData;

    public LibraryMenuAdapter(Context context, int layoutResourceId, ArrayList<LibraryMenuItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;

        // convertView is ignored and a new row is inflated on every call, so views hidden further
        // down, such as the description and badges, always start from the layout's defaults.
        View rowView = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);
        holder = new RowHolder();
        holder.sectionIcon =                  rowView.findViewById(R.id.sectionIcon);
        holder.sectionText =                  rowView.findViewById(R.id.sectionText);
        holder.sectionTextMainCountLabel =    rowView.findViewById(R.id.sectionTextMainCountLabel);
        holder.sectionTextGroupCountLabel =   rowView.findViewById(R.id.sectionTextGroupCountLabel);
        holder.sectionCountPrimary =          rowView.findViewById(R.id.sectionCountPrimary);
        holder.sectionCountSecondary =        rowView.findViewById(R.id.sectionCountSecondary);
        holder.sectionDescription =           rowView.findViewById(R.id.sectionDescription);

        rowView.setTag(holder);

        // Both badge backgrounds use one shape with all corners rounded by 10 pixels; they differ
        // only in fill, gray for the primary count and green for the secondary count.
        ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(CornerFamily.ROUNDED, 10)
                .build();

        MaterialShapeDrawable materialShapeDrawableSecondary = new MaterialShapeDrawable(shapeAppearanceModel);
        materialShapeDrawableSecondary.setFillColor(ContextCompat.getColorStateList(mContext, R.color.gray_text_view));

        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        materialShapeDrawable.setFillColor(ContextCompat.getColorStateList(mContext, R.color.green_text_view));

        LibraryMenuItem item = mData.get(position);

        if (GlobalState.getInstance().isTwoPane()) {
            // This code only makes sense and is only needed in an environment that is displaying a
            // detail pane.  It will set the background of the item based on whether the item on the
            // list is "selected" in the menu.
            if (item.id == GlobalState.getInstance().getMenuSelectedPosition()) {
                // We want the main item background to be white
                rowView.setBackgroundColor(Color.WHITE);
            } else {
                // We want the other not white, I am using LTGRAY
                rowView.setBackgroundColor(Color.LTGRAY);
            }
        }

        if (item != null) {
            String displayTotalCountFormatted = "";
            String displayOpenCountFormatted = "";

            // Counts of 100 or more show as '99+', so 250 reads '99+' and 42 reads '42'; the
            // secondary count below follows the same rule.
            if (item.primaryCount < 100) {
                displayTotalCountFormatted = String.valueOf(item.primaryCount);
            } else {
                displayTotalCountFormatted = "99+";
            }

            holder.sectionText.setText(item.content);
            holder.sectionDescription.setText(item.description);
            holder.sectionCountPrimary.setBackground(materialShapeDrawableSecondary);
            holder.sectionCountPrimary.setText(displayTotalCountFormatted);
            holder.sectionIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.menu_tint));

            // Only ever hidden, never set VISIBLE, which works because the row is freshly
            // inflated.
            if (Utilities.stringIsBlank(item.description)) {
                holder.sectionDescription.setVisibility(View.GONE);
            }

            switch(item.id) {
                case 0:
                    // Dispatch Tasks
                    if (item.secondaryCount < 100) {
                        displayOpenCountFormatted = String.valueOf(item.secondaryCount);
                    } else {
                        displayOpenCountFormatted = "99+";
                    }

                    holder.sectionIcon.setImageResource(R.drawable.menu_dispatch);

                    // The count labels and the secondary badge appear only with group dispatch on;
                    // otherwise they keep the layout's visibility.
                    if (GlobalState.getInstance().isGroupDispatchEnabled()) {
                        holder.sectionTextMainCountLabel.setVisibility(View.VISIBLE);
                        holder.sectionTextGroupCountLabel.setVisibility(View.VISIBLE);

                        holder.sectionCountSecondary.setBackground(materialShapeDrawable);
                        holder.sectionCountSecondary.setVisibility(View.VISIBLE);
                        holder.sectionCountSecondary.setText(displayOpenCountFormatted);
                    }

                    break;
                case 1:
                    // Library
                    holder.sectionIcon.setImageResource(R.drawable.menu_library);
                    break;
                case 2:
                    // Local Library
                    holder.sectionIcon.setImageResource(R.drawable.menu_library);
                    // INVISIBLE keeps the badge's space in the layout, unlike GONE.
                    holder.sectionCountPrimary.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // In Progress
                    holder.sectionIcon.setImageResource(R.drawable.menu_inprogress);
                    break;
                case 4:
                    // Sync
                    holder.sectionIcon.setImageResource(R.drawable.menu_sync);
                    break;
                case 5:
                    // Archived
                    holder.sectionIcon.setImageResource(R.drawable.menu_archived);
                    break;
                case 6:
                    // Kiosk
                    holder.sectionIcon.setImageResource(R.drawable.menu_kiosk);
                    holder.sectionCountPrimary.setVisibility(View.INVISIBLE);
                    break;
                case 9:
                    // Impersonate a user
                    holder.sectionIcon.setImageResource(R.drawable.menu_supervisor_account);
                    holder.sectionCountPrimary.setVisibility(View.INVISIBLE);
                    break;
                default:
                    // If we're here, then it's a custom menu item.  We'll find the matching item
                    // and display it depending on the type.
                    if (item.id >= 10) {

                        // If no custom menu comes back, the row keeps the layout's default icon
                        // and still shows the primary count.
                        CustomMenu customMenu = GlobalState.getInstance().getCustomMenu(item.id);

                        if (customMenu != null) {
                            if (customMenu.getMenuType().equalsIgnoreCase("form")) {
                                holder.sectionIcon.setImageResource(R.drawable.menu_form);
                            } else if (customMenu.getMenuType().equalsIgnoreCase("url")) {
                                holder.sectionIcon.setImageResource(R.drawable.menu_url);
                            } else {
                                // Menu types other than form or url leave the switch here,
                                // skipping the line that hides the count, so the default icon and
                                // the primary count stay.
                                break;
                            }

                            holder.sectionCountPrimary.setVisibility(View.INVISIBLE);
                        }
                    }

                    break;
            }
        }

        return rowView;
    }

    /**
     * Filled fresh for each inflated row and stored in its tag; nothing in this adapter reads the
     * tag back.
     */
    private static class RowHolder {
        ImageView sectionIcon;
        AppCompatTextView sectionText;
        AppCompatTextView sectionTextMainCountLabel;
        AppCompatTextView sectionTextGroupCountLabel;
        AppCompatTextView sectionCountPrimary;
        AppCompatTextView sectionCountSecondary;
        AppCompatTextView sectionDescription;
    }
}
