/*
 * A boolean field shown as a label beside a switch-style CompoundButton. The host Activity must
 * implement FieldListener, and each change of the checked state, including one caused by render(),
 * is reported through onValueChanged with the field key. render() turns String values into
 * Booleans stored back on the Field and treats a missing value as false.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

public class SwitchPicker extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon  {
    private FieldListener mListener;
    private TextView mTextSwitchName;
    private Context mContext;
    private Field mField;
    private CompoundButton mSwitch;

    public SwitchPicker(Context context) {
        super(context);
    }

    public SwitchPicker(Activity activity, Field field) {
        super(activity);
        mContext = activity;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            inflater.inflate(R.layout.field_switch_picker, this);
        }

        Activity activity = (Activity)mContext;
        try{
            mListener = (FieldListener)activity;
        }
        catch(final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mSwitch = findViewById(R.id.switchPicker);
        // A generated id keeps several switches from sharing the layout's id for saved view state.
        mSwitch.setId(ViewCompat.generateViewId());
        mTextSwitchName = findViewById(R.id.txt_field_description);

        mSwitch.setFocusable(true);
        // CompoundButton calls this only when the checked state actually changes, so setChecked in
        // render() also reports here whenever it flips the switch.
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mListener.onValueChanged(mField.getFieldKey(), isChecked);
        });
    }

    public void render(Field field) {
        mField = field;
        if (mField.getValue() != null) {
            // A String "true" in any letter case becomes true, and any other string, such as
            // "yes", becomes false. The Field is then rewritten with the Boolean.
            if (mField.getValue().getClass().equals(String.class)) {
                // render boolean from String
                if (((String)mField.getValue()).equalsIgnoreCase("true")) {
                    mSwitch.setChecked(true);
                    mField.setValue(true);
                } else {
                    mSwitch.setChecked(false);
                    mField.setValue(false);
                }
            } else {
                // Any other non-null value is cast to Boolean, and a value of another type throws
                // ClassCastException.
                Boolean value = (Boolean)mField.getValue();
                mSwitch.setChecked(value);
            }
        }
        else {
            // No value yet: report false to the listener
            mListener.onValueChanged(mField.getFieldKey(), false);
            // The listener is called directly above because setChecked(false) on a switch that is
            // already unchecked fires no change callback.
            mSwitch.setChecked(false);
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (mField.getLabelHidden()) {
            // A hidden label only has its text cleared; its visibility is not changed.
            mTextSwitchName.setText("");
        } else {
            mTextSwitchName.setText(mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTextSwitchName.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mTextSwitchName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    /**
     * Only the switch is toggled. The Boolean parameter makes this an overload of
     * View.setEnabled(boolean), not an override.
     */
    public void setEnabled(Boolean fieldEnabled) {
        mSwitch.setEnabled(fieldEnabled);
    }

    public String getFieldKey() {
        // Returns null before any Field is set.
        return (mField != null) ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {}
}
