/*
 * Shows a read-only field as a name line above a value line. The Activity-taking constructor
 * inflates the layout and hides both text views. render then fills them from the stored Field: the
 * name only when it is non-empty, and the value from the field value, its default, or an empty
 * string. Label-hiding and colour rules follow, and no listener is ever notified.
 */
package com.sydadex.fastfield.fields;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

@SuppressLint("ViewConstructor")
public class TextLabel extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private Field mField;
    private Activity mActivity;
    private TextView mTxtName;
    private TextView mTxtDescription;

    /**
     * Leaves mField and both text views null, so only getFieldKey (returning null) and clearValue
     * work on an instance built this way.
     */
    public TextLabel(Context context) {
        super(context);
    }


    public TextLabel(Activity activity, Field field) {

        super(activity);
        this.mActivity = activity;
        this.mField = field;

        // initialize must run before render, because render writes to the views that initialize
        // looks up.
        initialize();
        this.render(this.mField);

    }

    private void initialize() {

        LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_text_label, this);

        mTxtName = findViewById(R.id.txt_field_description);
        // Both lines start GONE so that an empty name takes no space; setName and setDescription
        // make them visible again.
        mTxtName.setVisibility(View.GONE);

        mTxtDescription = findViewById(R.id.description);
        mTxtDescription.setVisibility(View.GONE);

    }

    public void render(Field field) {
        if (this.mField.getFieldName().length() > 0) {

            this.setName(this.mField.getFieldName());

        }

        // The value wins over the default, and a value of 5 shows as "5" via String.valueOf; with
        // neither, the description is still made visible but empty.
        if (this.mField.getValue() != null) {

            this.setDescription(String.valueOf(this.mField.getValue()));

        } else if (this.mField.getDefaultValue() != null) {

            this.setDescription(this.mField.getDefaultValue());

        } else {
            this.setDescription("");
        }

        // with tasks enabled a hidden label keeps its space
        if (this.mField.getLabelHidden()) {
            // Runs after setName, so a hidden label stays hidden even when a name was set.
            if(GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(View.INVISIBLE);
            } else {
                mTxtName.setVisibility(View.GONE);
            }
        }

        // apply colours
        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a
            // colour without its leading #.
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            this.mTxtName.setTextColor(Color.parseColor(this.mField.getFontColor()));
            mTxtDescription.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            this.mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            this.mTxtDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }

    private void setName(String name) {
        mTxtName.setText(name);
        mTxtName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String description) {
        mTxtDescription.setText(description);
        mTxtDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Overload taking a boxed Boolean, so a null argument throws on unboxing; it toggles only the
     * two text views, not the layout itself.
     */
    public void setEnabled(Boolean enabled) {

        this.mTxtDescription.setEnabled(enabled);
        this.mTxtName.setEnabled(enabled);

    }

    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        }
        else {
            return null;
        }
    }


    public void clearValue() {}


}// end of class
