/*
 * Shows an audio field's label and current value as a form row, and starts an audio capture screen
 * for that field. The Activity constructor inflates the layout, wires the launcher button, and
 * then calls render. render sets the label, background, text colors and displayed value from the
 * Field. When tapped, the button asks for record-audio permission, then checks for a microphone,
 * and otherwise starts AudioCaptureViewActivity for a result. mIsEnabled is set only through
 * setEnabled and controls the first two click branches and the colors.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.AudioCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * AudioPicker - Available audio field for FastField builder
 *
 */
public class AudioPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    private TextView mAudioValue;
    private TextView mName;
    /**
     * Starts false, so the constructor's render uses the disabled text colors until
     * setEnabled(true) is called. The click handler reads it too: when false, neither the
     * permission branch nor the no-microphone branch can run.
     */
    private boolean mIsEnabled;
    private ImageButton mPickerLauncher;

    private Context mContext;
    private Field mField;
    /**
     * Passed unchanged to the capture activity as the "parentFieldKey" extra.
     */
    private String mParentFieldKey;

    /**
     * The context must be an Activity, because the click handler casts mContext to start the
     * activity and to request permissions. mField must be set before initialize and render, since
     * render reads it.
     */
    public AudioPicker(Activity context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;

        initialize();
        render(mField);
    }

    /**
     * Leaves mContext, mField and the child views unset, so getFieldKey returns null for such an
     * instance.
     */
    public AudioPicker(Context context) {
        super(context);

    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.field_audio_picker, this);
        }
        mName = findViewById(R.id.txt_field_description);
        mAudioValue = findViewById(R.id.audioValue);
        // Each picker inflates the same layout, so the value view gets a fresh generated id to
        // keep ids unique when several pickers sit in one form.
        mAudioValue.setId(ViewCompat.generateViewId());
        mAudioValue.setFocusable(true);

        mPickerLauncher = findViewById(R.id.audioPicker);
        mPickerLauncher.setFocusable(true);
        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mPickerLauncher.setOnClickListener(v -> {
            // Permission comes first: this tap only requests RECORD_AUDIO with request code 0 and
            // launches nothing, so the user must tap again after granting.
            if (mIsEnabled && !Utilities.permissionAudio(mContext)) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            } else if (!hasMicrophone()&&mIsEnabled) {
                // A non-cancelable notice whose OK button only dismisses it; no capture is started
                // on a device without a microphone.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(false);
                builder.setTitle(R.string.audio_picker);
                builder.setMessage(R.string.audio_picker_no_mic);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                });
                builder.show();
            } else {
                // The capture activity receives the field key and the parent key as the "fieldKey"
                // and "parentFieldKey" extras. The result goes to the hosting Activity's
                // onActivityResult under Constants.FIELD_AUDIOPICKER_REQUEST_CODE, not to this
                // view.
                Bundle data = new Bundle();
                data.putString("fieldKey", mField.getFieldKey());
                data.putString("parentFieldKey", mParentFieldKey);

                Intent launchBarCodeView = new Intent(mContext, AudioCaptureViewActivity.class);
                launchBarCodeView.putExtras(data);

                ((Activity) mContext).startActivityForResult(launchBarCodeView, Constants.FIELD_AUDIOPICKER_REQUEST_CODE);
            }
        });
    }

    /**
     * Asks PackageManager whether the device declares FEATURE_MICROPHONE.
     */
    private boolean hasMicrophone() {
        PackageManager pmanager = mContext.getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void render(Field field) {
        // Replaces the held field, so later clicks and getFieldKey use the key of the field given
        // here.
        mField = field;
        CharSequence fieldName;
        if (mField.getRequired()) {
            fieldName = FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName());
            mName.setText(fieldName);
        } else {
            fieldName = mField.getFieldName();
            mName.setText(fieldName);
        }
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // for text it cannot parse.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        // Must run before setDisplayValue. When no font color is set, setDisplayValue then
        // overrides the value color with black or gray, even over the disabled color applied here.
        setTextColor();

        setDisplayValue();
    }

    private void setTextColor() {
        if (mIsEnabled) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mAudioValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                // With no font color, only the label is colored here; setDisplayValue picks the
                // value view's color.
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
            mAudioValue.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }
    }

    private void setDisplayValue() {
        // A hidden label collapses with GONE. When tasks are enabled it becomes INVISIBLE instead,
        // so its space is kept.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }
        // A stored value takes precedence over the placeholder. If both are null, the text and
        // color from earlier renders stay as they were.
        if (mField.getValue() != null) {
            String audioFileDisplay = String.valueOf(mField.getValue());

            mAudioValue.setText(audioFileDisplay);
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mAudioValue.setTextColor(Color.BLACK);
            }
        } else if (mField.getPlaceholderText() != null) {
            mAudioValue.setText(mField.getPlaceholderText());
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mAudioValue.setTextColor(Color.GRAY);
            }
        }
    }

    // enable/disable field behavior
    @Override
    public void setEnabled(Boolean enabled) {
        // Only the label's enabled state changes. The launcher button stays clickable, and
        // mIsEnabled decides which branch a click takes.
        mIsEnabled = enabled;
        mName.setEnabled(enabled);
        setTextColor();
    }

    @Override
    public String getFieldKey() {
        // Returns null instead of throwing when no field was set.
        return (mField != null) ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {

    }
}
