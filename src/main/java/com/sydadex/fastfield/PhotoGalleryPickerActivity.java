/*
 * Lets the user pick images through the system document picker, copies each returned image into
 * the cache directory on a background task, and shows the copies in a grid where taps toggle
 * selection. The OK button returns the current selection. `mPhotos` and `mSelectedPhotos` are
 * shared by the click listener, the grid adapter, the copy task's `onPostExecute` and the saved
 * instance state. On recreation both lists come back from the bundle and the picker is not
 * launched again. With `mMultiple` false, a tap replaces the selection instead of adding to it.
 */
package com.sydadex.fastfield;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.databinding.ActivityPhotoGalleryPickerBinding;
import com.sydadex.fastfield.databinding.GalleryItemBinding;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick images from the device through the system document picker, shows them in a
 * grid and returns the selected ones. The picked images are copied to the app's cache directory,
 * and their full paths go back under "photos" (PhotoMultiCaptureActivity then saves them in the
 * form's media directory under new names).
 */
public class PhotoGalleryPickerActivity extends AppCompatActivity {
    private static final String TAG = "PhotoGalleryPickerAct";
    /**
     * Request code for the document picker; `onActivityResult` ignores results carrying any other
     * code.
     */
    private static final int PICK_FROM_FILE_KITKAT = 3;
    /**
     * Bundle keys under which both path lists survive recreation.
     */
    private static final String PHOTOS_KEY = "galleryPhotos";
    private static final String SELECTED_KEY = "gallerySelectedPhotos";

    /**
     * Read from the "multiple" extra, default false. It decides both whether the picker may return
     * several images and whether a tap keeps earlier selections.
     */
    private boolean mMultiple;
    /**
     * Paths of the copied images in grid order; adapter positions index straight into this list.
     */
    private ArrayList<String> mPhotos = new ArrayList<>();
    /**
     * Paths chosen from `mPhotos`, matched by string equality, in the order they were chosen.
     */
    private ArrayList<String> mSelectedPhotos = new ArrayList<>();
    private ActivityPhotoGalleryPickerBinding mBinding;
    private GalleryAdapter mAdapter;
    /**
     * Shared progress dialog instance: the copy task shows it and `onPostExecute` or `onDestroy`
     * hides it.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityPhotoGalleryPickerBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_title_photo_library);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMultiple = extras.getBoolean("multiple", false);
        }

        mAdapter = new GalleryAdapter();
        mBinding.gridGallery.setAdapter(mAdapter);
        // Tapping a selected path removes it; tapping another adds it. Example in single mode:
        // selection [a], tap b gives [b], tap b again gives [].
        mBinding.gridGallery.setOnItemClickListener((parent, view, position, id) -> {
            String photo = mPhotos.get(position);
            if (mSelectedPhotos.contains(photo)) {
                mSelectedPhotos.remove(photo);
            } else {
                if (!mMultiple) {
                    mSelectedPhotos.clear();
                }
                mSelectedPhotos.add(photo);
            }
            // Redraws every cell so each cell's selected overlay follows the new selection.
            mAdapter.notifyDataSetChanged();
        });
        mBinding.imgNoMedia.setImageResource(R.drawable.form_photo);
        mBinding.btnGalleryOk.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("photos", new ArrayList<>(mSelectedPhotos));
            setResult(RESULT_OK, intent);
            finish();
        });

        // A recreated activity restores the lists instead of reopening the picker, so a rotation
        // does not start a second pick.
        if (savedInstanceState != null) {
            mPhotos = savedInstanceState.getStringArrayList(PHOTOS_KEY);
            mSelectedPhotos = savedInstanceState.getStringArrayList(SELECTED_KEY);
            showPhotos();
        } else {
            pickFromLibrary();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(PHOTOS_KEY, mPhotos);
        outState.putStringArrayList(SELECTED_KEY, mSelectedPhotos);
        super.onSaveInstanceState(outState);
    }

    private void pickFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // When true, the provider may return several images, which arrive in the result's ClipData
        // instead of its data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMultiple);

        // Without an app that handles `ACTION_OPEN_DOCUMENT` there is nothing to show, so a
        // non-cancelable dialog ends the activity from its OK button.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, PICK_FROM_FILE_KITKAT);
        } else {
            Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_OPEN_DOCUMENT. Unable to select image files.");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.no_image_picker_found)
                    .setMessage(R.string.no_image_picker_found_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FROM_FILE_KITKAT) {
            return;
        }
        // Nothing picked: the caller gets RESULT_CANCELED.
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }

        List<Uri> uris = new ArrayList<>();
        // Several images come as ClipData and a single one usually as `getData()`. ClipData is
        // checked first; if neither is set, the list stays empty and the task copies nothing.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // `toArray()` yields `Object[]`, matching the task's `Object` params; each element is cast
        // back to `Uri` in `doInBackground`.
        new CopyPickedImagesTask(this, progressDialog).execute(uris.toArray());
    }

    private void showPhotos() {
        // The empty-state image shows only while no photo was copied.
        mBinding.imgNoMedia.setVisibility(mPhotos.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Hides the shared dialog so it does not outlive this window, for example when the
        // activity is destroyed mid-copy.
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }

    private class GalleryAdapter extends BaseAdapter {
        /**
         * Thumbnail edge of 100dp converted to pixels; bitmaps are decoded downsampled toward this
         * size.
         */
        private final int mThumbSize = (int) ImageUtils.convertDpToPixel(100f);

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell's views by binding them, inflating only when no cell is
            // offered.
            GalleryItemBinding itemBinding = convertView == null
                    ? GalleryItemBinding.inflate(getLayoutInflater(), parent, false)
                    : GalleryItemBinding.bind(convertView);
            File photo = new File(mPhotos.get(position));
            // The stored path is split into directory and file name, the form the decoder takes.
            itemBinding.imgQueue.setImageBitmap(ImageUtils.decodeSampledBitmapFromPath(photo.getParent(), photo.getName(), mThumbSize, mThumbSize));
            // The overlay marks cells whose path is in `mSelectedPhotos`.
            itemBinding.imgQueueMultiSelected.setVisibility(mSelectedPhotos.contains(photo.getPath()) ? View.VISIBLE : View.GONE);
            return itemBinding.getRoot();
        }
    }

    /**
     * Copies each picked image into the cache directory under a unique name. Every copied image
     * starts selected.
     */
    private static class CopyPickedImagesTask extends AsyncTask<Object, String, ArrayList<String>> {
        /**
         * Weak reference so the running task does not keep a destroyed activity in memory; once it
         * is cleared the copy loop stops.
         */
        private final WeakReference<PhotoGalleryPickerActivity> activity;
        private final SharedProgressDialog progressDialog;

        CopyPickedImagesTask(PhotoGalleryPickerActivity act, SharedProgressDialog progressDialog) {
            activity = new WeakReference<>(act);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            // The dialog needs a live window, so it is skipped when the activity is gone or
            // finishing.
            if (activity.get() != null && !activity.get().isFinishing()) {
                progressDialog.showProgress(activity.get(), activity.get().getString(R.string.photo_processing_images));
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Object... uris) {
            ArrayList<String> paths = new ArrayList<>();
            for (Object uri : uris) {
                PhotoGalleryPickerActivity act = activity.get();
                if (act == null) {
                    // Activity collected: remaining URIs are skipped, and `onPostExecute` discards
                    // what was copied.
                    break;
                }
                // Extension from the MIME type the resolver reports. "image/png" gives "png", so
                // the copy is named "<unique id>.png"; an unknown or null type falls back to
                // "jpg".
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(act.getContentResolver().getType((Uri) uri));
                File file = new File(Utilities.getInternalCacheDirectory(),
                        String.format("%s.%s", Utilities.createUniqueIdentifier(), extension != null ? extension : "jpg"));
                try {
                    InputStream inputStream = act.getContentResolver().openInputStream((Uri) uri);
                    // A null stream adds nothing, so that image simply does not appear in the
                    // grid.
                    if (inputStream != null) {
                        Utilities.copyFile(inputStream, file);
                        paths.add(file.getPath());
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Copying picked image %s: %s", uri, e.getMessage()));
                }
            }
            return paths;
        }

        @Override
        protected void onPostExecute(ArrayList<String> paths) {
            PhotoGalleryPickerActivity act = activity.get();
            // Results reach only a live activity; if it is finishing, `onDestroy` has already
            // hidden the dialog.
            if (act != null && !act.isFinishing()) {
                progressDialog.hideProgress();
                // New paths are appended, so images from this pick join any already in the grid.
                act.mPhotos.addAll(paths);
                act.mSelectedPhotos.addAll(paths);
                act.showPhotos();
            }
        }
    }
}
