/*
 * Lets the user record a video with a camera app or pick one through the document picker for a
 * single form field. It stores the file in the current form's media directory together with two
 * JPEG thumbnails. onCreate resolves the field from the shared form by key, then either shows the
 * existing thumbnail or opens the source picker. The chosen source starts another activity, and
 * onActivityResult hands that result to a background task. The task locates or copies the file,
 * writes the thumbnails, puts the new file name into this activity's own intent as
 * fieldValueString and returns that intent as an OK result. mCaptureFileName is shared by the
 * camera launch, saved instance state and the task.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoCaptureViewActivity extends AppCompatActivity {
    private static final String TAG = "VideoCaptureViewActivit";

    /**
     * Limit applied only to videos picked from the library: 150 * 1048576 = 157,286,400 bytes. The
     * MB value is also inserted into the failure message.
     */
    private static final long MAX_FILE_PICKER_SIZE_MB = 150;
    private static final long MAX_FILE_PICKER_SIZE_BYTES = MAX_FILE_PICKER_SIZE_MB * (long)1048576;

    /**
     * The task branches only on PICK_FROM_CAMERA and treats any other request code as a library
     * pick.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    private String mFieldKey;
    private Field mField;

    /**
     * Dialog labels built only when both sources are enabled. Index 0 is the camera and index 1
     * the library, matching the order checked in the click handler.
     */
    List<String> pickerItems = null;

    /**
     * Set before the camera launches and by the task for library picks. It is saved under
     * CAPTURE_FILENAME_KEY so that a recreated activity can still find the recorded file when the
     * result arrives.
     */
    private String mCaptureFileName = null;
    private final String CAPTURE_FILENAME_KEY = "captureFileNameKey";

    private ImageButton mImageCaptured;
    private TextView mTextCaptured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture_view);

        // currentForm lost
        if (GlobalState.getInstance().currentForm == null) {
            // That call can end the activity; the isFinishing check stops setup from going on
            // against a missing form.
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) return;
        }

        // Access passed data
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            // A parent key means the field sits inside a sub-form, so it is looked up through that
            // parent.
            String parentFieldKey = extras.getString("parentFieldKey");
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }
        
        // Restore capture file name
        if (savedInstanceState != null) {
            mCaptureFileName = savedInstanceState.getString(CAPTURE_FILENAME_KEY);
        }

        initUIElemente();

        // Ensure progress dialog hidden before proceeding
        SharedProgressDialog.getInstance().hideProgress();

        // Reached when the extras are absent or the key matches no field. The special result code
        // reports the invalid shared state to the caller.
        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
        } else {
            // Display image or prompt source
            if (mField.getValue() != null) {
                mImageCaptured.setVisibility(View.VISIBLE);
                mTextCaptured.setVisibility(View.VISIBLE);
                // The stored value is the video file name, and its thumbnail is read from that
                // name with .jpg appended.
                Bitmap bitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s.jpg", mField.getValue().toString()));
                mImageCaptured.setImageBitmap(bitmap);
            } else {
                mImageCaptured.setVisibility(View.GONE);
                mTextCaptured.setVisibility(View.GONE);
                // Prompts only on a first launch. On recreation savedInstanceState is non-null, so
                // the picker does not reopen while a camera or picker result may still be on its
                // way.
                if (mField.getEnabled() && savedInstanceState == null) {
                    showPickerOptions();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState gs = GlobalState.getInstance();

        // Persist form and state
        if (gs.currentForm != null) {
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }

        // Persist activity state data so it can be restored onCreate
        outState.putString(CAPTURE_FILENAME_KEY, mCaptureFileName);
        super.onSaveInstanceState(outState);
    }

    private void pickFromCamera() {
        // A fresh unique name is chosen on each launch, for example <id>.mp4. The result task
        // rebuilds the file path from this name.
        mCaptureFileName = String.format("%s.mp4",
                Utilities.createUniqueIdentifier());
        Intent intentCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // By the MediaStore contract the duration limit is in seconds, here taken from the field's
        // max length. Quality 0 asks for low quality, and the size limit is 500 * 1024 * 1024 =
        // 524,288,000 bytes.
        intentCamera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mField.getMaxLength());
        intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intentCamera.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 500L * 1024 * 1024); // 500 MB

        File f = new File(GlobalState.getInstance().currentForm.mediaDirectory(), mCaptureFileName);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Pass permissions through to the Camera activity
            uri = FileProvider.getUriForFile(this, String.format("%s.provider", getApplicationContext().getPackageName()), f);
        } else {
            uri = Uri.fromFile(f);
        }
        Utilities.setUriForPackages(getApplicationContext(), intentCamera, uri);
        // EXTRA_OUTPUT makes the camera app write straight into the form's media directory under
        // mCaptureFileName.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intentCamera, PICK_FROM_CAMERA);
    }

    private void pickFromLibrary() {
        // Using KitKat and above
        Intent openDocIntent = new Intent();
        // The picker is limited to openable documents of any video type. The returned content URI
        // is read later in the task.
        openDocIntent.setDataAndType(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        openDocIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        openDocIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Without a handler, startActivityForResult would throw ActivityNotFoundException. Instead
        // a non-cancellable dialog is shown, and its OK button closes the activity.
        boolean activityHandlerFound = openDocIntent.resolveActivity(getPackageManager()) != null;
        if (activityHandlerFound) {
            startActivityForResult(openDocIntent, PICK_FROM_FILE_KITKAT);
        } else {
            String message = "No activity (image/video chooser/gallery) found for intent PICK_FROM_FILE_KITKAT. Unable to select video file.";
            Utilities.logInfo(TAG, message);
            new android.app.AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.no_image_picker_found)
                    .setMessage(R.string.no_image_picker_found_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .create()
                    .show();
        }
    }

    private void playVideo() {
        Bundle bundle = new android.os.Bundle();
        // The video sits directly in the media directory under the field value; a value of abc.mp4
        // gives <mediaDirectory>/abc.mp4.
        String videoPath = String.format("%s/%s", GlobalState.getInstance().currentForm.mediaDirectory(), mField.getValue().toString());
        bundle.putString("videoPath", videoPath);
        Intent intent = new Intent(VideoCaptureViewActivity.this, VideoViewerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Invalid result return
        if (resultCode != RESULT_OK) {
            Utilities.logInfo(TAG, "Invalid result from capture");
            return;
        }

        // Work runs off the main thread because copying a large file and decoding a frame can take
        // a long time. The task writes its outcome back into this activity.
        PerformVideoResultTask performVideoResultTask = new PerformVideoResultTask(this, mField);
        performVideoResultTask.execute(requestCode, resultCode, data);
    }

    // Async task to process passed back video
    private static class PerformVideoResultTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Weak references let the activity be collected while the task runs, so get() can return
         * null. onPostExecute and onCancelled check for that.
         */
        private final WeakReference<VideoCaptureViewActivity> videoCaptureViewActivity;
        private final WeakReference<Field> field;

        /**
         * The same singleton dialog is also hidden in onCreate and onStop.
         */
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

        PerformVideoResultTask(VideoCaptureViewActivity videoCaptureViewActivity, Field field) {
            this.videoCaptureViewActivity = new WeakReference<>(videoCaptureViewActivity);
            this.field = new WeakReference<>(field);
        }
        @Override
        protected void onCancelled() {
            if (videoCaptureViewActivity.get() != null && !videoCaptureViewActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }
        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(videoCaptureViewActivity.get(), videoCaptureViewActivity.get().getString(R.string.processing_video));
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Parameters arrive in the order passed by onActivityResult: request code, result
            // code, intent.
            int requestCode = (int)params[0];
            Intent data = (Intent)params[2];

            if (requestCode == PICK_FROM_CAMERA) {
                String videoFilePath = null;

                // Capture file
                String imageFileName = videoCaptureViewActivity.get().mCaptureFileName;
                File imageFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), imageFileName);
                // If the camera app wrote no file, videoFilePath stays null and the method falls
                // through to return false.
                if (imageFile.exists()) {
                    videoFilePath = imageFile.toString();
                    try {
                        String message = String.format("doInBackground: Pick From Camera; Video File Name: %s; bytesSize: %s", imageFile.getName(), imageFile.length());
                        Utilities.logInfo(TAG, message);
                    } catch (Exception ex) {
                        String message = String.format("doInBackground: Pick From Camera; Log Name/Size error: %s", ex.getMessage());
                        Utilities.logError(TAG, message);
                    }
                }
                if (videoFilePath != null) {
                    // Create the video thumbnail
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    if (thumbnail == null) {
                        return false;
                    }

                    // Both JPEGs come from the same frame: one with 600 and quality 80 under the
                    // video's name, and one with 300 and quality 100 under the name prefixed with
                    // thumb_.
                    ImageUtils.saveImageJPEG(thumbnail, 600, imageFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                    ImageUtils.saveImageJPEG(thumbnail, 300, String.format("thumb_%s", imageFileName), GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                    // Have set mCaptureFileName
                    videoCaptureViewActivity.get().getIntent().putExtra("fieldValueString", videoCaptureViewActivity.get().mCaptureFileName);
                    // Returning true makes onPostExecute pass back this activity's intent, now
                    // carrying fieldValueString.
                    return true;
                }
            } else {
                // A library pick delivers its content URI in the result intent.
                Uri uri = data.getData();

                // Resolve the display name of the picked document
                String fileName = null;
                if (uri != null) {
                    // The display name comes from the first row of the provider query. If the
                    // cursor is null or the query throws, fileName stays null and the pick is
                    // rejected below.
                    try (Cursor cursor = videoCaptureViewActivity.get().getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            fileName = cursor.getString(nameIndex);
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        String message = String.format("PerformVideoResultTask, exception: %s", e.getMessage());
                        Utilities.logError(TAG, message);
                    }
                }
                if (uri != null && fileName != null) {
                    // Copy file into media directory
                    String videoFileName = String.format("%s%s", Utilities.createUniqueIdentifier(), new File(fileName).getName());
                    videoCaptureViewActivity.get().mCaptureFileName = videoFileName;

                    String outFilePath = String.format("%s/%s", GlobalState.getInstance().currentForm.mediaDirectory(), videoFileName);
                    File outFile = new File(outFilePath);
                    if (outFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        outFile.delete();
                    }
                    // Any IOException while opening or copying ends the task with false.
                    try (InputStream inputStream = videoCaptureViewActivity.get().getContentResolver().openInputStream(uri)) {
                        Utilities.copyFile(inputStream, outFile);
                        if (outFile.exists()) {
                            try {
                                String message = String.format("doInBackground: Pick From Library; Video File Name: %s; bytesSize: %s", outFile.getName(), outFile.length());
                                Utilities.logInfo(TAG, message);
                            } catch (Exception ex) {
                                String message = String.format("doInBackground: Pick From Library Log Name/Size error: %s", ex.getMessage());
                                Utilities.logError(TAG, message);
                            }
                        }

                    } catch (IOException ioException) {
                        Utilities.logException(ioException);
                        return false;
                    }
                    // Check exists and size
                    if (outFile.exists()) {
                        // Size is checked after the copy, so an oversized video is written in full
                        // and then deleted. A 200 MB file is 209,715,200 bytes, which exceeds
                        // 157,286,400 and fails.
                        if (outFile.length() > MAX_FILE_PICKER_SIZE_BYTES) {
                            String message = String.format("doInBackground: VideoFileTooLarge; Name: %s; SizeBytes: %s", outFile.getName(), outFile.length());
                            Utilities.logInfo(TAG, message);
                            //noinspection ResultOfMethodCallIgnored
                            outFile.delete();
                            return false;
                        }

                        // Save ThumbNail
                        Bitmap thumbnail = null;
                        try {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(outFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        } catch (Exception e) {
                            String message = String.format("doInBackground: createVideoThumbnail error: %s", e.getMessage());
                            Utilities.logError(TAG, message);
                        }

                        if (thumbnail == null) {
                            // Can handle, use substitute video image
                            thumbnail = BitmapFactory.decodeResource(videoCaptureViewActivity.get().getResources(), R.drawable.ic_video_image_grey600_48dp);
                        }

                        // Writes the same pair of JPEGs as the camera path, named after the copied
                        // file.
                        ImageUtils.saveImageJPEG(thumbnail, 600, videoFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                        ImageUtils.saveImageJPEG(thumbnail, 300, String.format("thumb_%s", videoFileName), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                    }
                } else {
                    // Nothing to process
                    return false;
                }

                // Have set mCaptureFileName
                videoCaptureViewActivity.get().getIntent().putExtra("fieldValueString", videoCaptureViewActivity.get().mCaptureFileName);
                return true;
            }
            // Reached only by a camera capture whose output file does not exist.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Processing post Async no longer makes sense
            if (videoCaptureViewActivity.get() == null || videoCaptureViewActivity.get().isFinishing()) {
                return;
            }

            // Hidden only after the activity check above, so no dialog is touched on an activity
            // that is finishing.
            progressDialog.hideProgress();

            if (result) {
                // The result data is the activity's own intent, which doInBackground extended with
                // fieldValueString.
                videoCaptureViewActivity.get().setResult(RESULT_OK, videoCaptureViewActivity.get().getIntent());
                videoCaptureViewActivity.get().finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(videoCaptureViewActivity.get());
                builder.setTitle(R.string.invalid_video_file);
                // Every failure cause shows this one message, which includes the MB limit. OK
                // closes the activity.
                builder.setMessage(videoCaptureViewActivity.get().getString(R.string.error_capturing_video_file, MAX_FILE_PICKER_SIZE_MB));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> videoCaptureViewActivity.get().finish());
                builder.show();
            }
        }
    }

    private void initUIElemente(){
        // Initialise the action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.video_capture);
        }

        mImageCaptured = findViewById(R.id.imgVideoCaptured);
        // Tapping the thumbnail plays the stored video through playVideo.
        mImageCaptured.setOnClickListener(view -> {
            playVideo();
        });
        mTextCaptured = findViewById(R.id.txt_video_captured);
    }

    private void deletePhoto()
    {
        Utilities.logInfo(TAG, "deletePhoto");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.video_delete);
        builder.setMessage(R.string.video_delete_confirm);
        builder.setNegativeButton(R.string.cancel_uc, null);
        // Delete returns OK with only fieldKey and no fieldValueString. No file is removed here.
        builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("fieldKey", mFieldKey);
            resultIntent.removeExtra("fieldValueString");

            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        });
        builder.show();
    }

    private void showPickerOptions()
    {
        // The dialog appears only when both sources are enabled. Otherwise the single enabled
        // source opens directly, so camera off and library on goes to pickFromLibrary. With both
        // off, the camera is used.
        if (!mField.getCameraEnabled() || !mField.getPhotoLibraryEnabled()) {
            if (mField.getCameraEnabled()) {
                pickFromCamera();
            } else if (mField.getPhotoLibraryEnabled()) {
                pickFromLibrary();
            } else {
                pickFromCamera();
            }
            return;
        }

        pickerItems = new ArrayList<>();
        pickerItems.add(getString(R.string.camera_uc));
        pickerItems.add(getString(R.string.video_library_uc));

        final CharSequence[] items = pickerItems.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.video_select_a_source);
        builder.setItems(items, (dialog, item) -> {
            if (item == 0) {
                // Camera
                pickFromCamera();
            } else if (item == 1) {
                // Library
                pickFromLibrary();
            }
        });
        // The positive button acts as cancel and returns RESULT_CANCELED with the incoming intent.
        builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes the screen without setting a result.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.item_video_capture_camera) {
            pickFromCamera();
        } else if (itemId == R.id.item_video_capture_library) {
            pickFromLibrary();
        } else if (itemId == R.id.item_video_capture_delete) {
            deletePhoto();
        }
        // Camera, library and delete also reach super after starting their action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_capture_view, menu);

        // Pick from Camera
        if (!mField.getEnabled() || mField == null || !mField.getCameraEnabled()) {
            MenuItem item = menu.findItem(R.id.item_video_capture_camera);
            item.setVisible(false);
            item.setEnabled(false);
        }
        // Pick from Library
        if (!mField.getEnabled() || mField == null || !mField.getPhotoLibraryEnabled()) {
            MenuItem item = menu.findItem(R.id.item_video_capture_library);
            item.setVisible(false);
            item.setEnabled(false);
        }
        // A disabled field offers no delete entry.
        if (!mField.getEnabled()) {
            MenuItem item = menu.findItem(R.id.item_video_capture_delete);
            item.setVisible(false);
            item.setEnabled(false);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the shared dialog so it does not stay up once the activity is no longer visible.
        SharedProgressDialog.getInstance().hideProgress();
    }
}
