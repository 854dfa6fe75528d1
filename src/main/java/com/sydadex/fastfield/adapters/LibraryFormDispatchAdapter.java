/*
 * Binds dispatched form tasks to list rows and also supplies their locations as map entries. The
 * constructor loads the current user's task status list once, and getView uses it to colour each
 * row's workflow status. Rows reuse a view holder, and each row's attachments button opens the
 * task overview activity for whatever position was last stored in the button's tag. A compact-view
 * flag, set through the collapsable interface, hides the description, status, project, address,
 * priority and updated rows; rows only pick up a change to the flag the next time getView binds
 * them.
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
import com.sydadex.fastfield.fieldmodels.FormDispatch;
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

public class LibraryFormDispatchAdapter extends ArrayAdapter<FormDispatch> implements CollapsableAdapter, MapDetailContainer {

    private final int mLayoutResourceId;
    private final Activity mActivity;
    /**
     * This flag is read on every bind, and changing it does not redraw rows by itself.
     */
    private boolean isCompactView;
    /**
     * The account and user ids are read from the global state once, at construction, so this list
     * reflects whoever was current then.
     */
    private final List<TaskStatus> mStatusList;
    private final List<FormDispatch> mData;

    public LibraryFormDispatchAdapter(Activity activity, int layoutResourceId, List<FormDispatch> data) {
        super(activity, layoutResourceId, data);
        mActivity = activity;
        mLayoutResourceId = layoutResourceId;
        mStatusList = TasksUtils.getTaskStatusListByUser(mActivity,
                GlobalState.getInstance().getCurrentAccountId(),
                GlobalState.getInstance().getCurrentUserId());
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The item is fetched before the holder is resolved; it may be null, in which case the
        // holder is still set up but binding is skipped.
        FormDispatch dispatch = mData.get(position);
        RowHolder holder;
        // Inflation and the widget lookups happen only for new rows; recycled rows recover their
        // holder from the tag instead.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new RowHolder();

            // provide reference to the widgets in the template for each item
            holder.formIcon = convertView.findViewById(R.id.imgLifecycleFormIcon);
            holder.formRowHeading = convertView.findViewById(R.id.txtLifecycleFormRowHeading);
            holder.imgBtnDispatchAttachments = convertView.findViewById(R.id.imgBtnDispatchTaskInfo);
            holder.dispatchAttachmentCount = convertView.findViewById(R.id.txtDispatchAttachmentCount);
            holder.displayMask = convertView.findViewById(R.id.txtLifecycleFormDisplayMask);
            holder.dispatchMessage = convertView.findViewById(R.id.txtLifecycleFormDescription);
            holder.status = convertView.findViewById(R.id.txtLifecycleFormStatus);
            holder.project = convertView.findViewById(R.id.txtLifecycleFormProject);
            holder.address = convertView.findViewById(R.id.txtLifecycleFormAddress);
            holder.dueDate = convertView.findViewById(R.id.txtLifecycleFormDueDate);
            holder.priority = convertView.findViewById(R.id.txtLifecycleFormPriority);
            holder.imgPriority = convertView.findViewById(R.id.imgLifecycleFormPriority);
            holder.updatedOn = convertView.findViewById(R.id.txtLifecycleFormUpdated);
            holder.layoutDispatchFormHeader = convertView.findViewById(R.id.layoutLifecycleFormHeader);
            holder.layoutDescriptionRow = convertView.findViewById(R.id.layoutLifecycleDescription);
            holder.layoutStatusRow = convertView.findViewById(R.id.layoutLifecycleStatus);
            holder.layoutProjectRow = convertView.findViewById(R.id.layoutLifecycleProject);
            holder.layoutAddressRow = convertView.findViewById(R.id.layoutLifecycleAddress);
            holder.layoutDueDateRow = convertView.findViewById(R.id.layoutLifecycleDueDate);
            holder.layoutPriorityRow = convertView.findViewById(R.id.layoutLifecyclePriority);
            holder.layoutUpdatedOnRow = convertView.findViewById(R.id.layoutLifecycleUpdated);

            // The listener is attached once per inflated row and reads the position from the
            // button's tag at click time, so a recycled row opens the dispatch it currently shows,
            // not the one it was first built for.
            holder.imgBtnDispatchAttachments.setOnClickListener(view -> {
                // Skips starting an activity when this activity is gone or is closing, for example
                // when a click arrives during teardown.
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                Intent taskOverviewIntent = new Intent(mActivity, TaskOverviewActivity.class);
                // The tag holds the Integer position set during binding; the cast unboxes it to
                // index the data list.
                taskOverviewIntent.putExtra("dispatchId", mData.get((int)view.getTag()).getDispatchId());
                taskOverviewIntent.putExtra("formDataSource", FormDataSource.DISPATCH);
                mActivity.startActivity(taskOverviewIntent);
            });
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // The position is set on every bind, before the null check, so the click handler never
        // uses the position from an earlier bind.
        holder.imgBtnDispatchAttachments.setTag(position);
        if (dispatch != null) {
            // The thumbnail is shown only when a file name is set and its bitmap loads; otherwise
            // it is hidden so the heading takes the space.
            if (!Utilities.stringIsBlank(dispatch.getFormThumbnailFileName())) {
                Bitmap thumbnailBitmap = LibraryUtils.getFormThumbnailImage(dispatch.getFormThumbnailFileName());
                if (thumbnailBitmap != null) {
                    holder.formIcon.setVisibility(View.VISIBLE);
                    holder.formIcon.setImageBitmap(thumbnailBitmap);
                } else {
                    holder.formIcon.setVisibility(View.GONE);
                }
            } else {
                holder.formIcon.setVisibility(View.GONE);
            }
            holder.formRowHeading.setText(dispatch.getDispatchTitle());
            // The display mask line collapses entirely when blank rather than showing an empty
            // line.
            if (Utilities.stringIsBlank(dispatch.getDisplayMask())) {
                holder.displayMask.setVisibility(View.GONE);
            } else {
                holder.displayMask.setVisibility(View.VISIBLE);
                holder.displayMask.setText(dispatch.getDisplayMask());
            }

            if (Utilities.stringIsBlank(dispatch.getDueDate())) {
                holder.layoutDueDateRow.setVisibility(View.GONE);
            } else {
                // The day count comes back as a string, and a leading minus sign marks the task as
                // overdue. With a count of "-2", the text reads "<date> : -2 <days>" in red; with
                // "3", it is black.
                String dueDays = Utilities.getDueDayCount(dispatch.getDueDate());
                holder.layoutDueDateRow.setVisibility(View.VISIBLE);
                String formattedDueAt = Utilities.getAccountDateFormatFromDateString(dispatch.getDueDate(),
                        false);
                holder.dueDate.setText(String.format("%s : %s %s", formattedDueAt, dueDays, mActivity.getString(R.string.days)));
                if (dueDays.startsWith("-")) {
                    holder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.red));
                } else {
                    holder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.black));
                }
            }

            // The attachments button and its count appear only for a non-empty attachment list;
            // the count is the list size, so three attachments show "3".
            if (Utilities.stringOrListIsEmpty(dispatch.getDispatchAttachments())) {
                holder.imgBtnDispatchAttachments.setVisibility(View.GONE);
                holder.dispatchAttachmentCount.setVisibility(View.GONE);
            } else {
                holder.imgBtnDispatchAttachments.setVisibility(View.VISIBLE);
                holder.dispatchAttachmentCount.setVisibility(View.VISIBLE);
                holder.dispatchAttachmentCount.setText(String.format("%s", dispatch.getDispatchAttachments().size()));
            }
            // Each detail row is hidden when its value is blank or the compact flag is on. Every
            // branch sets visibility explicitly, because a recycled row may carry the opposite
            // state from its previous item.
            if (Utilities.stringIsBlank(dispatch.getDispatchMessage()) || isCompactView) {
                holder.layoutDescriptionRow.setVisibility(View.GONE);
            } else {
                holder.layoutDescriptionRow.setVisibility(View.VISIBLE);
                holder.dispatchMessage.setText(dispatch.getDispatchMessage());
            }
            if (Utilities.stringIsBlank(dispatch.getWorkflowStatus()) || isCompactView) {
                holder.layoutStatusRow.setVisibility(View.GONE);
            } else {
                holder.layoutStatusRow.setVisibility(View.VISIBLE);
                String formStatus = dispatch.getWorkflowStatus();
                SpannableString spanStatus = new SpannableString(formStatus);
                // The colour is looked up by status name and form id in the list loaded at
                // construction. Color.parseColor throws IllegalArgumentException if the returned
                // string isn't a colour it recognises.
                String workflowHexColor = TasksUtils.getTaskStatusHexColorByStatusName(mStatusList, formStatus, dispatch.getFormId());
                // The span covers the whole status text, so the entire word takes the status
                // colour.
                spanStatus.setSpan(new ForegroundColorSpan(Color.parseColor(workflowHexColor)), 0, formStatus.length(), 0);
                holder.status.setText(spanStatus);
            }
            if (Utilities.stringIsBlank(dispatch.getProject()) || isCompactView) {
                holder.layoutProjectRow.setVisibility(View.GONE);
            } else {
                holder.layoutProjectRow.setVisibility(View.VISIBLE);
                holder.project.setText(dispatch.getProject());
            }
            Location location = dispatch.getLocation();
            // The address row needs a location object whose address is non-blank; a missing
            // location and an empty address are treated alike.
            if (location == null || Utilities.stringIsBlank(location.getAddress()) || isCompactView) {
                holder.layoutAddressRow.setVisibility(View.GONE);
            } else {
                holder.layoutAddressRow.setVisibility(View.VISIBLE);
                holder.address.setText(location.getAddress());
            }
            if (Utilities.stringIsBlank(dispatch.getPriority()) || isCompactView) {
                holder.layoutPriorityRow.setVisibility(View.GONE);
            } else {
                holder.layoutPriorityRow.setVisibility(View.VISIBLE);
                // The localized priority name is coloured with the priority's colour resource,
                // which is resolved through the activity's resources.
                String formPriority = dispatch.getPriority().priorityNameLocalized();
                SpannableString spanPriority = new SpannableString(formPriority);
                int priorityHexColor = mActivity.getResources()
                        .getColor(dispatch.getPriority().priorityColor());
                spanPriority.setSpan(new ForegroundColorSpan(priorityHexColor), 0, formPriority.length(), 0);
                holder.priority.setText(spanPriority);
            }
            if (Utilities.stringIsBlank(dispatch.getUpdatedAt()) || isCompactView) {
                holder.layoutUpdatedOnRow.setVisibility(View.GONE);
            } else {
                holder.layoutUpdatedOnRow.setVisibility(View.VISIBLE);
                String formattedUpdatedAt = Utilities.getAccountDateFormatFromDateString(dispatch.getUpdatedAt(), true);
                // The formatted update time is followed by the version; for version 4 this reads
                // "<date> (v:4)".
                holder.updatedOn.setText(String.format("%s (v:%s)", formattedUpdatedAt, dispatch.getVersion()));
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
        // This only stores the flag, and visible rows keep their current layout until they are
        // bound again.
        this.isCompactView = isCompactView;
    }

    @Override
    public List<MapDetail> getMapDetailList() {

        List<MapDetail> result = new ArrayList<>();

        if ((mData != null) && !mData.isEmpty()) {
            for (FormDispatch formDispatch : mData) {
                if ((formDispatch.getLocation() == null) &&
                        Utilities.stringIsBlank(formDispatch.getDispatchTitle())) {
                    continue;
                }
                MapDetail mapDetailEntry = new MapDetail();
                mapDetailEntry.setLocation(formDispatch.getLocation());
                mapDetailEntry.setSnippet(formDispatch.getDispatchTitle());
                result.add(mapDetailEntry);
            }
        }

        return result;
    }

    /**
     * Caches a row's widgets, including the layout that wraps each optional detail, so a whole
     * detail line can be hidden with one visibility change.
     */
    private static class RowHolder {
        ImageView formIcon;
        TextView formRowHeading;
        ImageView imgBtnDispatchAttachments;
        TextView dispatchAttachmentCount;
        ConstraintLayout layoutDispatchFormHeader;
        TextView displayMask;
        TextView dispatchMessage;
        TextView status;
        TextView project;
        TextView address;
        TextView dueDate;
        TextView priority;
        ImageView imgPriority;
        TextView updatedOn;
        LinearLayout layoutDescriptionRow;
        LinearLayout layoutStatusRow;
        LinearLayout layoutProjectRow;
        LinearLayout layoutAddressRow;
        LinearLayout layoutDueDateRow;
        LinearLayout layoutPriorityRow;
        LinearLayout layoutUpdatedOnRow;
    }
}
