/*
 * Gets one photo for a single photo field and always hands it to `DrawingActivity`. A camera shot
 * is written straight into the form's media directory through a FileProvider URI. Any camera or
 * library result goes to `ImageResultProcessingTask`, whose callback stores the returned file name
 * on the field and in the outgoing intent, then opens the drawing. The drawing's result either
 * finishes with `RESULT_OK`, restarts camera or library for a retake, or cancels. The capture name
 * and the retake name are the state carried across recreation. `GlobalState.currentForm` is needed
 * throughout for the media directory.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.ImageView;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the photo of a single photo field that allows annotation, then opens DrawingActivity on
 * it. A field that already holds a photo goes straight to DrawingActivity, which also offers the
 * retake. Like PhotoCaptureViewOnlyActivity, the incoming extras go back to the caller with
 * "fieldValueString" set to the photo file name.
 */
public class PhotoSingleCaptureActivity extends AppCompatActivity implements ImageResultProcessingListener {

    /**
     * Request codes passed on to `ImageResultProcessingTask` together with the result; any
     * non-drawing code reaches the same processing branch.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    /**
     * Resolved in `onCreate` from "fieldKey", through the sub-form lookup when "parentFieldKey" is
     * given; null ends the activity.
     */
    private Field mField;
    /**
     * Null for a top-level field; forwarded to the drawing and to the processing task so they
     * address the same field.
     */
    private String mSubFromPickerFieldKey;
    /**
     * Unique base name created just before each camera or library launch and handed to the
     * processing task.
     */
    private String mCaptureFileNameNoExt = null;
    /**
     * File name of the photo a retake replaces, taken from the drawing's result; null when no
     * retake is pending.
     */
    private String mRetakeOldFileNameWithExt;

    private ImageView mImageCaptured;
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    private static final String TAG = "PhotoSingleCaptureAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture_view);

        if (GlobalState.getInstance().currentForm == null) {
            // The handler may restore the form from the saved bundle or finish this activity; on
            // finishing nothing else may run.
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        Bundle extras = getIntent().getExtras();
        // Without a form, `mField` stays null and the check below finishes the activity.
        if (extras != null && GlobalState.getInstance().currentForm != null) {
            String fieldKey = extras.getString("fieldKey");
            mSubFromPickerFieldKey = extras.getString("parentFieldKey");
            if (mSubFromPickerFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, fieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
            }
        }

        // The capture name and the retake name survive recreation while the camera or picker runs.
        if (savedInstanceState != null) {
            mCaptureFileNameNoExt = savedInstanceState.getString("photoNoExt");
            mRetakeOldFileNameWithExt = savedInstanceState.getString("retakeOldFileNameWithExt");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.photo_capture);
        }
        mImageCaptured = findViewById(R.id.imgPhotoCaptured);

        // Finishing without `setResult` gives the caller `RESULT_CANCELED` with no data.
        if (mField == null) {
            Utilities.logError(TAG, "mField is null in onCreate. Finishing.");
            finish();
            return;
        }

