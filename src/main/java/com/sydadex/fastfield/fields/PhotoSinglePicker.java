/*
 * Shows a single photo field as a thumbnail button that launches a capture activity, opens a
 * viewer, or deletes the photo. The field value is the photo's file name inside the current form's
 * media directory, held either as a String or as the first entry of an ArrayList. render fills the
 * label, thumbnail and colors, and setEnabled switches between capture mode and view-only mode. A
 * thumbnail named "thumb_" plus the jpg-form name is reused if present or generated from the full
 * image on first display. Deletions are reported to the hosting Activity, which must implement
 * FieldListener.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.PhotoCaptureViewOnlyActivity;
import com.sydadex.fastfield.PhotoSingleCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoSinglePicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {
    private static final String TAG = "PhotoSinglePicker";
    private Activity mActivity;
    private Field mField;
    private String mSubFormPickerFieldKey;
    /**
     * Stays false until setEnabled is called, so the first render from the constructor uses the
     * disabled text colors.
     */
    private boolean mIsEnabled;
    private FieldListener mListener;
    private TextView mName; // field label
    private TextView mPhotoValue;
    private ImageButton mPhotoPicker;

    /**
     * Only this constructor inflates the layout and binds a field; initialize must run before
     * render because render writes into the views it looks up.
     */
    public PhotoSinglePicker(Activity activity, Field field, String subFormPickerFieldKey) {
        super(activity);
        mActivity = activity;
        mField = field;
        mSubFormPickerFieldKey = subFormPickerFieldKey;

        initialize();
        render(mField);
    }

    /**
     * Leaves the layout uninflated and mField null, so getFieldKey returns null for a picker built
     * this way.
     */
    public PhotoSinglePicker(Context context) {
        super(context);
    }

    private void initialize() {
        try {
            // Fails fast at construction, so a host that cannot receive onValueChanged is rejected
            // before any delete can happen.
            mListener = (FieldListener)mActivity;       // make sure parent implements the listener interface
        } catch(ClassCastException e) {
            throw new ClassCastException(mActivity + " must implement FieldListener");
        }

        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_photo_picker, PhotoSinglePicker.this);

        mName = findViewById(R.id.txt_field_description);

        mPhotoValue = findViewById(R.id.photoValue);
        // Replaces the layout id with a generated one, so several pickers in one form do not share
        // the same id.
        mPhotoValue.setId(ViewCompat.generateViewId());

        mPhotoPicker = findViewById(R.id.photoPicker);
        mPhotoPicker.setFocusable(true);
        // Enabled taps capture or replace the photo; disabled taps only open the existing image,
        // and only when a value is present.
        mPhotoPicker.setOnClickListener((View view) -> {
            // Without camera permission the tap only asks for it and stops, so the user must tap
            // again after granting; the check is skipped when disabled because viewing needs no
            // camera.
            if(mIsEnabled && !Utilities.permissionCamera(mActivity)) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 0);
                return;
            }

            // Stays null when the value is neither a String nor an ArrayList, so the capture
            // activity receives no existing photo name.
            String fieldValue = null;
            if(mField.getValue() instanceof String) {
                fieldValue = (String)mField.getValue();
            } else if(mField.getValue() instanceof ArrayList) {
                fieldValue = ((ArrayList<String>)mField.getValue()).get(0);
            }

            if(mIsEnabled) {
                Bundle data = new Bundle();
                data.putString("fieldKey", mField.getFieldKey());
                data.putString("parentFieldKey", mSubFormPickerFieldKey);
                data.putString("fieldValueString", fieldValue);

                Intent intent;
                // Annotation-enabled fields open the editable capture screen; otherwise the
                // capture screen without editing is used.
                if(mField.getAllowAnnotation()) {
                    intent = new Intent(mActivity, PhotoSingleCaptureActivity.class);
                } else {
                    intent = new Intent(mActivity, PhotoCaptureViewOnlyActivity.class);
                }
                intent.putExtras(data);
                // The new photo comes back through the Activity's result handling under this
                // request code, not through this view.
                mActivity.startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_REQUEST_CODE);
            } else {
                // view the selected image
                if(!Utilities.stringIsBlank(fieldValue)) {
                    String mediaDir = GlobalState.getInstance().currentForm.mediaDirectory();
                    ImageUtils.viewImage(mActivity, mediaDir, fieldValue);
                }
            }
        });

        /**
         * Long click should 'clear' the photo path from any active form copy
         */
        mPhotoPicker.setLongClickable(true);
        // Returns true in both states, so a long press never falls through to the click handler,
        // even when disabled.
        mPhotoPicker.setOnLongClickListener((View v) -> {

            /**
             * Clear the form field
             */
            if(mIsEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.photo_delete);
                builder.setMessage(R.string.photo_delete_confirm);

                // cancel button
                builder.setNegativeButton(R.string.cancel_uc, null);

                // delete confirmation
                builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> {
                    // Removes the photo at position 0 from the current form before the value is
                    // nulled, because the delete helper is given the field while it still holds
                    // the name.
                    ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, 0);

                    // empty out the field value
                    mField.setValue(null);
                    // Redraws before notifying, so the camera icon and placeholder already show
                    // when the listener reacts to the null value.
                    setDisplayValue();
                    mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                });
                builder.show();
            }

            return true;
        });
    }

    @Override
    public void render(Field field) {
        mField = field;

        // An empty field name leaves the label text unchanged from the layout.
        if(mField.getFieldName().length() > 0) {
            if(mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
            } else {
                mName.setText(mField.getFieldName());
            }
        }

        setDisplayValue();

        // set the background color; optional; user defined
        if(!Utilities.stringIsBlank(mField.getBgColor())) {
            // Color.parseColor throws on a malformed color string; nothing here catches it.
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        setTextColor();
    }

    /**
     * Colors both the label and the value text; enabled fields use the custom font color when set,
     * and disabled fields always use the disabled color.
     */
    private void setTextColor() {
            // field is enabled (normal or alt colors)
            if(mIsEnabled) {
                if(!Utilities.stringIsBlank(mField.getFontColor())) {
                    mName.setTextColor(Color.parseColor(mField.getFontColor()));
                    mPhotoValue.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    // no user defined color, set the default label color
                    mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                    mPhotoValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }

            } else {
                // field display is disabled
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
                mPhotoValue.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
            }

    }

    /**
     * Chooses between three images: an existing thumbnail, a thumbnail generated now from the full
     * image, or the camera icon with the optional placeholder hint.
     */
    private void setDisplayValue() {
        // A null value or no current form goes straight to the camera icon, since the media
        // directory comes from the current form.
        if(mField.getValue() != null && GlobalState.getInstance().currentForm != null) {
            // Starts empty, so a value of another type resolves to an empty name and later falls
            // through to the camera icon.
            String imageName = "";
            if(mField.getValue() instanceof ArrayList) {
                imageName = ((ArrayList<String>)mField.getValue()).get(0);
            } else if(mField.getValue() instanceof String) {
                imageName = (String)mField.getValue();
            }

            // make sure we are viewing jpgs
            String jpgName = imageName.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg");

            // first check for a thumbnail photo and if it doesn't exist create it; if we can't create then just use camera field
            File thumbFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(),
                                        String.format("thumb_%s", jpgName));

            // The name is first normalized so thumbnails are always looked up as jpg; for example
            // "site.PNG" becomes "site.jpg" and the thumbnail is "thumb_site.jpg".
            if(thumbFile.exists()) {
                Bitmap photo = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/thumb_%s", jpgName));
                mPhotoPicker.setImageBitmap(photo);
                mPhotoPicker.setColorFilter(null);
            } else {
                // thumb doesn't exist, do we have the large image from which to generate thumb?
                try {
                    // The full image is looked up under its original name, not the jpg-normalized
                    // one.
                    File file = new File(GlobalState.getInstance().currentForm.mediaDirectory(), imageName);

                    if(file.exists()) {
                        Bitmap photo = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), imageName);
                        // Saved under the base name with its extension removed ("thumb_site" for
                        // "site.jpg"); the reload below then expects the saved file to appear as
                        // "thumb_site.jpg".
                        ImageUtils.saveImageJPEG(photo, 300, String.format("thumb_%s", jpgName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "")), GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                        photo = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/thumb_%s", jpgName));
                        mPhotoPicker.setImageBitmap(photo);
                        mPhotoPicker.setColorFilter(null);

                    } else {
                        // The camera icon is tinted with the form icon color; the color filter is
                        // cleared whenever a real photo is shown, so the tint never lands on a
                        // thumbnail.
                        mPhotoPicker.setImageResource(R.drawable.form_camera);
                        mPhotoPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));

                        // update the field hint with placeholder text if available
                        String placeholderText = mField.getPlaceholderText();
                        if(!Utilities.stringIsBlank(placeholderText) ) {
                            mPhotoValue.setHint(placeholderText);
                            mPhotoValue.setHintTextColor(Color.GRAY);   // match Android standard
                        }
                    }
                }  catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("setDisplayValue(), create thumbnail: %s", e.getMessage()));

                    mPhotoPicker.setImageResource(R.drawable.form_camera);
                    mPhotoPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));

                    // update the field hint with placeholder text if available
                    String placeholderText = mField.getPlaceholderText();
                    if(!Utilities.stringIsBlank(placeholderText) ) {
                        mPhotoValue.setHint(placeholderText);
                        mPhotoValue.setHintTextColor(Color.GRAY);   // match Android standard
                    }
                }
            }
        } else {
            // No value or no current form: same fallback as a missing image file.
            mPhotoPicker.setImageResource(R.drawable.form_camera);
            mPhotoPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));

            // update the field hint with placeholder text if available
            String placeholderText = mField.getPlaceholderText();
            if(!Utilities.stringIsBlank(placeholderText) ) {
                mPhotoValue.setHint(placeholderText);
                mPhotoValue.setHintTextColor(Color.GRAY);   // match Android standard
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
     * Intentionally empty; the value is cleared only through the long-press delete.
     */
    @Override
    public void clearValue() {
        // do nothing
    }

    /**
     * Stores the flag before recoloring, because setTextColor reads mIsEnabled, and the flag also
     * decides what the next tap does.
     */
    @Override
    public void setEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
        mName.setEnabled(isEnabled);
        setTextColor();
    }

    @Override
    public String getFieldKey() {
            return mField != null ? mField.getFieldKey() : null;
    }
}
