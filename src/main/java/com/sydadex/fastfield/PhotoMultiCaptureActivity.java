/*
 * Lets the user add photos to one form field from a camera screen or a gallery picker, then turns
 * each returned image into saved form media and hands the new file names back to the caller.
 * onCreate finds the field in the global current form, using a sub-form lookup when a parent key
 * is present, and offers a source choice only on first creation. onActivityResult reads the child
 * screen's list of image paths and starts a background task that decodes, rotates, watermarks,
 * saves, thumbnails and re-tags each image. The task adds each saved name to the activity's list
 * and, at the end, returns that list on the activity's own intent and finishes.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoMultiCaptureActivity extends AppCompatActivity {

    // Constants
    private static final String TAG = "PhotoMultiCaptureActivity";
    /**
     * Request code for the camera screen; gallery results come back under a shared constant
     * request code instead.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    /**
     * Key used in the saved instance state and in data returned by child screens; its value names
     * an earlier photo that is deleted once a new successful result arrives.
     */
    private static final String RETAKE_FILENAME_KEY = "retakeOldFileNameWithExt";
    private static final String CAPTURED_FILE_NAMES_KEY = "capturedFileNames";

    // Activity data
    private String mSubFromPickerFieldKey;
    /**
     * Read again from the launching intent on every creation, since it is not saved in the
     * instance state; it is also put back into the result so the caller knows which field the
     * photos belong to.
     */
    private String mFieldKey;
    private Field mField;
    /**
     * Built only when both sources are enabled; the order of the entries fixes which dialog index
     * means camera (0) and which means library (1).
     */
    List<String> pickerItems = null;
    /**
     * Replaced on every result that carries extras; a result without the key sets it to null.
     */
    private String mRetakeOldFileNameWithExt;
    /**
     * Reset to a new empty list each time a picker is launched, so names from an earlier round are
     * not returned again; the background task appends to it and it survives recreation through the
     * saved state.
     */
    private ArrayList<String> mCapturedFileNames = null;

    // UI
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_multi_capture);

        // The action bar may be absent with some themes, hence the null check before setting the
        // up arrow and title.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.photo_capture);
        }

        // The form check must come before the field lookup below, which dereferences currentForm;
        // if the handler finishes the activity, onCreate stops here.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mSubFromPickerFieldKey = extras.getString("parentFieldKey");
        }

        // On recreation the saved values take over, and the saved parent key replaces the one read
        // from the intent extras.
        if (savedInstanceState != null) {
            mCapturedFileNames = savedInstanceState.getStringArrayList(CAPTURED_FILE_NAMES_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILENAME_KEY);
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey");
        }

        if (mSubFromPickerFieldKey != null) {
            mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, mFieldKey);
        } else {
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }

        // Skipped on recreation so a rotation does not reopen the source dialog or a second picker
        // while the result of the first is still expected.
        if (savedInstanceState == null) {
            showCaptureOptions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState state = GlobalState.getInstance();
        if (state.currentForm != null) {
            // Stores the form's submission id under its own key, next to the capture state that
            // onCreate reads back.
            outState.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }
        outState.putStringArrayList(CAPTURED_FILE_NAMES_KEY, mCapturedFileNames);
        outState.putString(RETAKE_FILENAME_KEY, mRetakeOldFileNameWithExt);
        outState.putString("parentFieldKey", mSubFromPickerFieldKey);
        super.onSaveInstanceState(outState);
    }

    ////////////////////
    // Capture Select //
    ////////////////////

    private void showCaptureOptions() {
        // With a null field no source is offered.
        if (mField != null) {
            if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
                pickerItems = new ArrayList<>();
                pickerItems.add(getString(R.string.camera_uc));
                pickerItems.add(getString(R.string.photo_library_uc));
                CharSequence[] items = pickerItems.toArray(new CharSequence[0]);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.photo_select_a_source);
                // The click index maps to pickerItems: 0 starts the camera, 1 starts the gallery.
                alert.setItems(items, (dialog, item) -> {
                    if (item == 0) {
                        pickFromCamera();
                    } else if (item == 1) {
                        pickFromGallery();
                    }
                });

                // The cancel button is placed in the positive slot; both it and a back-press
                // cancel close the activity without a result.
                alert.setPositiveButton(R.string.cancel_uc, (dialog, which) -> finish());
                alert.setOnCancelListener(dialog -> finish());

                AlertDialog dialog = alert.create();
                dialog.show();
            } else if (mField.getPhotoLibraryEnabled()) {
                pickFromGallery();
            } else {
                pickFromCamera();
            }
        }
    }

    // Start CameraActivity to take pic
    private void pickFromCamera() {
        // Starts a fresh round of names, dropping any from an earlier pick.
        mCapturedFileNames = new ArrayList<>();

        Bundle extras = new Bundle();
        extras.putString("fieldKey", mField.getFieldKey());
        extras.putString("photoExtension", mField.getPhotoFileExt());
        extras.putString("photoQuality", mField.getPhotoQuality());
        // The parent key lets the camera screen resolve a field inside a sub-form the same way
        // onCreate does.
        extras.putString("parentFieldKey", mSubFromPickerFieldKey);

        Intent intent = new Intent(this, CameraCaptureKtActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    // Start PhotoGalleryPickerActivity to pick photos
    private void pickFromGallery() {
        mCapturedFileNames = new ArrayList<>();

        Bundle extras = new Bundle();
        extras.putString("fieldKey", mField.getFieldKey());
        // Asks the gallery picker to allow selecting more than one photo.
        extras.putBoolean("multiple", true);
        Intent intent = new Intent(this, PhotoGalleryPickerActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, Constants.FIELD_PHOTOGALLERY_REQUEST_CODE);
    }

    ///////////////////
    // Activity Life
    ///////////////////

    @Override
    public void onResume() {
        super.onResume();
        // Location updates follow the activity lifecycle only when the form needs location and
        // permission is granted.
        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onPause();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An invalid global state is passed up to the caller and the activity ends before anything
        // below touches currentForm.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // onActivityResult runs before onResume, so location updates are resumed here as soon as a
        // child screen returns.
        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }

        if (data != null && data.getExtras() != null) {
            mRetakeOldFileNameWithExt = data.getExtras().getString(RETAKE_FILENAME_KEY);
        }

        // From the drawing screen, only the retake code reopens the camera; any other result
        // closes this activity.
        if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
            if (resultCode != Constants.RESULT_RETAKE_PHOTO_CAMERA) {
                finish();
                return;
            } else {
                pickFromCamera();
                return;
            }
        }

        // A successful camera result first deletes the photo being replaced, then processes the
        // returned paths.
        if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            if (data != null) {
                if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                    ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                    mRetakeOldFileNameWithExt = null;
                }

                ArrayList<String> photoPaths = data.getStringArrayListExtra("photos");
                if (Utilities.stringOrListIsEmpty(photoPaths)) {
                    finish();
                }

                // CAMERA_REQUEST becomes params[0] of the task and selects the camera branch of
                // the metadata handling.
                new PerformImageResultTask(this, photoPaths, progressDialog).execute(PerformImageResultTask.CAMERA_REQUEST);
            } else {
                finish();
            }
        } else if (requestCode == Constants.FIELD_PHOTOGALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            Utilities.logInfo(TAG, "gallery picker returned");
            if (data != null) {
                if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                    ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                    mRetakeOldFileNameWithExt = null;
                }

                ArrayList<String> photoPaths = data.getStringArrayListExtra("photos");
                if (Utilities.stringOrListIsEmpty(photoPaths)) finish();
                new PerformImageResultTask(this, photoPaths, progressDialog).execute(PerformImageResultTask.LIBRARY_REQUEST);
            } else {
                finish();
            }
        } else {
            // Every other combination, such as a cancelled picker or an unknown request code, ends
            // the activity without setting a result.
            finish(); // Cancelled
        }
    }

    ///////////////////
    // Result Task
    ///////////////////

    private static class PerformImageResultTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "PerformImageResultTask";

        // Result Extras
        private static final int LIBRARY_REQUEST = 2;
        /**
         * Passed as the task's single parameter; 1 takes the camera branch and 2 the library
         * branch when copying metadata.
         */
        private static final int CAMERA_REQUEST = 1;

        // Dependencies
        private final WeakReference<PhotoMultiCaptureActivity> photoMultiCaptureActivity;
        private final SharedProgressDialog progressDialog;
        private final List<String> mPhotos;

        /**
         * Set when geotagging fails for any camera photo and never cleared during the run, so a
         * single failure marks the whole batch in the result.
         */
        private boolean nolocation = false;

        /**
         * The activity is held through a weak reference so a running task does not keep a
         * destroyed activity in memory; each use re-reads it through get().
         */
        PerformImageResultTask(PhotoMultiCaptureActivity activity, List<String> photos, SharedProgressDialog progressDialog) {
            photoMultiCaptureActivity = new WeakReference<>(activity);
            mPhotos = photos;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress text is only pushed while the activity is alive and not finishing.
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing()) {
                progressDialog.showProgress(photoMultiCaptureActivity.get(), photoMultiCaptureActivity.get().getString(R.string.photo_processing_images));
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // A null or empty path list returns false, so onPostExecute hides the progress dialog
            // but sets no result.
            if (Utilities.stringOrListIsEmpty(mPhotos)) return false;
            // The Integer passed to execute is unboxed here.
            int source = (int) params[0];

            for (String mPhoto : mPhotos) {
                String photoPath = mPhoto;
                // Paths that cannot be decoded are skipped and add no name to the result.
                Bitmap curBitmap = ImageUtils.decodeBitmapFromPath(photoPath);
                if ((curBitmap != null)) {
                    // When the activity is gone, all work for this photo is skipped, but the loop
                    // goes on to the next path.
                    if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing() && !photoMultiCaptureActivity.get().isDestroyed()) {
                        ExifInterface exif = null; // Metadata of the source photo
                        // A fresh identifier per photo gives each saved file, its thumbnail and
                        // the returned name the same base; with a ".jpg" field the name becomes
                        // identifier + ".jpg".
                        final String fileNameWOutExt = Utilities.createUniqueIdentifier();
                        final String fileNameWithExt = fileNameWOutExt + photoMultiCaptureActivity.get().mField.getPhotoFileExt();

                        int rotationToUse = 0;
                        try {
                            exif = new ExifInterface(photoPath);
                            // A missing tag yields ORIENTATION_NORMAL (1); if reading fails,
                            // rotation stays 0 and exif stays null.
                            rotationToUse = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        } catch (IOException e) {
                            Utilities.logException(e);
                        }

                        // Values 0 and 1 leave the bitmap as decoded; higher EXIF values, for
                        // example 6 for a 90° clockwise turn, are passed on for rotation.
                        if (rotationToUse > 1) {
                            Utilities.logInfo(TAG, String.format("Rotation needed: image rotation = %s", rotationToUse));
                            curBitmap = ImageUtils.getRotatedBitmapImage(curBitmap, rotationToUse);
                        }
                        // The form can be cleared while the task runs; returning false ends the
                        // whole batch and onPostExecute then sets no result.
                        if (GlobalState.getInstance().currentForm == null) {
                            Utilities.logInfo(TAG, "Current Form Null.  Exiting Task.");
                            return false;
                        }
                        final String directoryPath = GlobalState.getInstance().currentForm.mediaDirectory();

                        Bitmap b = curBitmap;
                        if (photoMultiCaptureActivity.get().mField != null && photoMultiCaptureActivity.get().mField.getTimestampPhotoEnabled()) {
                            // Add timestamp watermark
                            b = ImageUtils.addDateTimeStampToImage(b,
                                    "MMM dd, yyyy h:mm:ss a", photoMultiCaptureActivity.get());
                        }

                        if (photoMultiCaptureActivity.get().mField != null && photoMultiCaptureActivity.get().mField.getPhotoOverlayFieldKey() != null) {
                            // Add user overlay watermark
                            Field overlayField;
                            if (photoMultiCaptureActivity.get().mSubFromPickerFieldKey != null) {
                                overlayField = GlobalState.getInstance().currentForm.getSubFormField(photoMultiCaptureActivity.get().mSubFromPickerFieldKey, photoMultiCaptureActivity.get().mField.getPhotoOverlayFieldKey());
                            } else {
                                overlayField = GlobalState.getInstance().currentForm.getField(photoMultiCaptureActivity.get().mField.getPhotoOverlayFieldKey());
                            }
                            b = ImageUtils.addFieldValueToImage(b, overlayField, photoMultiCaptureActivity.get());
                        }

                        // The longest side is capped at IMAGE_PROCESSING_MAX_FINAL_SIZE; a
                        // 4000x3000 image is saved at min(4000, cap), while a smaller image keeps
                        // its own longest side.
                        ImageUtils.saveImage(b,
                                Math.min(Math.max(b.getHeight(), b.getWidth()), Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE),
                                fileNameWOutExt,
                                directoryPath,
                                photoMultiCaptureActivity.get().mField.getPhotoQuality());

                        // Save jpeg thumbnail, ignoring png ext
                        ImageUtils.saveImageJPEG(b,
                                Constants.IMAGE_THUMBNAIL_SAVE_SIZE,
                                String.format("thumb_%s", fileNameWOutExt),
                                directoryPath,
                                100);

                        // For camera photos with GPS required and permission granted, the source
                        // location is copied when present; otherwise a new geotag is written.
                        if (source == CAMERA_REQUEST) {
                            if (photoMultiCaptureActivity.get().mField.getGpsRequired() && photoMultiCaptureActivity.get().permissionLocation()) {
                                // Copy metadata to file
                                if (exif != null && !ImageUtils.exifIsMissingLocation(exif)) {
                                    try {
                                        // EXIF is written only for non-PNG files, here and in each
                                        // branch below.
                                        if (!".png".equalsIgnoreCase(photoMultiCaptureActivity.get().mField.getPhotoFileExt())) {
                                            ExifInterface copiedExif = new ExifInterface(String.format("%s/%s%s", directoryPath, fileNameWOutExt, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                                            ImageUtils.copyExif(copiedExif, exif, false);
                                            copiedExif.saveAttributes();
                                        }
                                    } catch (IOException e) {
                                        Utilities.logException(e);
                                        Utilities.logError(TAG, String.format("%s on file: %s%s", e.getMessage(), fileNameWOutExt, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                                    }
                                } else {
                                    // Shows a progress message while the location is looked up for
                                    // the geotag.
                                    publishProgress(photoMultiCaptureActivity.get().getString(R.string.location_getting_info));
                                    // Get Geotag, skipped for png files
                                    if (!".png".equalsIgnoreCase(photoMultiCaptureActivity.get().mField.getPhotoFileExt())) {
                                        if (!ImageUtils.MarkGeoTagImage(directoryPath + "/" + fileNameWOutExt + photoMultiCaptureActivity.get().mField.getPhotoFileExt(), photoMultiCaptureActivity.get().getApplicationContext(), exif)) {
                                            nolocation = true;
                                        }
                                    }
                                }
                            } else {
                                // Without the GPS requirement or permission, camera metadata is
                                // still copied, but with true as the third argument instead of
                                // false.
                                try {
                                    if (exif != null && !".png".equalsIgnoreCase(photoMultiCaptureActivity.get().mField.getPhotoFileExt())) {
                                        ExifInterface copiedExif = new ExifInterface(String.format("%s/%s%s", directoryPath, fileNameWOutExt, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                                        ImageUtils.copyExif(copiedExif, exif, true);
                                        copiedExif.saveAttributes();
                                    }
                                } catch (IOException e) {
                                    Utilities.logException(e);
                                    Utilities.logError(TAG, String.format("%s on file: %s%s", e.getMessage(), fileNameWOutExt, photoMultiCaptureActivity.get().mField.getPhotoFileExt()));
                                }
                            }
                        } else { // Library source
                            // Library photos have their source metadata copied with false as the
                            // third argument, the same as the GPS camera branch.
                            try {
                                if (source == LIBRARY_REQUEST && !".png".equalsIgnoreCase(photoMultiCaptureActivity.get().mField.getPhotoFileExt())) {
                                    ExifInterface copiedExif = new ExifInterface(String.format("%s/%s", directoryPath, fileNameWithExt));
                                    ImageUtils.copyExif(copiedExif, exif, false);
                                    copiedExif.saveAttributes();
                                }
                            } catch (IOException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("%s on file: %s", e.getMessage(), fileNameWithExt));
                            }
                        }

                        // The reference is checked again before writing into the activity's list,
                        // which is created here if a restore left it null.
                        if (photoMultiCaptureActivity.get() != null) {
                            if (photoMultiCaptureActivity.get().mCapturedFileNames == null) {
                                photoMultiCaptureActivity.get().mCapturedFileNames = new ArrayList<>();
                            }

                            // Save captured photos
                            photoMultiCaptureActivity.get().mCapturedFileNames.add(fileNameWithExt);

                            // Only delete if photo was captured, not chosen from library
                            if (source == CAMERA_REQUEST) {
                                // Camera captures are temporary copies and are removed; library
                                // originals are left in place.
                                Utilities.deleteFile(photoPath);
                            }
                        }
                        // End loop for one photo
                    }
                }
            }
            // Returns true even if some paths were skipped, so the names saved so far are still
            // returned.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The result is only delivered while the activity is still alive; otherwise the saved
            // files are left without being returned.
            if (photoMultiCaptureActivity.get() != null && !photoMultiCaptureActivity.get().isFinishing() && !photoMultiCaptureActivity.get().isDestroyed()) {
                progressDialog.hideProgress();
                if (photoMultiCaptureActivity.get().mCapturedFileNames != null && aBoolean) {
                    // Copies the names into an array in capture order for the "photos" extra.
                    String[] arr = new String[photoMultiCaptureActivity.get().mCapturedFileNames.size()];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = photoMultiCaptureActivity.get().mCapturedFileNames.get(i);
                    }

                    // The launching intent is reused as the result, so its other extras also go
                    // back, with fieldKey overwritten by mFieldKey.
                    photoMultiCaptureActivity.get().getIntent().putExtra("photos", arr);
                    photoMultiCaptureActivity.get().getIntent().putExtra("nolocation", nolocation);
                    photoMultiCaptureActivity.get().getIntent().putExtra("fieldKey", photoMultiCaptureActivity.get().mFieldKey);
                    // The result code is FIELD_PHOTOPICKER_MULTI_REQUEST_CODE rather than
                    // RESULT_OK, so the caller must check for that value.
                    photoMultiCaptureActivity.get().setResult(Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE, photoMultiCaptureActivity.get().getIntent());
                    photoMultiCaptureActivity.get().finish();
                }
            }
        }
    }

    ////////////////
    // Permission
    ////////////////

    private boolean permissionLocation() {
        // Delegates to the shared check using the application context, which outlives this
        // activity.
        return Utilities.permissionLocation(getApplicationContext());
    }

    ////////////
    // Actions
    ////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen without setting a result, like cancelling the source
        // dialog.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
