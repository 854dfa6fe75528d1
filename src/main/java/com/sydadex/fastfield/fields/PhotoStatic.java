/*
 * Shows a fixed image field whose picture comes from the field value, a file in the current form's
 * media directory, or failing that from the field's default value, a remote file name. A remote
 * image is downloaded into the inline-photos cache on a background task when not yet cached, then
 * copied into the form's media directory under a unique name that becomes the new field value.
 * render draws the label, image and colors, and setEnabled controls whether a tap opens the
 * annotation editor or only a viewer. Work stops, with the error logged, when a copy or decode
 * fails.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.DrawingActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoStatic extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private static final String TAG = "PhotoStatic";

    private Activity mActivity;
    private Field mField;
    private String mParentFieldKey;
    private TextView mName; // field label
    private boolean mIsEnabled;
    /**
     * Serves as both the displayed image and the tap target.
     */
    private ImageView mPhotoView;

    /**
     * Only this constructor inflates the layout and binds the field; the Context constructor
     * leaves mField null, so getFieldKey returns null.
     */
    public PhotoStatic(Activity activity, Field field, String parentFieldKey) {
        super(activity);
        mActivity = activity;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    public PhotoStatic(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_photo_static, PhotoStatic.this);

        mName = findViewById(R.id.txt_field_description);

        mPhotoView = findViewById(R.id.photoStatic);
        mPhotoView.setFocusable(true);
        mPhotoView.setOnClickListener(v -> {
            // A blank or non-String value means no image has been copied in yet, so the tap does nothing.
            if(mField.getValue() instanceof String && !Utilities.stringIsBlank(mField.getValue())) {
                // Editing needs both the enabled state and the field's allowAnnotation flag; any
                // other tap opens a read-only viewer.
                if(mIsEnabled && mField.getAllowAnnotation()) {

                    Bundle data = new Bundle();
                    data.putString("fieldKey", mField.getFieldKey());
                    data.putString("parentFieldKey", mParentFieldKey);
                    data.putString("photoQuality", mField.getPhotoQuality());
                    data.putString("photoFileExt", mField.getPhotoFileExt());
                    data.putInt("position", 0);
                    // The cast holds because only a String value reaches this point.
                    data.putString("photo", (String)mField.getValue());
                    data.putInt("requestCode", Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
                    data.putBoolean("allowAnnotation", true);
                    data.putBoolean("inlinePhoto", true);
                    // The editor receives the media directory, file name, quality and extension it
                    // needs to edit the image.
                    data.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());

                    Intent editPicker = new Intent(mActivity, DrawingActivity.class);
                    editPicker.putExtras(data);
                    // The annotated image comes back through the Activity's result handling under
                    // the photo-editor request code.
                    mActivity.startActivityForResult(editPicker, Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
                } else {
                    String mediaDir = GlobalState.getInstance().currentForm.mediaDirectory();
                    String imageName = (String)mField.getValue();
                    ImageUtils.viewImage(mActivity, mediaDir, imageName);
                }
            }
        });
    }

    /**
     * Downloads the default-value file into a cache directory passed as the first execute
     * parameter, then copies it into the form and refreshes the owning view. Being static with a
     * weak reference, it does not keep a discarded view alive while the download runs.
     */
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "AmazonDownloadFileTask";

        // private members
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private final WeakReference<PhotoStatic> photoStatic;
        private final Field field;
        /**
         * Written in doInBackground and read in onPostExecute; it stays empty, and onPostExecute
         * does nothing more, if the background step never assigned it.
         */
        private String mediaPath = "";

        AmazonDownloadFileTask(Field field, PhotoStatic photoStatic) {
            this.field = field;
            this.photoStatic = new WeakReference<>(photoStatic);
        }

        @Override
        protected void onCancelled() {
            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            // Shows one shared progress dialog; it is dismissed in onPostExecute or onCancelled.
            progressDialog.showProgress(photoStatic.get().mActivity, String.format("%s %s", photoStatic.get().mActivity.getString(R.string.downloading_static_file_for), field.getFieldName()));
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // path to the image cache is sent in
            mediaPath = (String)params[0];

            // The remote file is named by the field's default value and is saved into the given
            // cache directory under that name.
            GatekeeperApiClient.getInstance().downloadS3File(field.getDefaultValue(), mediaPath);

            // Always reports success; onPostExecute ignores this result and relies on mediaPath
            // instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.hideProgress();

            // The copy into the submission folder and the view refresh are independent: a failed
            // copy is logged and the refresh still runs.
            if(!Utilities.stringIsBlank(mediaPath)) {
                try {
                    // copy the file from cache to the form directory
                    Utilities.copyFile(
                            new File(mediaPath, field.getDefaultValue()),
                            new File(String.format("%s/%s", Utilities.getInternalStorageDirectory(), GlobalState.getInstance().currentForm.getSubmissionId()), field.getDefaultValue())
                    );

                    // Set to the remote name here; loadImage then replaces it with the unique
                    // local name if the view still exists.
                    field.setValue(field.getDefaultValue());
                } catch (Exception e) {
                    Utilities.logError(TAG, String.format("onPostExecute: %s", e.getMessage()));
                }

                // The view may have been collected during the download; the field value is still
                // set, but the image is not redrawn.
                PhotoStatic view = photoStatic.get();
                if(view != null) {
                    view.loadImage(mediaPath);
                }
            }
        }
    }

    /**
     * Render the field's current state
     */
    @Override
    public void render(Field field) {
        mField = field;

        String label = mField.getFieldName();
        if(label.length() > 0) {
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(label));
            } else {
                mName.setText(label);
            }
        }

        // Runs before coloring; setDisplayValue may start a download, so the image can arrive
        // after render returns.
        setDisplayValue();

        // set the background color; optional; user defined
        if(!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        setTextColor();
    }

    /**
     * Colors only the label; the image itself is never tinted by enabled state.
     */
    private void setTextColor() {
            // field is enabled (normal or alt colors)
            if(mIsEnabled) {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mName.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    // no user defined color, set the default label color
                    mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
            }
    }

    /**
     * Any value that is not a non-blank String counts as no image, so the default value, if any,
     * is loaded instead.
     */
    private void setDisplayValue() {
        if(Utilities.stringIsBlank(mField.getValue()) || !(mField.getValue() instanceof String)) {
            if(!Utilities.stringIsBlank(mField.getDefaultValue())) {
                loadRemoteImage(mField.getDefaultValue());
            } else {
                mPhotoView.setImageResource(R.drawable.form_photo);
                mPhotoView.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
            }
        } else {
            // Decoding is sampled down to the screen size to limit memory for large photos.
            int imageHeight = Utilities.getDisplayHeight(mActivity);
            int imageWidth  = Utilities.getDisplayWidth(mActivity);
            Bitmap photo = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), (String)mField.getValue(), imageWidth, imageHeight);

            if(photo != null) {
                mPhotoView.setImageBitmap(photo);
            } else {
                // A missing or undecodable local file triggers a remote fetch by the value name
                // only when online; offline the placeholder icon is shown.
                if(Utilities.deviceHasConnectivity()) {
                    loadRemoteImage((String)mField.getValue());
                } else {
                    mPhotoView.setImageResource(R.drawable.form_photo);
                    mPhotoView.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
                }
            }
        }

        // With tasks enabled, the label turns INVISIBLE and keeps its space; otherwise it is GONE
        // and the row collapses.
        if(mField.getLabelHidden()) {
            if(!GlobalState.getInstance().isTasksEnabled())
                mName.setVisibility(View.GONE);
            else
                mName.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Uses the cached copy when present, otherwise starts a download if online; when offline with
     * nothing cached it does nothing and the view stays as it was.
     */
    private void loadRemoteImage(String imageName) {
        try {
            String path = Utilities.inlinePhotosCacheStorageDirectory();

            // The cache is checked under imageName, but the copies below read the file named by
            // the field's default value, so both names should refer to the same cached file.
            if(!Utilities.fileExists(path, imageName)) {
                if(Utilities.deviceHasConnectivity()) {
                    // image hasn't been downloaded yet, or has been purged; download now
                    new AmazonDownloadFileTask(mField, this).execute(path);
                }
            } else {
                // use the file that is already on the device (already cached)
                File cache = new File(path, mField.getDefaultValue());
                // Copies into the submission's internal storage folder under imageName, as the
                // download task also does for a fresh file.
                File form  = new File(String.format("%s/%s", Utilities.getInternalStorageDirectory(), GlobalState.getInstance().currentForm.getSubmissionId()), imageName);

                try {
                    Utilities.copyFile(cache, form);
                    // Temporary; loadImage below overwrites the value with the unique local name
                    // when the cached file exists.
                    mField.setValue(imageName);
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("setDisplayValue() - copy file: %s", e.getMessage()));
                }

                loadImage(path);
            }

        } catch(Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("setDisplayValue(): %s", e.getMessage()));
        }
    }

    /**
     * Copies the cached default-value image into the media directory under a fresh unique name,
     * stores that name as the field value, then displays it.
     */
    private void loadImage(String path) {
        try {
            // we don't store the photo in the form encoding folder; copy from the cache; the extension may or may not match
            File cache = new File(path, mField.getDefaultValue());

            // Without the cached file the field value and the image stay unchanged.
            if(!cache.exists()) return;

            // A fresh name on every call gives each load its own local file rather than
            // overwriting an earlier copy.
            String uniqueID = Utilities.createUniqueIdentifier();

            /**
             * Create the unique local file name, need to copy the cached image to the form photo directory
             * using the photo quality setting to pick the extension, default is .png
             */

            String fileExtension = ".png";
            // The extension comes from the photo quality text, not from the cached file: a quality
            // containing "jpg" in any case, such as "JPG", gives ".jpg", and anything else gives
            // ".png".
            if(mField.getPhotoQuality().toLowerCase().contains("jpg")) {
                fileExtension = ".jpg";
            }

            File client = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s%s", uniqueID, fileExtension));
            if(!client.exists())
                client.createNewFile();

            // copy file from cache to client
            Utilities.copyFile(cache, client);
            // Set only after the copy succeeds, so a failed copy leaves the previous value in
            // place.
            mField.setValue(uniqueID + fileExtension);

            // decode the copied photo sampled to the display size
            int imageHeight = Utilities.getDisplayHeight(mActivity);
            int imageWidth  = Utilities.getDisplayWidth(mActivity);
            // Reads back the copy just made, so what is shown is the file the field now points to.
            Bitmap photo = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), (String)mField.getValue(), imageWidth, imageHeight);

            if(photo != null)
                mPhotoView.setImageBitmap(photo);

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("loadImage(): %s", e.getMessage()));
        }
    }

    /**
     * setEnabled()
     *
     * Required method from field interface
     */
    @Override
    public void setEnabled(Boolean isEnabled) {
        mName.setEnabled(isEnabled);
        // Set before recoloring, because setTextColor reads mIsEnabled, and the next tap checks it
        // again.
        mIsEnabled = isEnabled;
        setTextColor();
    }

    /**
     * Intentionally empty; this field has no user-entered value to clear.
     */
    @Override
    public void clearValue() {
        // do nothing
    }

    @Override
    public String getFieldKey() {
        return mField != null ? mField.getFieldKey() : null;
    }
}
