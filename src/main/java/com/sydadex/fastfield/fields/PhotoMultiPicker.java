package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.PhotoMultiCaptureActivity;
import com.sydadex.fastfield.PhotoMultiListingActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

/**
 * A view that triggers a photo multi picker activity, showing current photo list size.
 * Inherits FieldLayoutCommon, FieldRefreshListener and FieldRuleListener interfaces.
 */

public class PhotoMultiPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    private TextView mName;
    private TextView mPhotoCount;
    private Field mField;
    private Context mContext;
    private ImageButton mPhotoAdd;
    private ImageButton mPhotoEdit;
    /**
     * This stays false until setEnabled is called. Until then Add ignores taps and the listing
     * opens with isEnabled false.
     */
    private boolean mIsEnabled;
    /**
     * Passed to both activities as "parentFieldKey". It may be null.
     */
    private String mSubFormPickerFieldKey;

    public PhotoMultiPicker(Context context) {
        super(context);
    }

    /**
     * Make a PhotoMultiPicker object, initializing with context and field passed in.
     *
     * @param context        A reference to the hosting activity.
     * @param field          The field to use to set photo multi picker values.
     * @param parentFieldKey The key of the parent sub form picker field.
     */
    public PhotoMultiPicker(Activity context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mSubFormPickerFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_photo_multi_picker, this);

        mName = findViewById(R.id.txt_field_description);
        mPhotoCount = findViewById(R.id.photoCount);
        mPhotoCount.setFocusable(true);
        mPhotoAdd = findViewById(R.id.photoAdd);
        mPhotoAdd.setFocusable(true);
        // fire intent for photo picker
        mPhotoAdd.setOnClickListener(v -> {
            // kill event if not enabled
            if (!mIsEnabled) {
                return;
            }

            // Without camera permission this only requests it, with code 0. The user must tap
            // again after granting.
            if (Utilities.permissionCamera(mContext)) {
                // create a photo picker
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                bundle.putString("parentFieldKey", mSubFormPickerFieldKey);
                Intent intent = new Intent(mContext, PhotoMultiCaptureActivity.class);
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
            }
        });
        mPhotoEdit = findViewById(R.id.photoEdit);
        mPhotoEdit.setFocusable(true);
        // fire intent for photo picker
        mPhotoEdit.setOnClickListener(v -> {
            // Opens only for a non-empty List value. It works even when the field is disabled; the
            // flag travels in the extras instead.
            if (mField.getValue() != null && mField.getValue() instanceof List<?>) {
                // Unchecked cast; the element type is not verified.
                List<String> photoList = (List<String>) mField.getValue();
                if (photoList != null && photoList.size() > 0) {
                    // create a photo picker
                    Bundle bundle = new Bundle();
                    bundle.putString("fieldKey", mField.getFieldKey());
                    bundle.putString("parentFieldKey", mSubFormPickerFieldKey);
                    bundle.putBoolean("isEnabled", mIsEnabled);
                    Intent intent = new Intent(mContext, PhotoMultiListingActivity.class);
                    intent.putExtras(bundle);

                    // start the photo picker listing activity
                    ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Render field values in view.
     *
     * @param field The field to use to override the current field values.
     */
    @Override
    public void render(Field field) {
        // set field from field passed in
        mField = field;

        // set field name
        String fieldName = mField.getFieldName();
        // fieldName must not be null. An empty name leaves the label unchanged.
        if (fieldName.length() > 0) {
            // check if required
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
            } else {
                mName.setText(fieldName);
            }
        }

        // set bg and font colors
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // set the text colors
        setTextColor();

        // set the label and photo count
        setDisplayValue();
    }

    /**
     * Set the font color flag for the label, current value string and add/edit buttons
     */
    private void setTextColor() {
        // set the text color
        if (mIsEnabled) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mPhotoCount.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                // With no font color, the count color is left to setDisplayValue.
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }
    }

    /**
     * Set the label and photo count
     */
    private void setDisplayValue() {
        // set add button color
        mPhotoAdd.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mPhotoEdit.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        // set default font color and foreground icon color when field font color not set
        if (Utilities.stringIsBlank(mField.getFontColor())) {
            mPhotoCount.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
        }

        // get count set it to field value string
        if (mField.getValue() != null && mField.getValue() instanceof List<?>) {
            List<String> photoList = (List<String>) mField.getValue();
            // For example, a list of 3 shows "3". A null or non-list value shows "0".
            mPhotoCount.setText(String.valueOf(photoList.size()));
        } else {
            mPhotoCount.setText("0");
        }

        // set field label hidden
        if (mField.getLabelHidden()) {
            // set setting to gone if field is enabled via tasks
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Set internal mEnabled flag, and enable the child views.
     *
     * @param enabled The input enabled flag for the field.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        // set the button enabled state
        mPhotoAdd.setEnabled(enabled);
        mName.setEnabled(enabled);

        // set field enabled flag
        mIsEnabled = enabled;

        // set label and value font color
        setTextColor();
    }

    @Override
    public void clearValue() {
        // no action needed
    }

    /**
     * Return the current field key
     *
     * @return String containing the field key
     */
    @Override
    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        }

        return null;
    }

}
