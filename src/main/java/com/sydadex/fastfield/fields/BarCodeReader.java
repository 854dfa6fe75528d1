/*
 * Shows a barcode field's label and value as a form row, with two ways to fill it. Tapping the
 * value text opens a manual entry dialog, and tapping the scan button starts the camera scanning
 * activity for a result. The Activity constructor inflates the layout, wires both listeners, and
 * then calls render. render fills the value, the label and its visibility, and the colors from
 * mField. setEnabled switches the label, the value view and the scan button together.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.BarCodeScanActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualBarcodeEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * BarCodeReader - Available barcode field for FastField builder
 *
 */
public class BarCodeReader extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    /**
     * Request code for startActivityForResult; the hosting Activity's onActivityResult sees scan
     * results under this code.
     */
    private static final int BAR_CODE_SCAN_REQUEST = 1;
    private TextView mEntry;
    private TextView mName;
    private ImageButton mScanLauncher;

    private Context mContext;
    private Field mField;

    /**
     * The context must be an AppCompatActivity: the entry listener casts it to get the support
     * fragment manager, and the scan listener casts it to Activity.
     */
    public BarCodeReader(Activity context, Field field) {
        super(context);
        mContext = context;
        mField = field;

        initialize();
        render(mField);
    }

    /**
     * Leaves mContext and mField null, so getFieldKey returns null for such an instance.
     */
    public BarCodeReader(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.field_barcode_reader, this);
        }
        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.barcodeValue);
        // A fresh generated id keeps the value view's id unique when several barcode fields
        // inflate the same layout in one form.
        mEntry.setId(ViewCompat.generateViewId());
        mEntry.setFocusable(true);
        mEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current = mEntry.getText().toString();
                String fullKey = mField.getFieldKey();

                // The dialog receives the text currently shown, the field key and the value
                // TextView itself.
                ManualBarcodeEntryDialog mbDialog = new ManualBarcodeEntryDialog(current, fullKey, mEntry);
                // The dialog is shown on the support fragment manager with the tag
                // "barCodeDialog".
                mbDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "barCodeDialog");
            }
        });

        mScanLauncher = findViewById(R.id.barcodeReader);
        mScanLauncher.setFocusable(true);
        mScanLauncher.setImageResource(R.drawable.form_barcode);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mScanLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission, this tap only requests CAMERA with request code 0 and
                // starts no scan; the user must tap again after granting.
                if (!Utilities.permissionCamera(mContext)) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                } else {
                    Bundle data = new Bundle();
                    data.putString("fieldKey", mField.getFieldKey());
                    // The scan activity receives the field key and the current stored value as the
                    // "fieldKey" and "fieldValueString" extras.
                    data.putString("fieldValueString", (String) mField.getValue());
                    Intent launchBarCodeView = new Intent(mContext, BarCodeScanActivity.class);
                    launchBarCodeView.putExtras(data);

                    ((Activity) mContext).startActivityForResult(launchBarCodeView, BAR_CODE_SCAN_REQUEST);
                }
            }
        });
    }

    @Override
    public void render(Field field) {
        String fieldName = mField.getFieldName();
        // A null or empty name leaves the label's text and visibility as inflated.
        if (fieldName != null && fieldName.length() > 0) {
            setName(mField.getFieldName());
        }

        // Precedence is stored value, then default value, then an empty string, so the entry view
        // is always set and made visible.
        if (mField.getValue() != null) {
            setDescription(String.valueOf(mField.getValue()));
        } else if (mField.getDefaultValue() != null) {
            setDescription(mField.getDefaultValue());
        } else {
            setDescription("");
        }

        // Runs after setName has forced the label VISIBLE, so a hidden label still ends up GONE,
        // or INVISIBLE when tasks are enabled.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }

        if(!Utilities.stringIsBlank(mField.getBgColor())){
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // A custom font color applies to both the label and the value; otherwise both get the
        // default font color.
        if(!Utilities.stringIsBlank(mField.getFontColor())){
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    /**
     * Required fields get the label prefix built by FieldUtils. The label is always made visible
     * here, and render may hide it again afterwards.
     */
    private void setName(String name) {
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(name));
        } else {
            mName.setText(name);
        }
        mName.setVisibility(VISIBLE);
    }

    private void setDescription(String description) {
        mEntry.setText(description);
        mEntry.setVisibility(VISIBLE);
    }

    // enable/disable field behavior
    @Override
    public void setEnabled(Boolean enabled) {
        // The scan button and the entry text are both disabled, and a disabled View does not fire
        // its click listener, so neither the scan nor the manual dialog can start.
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
        mScanLauncher.setEnabled(enabled);
    }

    @Override
    public String getFieldKey() {
        return (mField != null) ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {

    }
}
