/*
 * Shows the history of workflow stages, one row per stage with its name, creation time, user and
 * comment. Rows are inflated from the given layout, and their four text views are cached in a
 * holder stored as the view tag, so recycled rows skip the lookups. getCount, getItem and getView
 * all read mList, which setList can replace; setList does not notify the list view, so callers
 * must call notifyDataSetChanged for it to redraw.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.utility.Utilities;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;

public class WorkflowCommentsAdapter extends ArrayAdapter<Stage> {

    private final int mResourceId;
    private ArrayList<Stage> mList;
    private Context mContext = null;

    public ArrayList<Stage> getList() {
        return mList;
    }

    public void setList(ArrayList<Stage> items) {
        mList = items;
    }

    public WorkflowCommentsAdapter(Context context, int resource, List<Stage> items) {
        super(context, resource, items);
        // The items must be an ArrayList, since they are cast to one.
        mList = (ArrayList<Stage>) items;
        this.mContext = context;
        this.mResourceId = resource;
    }

    @Override
    public int getCount(){
        return mList.size();
    }

    @Override
    public Stage getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is either freshly inflated or the recycled convertView, and both paths leave a
        // holder attached as its tag.
        View view = null;
        StageHolder holder = null;

        //Inflate a new row and keep its views in a holder...
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(mResourceId, parent, false);

            holder = new StageHolder();
            holder.stagetxt = view.findViewById(R.id.stage);
            holder.date = view.findViewById(R.id.commentdate);
            holder.user = view.findViewById(R.id.txt_workflow_comments_name);
            holder.comments = view.findViewById(R.id.stagecomments);

            view.setTag(holder);
        }
        else {
            //If row is recycled, reuse existing view...
            view = convertView;
            holder = (StageHolder)view.getTag();
        }

        // The holder can be null only when a recycled view has no tag, and such a row is returned
        // unchanged.
        if (holder != null) {

            if (mList != null && mList.size() > 0 && position < mList.size()) {

                Stage stage = mList.get(position);
                holder.stagetxt.setText(stage.getName());

                //Format date using system locale in app...
                try {
                    // Expects an ISO-8601 timestamp with an offset. If parsing fails, the error is
                    // logged and the date view is cleared.
                    OffsetDateTime offsetDateTime = OffsetDateTime.parse(stage.getCreationTimeStamp());
                    // The timestamp is shown at its own offset rather than converted to the
                    // device's zone, and the medium style follows the default locale.
                    String dateMedFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).format(offsetDateTime);
                    holder.date.setText(dateMedFormat);
                }
                catch (Exception e) {
                    Utilities.logException(e);
                    holder.date.setText("");
                }

                //Format user name...
                String fullName = Utilities.stringIsBlank(stage.getFullName()) ? "" : String.format("%s ", stage.getFullName());
                // A non-blank full name is followed by a space and then the user name; a blank one
                // leaves only the user name, with no leading space.
                holder.user.setText(String.format("%s%s", fullName, stage.getUserName()));

                holder.comments.setText(stage.getComment());
            }

        }

        return view;
    }

    private static class StageHolder {
        private TextView date;
        private TextView stagetxt;
        private TextView user;
        private TextView comments;
    }

}
