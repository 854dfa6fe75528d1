package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.databinding.RowDispatchAttachmentListBinding;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.utility.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every attachment of a dispatch as a thumbnail with its comment. Tapping a row shows the
 * image full screen. The files are read from the directory given under "dispatchAttachmentsPath".
 */
public class DispatchAttachmentListActivity extends AppCompatActivity {

    private String mAttachmentsPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_title_attachments);
        }

        ArrayList<DispatchAttachment> attachments = getIntent().getParcelableArrayListExtra("dispatchAttachmentListKey");
        mAttachmentsPath = getIntent().getStringExtra("dispatchAttachmentsPath");

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AttachmentAdapter(attachments));
        setContentView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private final List<DispatchAttachment> mAttachments;
        private final int mThumbSize = (int) ImageUtils.convertDpToPixel(80f);

        class AttachmentViewHolder extends RecyclerView.ViewHolder {
            final RowDispatchAttachmentListBinding binding;

            AttachmentViewHolder(RowDispatchAttachmentListBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        AttachmentAdapter(List<DispatchAttachment> attachments) {
            mAttachments = attachments;
        }

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AttachmentViewHolder(RowDispatchAttachmentListBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
            DispatchAttachment attachment = mAttachments.get(position);
            holder.binding.imgDispatchAttachmentThumbnail.setImageBitmap(
                    ImageUtils.decodeSampledBitmapFromPath(mAttachmentsPath, attachment.getMediaKey(), mThumbSize, mThumbSize));
            holder.binding.txtDispatchAttachmentThumbnailComments.setText(attachment.getStringValue());
            holder.itemView.setOnClickListener(v ->
                    ImageUtils.viewImage(DispatchAttachmentListActivity.this, mAttachmentsPath, attachment.getMediaKey()));
        }

        @Override
        public int getItemCount() {
            return mAttachments.size();
        }
    }
}
