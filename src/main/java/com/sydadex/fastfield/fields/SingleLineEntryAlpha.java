/*
 * A single-line text field view that shows a label and an EditText set up from a Field model, and
 * reports edits to the host Activity, which must implement FieldListener. Typing is debounced:
 * each change stores the text in finalString and restarts a 500 ms message on DelayHandler, which
 * then calls onValueChanged with the latest text or null. render() pushes a Field's state into the
 * views, and while it replaces the text it turns event reporting off, so the watcher writes
 * straight into the Field instead. Leaving the box with too few characters raises a blocking
 * dialog.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class SingleLineEntryAlpha extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private TextView mName;
    private EditText mEntry;

    private Field mField;
    private Context mContext;
    private FieldListener mListener;

    /**
     * While false, text changes are copied into mField rather than reported. render() clears it
     * around its own setText and restores it only when the Field enables events, so with events
     * disabled it stays false and later typing also goes only into mField.
     */
    private Boolean mEnableEvents = true;
    private final int DELAY_HANDLER_TRIGGER = 1;
    private final long DELAY_HANDLER_WAIT_IN_MS = 500L;
    /**
     * The latest text waiting to be reported; DelayHandler reads it when the delayed message
     * fires.
     */
    private String finalString;
    private DelayHandler handler;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mEnableEvents) {  // triggered by render() method
                // With events off, no listener call is made and no delayed message is posted.
                mField.setValue(s.toString());
            } else {
                finalString = s.toString();
                // Removing the pending message before posting again makes this a debounce. Typing
                // "abc" quickly posts three times, but only the last post survives, so the
                // listener sees "abc" once, 500 ms after the final keystroke.
                handler.removeMessages(DELAY_HANDLER_TRIGGER);
                handler.sendEmptyMessageDelayed(DELAY_HANDLER_TRIGGER, DELAY_HANDLER_WAIT_IN_MS);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * The order matters: mContext and mField must be set before initialize() reads them, and the
     * handler must exist before render() can cause a text change that reaches the watcher.
     */
    public SingleLineEntryAlpha(Activity context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        handler = new DelayHandler(new WeakReference(this));
        initialize();
        render(mField);
    }

    /**
     * Leaves the field, context, handler and views unset; neither initialize() nor render() runs.
     */
    public SingleLineEntryAlpha(Context context) {
        super(context);
    }

    /**
     * Inflates the layout into this view, binds the host Activity as FieldListener, and builds the
     * EditText's filters and input type from the Field. If the context is not a FieldListener, it
     * throws ClassCastException with a readable message.
     */
    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_singleline_entry_alpha, this);

        Activity activity = (Activity)mContext;
        try {
            mListener = (FieldListener)activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", activity.toString()));
        }

        mName = findViewById(R.id.txt_field_description);

        mEntry = findViewById(R.id.edit_single_line_entry_alpha);
        // A generated id keeps several instances of this layout from sharing one id, which Android
        // uses to key saved view state.
        mEntry.setId(ViewCompat.generateViewId());
        if (mField.getMaxLength() > 0) {
            addInputFilter(new InputFilter.LengthFilter(mField.getMaxLength()));
        }

        // The flags add up. For example, a secure field with format "UPPER" gets TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_CAP_CHARACTERS. Format values other than
        // the listed cases add nothing.
        int inputType = InputType.TYPE_CLASS_TEXT;

        if (mField.getSecure()) {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        if (mField.getNoSpellCheck()) {
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        if (!Utilities.stringIsBlank(mField.getFormat())) {
            switch(mField.getFormat()) {
                case "LOWER":
                case "LOWERCASE":
                    // Lowercase is enforced by rewriting the input. The upper and sentence cases
                    // only ask the keyboard to capitalise and do not block typed lowercase.
                    addInputFilter(new NoCapsFilter());
                    break;

                case "UPPER":
                case "UPPERCASE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;

                case "SENTENCE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
            }
        }

        mEntry.setInputType(inputType);

        mEntry.addTextChangedListener(textWatcher);

        // Catch minimum characters if required
        mEntry.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // This check runs only when focus leaves the box. With a minimum of 5 and 3
                // characters typed, the message reads "<msg> 5 <msg2> 3 <msg3>", and pressing OK
                // puts focus back on the entry.
                if (mField.getEnableMinMaxValues() && mEntry.getText().length() < mField.getMinLength()) {
                    // Cancellation not available - validation error
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.outline_warning);
                    builder.setTitle(R.string.minimum_field_characters_not_supplied);
                    builder.setMessage(String.format("%s %s %s %s %s",
                            mContext.getString(R.string.minimum_field_characters_not_supplied_msg),
                            mField.getMinLength(),
                            mContext.getString(R.string.minimum_field_characters_not_supplied_msg2),
                            mEntry.getText().length(),
                            mContext.getString(R.string.minimum_field_characters_not_supplied_msg3)));
                    builder.setPositiveButton(R.string.ok, (dialog, which) ->
                            mEntry.requestFocus()
                    );
                    builder.show();
                }
            }
        });
    }

    @Override
    public void  render(Field field) {
        // The cursor position is read before the text may be replaced and restored at the end. If
        // the restore throws, for example a saved position of 8 against new text of length 3, the
        // exception is swallowed.
        int position = mEntry.getSelectionStart();
        mField = field;

        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        String hint = mField.getPlaceholderText();
        if (!Utilities.stringIsBlank(hint)) {
            mEntry.setHint(hint);
            mEntry.setHintTextColor(Color.GRAY);
        }

        if (mField.getValue() != null) {
            // The text is replaced only when it differs from the Field's value, so rendering an
            // unchanged field leaves the box and its cursor alone and doesn't reach the watcher.
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));

                if (mField.isEnableEvents()) {
                    mEnableEvents = true;
                }
            }
        } else {
            // A null value clears the box. Any watcher call that results stores the text into the
            // Field instead of reporting it.
            mEnableEvents = false;
            mEntry.setText(null);

            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }
        }

        if (mField.getLabelHidden()) {
            // In task mode a hidden label keeps its space (INVISIBLE); otherwise it is removed
            // from the layout (GONE).
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }

        // Colours are strings parsed by Color.parseColor, such as "#FF0000". The Utilities
        // defaults are used when the Field leaves them blank.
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

        try {
            mEntry.setSelection(position);
        } catch (Exception exception) {
            // Note: Intentionally empty.
        }
    }

    /**
     * This takes a boxed Boolean, so it overloads View.setEnabled(boolean) rather than overriding
     * it. A call with a primitive argument resolves to View's method, and a null argument throws
     * when it is unboxed.
     */
    public void setEnabled(Boolean fieldEnabled) {
        mEntry.setEnabled(fieldEnabled);
        mName.setEnabled(fieldEnabled);
    }

    public void hideKeyBoard(View view) {
        // A null view is ignored; otherwise the keyboard attached to that view's window is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void clearValue() {}

    private void addInputFilter(InputFilter filter) {
        // setFilters replaces the whole array, so the existing filters are copied and the new one
        // is appended. With max length 10 and format "LOWER", the entry ends with
        // [LengthFilter(10), NoCapsFilter], run in that order.
        InputFilter[] filters = mEntry.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = filter;
        mEntry.setFilters(newFilters);
    }

    @Override
    public String getFieldKey() {
        // Returns null before any Field is set, as happens after the one-argument constructor.
        return (mField != null) ? mField.getFieldKey() : null;
    }

    /**
     * @noinspection NullableProblems
     */
    public static class NoCapsFilter implements InputFilter {
        /**
         * Returns null, which accepts the input unchanged, when the range from start to end holds
         * no uppercase character. Otherwise it returns the whole range lowercased with the default
         * locale, so "aBc" becomes "abc". Spans on Spanned input are copied onto the replacement,
         * so styling and composing markers on the typed text are kept.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,int dstart, int dend) {
            for (int i = start; i < end; ++i) {
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Holds the field view only through a WeakReference, so a queued message doesn't keep the view
     * reachable; if the view has been collected, the message is dropped. Built with the
     * no-argument Handler constructor, it runs on the looper of the thread that created the view.
     */
    private static class DelayHandler extends Handler {
        WeakReference<SingleLineEntryAlpha> outer;

        DelayHandler(WeakReference<SingleLineEntryAlpha> reference) {
            outer = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            if (outer.get() != null) {
                switch(msg.what) {
                    case 1: // delay trigger
                        // Null or empty pending text is reported as null, so clearing the box
                        // reports no value rather than "".
                        if (outer.get().finalString != null && outer.get().finalString.length() > 0) {
                            outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().finalString);
                        } else {
                            outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), null);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    }
}
