/*
 * Shows a labelled text entry whose digits are reformatted on each edit to fit a display mask, and
 * reports the formatted text to the hosting activity. initialize wires the inflated views and a
 * MaskedWatcher before loading the stored or default value, so that value passes through the mask
 * too. render then applies the label, hint and colours from the Field. The watcher's callbacks
 * share mCurrentChange and mPreviousChange with the outer view, which stops its own text
 * replacement from being formatted again.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class FormattedInput extends LinearLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private Context mContext;
    private TextView mName;
    private EditText mEntry;
    private String mPlaceholderText = "";
    private Field mField;
    private FieldListener mListener;
    /**
     * The raw text seen by onTextChanged and the last formatted result; when they are equal, the
     * edit was the watcher's own rewrite.
     */
    private String mCurrentChange, mPreviousChange;

    public FormattedInput(Context context) {
        super(context);
    }

    /**
     * The activity must implement FieldListener. render runs after initialize because it uses the
     * views found there.
     */
    public FormattedInput(Activity activity, Field field) {
        super(activity);

        mContext = activity;
        mField = field;

        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_formatted_input, this);

        Activity activity = (Activity)mContext;
        try {
            mListener = (FieldListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.edit_formatted_input_entry);
        // Gives the entry a fresh id so several of these fields on one screen don't share the
        // layout's id.
        mEntry.setId(ViewCompat.generateViewId());
        mEntry.setFocusable(true);

        // Asks for a numeric keyboard; any non-digits that still arrive are stripped by the
        // watcher.
        mEntry.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        mEntry.addTextChangedListener(new MaskedWatcher(mField.getDisplayMask()));

        // Set after the watcher is attached, so the initial value is masked and sent to
        // onValueChanged.
        if (!Utilities.stringIsBlank(mField.getValue()))
            mEntry.setText(String.valueOf(mField.getValue()));
        else if (!Utilities.stringIsBlank(mField.getDefaultValue()))
            mEntry.setText(mField.getDefaultValue());
    }

    @Override
    public void render(Field field) {
        if (mField.getRequired())
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        else
            mName.setText(mField.getFieldName());

        mPlaceholderText = mField.getPlaceholderText();
        // With no placeholder the mask itself becomes the hint, e.g. "(###) ###-####".
        if (Utilities.stringIsBlank(mPlaceholderText))
            mPlaceholderText = mField.getDisplayMask();

        // The hint shows only while the entry is empty; the watcher keeps this in step while
        // typing.
        if (TextUtils.isEmpty(mEntry.getText().toString())) {
            mEntry.setHint(mPlaceholderText);
            mEntry.setHintTextColor(Color.GRAY);
        } else
            mEntry.setHint("");

        if (mField.getLabelHidden()) {
            // INVISIBLE keeps the label's space when tasks are enabled; GONE collapses it.
            if (!GlobalState.getInstance().isTasksEnabled())
                mName.setVisibility(GONE);
            else
                mName.setVisibility(INVISIBLE);
        }

        // Color.parseColor throws IllegalArgumentException for a string it can't parse.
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

    @Override
    public void clearValue() {

    }

    @Override
    public void setEnabled(Boolean isEnabled) {
        mEntry.setEnabled(isEnabled);
        mName.setEnabled(isEnabled);
    }

    @Override
    public String getFieldKey() {
        // Null for an instance made with the Context-only constructor.
        if (mField != null)
            return mField.getFieldKey();
        return null;
    }

    public class MaskedWatcher implements TextWatcher {
        private final String mMask;

        public MaskedWatcher(String mask) {
            mMask = mask;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(mEntry.getText().toString()))
                mEntry.setHint("");
            else
                mEntry.setHint(mPlaceholderText);

            mCurrentChange = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returns when the text equals the last result, which happens when s.replace below
            // calls the watcher again, and also when there is no mask; with a blank mask the text
            // stays as typed and the listener isn't told.
            if ((mPreviousChange != null && mPreviousChange.equals(mCurrentChange)) || Utilities.stringIsBlank(mMask)) {
                return;
            }

            char[] chars = mMask.toCharArray();
            // Only digits count: "12-3a4" becomes 1234.
            char[] editedChars = s.toString().replaceAll("\\D", "").toCharArray();

            StringBuilder stringBuilder = new StringBuilder();
            int index = 0;

            // Literals are written only while digits remain, and the walk stops once digits run
            // out; digits beyond the mask's # slots are dropped. With mask "(###) ###-####" and
            // digits 1234: "(" is added, 1 2 3 fill the slots, ")" and a space follow, 4 fills the
            // next slot, then the loop stops, giving "(123) 4".
            for (char mask : chars) {
                if (mask == '#') {
                    if (index < editedChars.length) {
                        stringBuilder.append(editedChars[index]);
                        index++;
                    }
                } else {
                    if (index < editedChars.length) {
                        stringBuilder.append(mask);
                    }
                }

                if (index >= editedChars.length) {
                    break;
                }
            }

            String result = stringBuilder.toString();
            // Stored before the replace so the nested callback sees the same text and returns.
            mPreviousChange = result;

            // The listener gets the formatted text, literals included, before the entry itself is
            // rewritten.
            mListener.onValueChanged(mField.getFieldKey(), result);
            s.replace(0, s.length(), result);
        }
    }
}
