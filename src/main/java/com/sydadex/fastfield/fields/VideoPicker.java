/*
 * Form field view that lets the user record a video and shows a thumbnail of the recorded one. The
 * Activity constructor inflates the layout and wires the picker button, then renders the Field's
 * label, thumbnail or placeholder icon, background and text colours. A tap either asks for camera
 * permission or starts VideoCaptureViewActivity for a result, passing the field key and parent
 * field key so the host activity can route the result back to this field. Calling render again
 * with an updated Field redraws the thumbnail. The enabled flag set through setEnabled drives both
 * the permission branch and the text colours.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.VideoCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

public class VideoPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    /**
     * Held as a Context but cast to Activity in the click handler, so it must be the Activity
     * passed to the main constructor.
     */
    private Context mContext;
    private String mParentFieldKey;
    private Field mField;
    private TextView mTxtName;
    private TextView mTxtVideoValue;
    private ImageButton mImgBtnVideoPicker;
    /**
     * Starts false, so until setEnabled is called render paints both text views in the disabled
     * colour.
     */
    private boolean mIsEnabled;

    public VideoPicker(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and renders; the Context-only constructor leaves
     * every field null.
     */
    public VideoPicker(Activity activity, Field field, String parentFieldKey) {
        super(activity);

        mContext = activity;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_video_picker, this);

        mTxtName = findViewById(R.id.txt_field_description);
        mTxtVideoValue = findViewById(R.id.videoValue);
        // Swaps the layout id for a generated unique one, so each instance's value view has its
        // own id.
        mTxtVideoValue.setId(ViewCompat.generateViewId());
        mTxtVideoValue.setFocusable(true);
        mImgBtnVideoPicker = findViewById(R.id.videoPicker);
        mImgBtnVideoPicker.setFocusable(true);
        mImgBtnVideoPicker.setOnClickListener(v -> {
            // The permission result goes to the host activity's callback, so after granting, the
            // user must tap again to open the capture screen.
            if (mIsEnabled && !Utilities.permissionCamera(mContext)) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                        Manifest.permission.CAMERA}, 0);
            } else {
                // These extras identify the field, and its parent for nested fields, when the
                // capture activity reports back under FIELD_VIDEOPICKER_REQUEST_CODE.
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                bundle.putString("parentFieldKey", mParentFieldKey);
                Intent videoCaptureViewIntent = new Intent(mContext, VideoCaptureViewActivity.class);
                videoCaptureViewIntent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(videoCaptureViewIntent, Constants.FIELD_VIDEOPICKER_REQUEST_CODE);
            }
        });
    }

    /**********************************************
     *
     *          FieldRefreshListener
     *
     **********************************************/
    @Override
    public void render(Field field) {
        mField = field;

        String mFieldDescription = mField.getFieldName();
        // The label is set only for a non-empty name; required fields get the label built by
        // FieldUtils.createFieldLabelPrefixRequired instead of the plain name.
        if (mFieldDescription.length() > 0) {
            if (mField.getRequired()) {
                CharSequence labelNameLabelHtml = FieldUtils.createFieldLabelPrefixRequired(mFieldDescription);
                mTxtName.setText(labelNameLabelHtml);
            } else {
                mTxtName.setText(mFieldDescription);
            }
        }

        setDisplayValue();

        // The field's background colour string is used when present, otherwise the app default;
        // both go through Color.parseColor.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // Runs last so the colours reflect the current enabled flag after the value and background
        // are set.
        setTextColor();
    }

    /**
     * When enabled, the field's font colour or the default is used; when disabled, the disabled
     * default replaces any field colour. Called from both render and setEnabled so the colours
     * stay in step with the flag.
     */
    private void setTextColor() {
        if (mIsEnabled) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
                mTxtVideoValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                mTxtVideoValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
            mTxtVideoValue.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }
    }

    private void setDisplayValue() {
        if (mField.getValue() != null) {
            String videoUrlValue = mField.getValue().toString();
            // The thumbnail is found by naming convention: a value of "abc" loads "/thumb_abc.jpg"
            // from the current form's media directory.
            String videoUrlThumb = videoUrlValue + ".jpg";
            Bitmap bitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + videoUrlThumb);
            mImgBtnVideoPicker.setImageBitmap(bitmap);
            // Clears the tint so the thumbnail shows in its own colours; the placeholder icon
            // below is tinted with form_icons instead.
            mImgBtnVideoPicker.setColorFilter(null);
        } else {
            mImgBtnVideoPicker.setImageResource(R.drawable.form_video);
            mImgBtnVideoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        }

        // With tasks enabled the label is INVISIBLE and keeps its space in the layout; otherwise
        // it is GONE and takes none.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(GONE);
            } else {
                mTxtName.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Stores the flag before recolouring, because setTextColor reads mIsEnabled.
     */
    @Override
    public void setEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
        mTxtName.setEnabled(isEnabled);
        setTextColor();
    }

    @Override
    public String getFieldKey() {
        // Returns null for an instance built with the Context-only constructor.
        return mField != null ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {

    }
}