        // Only a first creation starts a flow; a recreated one waits for the result of the camera,
        // picker or drawing it launched.
        if (savedInstanceState == null) {
            // Index 0 is the field's only photo; a blank name means no photo yet, so a source must
            // be chosen.
            String photo = ImageUtils.getPhotoFieldFileNameWithExt(mField, 0);
            if (Utilities.stringIsBlank(photo)) {
                showPickerOptions();
            } else {
                openDrawing(photo);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            // The submission id goes into the bundle that `handleActivityNullFormState` receives
            // when this activity is recreated without a current form.
            savedInstanceState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        savedInstanceState.putString("photoNoExt", mCaptureFileNameNoExt);
        savedInstanceState.putString("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void showPickerOptions() {
        // Both sources enabled shows a chooser; library only opens the picker; every other case,
        // including neither flag set, opens the camera.
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            List<String> pickerItems = new ArrayList<>();
            pickerItems.add(getString(R.string.camera_uc));
            pickerItems.add(getString(R.string.photo_library_uc));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_a_photo_source);
            builder.setItems(pickerItems.toArray(new CharSequence[0]), (dialog, which) -> {
                // Item 0 is the camera because it was added to the list first.
                if (which == 0) {
                    pickFromCamera();
                } else {
                    pickFromLibrary();
                }
            });
            builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> cancelCapture());
            builder.setCancelable(false);
            // A dialog cannot be shown on a finishing activity.
            if (!isFinishing()) {
                builder.show();
            }
        } else if (mField.getPhotoLibraryEnabled()) {
            pickFromLibrary();
        } else {
            pickFromCamera();
        }
    }

    private void pickFromCamera() {
        // A fresh name on every launch means a retake never writes over the photo it replaces.
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Target file in the form's media directory: the unique id plus the field's extension, for
        // example "<id>.jpg".
        File photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s%s", mCaptureFileNameNoExt, mField.getPhotoFileExt()));
        // The authority "<package name>.provider" must match a FileProvider declared for this app,
        // or `getUriForFile` throws.
        Uri photoUri = FileProvider.getUriForFile(this,
                String.format("%s.provider", getApplicationContext().getPackageName()),
                photoFile);
        Utilities.setUriForPackages(getApplicationContext(), takePictureIntent, photoUri);
        // The camera app writes the full-size image to this URI, so the camera's result data is
        // not needed for the image itself.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // No camera app: a non-cancelable dialog whose OK cancels the capture.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
        } else {
            Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to capture image.");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.photo_capture_not_available)
                    .setMessage(R.string.photo_capture_not_available_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> cancelCapture())
                    .show();
        }
    }

    private void pickFromLibrary() {
        // The library path also reserves a name, which the processing task receives for the file
        // it produces.
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");

        if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(photoPickerIntent, PICK_FROM_FILE_KITKAT);
        } else {
            Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_OPEN_DOCUMENT. Unable to select image file.");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.no_image_picker_found)
                    .setMessage(R.string.no_image_picker_found_msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> cancelCapture())
                    .show();
        }
    }

    private void openDrawing(String photoFileNameWithExt) {
        // Shows the photo in this activity's view while `DrawingActivity` is opened over it.
        mImageCaptured.setImageBitmap(ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), photoFileNameWithExt));

        Bundle drawArgs = new Bundle();
        drawArgs.putString("fieldKey", mField.getFieldKey());
        drawArgs.putString("parentFieldKey", mSubFromPickerFieldKey);
        drawArgs.putString("photoQuality", mField.getPhotoQuality());
        drawArgs.putString("photoFileExt", mField.getPhotoFileExt());
        drawArgs.putString("photo", photoFileNameWithExt);
        // Position 0 and `inlinePhoto` false match a single-photo field; annotation is always
        // allowed here.
        drawArgs.putInt("position", 0);
        drawArgs.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
        drawArgs.putBoolean("allowAnnotation", true);
        drawArgs.putBoolean("inlinePhoto", false);
        drawArgs.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
        drawArgs.putString("comment", "");

        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtras(drawArgs);
        // The outcome returns through the `REQUEST_DRAWING_ACTIVITY` branch of `onActivityResult`.
        startActivityForResult(intent, Constants.REQUEST_DRAWING_ACTIVITY);
    }

    /**
     * Ends without a new photo. The incoming extras go back, so the field keeps its value.
     */
    private void cancelCapture() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onImageResultProcessingTaskDone(String result) {
        // Stored in this activity's own intent, so every later `setResult(..., getIntent())`,
        // including a cancel, carries the new file name.
        getIntent().putExtra("fieldValueString", result);
        mField.setValue(result);
        openDrawing(result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utilities.logInfo(TAG, String.format("onActivityResult - requestCode: %s; resultCode: %s; intent null? %s", requestCode, resultCode, data == null));

        if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // A file name returned by the drawing replaces the one in the outgoing extras;
                // without one, the extras go back as they are.
                if (data != null && data.getStringExtra("fieldValueString") != null) {
                    getIntent().putExtra("fieldValueString", data.getStringExtra("fieldValueString"));
                }
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA || resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
                // The photo being replaced is deleted only once a new one arrives.
                mRetakeOldFileNameWithExt = data != null ? data.getStringExtra("retakeOldFileNameWithExt") : null;
                // The retake uses the source the drawing asked for, not the field's source
                // settings.
                if (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
                    pickFromCamera();
                } else {
                    pickFromLibrary();
                }
            } else {
                // Any other drawing result, such as Back, ends without a new photo.
                cancelCapture();
            }
        } else if (resultCode != RESULT_OK) {
            // A cancelled retake goes back to the drawing of the previous photo.
            if (mRetakeOldFileNameWithExt != null) {
                // Cleared before reopening, so a later cancelled capture without a retake cancels
                // instead of reopening this photo.
                String previous = mRetakeOldFileNameWithExt;
                mRetakeOldFileNameWithExt = null;
                openDrawing(previous);
            } else {
                cancelCapture();
            }
        } else {
            // The old name is cleared right after deletion so a second result cannot delete it
            // again.
            if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                mRetakeOldFileNameWithExt = null;
            }
            // The task gets the request code, result code and data; it reports back through
            // `onImageResultProcessingTaskDone` because this activity is its listener.
            new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, mSubFromPickerFieldKey, progressDialog, this).execute(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button is handled as a cancel, returning the extras unchanged.
            cancelCapture();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }
}
