/*
 * Binds each FormSimple form instance to a list row. Each row shows a thumbnail, name, display
 * mask and due date, and, unless compact view is on, the workflow status, project, address,
 * priority and last update. Rows are recycled through a RowHolder kept in the view's tag, so every
 * bind must set both the visibility and the content of each optional field. The task-status list
 * is loaded once in the constructor and used to colour the status text. The same data list also
 * feeds getMapDetailList, which turns each located form into a MapDetail.
 */
package com.sydadex.fastfield.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.TaskOverviewActivity;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class LibraryFormInstanceAdapter extends ArrayAdapter<FormSimple> implements CollapsableAdapter, MapDetailContainer {

    private final Activity mActivity;
    private final int mLayoutResourceId;
    /**
     * Task statuses for the current account and user, fetched once when the adapter is built and
     * kept in a final field, so later status changes are not picked up by this instance.
     */
    private final List<TaskStatus> mStatusList;
    /**
     * The same list handed to the ArrayAdapter super constructor, so it is the adapter's own
     * backing data; the info-button listener and getMapDetailList both index into it.
     */
    private final ArrayList<FormSimple> mData;
    /**
     * When true, getView hides the status, project, address, priority and updated rows whatever
     * the item holds; defaults to false.
     */
    private boolean isCompactView;

    public LibraryFormInstanceAdapter(Activity context, int layoutResourceId, ArrayList<FormSimple> data) {
        super(context, layoutResourceId, data);
        mActivity = context;
        mLayoutResourceId = layoutResourceId;
        mStatusList = TasksUtils.getTaskStatusListByUser(context, GlobalState.getInstance().getCurrentAccountId(), GlobalState.getInstance().getCurrentUserId());
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;

        // Inflate and look up child views only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(mLayoutResourceId, parent, false);
            holder = new RowHolder();
            holder.formIcon =               convertView.findViewById(R.id.imgLifecycleFormIcon);
            holder.formName =               convertView.findViewById(R.id.txtLifecycleFormRowHeading);
            holder.imgBtnDispatchTaskInfo = convertView.findViewById(R.id.imgBtnDispatchTaskInfo);
            holder.displayMask =            convertView.findViewById(R.id.txtLifecycleFormDisplayMask);
            holder.status =                 convertView.findViewById(R.id.txtLifecycleFormStatus);
            holder.project =                convertView.findViewById(R.id.txtLifecycleFormProject);
            holder.address =                convertView.findViewById(R.id.txtLifecycleFormAddress);
            holder.dueDate =                convertView.findViewById(R.id.txtLifecycleFormDueDate);
            holder.priority =               convertView.findViewById(R.id.txtLifecycleFormPriority);
            holder.imgPriority =            convertView.findViewById(R.id.imgLifecycleFormPriority);
            holder.updatedOn =              convertView.findViewById(R.id.txtLifecycleFormUpdated);
            holder.layoutFormListHeader =   convertView.findViewById(R.id.layoutLifecycleFormHeader);
            holder.layoutStatusRow =        convertView.findViewById(R.id.layoutLifecycleStatus);
            holder.layoutProjectRow =       convertView.findViewById(R.id.layoutLifecycleProject);
            holder.layoutAddressRow =       convertView.findViewById(R.id.layoutLifecycleAddress);
            holder.layoutDueDateRow =       convertView.findViewById(R.id.layoutLifecycleDueDate);
            holder.layoutPriorityRow =      convertView.findViewById(R.id.layoutLifecyclePriority);
            holder.layoutUpdatedOnRow =     convertView.findViewById(R.id.layoutLifecycleUpdated);

            // The listener is attached once per inflated view, so it cannot capture a position; it
            // reads the row index from the button's tag, which is refreshed on every bind.
            holder.imgBtnDispatchTaskInfo.setOnClickListener(view -> {
                // Skips the launch when the activity is finishing or destroyed, so no activity is
                // started from a dead context.
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    Intent taskOverviewIntent = new Intent(mActivity, TaskOverviewActivity.class);
                    taskOverviewIntent.putExtra("dispatchId", mData.get((Integer)view.getTag()).getDispatchId());
                    taskOverviewIntent.putExtra("instanceId", mData.get((Integer)view.getTag()).getInstanceId());
                    // Tells TaskOverviewActivity the ids come from the INSTANCE data source.
                    taskOverviewIntent.putExtra("formDataSource", FormDataSource.INSTANCE);
                    mActivity.startActivity(taskOverviewIntent);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // Must run for recycled rows too, or the info button would open the task of whichever
        // position the view was first bound to.
        holder.imgBtnDispatchTaskInfo.setTag(position);
        FormSimple item = mData.get(position);

        // A null item skips all binding, so a recycled row keeps the contents of its earlier item.
        if (item != null) {
            // Check if an image available
            if (!Utilities.stringIsBlank(item.getFormThumbnail())) {
                // A thumbnail string that yields no bitmap hides the icon, the same as a blank
                // one.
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

            if (Utilities.stringIsBlank(item.getDisplayMask())) {
                holder.displayMask.setVisibility(View.GONE);
            } else {
                holder.displayMask.setVisibility(View.VISIBLE);
                holder.displayMask.setText(item.getDisplayMask());
            }

            if (Utilities.stringIsBlank(item.getDueDate())) {
                holder.layoutDueDateRow.setVisibility(View.GONE);
            } else {
                // The day count comes back as text; a leading '-' paints it red, e.g. -3 shows
                // '<date> : -3 days' in red, otherwise black. Both colours are set explicitly
                // because the TextView may come from a recycled red row.
                String dateDifference = Utilities.getDueDayCount(item.getDueDate());
                holder.layoutDueDateRow.setVisibility(View.VISIBLE);
                holder.dueDate.setText(String.format("%s : %s %s", Utilities.getAccountDateFormatFromDateString(item.getDueDate(), false), dateDifference, mActivity.getString(R.string.days)));

                if (dateDifference.startsWith("-")) {
                    holder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.red));
                } else {
                    holder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.black));
                }
            }

            // Forms with dispatch id 0 get no info button, so its click listener only runs for
            // rows with a nonzero id.
            if (item.getDispatchId() == 0) {
                holder.imgBtnDispatchTaskInfo.setVisibility(View.GONE);
            } else {
                holder.imgBtnDispatchTaskInfo.setImageResource(R.drawable.check_circle_outline);
                holder.imgBtnDispatchTaskInfo.setVisibility(View.VISIBLE);
            }

            // Workflow status
            if (Utilities.stringIsBlank(item.getWorkflowStatus()) || isCompactView) {
                holder.layoutStatusRow.setVisibility(View.GONE);
            } else {
                holder.layoutStatusRow.setVisibility(View.VISIBLE);

                String status = item.getWorkflowStatus();
                SpannableString colorTitle = new SpannableString(status);
                // The colour is a hex string looked up by status name and form id;
                // Color.parseColor throws IllegalArgumentException if that string is not a valid
                // colour.
                colorTitle.setSpan(new ForegroundColorSpan(Color.parseColor(TasksUtils.getTaskStatusHexColorByStatusName(mStatusList, status, item.getFormId()))), 0, status.length(), 0);
                holder.status.setText(colorTitle);
            }

            // Project
            if (Utilities.stringIsBlank(item.getProject()) || isCompactView) {
                holder.layoutProjectRow.setVisibility(View.GONE);
            } else {
                holder.layoutProjectRow.setVisibility(View.VISIBLE);
                holder.project.setText(item.getProject());
            }

            // Address
            Location location = item.getLocation();
            // The address row needs a non-null location with a non-blank address, and compact view
            // off.
            if (location == null || Utilities.stringIsBlank(location.getAddress()) || isCompactView) {
                holder.layoutAddressRow.setVisibility(View.GONE);
            } else {
                holder.layoutAddressRow.setVisibility(View.VISIBLE);
                holder.address.setText(location.getAddress());
            }

            // Priority
            if (Utilities.stringIsBlank(item.getPriority()) || isCompactView) {
                holder.layoutPriorityRow.setVisibility(View.GONE);
            } else {
                holder.layoutPriorityRow.setVisibility(View.VISIBLE);
                // The span covers the whole localized name and uses the priority's own colour
                // resource.
                String priorityName = item.getPriority().priorityNameLocalized();
                SpannableString colorTitle = new SpannableString(priorityName);
                colorTitle.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(item.getPriority().priorityColor())), 0, priorityName.length(), 0);
                holder.priority.setText(colorTitle);
            }

            // Updated on
            if (Utilities.stringIsBlank(item.getUpdatedAt()) || isCompactView) {
                holder.layoutUpdatedOnRow.setVisibility(View.GONE);
            } else {
                holder.layoutUpdatedOnRow.setVisibility(View.VISIBLE);
                // Yields '<date> (v:<version>) ' followed by ' - <preview text>' for previews,
                // e.g. version 3 as a preview reads '<date> (v:3)  - <preview text>' with two
                // spaces.
                holder.updatedOn.setText(String.format("%s (v:%s) %s", Utilities.getAccountDateFormatFromDateString(item.getUpdatedAt(), true), item.getVersion(), item.isPreview() ? String.format(" - %s", mActivity.getString(R.string.preview)) : ""));
            }
        }

        return convertView;
    }

    @Override
    public boolean isCompactView() {
        return isCompactView;
    }

    @Override
    public void setCompactView(boolean isCompactView) {
        // Only stores the flag; rows change the next time the list calls getView.
        this.isCompactView = isCompactView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated view instead of on every
     * bind.
     */
    private static class RowHolder {
        ImageView formIcon;
        TextView formName, displayMask, status,  project, address, dueDate, priority, updatedOn;
        ImageView imgBtnDispatchTaskInfo, imgPriority;
        ConstraintLayout layoutFormListHeader;
        LinearLayout layoutStatusRow, layoutProjectRow, layoutAddressRow, layoutDueDateRow, layoutPriorityRow, layoutUpdatedOnRow;
    }

    /**
     * Builds a new list with one MapDetail per form that has a location, carrying only that
     * location, in list order. For example, five forms of which two have locations give two
     * entries. The result is empty when the data is null, empty or has no located forms.
     */
    @Override
    public List<MapDetail> getMapDetailList() {
        List<MapDetail> mapDetails = new ArrayList<>();

        if (mData != null && !mData.isEmpty()) {
            for(FormSimple item : mData) {
                if (item.getLocation() != null) {
                    MapDetail mapDetail = new MapDetail();
                    mapDetail.setLocation(item.getLocation());
                    mapDetails.add(mapDetail);
                }
            }
        }

        return mapDetails;
    }
}
