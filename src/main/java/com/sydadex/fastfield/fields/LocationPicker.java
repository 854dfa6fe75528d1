/*
 * Shows a location field: its label, the stored location as an address line plus coordinates (or a
 * placeholder), and a button that opens LocationCaptureViewActivity. The button puts the field key
 * and parent field key in the intent extras and starts the activity for a result. That result
 * comes back to the hosting activity under Constants.FIELD_LOCATION_REQUEST_CODE. render re-reads
 * the field and redraws the label, the value text and the colours.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.LocationCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class LocationPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    private Context mContext;
    private Field mField;
    /**
     * Passed through to the capture activity as the parentFieldKey extra.
     */
    private String mParentFieldKey;
    private TextView mName;
    private TextView mLocationValue;
    private ImageButton mPickerLauncher;

    /**
     * context must be an Activity, because the click handler casts it to start the capture
     * activity for a result.
     */
    public LocationPicker(Activity context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);

    }
    /**
     * Builds a bare view with no layout or field; the other members need the state set up by the
     * full constructor.
     */
    public LocationPicker(Context context){
        super(context);
    }

    private void initialize(){
        LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.field_location_picker, this);

        mName = findViewById(R.id.txt_field_description);
        mLocationValue = findViewById(R.id.locationValue);
        // Swaps the layout's id for a freshly generated one, so each picker's value view has its
        // own id.
        mLocationValue.setId(ViewCompat.generateViewId());

        mPickerLauncher = findViewById(R.id.locationPicker);
        mPickerLauncher.setFocusable(true);

        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mPickerLauncher.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putString("fieldKey", mField.getFieldKey());
            b.putString("parentFieldKey", mParentFieldKey);
            Intent intent = new Intent(mContext, LocationCaptureViewActivity.class);
            intent.putExtras(b);
            (( Activity) mContext).startActivityForResult(intent, Constants.FIELD_LOCATION_REQUEST_CODE);

        });

    }

    /**
     * A field font colour is applied to both label and value. With none, only the label gets the
     * default here, and setDisplayValue picks black or gray for the value.
     */
    @Override
    public void render(Field field){
        mField = field;
        if (mField.getRequired()){
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        }
        else{
            mName.setText(mField.getFieldName());
        }
        setDisplayValue();

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor((mField.getBgColor())));
        }
        else{
            this.setBackgroundColor(Color.parseColor((Utilities.defaultBackgroundColor())));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor((mField.getFontColor())));
            mLocationValue.setTextColor(Color.parseColor((mField.getFontColor())));

        }
        else{
            mName.setTextColor(Color.parseColor((Utilities.defaultFontColor())));
        }
    }

    private void setDisplayValue(){
        if (mField.getValue() != null){
            FastFieldLocation location = (FastFieldLocation) mField.getValue();
            if (location != null){
                StringBuilder valueText = new StringBuilder();

                // An address is shown only when it has more than two characters after trimming,
                // and it goes on its own line above the coordinates.
                if (location.getFormattedAddress() != null && location.getFormattedAddress().trim().length() > 2) {
                    valueText.append(location.getFormattedAddress());
                    valueText.append("\n");
                }
                // Coordinates get at most seven decimals, rounded half up with trailing zeros
                // dropped; for example, 40.12345678 shows as 40.1234568.
                DecimalFormat df = new DecimalFormat("#.#######");
                df.setRoundingMode(RoundingMode.HALF_UP);
                valueText.append(df.format(location.getLatitude()))
                        .append(", ")
                        .append(df.format(location.getLongitude()));
                mLocationValue.setText(valueText);
            }
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.BLACK);
            }
        }
        else{
            // Without a value, the field's placeholder text is shown, or the location_not_set
            // string when the placeholder is empty.
            if (TextUtils.isEmpty(mField.getPlaceholderText()))
            {
                mLocationValue.setText(R.string.location_not_set);
            }
            else{
                mLocationValue.setText(mField.getPlaceholderText());
            }
        if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.GRAY);
            }
        }
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(View.GONE);
            } else {
                mName.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Disables only the launcher button and the label; the value text is left unchanged.
     */
    @Override
    public void setEnabled(Boolean enabled){
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    @Override
    public String getFieldKey() {
        return mField != null ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {
    }

}
