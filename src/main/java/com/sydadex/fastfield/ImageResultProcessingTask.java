/*
 * Turns a camera capture or image-picker result into saved image files for the current form, off
 * the main thread. doInBackground picks the source by request code: a path from a MediaStore
 * query, a read-only file descriptor, or the camera file already in the form's media directory.
 * Each decoded bitmap goes through one of two overloads that build an ExifInterface, and both meet
 * in one shared processing step: rotate, stamp, overlay, save, write EXIF or GPS, and write a PNG
 * copy. The noLocation flag is set in the background and read in onPostExecute before the listener
 * gets the file name.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageResultProcessingTask extends AsyncTask<Object, String, Boolean> {
    private static final String TAG = "ImageResultProcessingTa";
    /**
     * Only a weak reference is kept, so every use calls get() again; a cleared reference makes the
     * finish and cancel paths skip hiding the dialog.
     */
    private final WeakReference<Activity> photoCaptureActivity;
    private final SharedProgressDialog progressDialog;
    private final ImageResultProcessingListener resultListener;
    /**
     * Base name without extension: the field's photo extension is appended for the saved image and
     * the camera file read back, and "capture_" is prefixed for the PNG copy.
     */
    private final String captureFileNameNoExt;
    private final Field field;
    /**
     * When non-null, the overlay field is looked up inside the subform under this key instead of
     * the top-level form.
     */
    private final String mSubFormPickerFieldKey;
    /**
     * Set on the background thread only when geotagging a camera photo fails; read on the main
     * thread in onPostExecute.
     */
    private boolean noLocation;

    /**
     * Request codes arrive as params[0]; any value other than PICK_FROM_FILE or
     * PICK_FROM_FILE_KITKAT falls to the camera branch.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    ImageResultProcessingTask(Activity photoCaptureActivity,
                              String captureFileNameNoExt,
                              Field field,
                              String mSubFormPickerFieldKey,
                              SharedProgressDialog progressDialog,
                              ImageResultProcessingListener resultListener) {
        super();
        this.photoCaptureActivity = new WeakReference<>(photoCaptureActivity);
        this.captureFileNameNoExt = captureFileNameNoExt;
        this.field = field;
        this.mSubFormPickerFieldKey = mSubFormPickerFieldKey;
        this.progressDialog = progressDialog;
        this.resultListener = resultListener;
    }

    @Override
    protected void onProgressUpdate(String... strings) {
        // Shows only the first message passed to publishProgress.
        progressDialog.updateProgressMessage(strings[0]);
    }

    @Override
    protected void onCancelled() {
        if (null != photoCaptureActivity.get() && !photoCaptureActivity.get().isFinishing()) {
            progressDialog.hideProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog.showProgress(photoCaptureActivity.get(), photoCaptureActivity.get().getString(R.string.processing_image));
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        Bitmap bitmap = null;

        // execute must be called with exactly these three values in this order: Integer request
        // code, Integer result code, result Intent.
        int requestCode = (int) params[0];
        int resultCode = (int) params[1];
        Intent intent = (Intent) params[2];

        // A cancelled or failed capture returns false, so onPostExecute skips the listener and
        // only hides the dialog.
        if (resultCode != Activity.RESULT_OK) {
            Utilities.logInfo(TAG, "Invalid result from capture");
            return false;
        }

        // Asks the content resolver for the DATA column of the picked URI to get a file path.
        if (requestCode == PICK_FROM_FILE) {
            Cursor cursor = null;
            String filePath = null;
            Uri uri = intent.getData();
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };

            try {
                if(uri != null) {
                    cursor = photoCaptureActivity.get().getContentResolver().query(uri, projection, null, null, null);
                    if(cursor != null) {
                        // Only the first row is read.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        filePath = cursor.getString(columnIndex);
                    }
                }

            } catch (Exception ex) {
                Utilities.logException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // If the query threw or gave no path, the URI's own path is tried as a file path.
            if (filePath == null && uri != null) {
                filePath = uri.getPath();
            }
            if (filePath != null) {
                bitmap = ImageUtils.decodeBitmapFromPath(filePath);
            }

            if(bitmap == null){
                Utilities.logInfo(TAG, "Bitmap null image picker");
                return false;
            }

            processExifAndSaveImage(bitmap, filePath, requestCode);
        } else if (requestCode == PICK_FROM_FILE_KITKAT) {
            Uri uri = intent.getData();
            FileDescriptor fileDescriptor = null;
            ParcelFileDescriptor pfd = null;

            if(uri != null){
                try {
                    pfd = photoCaptureActivity.get().getContentResolver().openFileDescriptor(uri, "r");
                    if(pfd != null){
                        fileDescriptor = pfd.getFileDescriptor();
                        bitmap = ImageUtils.decodeBitmapFromFileDescriptor(fileDescriptor);
                    }
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
            }

            // The finally keeps the descriptor open until EXIF has been read from it, and closes
            // it on both the early return and the normal exit.
            try {
                if(bitmap == null){
                    Utilities.logInfo(TAG, "Bitmap null image picker");
                    return false;
                }

                processExifAndSaveImage(bitmap, fileDescriptor, requestCode);
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        Utilities.logException(e);
                    }
                }
            }
        } else {
            // The camera is expected to have written the photo to the form's media directory as
            // captureFileNameNoExt plus the field's extension; it is read back from there.
            File file = null;
            if(GlobalState.getInstance().currentForm != null) {
                file = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s%s", captureFileNameNoExt, field.getPhotoFileExt()));
                bitmap = ImageUtils.decodeBitmapFromPath(file.toString());
            }

            if(bitmap == null){
                // A missing current form is the only way file stays null, so it is logged with the
                // failure.
                Utilities.logInfo(TAG, String.format("Bitmap null camera image capture. isFormNull: %s", (GlobalState.getInstance().currentForm == null)));
                return false;
            }

            // file is non-null here, because bitmap can only be non-null when file was set.
            processExifAndSaveImage(bitmap, file.toString(), requestCode);
        }

        return true;
    }

    /**
     * If the EXIF reader cannot be built, exif stays null; the shared step then treats orientation
     * as normal and writes no EXIF.
     */
    private void processExifAndSaveImage(Bitmap bitmap, FileDescriptor fileDescriptor, int requestCode) {
        // Process exif data
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(fileDescriptor);
        } catch (IOException e) {
            Utilities.logException(e, "processExifAndSaveImage");
            Utilities.logError(TAG, String.format("processExifAndSaveImage: %s", e.getMessage()));
        }
        processExifAndSaveImage(bitmap, exif, requestCode);
    }

    /**
     * Same as the descriptor overload, but reads EXIF from a file path.
     */
    private void processExifAndSaveImage(Bitmap bitmap, String filePath, int requestCode) {
        // Process exif data
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            Utilities.logException(e, "processExifAndSaveImage");
            Utilities.logError(TAG, String.format("processExifAndSaveImage: %s", e.getMessage()));
        }
        processExifAndSaveImage(bitmap, exif, requestCode);
    }

    /**
     * Rotation comes first so the timestamp and overlay are drawn on the upright image; EXIF edits
     * on imageDir/captureFileNameNoExt plus extension run only after saveImage.
     */
    private void processExifAndSaveImage(Bitmap bitmap, ExifInterface exif, int requestCode) {
        ExifInterface exifInterface = null;
        int orientation = 0;

        if (exif != null) {
            // A missing orientation tag reads as ORIENTATION_NORMAL (1).
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        // ORIENTATION_UNDEFINED is 0 and ORIENTATION_NORMAL is 1, so only rotated or flipped
        // values, such as 6 for a 90° clockwise turn, are rotated.
        if (orientation > 1) {
            Utilities.logInfo(TAG, String.format("Rotation needed: image rotation = %s", orientation));
            bitmap = ImageUtils.getRotatedBitmapImage(bitmap, orientation);
        }

        String imageDir = GlobalState.getInstance().currentForm.mediaDirectory();
        if(field != null && field.getTimestampPhotoEnabled()){
            bitmap = ImageUtils.addDateTimeStampToImage(bitmap, "MMM dd, yyyy h:mm:ss a", photoCaptureActivity.get());
        }

        if(field != null && field.getPhotoOverlayFieldKey() != null){
            // This local shadows the member: this.field is the photo field, while the local is the
            // field whose value is drawn onto the image.
            Field field = null;

            if(mSubFormPickerFieldKey != null) {
                field = GlobalState.getInstance().currentForm.getSubFormField(mSubFormPickerFieldKey, this.field.getPhotoOverlayFieldKey());
            } else {
                field = GlobalState.getInstance().currentForm.getField(this.field.getPhotoOverlayFieldKey());
            }

            bitmap = ImageUtils.addFieldValueToImage(bitmap, field, photoCaptureActivity.get());
        }

        // Without a field the quality falls back to "JpgMed".
        String photoQuality = field != null ? field.getPhotoQuality() : "JpgMed";
        // The longest side is capped at the constant: an 800×600 bitmap gives 800 when the cap is
        // larger, while a bitmap whose longest side exceeds the cap gives the cap.
        int scaledSharedHeight = Math.min(Math.max(bitmap.getHeight(), bitmap.getWidth()), Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE);

        ImageUtils.saveImage(bitmap, scaledSharedHeight, captureFileNameNoExt, imageDir, photoQuality);

        //If the field requires gps and location permission is granted, write the gps data
        if (PICK_FROM_CAMERA == requestCode && field != null && field.getGpsRequired() && Utilities.permissionLocation(photoCaptureActivity.get().getApplicationContext())) {
            //Check exif data for gps tags
            if (exif != null && !ImageUtils.exifIsMissingLocation(exif)) {
                // The source EXIF already has a location, so it is copied onto the saved file with
                // copyExif's flag set to false.
                try {
                    // PNG output gets no EXIF written.
                    if(!".png".equalsIgnoreCase(field.getPhotoFileExt())) {
                        exifInterface = new ExifInterface(String.format("%s/%s%s", imageDir, captureFileNameNoExt, field.getPhotoFileExt()));
                        ImageUtils.copyExif(exifInterface, exif, false);
                        exifInterface.saveAttributes();
                    }
                } catch (IOException e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("%s on file: %s%s", e.getMessage(), captureFileNameNoExt, field.getPhotoFileExt()));
                }
            } else {
                //If exif gps data not present grab the gps data
                if(!".png".equalsIgnoreCase(field.getPhotoFileExt())) {
                    // A failed geotag sets noLocation, which makes onPostExecute show the
                    // no-location dialog.
                    if (!ImageUtils.MarkGeoTagImage(String.format("%s/%s%s", imageDir, captureFileNameNoExt, field.getPhotoFileExt()), photoCaptureActivity.get().getApplicationContext(), exif)) {
                        noLocation = true;
                    }
                }
            }
        } else {
            // Covers picker results, and camera captures where GPS is not required or location
            // permission is missing.
            try {
                if (exif != null && !".png".equalsIgnoreCase(field.getPhotoFileExt())) {
                    exifInterface = new ExifInterface(imageDir + "/" + captureFileNameNoExt + field.getPhotoFileExt());
                    // The third argument to copyExif is true only for camera captures.
                    ImageUtils.copyExif(exifInterface, exif, PICK_FROM_CAMERA == requestCode);
                    exifInterface.saveAttributes();
                }
            } catch (IOException e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("%s on file : %s%s", e.getMessage(), captureFileNameNoExt, field.getPhotoFileExt()));
            }
        }

        //Save PNG version
        ImageUtils.saveImagePNG(bitmap, scaledSharedHeight, String.format("capture_%s", captureFileNameNoExt), imageDir);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On failure both the dialog and the listener are skipped; only the progress dialog is
        // hidden.
        if (result) {
            // isDestroyed is checked as well, so no dialog is built on a destroyed window.
            if (noLocation && photoCaptureActivity.get() != null && !photoCaptureActivity.get().isFinishing() && !photoCaptureActivity.get().isDestroyed()) {
                new AlertDialog.Builder(photoCaptureActivity.get())
                        .setTitle(R.string.no_location_service)
                        .setMessage(R.string.no_location_service_photo_msg)
                        .setPositiveButton(R.string.ok, (dialog, i) -> { })
                        .show();
            }

            // The listener gets the file name with its extension but no directory.
            resultListener.onImageResultProcessingTaskDone(String.format("%s%s", captureFileNameNoExt, field.getPhotoFileExt()));
        }

        // Close the dialog...
        if (null != photoCaptureActivity.get() && !photoCaptureActivity.get().isFinishing()) {
            progressDialog.hideProgress();
        }
    }
}
