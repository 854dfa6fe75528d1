package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

/**
 * A view that displays a multi line entry control.
 * Inherits FieldLayoutCommon, FieldRefreshListener and FieldRuleListener interfaces
 */
public class MultiLineEntry extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    // Message code for the delayed value change notification
    private final int TRIGGER_SEARCH = 1;

    private EditText mEntry;
    private TextView mName;
    private Field mField;
    private FieldListener mListener;
    private Context mContext;
    /**
     * While false, text changes are written straight into mField and the listener is not told.
     * render turns it off around its own setText, so showing a stored value does not echo back as
     * a user edit.
     */
    private Boolean mEnableEvents = true;
    /**
     * Debounce window. Each keystroke restarts it, so the listener gets one update 1000 ms after
     * typing stops.
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

    /**
     * Latest non-empty text. The handler reads it when the message fires, so it reports the text
     * at that moment, not at scheduling time.
     */
    private String finalString;

    public MultiLineEntry(Context context) {
        super(context);
    }

    /**
     * Make a MultiLineEntry object, initializing with form activity and field passed in.
     *
     * @param context A reference to the hosting activity.
     * @param field   The field to use to set multi-line entry values.
     */
    public MultiLineEntry(Activity context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        // initialize must run before render, which uses mName and mEntry. The one-argument
        // constructor skips both and leaves mContext and mField null.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_multiline_entry, this);

        // set field listener
        try {
            // Fails at construction if the host activity does not implement FieldListener. The
            // rethrow names the context in the message.
            mListener = (FieldListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mContext.toString()));
        }

        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.edit_multiline_entry);
        // Gives each instance its own id, since every instance inflates the same layout id.
        // Otherwise saved view state would collide between entries.
        mEntry.setId(ViewCompat.generateViewId());
        // Set max length filter if passed in (could pass zero here if not).
        if (mField.getMaxLength() > 0) {
            addInputFilter(new InputFilter.LengthFilter(mField.getMaxLength()));
        }

        // Unknown format values fall through the switch and keep this base type.
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        // set capitalization
        if (!Utilities.stringIsBlank(mField.getFormat())) {
            switch (mField.getFormat()) {
                case "LOWER":
                    // force lower case format
                    addInputFilter(new SingleLineEntryAlpha.NoCapsFilter());
                    break;
                case "UPPER":
                    // force upper case format
                    type = type | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                case "SENTENCE":
                    // force sentence case format
                    type = type | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
            }
        }

        // set capitalization
        if (!mField.getNoCapitalize()) {
            // This applies whatever the format is. UPPER therefore carries both the character and
            // the sentence flags unless noCapitalize is set.
            type = type | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        // set spellcheck
        if (mField.getNoSpellCheck()) {
            type = type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        mEntry.setInputType(type);

        mEntry.addTextChangedListener(textWatcher);

        // Checked only when focus leaves. An untouched field counts as length 0 and warns whenever
        // minLength is above 0.
        mEntry.setOnFocusChangeListener((view, hasFocus) -> {
            // enable min/max lengths if set in form
            if (!hasFocus && mField.getEnableMinMaxValues()) {
                if (mEntry.getText().length() < mField.getMinLength()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.outline_warning);
                    builder.setTitle(R.string.minimum_field_characters_not_supplied);
                    // For example, min 5 with 3 typed gives "<msg> 5 <msg2> 3 <msg3>".
                    builder.setMessage(String.format("%s %s %s %s %s",
                            mContext.getString(R.string.minimum_field_characters_not_supplied_msg),
                            mField.getMinLength(),
                            mContext.getString(R.string.minimum_field_characters_not_supplied_msg2),
                            mEntry.getText().length(),
                            mContext.getString(R.string.minimum_field_characters_not_supplied_msg3)));
                    // The dialog cannot be cancelled. OK puts focus back, so leaving again while
                    // still short warns again.
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> mEntry.requestFocus());

                    builder.show();
                }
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

        // set field name
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // set placeholder
        String placeholderText = mField.getPlaceholderText();

        // placeholderText must not be null. An empty string keeps the layout's hint.
        if (placeholderText.length() > 0) {
            mEntry.setHint(placeholderText);
            mEntry.setHintTextColor(Color.GRAY);
        }

        // set text
        if (mField.getValue() != null) {

            // Skips setText when the text already matches, which avoids a cursor reset and a
            // watcher callback.
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));

                // Events stay off when the field disables them, so later typing only writes into
                // mField.
                if (mField.isEnableEvents()) {
                    mEnableEvents = true;
                }
            }
        } else {
            mEnableEvents = false;
            mEntry.setText(null);

            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }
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
            // parseColor throws IllegalArgumentException on a string it cannot parse.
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
     * Set internal mEnabled flag, and enable the child views.
     *
     * @param enabled The input enabled flag for the field.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    @Override
    public void clearValue() {
        // no action needed
    }

    private void addInputFilter(InputFilter filter) {
        InputFilter[]   oldFilters = mEntry.getFilters();
        InputFilter[]   newFilters = new InputFilter[oldFilters.length+1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = filter;
        mEntry.setFilters(newFilters);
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

    /**
     * An instance of the TextWatcher class to receive text change events.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // check if events should be on or off
            if (!mEnableEvents) {
                mField.setValue(s.toString());

            } else {
                finalString = s.toString();
                if (finalString.length() > 0) {
                    // Drop any pending message first, so only the last change within the window is
                    // delivered.
                    handler.removeMessages(TRIGGER_SEARCH);
                    handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
                } else {
                    handler.removeMessages(TRIGGER_SEARCH);
                    // update listener
                    mListener.onValueChanged(mField.getFieldKey(), null);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Handler() binds to the looper of the constructing thread, the UI thread for views. Pending
     * messages keep only a weak reference to this view, so it can still be collected.
     */
    private DelayHandler handler = new DelayHandler(new WeakReference<>(this));

    /**
     * A static class instance that uses a weak reference to outer class to handle the delayed search messages.
     */
    private static class DelayHandler extends Handler {
        // weak reference to the outer view
        WeakReference<MultiLineEntry> outer;

        DelayHandler(WeakReference<MultiLineEntry> outer) {
            this.outer = outer;
        }

        @Override
        public void handleMessage(Message msg) {
            // The view has been collected, so the message is dropped.
            if (outer.get() == null) {
                return;
            }

            // process the delayed value change
            switch (msg.what) {
                // 1 is TRIGGER_SEARCH. The two must stay equal.
                case 1:
                    // update listener
                    if (outer.get().mListener != null && outer.get().mField != null) {
                        outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().finalString);
                    }
                    break;
            }
        }
    }
}
