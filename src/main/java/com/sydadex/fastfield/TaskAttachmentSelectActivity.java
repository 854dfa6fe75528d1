/*
 * Lets the user pick which form-field photo attachments go onto a task and hands the picks back to
 * the calling activity. onCreate takes the candidate TaskAttachment list from saved state or, on a
 * first launch, from the launching intent, where it also reads the task, filters the list to the
 * task's trigger subform instance and pre-marks attachments already on the task. AttachmentAdapter
 * draws one row per list entry with a switch and up to eight photo thumbnails, and each switch
 * writes straight into the shared TaskAttachment objects. The Done button gathers the entries
 * flagged attached and returns them under "taskPhotoSelectResult" with RESULT_OK.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskAttachment;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TaskAttachmentSelectActivity extends AppCompatActivity {
    private final static String TAG = "TaskAttachmentSelectAct";

    /**
     * Set only from the intent on a first launch; it is not written to saved state, so after
     * recreation from a bundle it stays null and is not read, because filtering and pre-marking
     * are skipped then.
     */
    private Task mCurrentTask;
    /**
     * The candidate list whose isAttached flags are the selection state; the adapter holds this
     * same list object, so switch toggles are seen by the Done handler and are saved for
     * recreation.
     */
    private ArrayList<TaskAttachment> mAttachmentList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_attachment_select);

        RecyclerView recView = findViewById(R.id.recyclerViewTaskAttachmentList);

        MaterialButton btnSelectDone = findViewById(R.id.btnTaskAttachmentDone);
        btnSelectDone.setOnClickListener(this::onTaskAttachDoneClick);

        // setup the action bar
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
            appBar.setTitle(R.string.attach_photos_to_task);
        }

        // recover form in the event of process death, if we need to
        GlobalState globalState = GlobalState.getInstance();
        // With no current form (for example after the process was recreated), the helper gets the
        // saved bundle; if it has finished the activity, setup stops before any list is built.
        if (globalState.currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                // if bail is true
                return;
            }
        }

        // enable fixed size mode for increased performance (since we know all of our items have the
        // same size)
        recView.setHasFixedSize(true);

        // we want a simple list layout
        recView.setLayoutManager(new LinearLayoutManager(this));

        // restore our member variable from the last saved instance state, if it's there
        if (savedInstanceState != null) {
            // Restoring here keeps the user's switch toggles, and because the list is then
            // non-null the intent branch below is skipped, so filtering and pre-marking are not
            // applied again over the restored choices.
            mAttachmentList = savedInstanceState.getParcelableArrayList("taskPhotoSelectAvailable");
        }

        // get the intent following navigation from the previous activity
        Intent selfIntent = getIntent();
        if ((selfIntent != null) && (mAttachmentList == null)) {
            mAttachmentList = selfIntent.getParcelableArrayListExtra("taskPhotoSelectAvailable");

            mCurrentTask = selfIntent.getParcelableExtra("taskObjectKey");

            // Filtering runs first so pre-marking only visits entries that remain in the list.
            filterAttachmentList();
            initializeAttachmentList();
        }

        // A null or empty list gets no adapter; the no-files label is shown instead.
        if ((mAttachmentList != null) && (!mAttachmentList.isEmpty())) {
            RecyclerView.Adapter mAdapter = new AttachmentAdapter(mAttachmentList, this);
            recView.setAdapter(mAdapter);

        }
        else {
            // show a label that indicates there are no attachments available to be selected
            TextView txtNoFiles = findViewById(R.id.txtTaskAttachmentNoFiles);
            txtNoFiles.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Peform the filtering of the task attachment list prior to display in the view.
     */
    private void filterAttachmentList() {
        // With a trigger guid of, say, "A", only entries whose guid equals "A" ignoring case stay,
        // and top-level entries (null guid) and other instances go; without one, only top-level
        // entries stay. Null entries are kept by both predicates.
        if (!Utilities.stringIsBlank(mCurrentTask.getTriggerSubFormInstanceGuid())) {
            // If the task has a trigger subform instance, we need to not display any of the
            // top-level form field attachments, and also display only those specifically
            // from that subform instance
            mAttachmentList.removeIf(opt -> {
                // The predicate returns true for entries to remove.
                return (opt != null) &&
                        ((opt.getSubFormInstanceGuid() == null) || (!opt.getSubFormInstanceGuid().equalsIgnoreCase(mCurrentTask.getTriggerSubFormInstanceGuid())));
            });
        }
        else {
            // If it lacks the trigger subform instance, we need to display only those other
            // attachments not from any subform instance
            mAttachmentList.removeIf(opt -> (opt != null) && (opt.getSubFormInstanceGuid() != null));
        }
    }


    /**
     * Setup the initial state of the attachment list to mirror which attachments are already present
     * on the task being edited.
     */
    private void initializeAttachmentList() {
        // An entry is marked when its field key appears in the task's attached fields and it is
        // either top-level or from the trigger instance. Example: attached fields ["photo1"],
        // entry key "photo1" with null guid, so it is marked. A subform entry on a task with no
        // trigger guid is never marked, since equalsIgnoreCase(null) is false.
        List<String> attachedFormFields = mCurrentTask.getAttachedFormFields();
        if ((attachedFormFields != null) && (mAttachmentList != null)) {
            for (TaskAttachment ta : mAttachmentList) {
                for (String s : attachedFormFields) {
                    if (ta.getFieldKey().equals(s)) {
                        if (ta.getSubFormInstanceGuid() == null || ta.getSubFormInstanceGuid().equalsIgnoreCase(mCurrentTask.getTriggerSubFormInstanceGuid())) {
                        // mark the attachment as needing to be on the task
                          ta.setAttached(true);
                          // Once marked, the rest of the field keys are not checked for this
                          // entry, so duplicate keys have no further effect.
                          break;
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            // The submission id is stored next to the list in the same bundle that onCreate later
            // passes to handleActivityNullFormState.
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        outState.putParcelableArrayList("taskPhotoSelectAvailable", mAttachmentList);
        super.onSaveInstanceState(outState);
    }


    /**
     * Reuses the launching intent, so its original extras travel back with the result. Example:
     * three entries with two switched on return a list of two.
     */
    private void onTaskAttachDoneClick(View view) {
        // grab the list of Attachment items in the adapter, filter for those items
        // that have been selected, and return those items to the prior activity
        List<TaskAttachment> selectedItems = mAttachmentList.stream()
                .filter(TaskAttachment::isAttached).collect(Collectors.toList());

        Intent intent = getIntent();
        intent.putParcelableArrayListExtra("taskPhotoSelectResult", (ArrayList)selectedItems);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int itemId = item.getItemId();
        // Up finishes without setResult, so the caller receives RESULT_CANCELED; true is returned
        // for every item, including ones other than Up.
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }



    /**
     * An adapter implementation that will package the list of attachment items for viewing in the
     * recycler view.  This implementation will use a special grouping that displays exactly one
     * adapter item for each form field, regardless of how many photos can be attached to it.
     */
    private static class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>
    {
        // create a wrapper view holder object to encapsulate the row layout
        public static class AttachmentViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Eight thumbnail slots; only imgPhoto1 has its visibility left alone on bind, slots 2
             * to 8 are hidden unless filled.
             */
            TextView             txtFieldName;
            SwitchMaterial       switchAttached;
            Chip                 chipPhotoCount;
            ImageView            imgPhoto1;
            ImageView            imgPhoto2;
            ImageView            imgPhoto3;
            ImageView            imgPhoto4;
            ImageView            imgPhoto5;
            ImageView            imgPhoto6;
            ImageView            imgPhoto7;
            ImageView            imgPhoto8;

            public AttachmentViewHolder(View itemView)
            {
                super(itemView);
                txtFieldName = itemView.findViewById(R.id.txtTaskAttachmentFieldName);
                switchAttached = itemView.findViewById(R.id.switchTaskAttachment);
                chipPhotoCount = itemView.findViewById(R.id.chipTaskPhotoCount);
                imgPhoto1 = itemView.findViewById(R.id.imgTaskAttach1);
                imgPhoto2 = itemView.findViewById(R.id.imgTaskAttach2);
                imgPhoto3 = itemView.findViewById(R.id.imgTaskAttach3);
                imgPhoto4 = itemView.findViewById(R.id.imgTaskAttach4);
                imgPhoto5 = itemView.findViewById(R.id.imgTaskAttach5);
                imgPhoto6 = itemView.findViewById(R.id.imgTaskAttach6);
                imgPhoto7 = itemView.findViewById(R.id.imgTaskAttach7);
                imgPhoto8 = itemView.findViewById(R.id.imgTaskAttach8);
            }
        }


        /**
         * The same list object the activity holds, so entries changed here are the ones the Done
         * handler filters.
         */
        List<TaskAttachment>                mTaskAttachmentList;
        /**
         * Holds the activity weakly so the adapter does not keep it from being collected.
         */
        WeakReference<TaskAttachmentSelectActivity>  activity;


        public AttachmentAdapter(List<TaskAttachment> pList, TaskAttachmentSelectActivity pActivity)
        {
            mTaskAttachmentList = pList;
            activity = new WeakReference<>(pActivity);
        }


        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_task_attachment_selector, parent, false);
            return new AttachmentViewHolder(v);
        }


        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position)
        {
            // The current form is read at bind time and passed to the photo loader along with each
            // path.
            final Form form = GlobalState.getInstance().currentForm;

            TaskAttachment taskAttachment = mTaskAttachmentList.get(position);
            holder.txtFieldName.setText(taskAttachment.getFieldName());
            // The switch is set from the entry's flag on every bind so a recycled row does not
            // keep the previous row's state.
            holder.switchAttached.setChecked(mTaskAttachmentList.get(position).isAttached());

            int photoCount = taskAttachment.getPhotoCount();
            // A single photo is drawn at 150dp and multiple photos at 100dp each, converted to
            // pixels here.
            int largeSize = (int)ImageUtils.convertDpToPixel(150F);
            int smallSize = (int)ImageUtils.convertDpToPixel(100F);

            // set the click behaviour of the switch in the cell
            holder.switchAttached.setOnClickListener((v) ->
            {
                SwitchCompat t = (SwitchCompat)v;
                taskAttachment.setAttached(t.isChecked());
            });


            // Recycled rows may still carry another row's chip and images, so everything is
            // cleared and slots 2 to 8 hidden before filling; a photo count of 0 leaves the row
            // with no images.
            holder.chipPhotoCount.setVisibility(View.GONE);
            holder.imgPhoto1.setImageDrawable(null);
            for (ImageView img : new ImageView[]{holder.imgPhoto2, holder.imgPhoto3, holder.imgPhoto4,
                    holder.imgPhoto5, holder.imgPhoto6, holder.imgPhoto7, holder.imgPhoto8}) {
                img.setImageDrawable(null);
                img.setVisibility(View.GONE);
            }

            // Exactly one photo fills the first slot at the large size with no count chip.
            if (photoCount == 1) {
                holder.imgPhoto1.setMaxHeight(largeSize);
                holder.imgPhoto1.setMaxWidth(largeSize);
                holder.imgPhoto1.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(0), largeSize, largeSize));
            }
            else if (photoCount > 1) {
                // With several photos the chip shows the count. Example: a count of 3 shows chip
                // "3", fills slots 1 to 3 at 100dp and leaves 4 to 8 hidden.
                holder.chipPhotoCount.setVisibility(View.VISIBLE);
                holder.chipPhotoCount.setText(String.valueOf(photoCount));

                holder.imgPhoto1.setMaxHeight(smallSize);
                holder.imgPhoto1.setMaxWidth(smallSize);
                holder.imgPhoto1.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(0), smallSize, smallSize));

                holder.imgPhoto2.setMaxHeight(smallSize);
                holder.imgPhoto2.setMaxWidth(smallSize);
                holder.imgPhoto2.setVisibility(View.VISIBLE);
                holder.imgPhoto2.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(1), smallSize, smallSize));

                if (photoCount > 2) {
                    holder.imgPhoto3.setMaxHeight(smallSize);
                    holder.imgPhoto3.setMaxWidth(smallSize);
                    holder.imgPhoto3.setVisibility(View.VISIBLE);
                    holder.imgPhoto3.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(2), smallSize, smallSize));
                }

                if (photoCount > 3) {
                    holder.imgPhoto4.setMaxHeight(smallSize);
                    holder.imgPhoto4.setMaxWidth(smallSize);
                    holder.imgPhoto4.setVisibility(View.VISIBLE);
                    holder.imgPhoto4.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(3), smallSize, smallSize));
                }

                if (photoCount > 4) {
                    holder.imgPhoto5.setMaxHeight(smallSize);
                    holder.imgPhoto5.setMaxWidth(smallSize);
                    holder.imgPhoto5.setVisibility(View.VISIBLE);
                    holder.imgPhoto5.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(4), smallSize, smallSize));
                }

                if (photoCount > 5) {
                    holder.imgPhoto6.setMaxHeight(smallSize);
                    holder.imgPhoto6.setMaxWidth(smallSize);
                    holder.imgPhoto6.setVisibility(View.VISIBLE);
                    holder.imgPhoto6.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(5), smallSize, smallSize));
                }

                if (photoCount > 6) {
                    holder.imgPhoto7.setMaxHeight(smallSize);
                    holder.imgPhoto7.setMaxWidth(smallSize);
                    holder.imgPhoto7.setVisibility(View.VISIBLE);
                    holder.imgPhoto7.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(6), smallSize, smallSize));
                }

                // The eighth slot is the last; a count above 8 still shows the full number in the
                // chip but only eight thumbnails.
                if (photoCount > 7) {
                    holder.imgPhoto8.setMaxHeight(smallSize);
                    holder.imgPhoto8.setMaxWidth(smallSize);
                    holder.imgPhoto8.setVisibility(View.VISIBLE);
                    holder.imgPhoto8.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(form, taskAttachment.getPhotoPaths().get(7), smallSize, smallSize));
                }
            }
        }


        @Override
        public int getItemCount()
        {
            // One row per list entry, whatever the number of photos each has.
            return mTaskAttachmentList.size();
        }
    }
}
