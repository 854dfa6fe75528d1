/*
 * Shows a read-only computed field: a label, an optional prefix and suffix, and a value formatted
 * as a number with a fixed count of decimals. initialize inflates the layout, hides an empty
 * prefix or suffix and sets a fixed background color. render then fills the texts, the visibility
 * and the colors from mField. Nothing here accepts input, and setEnabled affects only the label.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.text.DecimalFormat;

/**
 * ComputedLabel - Available computed field for FastField builder
 *
 */
public class ComputedLabel extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {
    private TextView mTxtValue;
    private TextView mTxtName;
    private TextView mTxtSuffix;
    private TextView mTxtPrefix;

    private Context mContext;
    private Field mField;

    /**
     * mField is assigned before initialize, because initialize reads the prefix and suffix from
     * it.
     */
    public ComputedLabel(Activity context, Field field) {
        super(context);
        mContext = context;
        mField = field;

        initialize();
        render(mField);
    }

    /**
     * Leaves mField and the views unset, so getFieldKey returns null for such an instance.
     */
    public ComputedLabel(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_computed_label, this);

        mTxtName = this.findViewById(R.id.txt_field_description);
        mTxtSuffix = this.findViewById(R.id.txt_computed_label_suffix);
        mTxtPrefix = this.findViewById(R.id.txt_computed_label_prefix);
        mTxtValue = this.findViewById(R.id.txt_computed_label_value);
        // A fresh generated id keeps the value view's id unique when several computed labels
        // inflate the same layout.
        mTxtValue.setId(ViewCompat.generateViewId());

        // An empty suffix is INVISIBLE and keeps its space, while an empty prefix below is GONE
        // and collapses. render does not change these visibilities.
        if (Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mTxtSuffix.setVisibility(INVISIBLE);
        }

        if (Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mTxtPrefix.setVisibility(GONE);
        }
        // The same fixed color is render's fallback when the field has no background color.
        this.setBackgroundColor(Color.rgb(207, 235, 253));
    }

    @Override
    public void render(Field field) {
        CharSequence fieldName;
        // An empty name leaves the label as inflated. Otherwise required fields get the FieldUtils
        // prefix.
        if (mField.getFieldName().length() > 0) {
            if (mField.getRequired()) {
                fieldName = FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName());
            } else {
                fieldName = mField.getFieldName();
            }
            mTxtName.setText(fieldName);
            mTxtName.setVisibility(VISIBLE);
        }

        if (!Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mTxtSuffix.setText(mField.getFieldSuffix());
        }

        if (!Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mTxtPrefix.setText(mField.getFieldPrefix());
        }

        if (mField.getValue() != null) {
            String text;

            // Unless the field is forced to a string, the value is parsed and formatted with
            // grouping by 3 and exactly getDecimalPositions() fraction digits. For example,
            // 1234567.891 with 2 decimals gives 1,234,567.89, using the default locale's
            // separators.
            if (!mField.getForceToString()) {
                try {
                    double numberValue = Utilities.parseDouble(String.valueOf(mField.getValue()));
                    DecimalFormat form = new DecimalFormat("#");
                    form.setGroupingUsed(true);
                    form.setGroupingSize(3);
                    form.setMinimumFractionDigits(mField.getDecimalPositions());
                    form.setMaximumFractionDigits(mField.getDecimalPositions()); // Round the value
                    // The "#" pattern allows zero integer digits, so this keeps a leading zero:
                    // 0.5 with 2 decimals prints as 0.50, not .50.
                    form.setMinimumIntegerDigits(1);
                    text = form.format(numberValue);
                } catch (Exception e) {
                    text = String.valueOf(mField.getValue());
                }
            } else {
                text = String.valueOf(mField.getValue());
            }

            // An empty result clears the text, the same as a null value below. The value view is
            // made visible on every path.
            if (text.length() > 0) {
                mTxtValue.setText(text);
                mTxtValue.setVisibility(VISIBLE);
            } else {
                mTxtValue.setText(null);
                mTxtValue.setVisibility(VISIBLE);
            }
        } else {
            mTxtValue.setText(null);
            mTxtValue.setVisibility(VISIBLE);
        }

        // Runs after the label was made VISIBLE above, so a hidden label wins. It becomes GONE, or
        // INVISIBLE to keep its space when tasks are enabled.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(GONE);
            } else {
                mTxtName.setVisibility(INVISIBLE);
            }
        }

        // Set fields styling
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.rgb(207, 235, 253));
        }

        // A custom font color applies to the label and the value. Prefix and suffix keep their
        // layout colors in both branches.
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtValue.setTextColor(Color.parseColor(mField.getFontColor()));

        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    // enable/disable field behavior
    @Override
    public void setEnabled(Boolean enabled) {
        // Only the label's enabled state changes, since the value has no input to disable.
        mTxtName.setEnabled(enabled);
    }

    @Override
    public String getFieldKey() {
        return (mField != null) ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {

    }
}
