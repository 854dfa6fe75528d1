package com.sydadex.fastfield.fields;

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
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.NFCCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualNfcEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Shows an NFC value. The button launches NFCCaptureActivity; tapping the text opens a manual
 * entry dialog.
 */
public class NFCReader extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private Field mField;
    private TextView mEntry;
    private TextView mName;
    private ImageButton mScanLauncher;
    private Context mContext;
    /**
     * The host activity's onActivityResult must match this code to route the scan result back to
     * the field.
     */
    private static final int NFC_SCAN_REQUEST = 0;

    public NFCReader(Context context) {
        super(context);
    }

    /**
     * Make a scanner object, initializing with fragment activity and field passed in.
     *
     * @param context A reference to the hosting activity.
     * @param field   The field to use to set scanner values.
     */
    public NFCReader(Activity context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            li.inflate(R.layout.field_nfc_reader, this);
        }

        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.nfcValue);
        // Each instance gets its own id so that instances sharing one layout do not collide.
        mEntry.setId(ViewCompat.generateViewId());
        mEntry.setFocusable(true);
        mEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // get manual entry dialog
                ManualNfcEntryDialog dialog = new ManualNfcEntryDialog(mEntry.getText().toString(), mField.getFieldKey(), mEntry);

                // show dialog box
                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "nfcDialog");

            }
        });

        mScanLauncher = findViewById(R.id.nfcReader);
        mScanLauncher.setImageResource(R.drawable.form_nfc);
        mScanLauncher.setFocusable(true);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mScanLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                // The field value must be a String or null; any other type throws
                // ClassCastException.
                bundle.putString("fieldValueString", (String) mField.getValue());
                Intent scanIntent = new Intent(mContext, NFCCaptureActivity.class);
                scanIntent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(scanIntent, NFC_SCAN_REQUEST);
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
        String fieldName = mField.getFieldName();
        // A null or empty name leaves the label as inflated.
        if (fieldName != null && fieldName.length() > 0) {
            setName(mField.getFieldName());
        }

        // check for pre-existing field value
        if (mField.getValue() != null) {
            setDescription(String.valueOf(mField.getValue()));
        } else if (mField.getDefaultValue() != null) {
            setDescription(mField.getDefaultValue());
        } else {
            setDescription("");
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

        // re-color the form
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    /**
     * Set the field name label, marking it when the field is required.
     *
     * @param fieldname A string representing the field name.
     */
    public void setName(String fieldname) {
        // check if required
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldname));
        } else {
            mName.setText(fieldname);
        }

        mName.setVisibility(VISIBLE);
    }

    /**
     * Set the description text for this form field.
     * Sets text value and makes the text view visible.  Does not change
     * the internal value stored in the field.
     *
     * @param value A string representing the new description.
     */
    public void setDescription(String value) {
        mEntry.setText(value);
        mEntry.setVisibility(VISIBLE);
    }

    /**
     * Set internal mEnabled flag, and enable the child views.
     *
     * @param enabled The input enabled flag for the field.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
        // Disabled views do not run their click listeners, so both the scan and manual entry paths
        // stop.
        mScanLauncher.setEnabled(enabled);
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
