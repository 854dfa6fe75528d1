/*
 * A field view that opens sub-form editing screens and sums up their content in one line of text.
 * When the field allows several sub-forms, clicking the button starts SubFormMultiListActivity;
 * otherwise it starts SubFormActivity at index 0, or -1 when no pages exist. It passes the field
 * key, stores the same index in GlobalState, and the host Activity receives the result under
 * FIELD_SUBFORMPICKER_REQUEST_CODE. render() sets the label and colours, then setDisplayValue()
 * chooses the summary: a page count, a mask filled from the first page's fields, or placeholder
 * text.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SubFormActivity;
import com.sydadex.fastfield.SubFormMultiListActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubFormPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
    private static final String TAG = "SubFormPicker";
    private Context mContext;
    private Field mField;
    private TextView mName;
    private TextView mSubFormValue;
    private ImageButton mSubFormPicker;

    /**
     * Leaves context, field and views unset; initialize() and render() are not run.
     */
    public SubFormPicker(Context context) {
        super(context);
    }

    public SubFormPicker(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_subform_picker, this);
        mName = findViewById(R.id.txt_subform_picker_field_description);
        mSubFormValue = findViewById(R.id.subformValue);
        mSubFormValue.setFocusable(true);

        mSubFormPicker = findViewById(R.id.subformPicker);
        mSubFormPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mSubFormPicker.setFocusable(true);

        // The context must be an Activity, since both branches cast it to call
        // startActivityForResult. The Bundle always carries "fieldKey" so the started screen can
        // find this Field.
        mSubFormPicker.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());

            if (mField.getAllowMulti()) {
                Intent intent = new Intent(mContext, SubFormMultiListActivity.class);
                intent.putExtras(bundle);

                ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
            }
            else {
                Intent intent;

                // Index 0 opens the existing first page and -1 means no page exists yet. The same
                // value goes into both the intent extras and GlobalState's current sub-form index.
                if (mField.getSubformPages() != null && mField.getSubformPages().size() > 0) {
                    // subform pages exist: open the first one
                    bundle.putInt("itemIndex", 0);
                    GlobalState.getInstance().setCurrentSubformIndex(0);
                } else {
                    // no subform pages yet
                    bundle.putInt("itemIndex", -1);
                    GlobalState.getInstance().setCurrentSubformIndex(-1);
                }

                intent = new Intent(mContext, SubFormActivity.class);
                intent.putExtras(bundle);

                ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
            }
        });
    }

    public void  render(Field field) {
        mField = field;

        String fieldName = mField.getFieldName();
        // An empty field name leaves the label as inflated from the layout.
        if (fieldName.length() > 0) {
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
            } else {
                mName.setText(fieldName);
            }
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // With a font colour, both texts take it. Without one, only the label gets the default,
        // and setDisplayValue() picks the value colour itself (black, gray or orange).
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mSubFormValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        setDisplayValue();
    }

    /**
     * Only the picker button is toggled, and the label stays as it is. Because the parameter is
     * Boolean, this overloads View.setEnabled(boolean) rather than overriding it.
     */
    public void setEnabled(Boolean fieldEnabled) {
        mSubFormPicker.setEnabled(fieldEnabled);
    }

    public void clearValue() {}

    /**
     * Chooses the summary text. In single mode with a value and no mask, or with no value at all,
     * it shows the placeholder or click_to_edit_or_view. In single mode with a mask, it fills the
     * mask from page 0. In multi mode it shows the page count, or the placeholder or
     * click_to_add_subforms. The label visibility rule at the end runs in every case.
     */
    private void setDisplayValue() {
        if (!mField.getAllowMulti()) {
            if (mField.getValue() != null) {
                if (mField.getSubForm().getDisplayMask() == null || mField.getSubForm().getDisplayMask().isEmpty()) {
                    // Use default UI
                    if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
                        mSubFormValue.setText(R.string.click_to_edit_or_view);
                    } else {
                        mSubFormValue.setText(mField.getPlaceholderText());
                    }

                    if (Utilities.stringIsBlank(mField.getFontColor())) {
                        mSubFormValue.setTextColor(Color.BLACK);
                    }
                } else {
                    // Set value by mask (e.g. $FIELD1$, $FIELD2$ etc...)

                    try {
                        ArrayList<SubForm> subForms = mField.getSubformPages();
                        boolean displaySet = false;
                        String mValue = "";

                        // Only page 0 feeds the summary; later pages are ignored here.
                        if (subForms != null && mField.getSubformPages().size() > 0) {
                            // Only set value if Subform is populated

                            SubForm subForm = mField.getSubformPage(0);
                            if (subForm != null) {
                                // Use the first subform page
                                mValue = mField.getSubForm().getDisplayMask();

                                // Extract out fields
                                String fieldMatch = "\\$(\\w*?)\\$";   // all word characters between $ signs
                                // Tokens are collected before any substitution, so mask "$NAME$ -
                                // $CITY$" yields [NAME, CITY]. The pattern matches only word
                                // characters, so "$MY NAME$" stays as plain text, and "$$" gives
                                // an empty key that is skipped.
                                ArrayList<String> fields = new ArrayList<>();
                                Pattern pattern = Pattern.compile(fieldMatch);
                                Matcher matcher = pattern.matcher(mValue);

                                while (matcher.find()) {
                                    // group() returns the whole match including both dollar signs,
                                    // which are stripped to get the key.
                                    String field = matcher.group().replace("$", "");
                                    if (field.length() > 0) {
                                        fields.add(field);
                                    }
                                }

                                for (String key : fields) {
                                    Field thisField = subForm.getField(key);

                                    // A missing field or a null value removes its token. Mask
                                    // "$NAME$ - $CITY$" with NAME "Bob" and no CITY value gives
                                    // "Bob - ".
                                    if (thisField != null && thisField.getValue() != null) {
                                        Object fieldVal = thisField.getValue();

                                        // Date picker values are shown as formatted by
                                        // DatePicker.getDateOrTime with the global default date
                                        // format, not as stored.
                                        if (thisField.getFieldType().equals(FieldType.DATE_PICKER)) {
                                            fieldVal = DatePicker.getDateOrTime(thisField, GlobalState.getInstance().getDefaultDateFormat());
                                        }

                                        // For list values only the first element is used: a
                                        // DataSource contributes getValue() and a String
                                        // contributes itself. An empty list or any other element
                                        // type leaves the $KEY$ token in the text and doesn't
                                        // count as filled.
                                        if (fieldVal instanceof ArrayList) {
                                            // List value: use its first entry
                                            if (((ArrayList<?>) fieldVal).size() > 0) {
                                                Object val = ((ArrayList<?>) fieldVal).get(0);
                                                if (val instanceof DataSource) {
                                                    DataSource item = (DataSource)val;

                                                    mValue = mValue.replace(String.format("$%s$", key), item.getValue());
                                                    displaySet = true;
                                                } else if (val instanceof String) {
                                                    mValue = mValue.replace(String.format("$%s$", key), (String)val);
                                                    displaySet = true;
                                                }
                                            }
                                        } else {
                                            // Simple value
                                            mValue = mValue.replace(String.format("$%s$", key), String.valueOf(fieldVal));
                                            displaySet = true;
                                        }
                                    } else {
                                        mValue = mValue.replace(String.format("$%s$", key), "");
                                    }
                                }
                            }
                        }

                        // displaySet becomes true once any token gets a value. So a mask whose
                        // referenced fields are all empty, or a field with no pages, shows
                        // click_to_edit_or_view instead of leftover separators.
                        if (!displaySet) {
                            // No field value was filled into the mask
                            mValue = mContext.getString(R.string.click_to_edit_or_view);
                        }

                        mSubFormValue.setText(mValue);

                        if (Utilities.stringIsBlank(mField.getFontColor())) {
                            mSubFormValue.setTextColor(Color.BLACK);
                        }
                    } catch (Exception exception) {
                        // On failure the exception is only logged, and the summary keeps whatever
                        // text and colour it had before.
                        Utilities.logException(exception);
                        Utilities.logError(TAG, String.format("setDisplayValue(), exception: %s", exception.getMessage()));
                    }
                }
            } else {
                // Default hint text
                if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
                    mSubFormValue.setText(R.string.click_to_edit_or_view);
                } else {
                    mSubFormValue.setText(mField.getPlaceholderText());
                }

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mSubFormValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            // Multi mode sums up by count: three pages show "3", in holo orange dark unless a font
            // colour is set.
            if (mField.getSubformPages() != null && mField.getSubformPages().size() > 0) {
                mSubFormValue.setText(String.valueOf(mField.getSubformPages().size()));
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mSubFormValue.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
                }
            } else {
                if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
                    mSubFormValue.setText(R.string.click_to_add_subforms);
                } else {
                    mSubFormValue.setText(mField.getPlaceholderText());
                }

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mSubFormValue.setTextColor(Color.GRAY);
                }
            }
        }

        // In task mode a hidden label is INVISIBLE and keeps its space; otherwise it is GONE.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }
    }
}
