/*
 * Numeric single-line form field view. It inflates a layout with a label, an optional prefix and
 * suffix, a number entry and, in counter mode, minus and plus buttons, and keeps the bound Field's
 * value in step with the entry. Each typed change goes through a TextWatcher that checks decimal
 * places and min/max limits. A rejected edit is rolled back to the last accepted text and cursor,
 * and accepted text is reported to the host activity's FieldListener after a 500 ms pause, through
 * a weakly held handler. Focus loss revalidates and then either reports the value or pulls focus
 * back. The static validate and getErrorMessage check a value without a view.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Must be built with the Activity constructor for the view to work, because that constructor
 * inflates the layout and wires the listener, handler and watcher.
 */
public class SingleLineEntryNumeric extends LinearLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private static final String TAG = "SingleLineEntryNumeric";
    /**
     * Read once from the default locale when the class loads. Fraction digits are counted after
     * the first occurrence of this character or of a dot.
     */
    private static final char mDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    /**
     * Used to recognise a lone separator, or a minus followed by the separator, as an unfinished
     * entry during validation.
     */
    private static final String mDecimalSeparatorString = String.valueOf(mDecimalSeparator);
    private Context mContext;
    private TextView mName;
    private TextView mSuffix;
    private TextView mPrefix;
    private EditText mEntry;
    private ImageButton mBtnMinus;
    private ImageButton mBtnPlus;
    private Field mField;
    /**
     * Text after the most recent edit, written by afterTextChanged and read by the delay handler
     * when its message fires.
     */
    private String mFinalString;
    /**
     * When false, the text watcher stores each accepted edit into the field at once; when true it
     * only validates and leaves storing to the delay handler. render sets it from the field's
     * isEnableEvents whenever it rewrites the entry.
     */
    private Boolean mEnableEvents = true;
    /**
     * Set while a focus loss is being handled so that loss is validated only once; cleared when
     * the entry regains focus and passes validation, or when its error dialog is dismissed.
     */
    private Boolean mRequestingFocus = false;
    private FieldListener mListener;
    /**
     * Result of the last validation. While false, beforeTextChanged stops taking snapshots, so the
     * rejected text never replaces the previous value that the rollback restores, and
     * afterTextChanged schedules no report.
     */
    private boolean mKeepChange = true;
    /**
     * Last accepted text and the start index of the edit that followed it, both captured in
     * beforeTextChanged and restored by the error dialogs; the index is -1 until the first edit.
     */
    private int mPreviousPosition = -1;
    private String mPreviousValue = "";

    /**
     * The activity must implement FieldListener; initialize throws ClassCastException otherwise.
     */
    public SingleLineEntryNumeric(Activity context, Field field) {
        super(context);
        // The handler is created first because render's setText reaches the watcher, whose
        // afterTextChanged uses mHandler.
        mHandler = new DelayHandler(new WeakReference<>(this));
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    /**
     * Inflates no layout and assigns no field, handler or listener, so getFieldKey returns null
     * for such an instance.
     */
    public SingleLineEntryNumeric(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this LinearLayout, so the findViewById calls below search its own
        // children.
        inflater.inflate(R.layout.field_singleline_entry_numeric, this);
        Activity activity = (Activity)mContext;

        // The cast failure is rethrown with a message that names the activity.
        try {
            this.mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " +
                    "FieldListener");
        }

        this.mName = findViewById(R.id.txt_field_description);
        this.mSuffix = findViewById(R.id.txt_single_line_entry_numeric_suffix);
        this.mPrefix = findViewById(R.id.txt_single_line_entry_numeric_prefix);
        this.mEntry = findViewById(R.id.edit_single_line_entry_numeric);
        // Gives each instance's entry its own generated id instead of the id shared by every
        // inflation of the layout.
        this.mEntry.setId(ViewCompat.generateViewId());
        this.mBtnMinus = findViewById(R.id.img_btn_numeric_counter_minus);
        this.mBtnPlus = findViewById(R.id.img_btn_numeric_counter_plus);

        // In counter mode the entry is display-only, in large bold text, and only the buttons
        // change the value. A null value starts at 0, and any other value is replaced by the int
        // from Utilities.objectToIntElseZero.
        if (mField.getUseCounter() != null && mField.getUseCounter()) {
            mPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
            mEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
            mSuffix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
            mPrefix.setTypeface(null, Typeface.BOLD);
            mEntry.setTypeface(null, Typeface.BOLD);
            mSuffix.setTypeface(null, Typeface.BOLD);
            mEntry.setFocusable(false);
            mEntry.setEnabled(false);
            mEntry.setCursorVisible(false);
            mEntry.setKeyListener(null);
            mBtnMinus.setVisibility(VISIBLE);
            mBtnPlus.setVisibility(VISIBLE);
            mBtnMinus.setOnClickListener(view -> counterDecrement());
            mBtnPlus.setOnClickListener(view -> counterIncrement());
            mField.setValue(mField.getValue() == null ? 0 : Utilities.objectToIntElseZero(mField.getValue()));

            // Buttons start disabled when the value already sits on a bound; for example min 0,
            // max 5 and a stored 0 disables minus.
            if (isCounterAtMin()) {
                mBtnMinus.setEnabled(false);
            }

            if (isCounterAtMax()) {
                mBtnPlus.setEnabled(false);
            }
        }

        if (Utilities.stringIsBlank(mField.getFieldSuffix())) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEntry.getLayoutParams();
            mEntry.setLayoutParams(layoutParams);
            mSuffix.setVisibility(GONE);
        }

        if (Utilities.stringIsBlank(mField.getFieldPrefix())) {
            // With no prefix, the entry takes the full width and the prefix view is hidden.
            mEntry.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            mPrefix.setVisibility(GONE);
        }

        // Enable sign flag if no min and max set (i.e. 0 and 0 in admin)
        int flagSigned = ((mField.getMinValue() < 0) ||
            (mField.getMinValue() == 0 && mField.getMaxValue() == 0))
            ? 1
            : 0;
        // The decimal keyboard is used only when fraction digits are allowed. Combined with the
        // sign rule, min -5, max 10 and 2 places gives number, decimal and signed, while min 0,
        // max 100 and 0 places gives plain number.
        int flagDecimal = mField.getDecimalPositions() > 0 ? 1 : 0;
        boolean isSecuredInput = mField.getSecure();
        int inputType = flagDecimal != 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER;
        inputType = flagSigned != 0 ? inputType | InputType.TYPE_NUMBER_FLAG_SIGNED : inputType;

        if (inputType > 0) {
            mEntry.setInputType(inputType);
        }

        // Masks the digits as a password field does, without changing the stored value.
        if (isSecuredInput) {
            mEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // This text is set before the watcher is added, so it neither triggers validation nor
        // schedules a report.
        if (!Utilities.stringIsBlank(mField.getValue())) {
            mEntry.setText(String.valueOf(mField.getValue()));
        } else {
            mEntry.setText(null);
        }

        // Runs on both gaining and losing focus. It first makes the field value match the entry
        // text. On gain it shows the range error for a value that is already invalid; on loss it
        // validates once, then reports a valid value or pulls focus back.
        mEntry.setOnFocusChangeListener((view, hasFocus) -> {

            // A value typed while the field value was still null is taken from the entry.
            if (mField.getValue() == null && !Utilities.stringIsBlank(mEntry.getText().toString())) {
                mField.setValue(mEntry.getText().toString());
            }

            if (mField.getValue() != null) {
                if (mField.getValue() instanceof Integer) {
                    mField.setValue(mField.getValue().toString());
                } else if (mField.getValue() instanceof Long) {
                    mField.setValue(mField.getValue().toString());
                } else if (mField.getValue() instanceof Double) {
                    // Doubles are rounded down to the allowed places in the default locale's
                    // format: 2.789 with 2 places becomes "2.78", and -2.789 becomes "-2.79". With
                    // no places the int cast truncates toward zero, so -2.5 becomes "-2".
                    if (mField.getDecimalPositions() > 0) {
                        NumberFormat formatter = new DecimalFormat("#");
                        formatter.setMaximumFractionDigits(mField.getDecimalPositions());
                        formatter.setRoundingMode(RoundingMode.FLOOR);
                        mField.setValue(formatter.format(mField.getValue()));
                    } else {
                        double valueDbl = (Double) mField.getValue();
                        int valueInt = (int) valueDbl;
                        mField.setValue(Integer.toString(valueInt));
                    }
                }

                // The entry text wins over the normalized value, so after this step the value is
                // always a String equal to the entry text, which the String casts below depend on.
                if (!mEntry.getText().toString().equals(mField.getValue())) {
                    mField.setValue(mEntry.getText().toString());
                }

                if (hasFocus) {
                    // Passing false suppresses validate's own range dialog, so the non-cancelable
                    // dialog built here is shown instead; its OK clears mRequestingFocus.
                    Boolean valid = validate((String) mField.getValue(), true, false);
                    if (!valid) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(String.format("%s - %s", mField.getFieldName(), mContext.getString(R.string.invalid_number_entered)));
                        String alertMsg = getErrorMessage((String) mField.getValue(), mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions());
                        builder.setMessage(alertMsg);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> mRequestingFocus = false);
                        builder.create().show();
                    } else {
                        mRequestingFocus = false;
                    }
                } else {
                    // Prevents the same focus loss from being handled twice while a refocus
                    // request is pending.
                    if (!mRequestingFocus) {
                        mRequestingFocus = true;
                        Boolean valid = validate((String) mField.getValue(), true, false);

                        if (!valid) {
                            // Focus is requested from a posted runnable, so it runs after the
                            // current focus change has finished rather than from inside this
                            // callback.
                            final Handler handler = new Handler();
                            handler.post(() -> mEntry.requestFocus());

                        } else {
                            // On focus loss, only a valid value reaches the listener.
                            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                        }
                    }
                }
            }
        });

        // Added after the initial text is set; render's later setText calls do pass through the
        // watcher.
        mEntry.addTextChangedListener(textWatcher);
    }

    /**
     * Fills the label, affixes, hint and colors from the field. The entry is rewritten only when
     * its text differs from the field value rendered as text, and that rewrite fires the watcher,
     * stores the value as a String, clears it if out of range and repairs comma decimals.
     */
    @Override
    public void render(Field field) {
        if (mField.getRequired())
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        else
            mName.setText(mField.getFieldName());

        if (!Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mSuffix.setText(mField.getFieldSuffix());
            mSuffix.setVisibility(View.VISIBLE);
        }

        if (!Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mPrefix.setText(mField.getFieldPrefix());
        }

        String placeholder = mField.getPlaceholderText();

        // An empty placeholder leaves the hint unchanged.
        if (placeholder.length() > 0) {
            mEntry.setHint(placeholder);
            mEntry.setHintTextColor(Color.GRAY);
        }

        String valueAsString = "";

        // Same normalization as in the focus listener, but used only for the comparison below; the
        // field is not changed yet.
        if (mField.getValue() instanceof String) {
            valueAsString = (String) mField.getValue();
        } else {
            if (mField.getValue() instanceof Integer) {
                valueAsString = mField.getValue().toString();
            } else if (mField.getValue() instanceof Long) {
                valueAsString = mField.getValue().toString();
            } else if (mField.getValue() instanceof Double) {
                if (mField.getDecimalPositions() > 0) {
                    NumberFormat formatter = new DecimalFormat("#");
                    formatter.setMaximumFractionDigits(mField.getDecimalPositions());
                    formatter.setRoundingMode(RoundingMode.FLOOR);
                    valueAsString = formatter.format(mField.getValue());
                } else {
                    double valueDbl = (Double)mField.getValue();
                    int valueInt = (int)valueDbl;
                    valueAsString = Integer.toString(valueInt);
                }
            }
        }

        // Integer and Long values become their decimal text, Doubles are floor-formatted or
        // truncated as above, and a String is kept. Each setText here fires the watcher with
        // whatever mEnableEvents held before this call.
        if (!mEntry.getText().toString().equals(valueAsString)) {

            if (mField.getValue() instanceof Integer) {
                mField.setValue(mField.getValue().toString());
                mEntry.setText(mField.getValue().toString());
            } else if (mField.getValue() instanceof Long) {
                mField.setValue(mField.getValue().toString());
                mEntry.setText(mField.getValue().toString());
            } else if (mField.getValue() instanceof Double) {
                if (mField.getDecimalPositions() > 0) {
                    NumberFormat formatter = new DecimalFormat("#");
                    formatter.setMaximumFractionDigits(mField.getDecimalPositions());
                    formatter.setRoundingMode(RoundingMode.FLOOR);
                    mField.setValue(formatter.format(mField.getValue()));
                    mEntry.setText(mField.getValue().toString());
                } else {
                    double valueDbl = (Double)mField.getValue();
                    int valueInt = (int)valueDbl;
                    mField.setValue(Integer.toString(valueInt));
                    // Writes the truncated int in the default locale, so 7.9 is shown as "7".
                    mEntry.setText(String.format(Locale.getDefault(), "%d", valueInt));
                }
            } else if (mField.getValue() instanceof String) {
                mField.setValue(mField.getValue());
                mEntry.setText(mField.getValue().toString());
            }

            // Full range check, with isMin true and dialogs shown. A failing value is stored as an
            // empty string while the entry keeps its text.
            if (!Utilities.stringIsBlank(mField.getValue())) {
                if (!validate((String) mField.getValue(), true)) {

                    mKeepChange = true;
                    mField.setValue("");
                }
            }

            if (mField.getValue() != null && ((String)mField.getValue()).trim().length() > 0) {

                try {
                    Double.parseDouble((String)mField.getValue());
                } catch (Exception e) {
                    // Try to rectify the problem; this numeric entry may have contained a comma
                    // before. Try to convert commas to period
                    try {
                        // Commas become dots and every other character except digits, dots,
                        // commas and minus signs is removed. For example "1,5" becomes "1.5" and
                        // "-1,5" becomes "-1.5". If that still fails to parse, the value is cleared.
                        String newValue = ((String)mField.getValue()).replaceAll(",", ".").replaceAll("[^\\d.,-]", "");
                        Double.parseDouble(newValue);
                        mField.setValue(newValue);
                    } catch (Exception e2) {
                        mField.setValue("");
                    }
                }
            }

            // mEnableEvents follows the field's setting from here on; it changes only when the
            // entry was rewritten.
            mEnableEvents = false;

            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }
        }

        // A hidden label collapses completely unless tasks are enabled, in which case it keeps its
        // space while invisible.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(View.GONE);
            } else {
                mName.setVisibility(View.INVISIBLE);
            }
        }

        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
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
     * Builds the range message from localized strings in this order: invalid value, quoted text,
     * was entered, requires value between, min, and, max. With decimal places the bounds are
     * floor-formatted in the default locale, so min 1.5 and max 10.999 with 2 places show as "1.5"
     * and "10.99". Without places the int casts truncate, so max 9.9 shows as 9.
     */
    private static String getErrorMessage(String text, double maxValue, double minValue, int decimalPositions) {

        if (decimalPositions > 0) {
            NumberFormat formatter = new DecimalFormat("#");
            formatter.setMaximumFractionDigits(decimalPositions);
            formatter.setRoundingMode(RoundingMode.FLOOR);
            String txtMaxValue = formatter.format(maxValue);
            String txtMinValue = formatter.format(minValue);

            return String.format("%s '%s' %s.\n%s %s %s %s",
                    GlobalState.getInstance().getString(R.string.an_invalid_value_of),
                    text,
                    GlobalState.getInstance().getString(R.string.was_entered),
                    GlobalState.getInstance().getString(R.string.this_field_requires_value_between),
                    txtMinValue,
                    GlobalState.getInstance().getString(R.string.and),
                    txtMaxValue
            );
        } else {
            double valueDbl = maxValue;
            int txtMaxValue = (int)valueDbl;
            valueDbl = minValue;
            int txtMinValue = (int)valueDbl;

            return String.format("%s '%s' %s.\n%s %s %s %s",
                    GlobalState.getInstance().getString(R.string.an_invalid_value_of),
                    text,
                    GlobalState.getInstance().getString(R.string.was_entered),
                    GlobalState.getInstance().getString(R.string.this_field_requires_value_between),
                    txtMinValue,
                    GlobalState.getInstance().getString(R.string.and),
                    txtMaxValue
            );
        }
    }

    /**
     * Enables or disables the entry and the label. In counter mode the buttons follow, except that
     * a button whose bound is reached stays disabled, and the entry text turns gray while
     * disabled; outside counter mode the text color is left unchanged.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);

        if (mField.getUseCounter() != null && mField.getUseCounter()) {
            mBtnMinus.setEnabled(enabled);
            mBtnPlus.setEnabled(enabled);

            if (isCounterAtMin() || isCounterAtMax()) {
                if (isCounterAtMin()) {
                    mBtnMinus.setEnabled(false);
                }

                if (isCounterAtMax()) {
                    mBtnPlus.setEnabled(false);
                }
            }

            if (enabled) {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            } else {
                mEntry.setTextColor(mContext.getResources().getColor(R.color.disabledGray));
            }
        }
    }

    /**
     * Shows dialogs; used by the text watcher and by render.
     */
    private boolean validate(String text, boolean isMin) {
        return validate(text, isMin, true);
    }

    /**
     * Returns whether the edit is kept, and also stores that in mKeepChange; empty text is always
     * kept. The fraction-digit count is checked first, then the parsed number, but the number only
     * when the field enables min/max values. With isMin false only the maximum is checked, so a
     * partial entry below the minimum, such as "5" on the way to "50" with min 10, survives
     * typing.
     */
    private boolean validate(String text, boolean isMin, boolean showDialog) {
        mKeepChange = true;

        if (text.length() > 0) {
            if (mField.getDecimalPositions() > 0) {
                // Both the locale separator and a dot count as the decimal point. With 2 places,
                // "3.141" gives i = 1 and 5 - 1 - 1 = 3 digits after it, which is more than 2, so
                // the edit is rejected.
                int i = text.replace(mDecimalSeparator, '.').indexOf('.');

                if (i != -1) {
                    if ((text.length() - i - 1) > mField.getDecimalPositions()) {
                        try {
                            // This dialog appears whatever showDialog says, and its OK restores
                            // the previous text and cursor. Because mKeepChange then becomes
                            // false, the range check below is skipped.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(String.format("%s - %s", mField.getFieldName(), mContext.getString(R.string.invalid_number_entered)));
                            builder.setMessage(String.format("%s %s %s.", mContext.getString(R.string.this_field_only_allows), mField.getDecimalPositions(), mContext.getString(R.string.decimal_places)));

                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                try {
                                    mField.setValue(mPreviousValue);
                                    mEntry.setText(mPreviousValue);
                                    mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                } catch (Exception e) {
                                    Utilities.logException(e);
                                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), e.getMessage()));
                                }
                            });

                            builder.create().show();
                        } catch (Exception e) {
                           Utilities.logException(e);
                           Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), e.getMessage()));
                        }

                        mKeepChange = false;
                    }
                }
            }

            if (mKeepChange && mField.getEnableMinMaxValues()) {

                try {
                    boolean maxValueIsZeroOrPositive = true;

                    // If we get in here the user maybe has opened the admin web site and changed the minimal value from < zero
                    // (if allowed, e.g. -1) to a lower value, e.g. -10, -100, etc. In that case maxValue in the field is still -1.
                    // Ignore max value in that case
                    if (mField.getMaxValue() < 0 && !isMin) {
                        isMin = true;
                        maxValueIsZeroOrPositive = false;
                    }

                    // Any exception from Utilities.parseDouble lands in the catch below.
                    double value = Utilities.parseDouble(text);

                    // With min -10 and max 50, typing "60" fails the max test. On focus loss "-20"
                    // fails the min test, because isMin is true there.
                    if ((maxValueIsZeroOrPositive && value > mField.getMaxValue()) || (isMin && value < mField.getMinValue())) {

                        // Only this range dialog honours showDialog; the decimal-places and
                        // parse-failure dialogs do not.
                        if (showDialog) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(String.format("%s - %s", mField.getFieldName(), mContext.getString(R.string.invalid_number_entered)));
                            String alertMsg = getErrorMessage(text, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions());
                            builder.setMessage(alertMsg);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                try {
                                    mField.setValue(mPreviousValue);
                                    mEntry.setText(mPreviousValue);
                                    mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                } catch (Exception e) {
                                    Utilities.logException(e);
                                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), e.getMessage()));
                                }
                            });

                            builder.create().show();
                        }

                        mKeepChange = false;
                    }
                } catch (Exception e) {

                    // If we came here the user might have entered just a dot, or a minus, or a dot and a minus. Then, do not revert
                    // changes for such values - return that the value is valid
                    if (mDecimalSeparatorString.equals(text.trim()) ||
                            "-".equals(text.trim()) ||
                            ("-" + mDecimalSeparatorString).equals(text.trim())) {

                        mKeepChange = true;
                    } else {
                        // Any other failure is logged and rejected with the range dialog, whatever
                        // showDialog says.
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("validate(): %s", e.getMessage()));

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(String.format("%s - %s", mField.getFieldName(), mContext.getString(R.string.invalid_number_entered)));
                            String alertMsg = getErrorMessage(text, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions());
                            builder.setMessage(alertMsg);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                try {
                                    mField.setValue(mPreviousValue);
                                    mEntry.setText(mPreviousValue);
                                    mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                } catch (Exception e1) {
                                    Utilities.logException(e1);
                                    Utilities.logError(TAG,
                                            String.format("validate(), value: %s, exception: %s", mField.getValue(), e1.getMessage()));
                                }
                            });

                            builder.create().show();
                        } catch (Exception e1) {
                            Utilities.logException(e1);
                            Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), e1.getMessage()));
                        }

                        mKeepChange = false;
                    }
                }
            }
        }

        return mKeepChange;
    }

    /**
     * Checks a stored value without a view and returns null when it passes, otherwise a localized
     * message. Fraction digits are counted as in the instance validate. Range and parsing are
     * checked only when isMin is true, using Double.parseDouble, which accepts a dot but not a
     * comma. With min 0, max 10 and 2 places, 1.234 gives the too-many-digits message, 12 gives
     * the range message and 5 gives null.
     */
    public static String validate(Object value, double minValue, double maxValue, int decimalPositions, boolean isMin) {
        String text = convertToString(value, decimalPositions);

        if (text.length() > 0) {
            if (decimalPositions > 0) {
                if (text.replace(mDecimalSeparator, '.').contains(".")) {
                    int i = text.replace(mDecimalSeparator, '.').indexOf('.');

                    if (i != -1) {
                        // A lone locale separator gets its own message before the digits are
                        // counted.
                        if ((text.trim().length() == 1) && (text.trim().equals(mDecimalSeparatorString))) {
                            return GlobalState.getInstance().getString(R.string.validation_only_decimal_entered);
                        }

                        if ((text.length() - i - 1) > decimalPositions) {
                            return String.format("%s %s %s.", GlobalState.getInstance().getString(R.string.validation_too_many_digits), decimalPositions, GlobalState.getInstance().getString(R.string.validation_places_are_allowed));
                        }
                    }
                }
            }

            if (isMin) {
                try {
                    double valStr = Double.parseDouble(text);

                    if ((valStr > maxValue) || (valStr < minValue)) {
                        return getErrorMessage(text, maxValue, minValue, decimalPositions);
                    }
                } catch (Exception e) {
                    return String.format("%s '%s' %s.", GlobalState.getInstance().getString(R.string.validation_invalid_value_of), text, GlobalState.getInstance().getString(R.string.validation_was_entered));
                }
            }
        }

        return null;
    }

    /**
     * With decimals allowed, a Double keeps its Double.toString text, so 2.5 stays "2.5" and is
     * then digit-checked; otherwise it is truncated, and 7.9 becomes "7". Any other type,
     * including null, gives an empty string, which validate treats as valid.
     */
    private static String convertToString(Object value, int decimalPositions) {
        if (value instanceof Integer) {
            return value.toString();
        } else if (value instanceof Long) {
            return value.toString();
        } else if (value instanceof Double) {
            if (decimalPositions > 0) {
                return value.toString();
            } else {
                double valueDbl = (Double)value;
                int valueInt = (int)valueDbl;
                return Integer.toString(valueInt);
            }
        }else if (value instanceof String) {
            return (String)value;
        }

        return "";
    }

    @Override
    public void clearValue() {
        // Do nothing
    }

    /**
     * Null for a view built with the Context-only constructor.
     */
    @Override
    public String getFieldKey() {
        return (mField != null) ? mField.getFieldKey() : null;
    }

    /**
     * beforeTextChanged takes a snapshot of the last accepted state, onTextChanged validates the
     * new text with isMin false, and afterTextChanged restarts the report delay for kept edits.
     */
    private TextWatcher textWatcher = new TextWatcher() {

         public void onTextChanged(CharSequence cs, int start, int before, int count) {
            String stringValue = cs.toString();

            // With events off, accepted text goes to the field immediately; empty text is also
            // stored, since validate accepts it.
            if (!mEnableEvents) {
                mKeepChange = validate(stringValue, false);

                if (mKeepChange) {
                    mField.setValue(stringValue);
                }

            } else {
                // With events on, empty text skips validation and counts as kept, and storing
                // waits for the delay handler.
                mKeepChange = true;

                if (stringValue.length() > 0) {
                    validate(stringValue, false);
                }
            }
        }
        public void beforeTextChanged(CharSequence cs, int start, int before, int count) {
            if (mKeepChange) {
                mPreviousPosition = start;
                mPreviousValue = cs.toString();
            }
        }
        public void afterTextChanged(Editable cs) {
            // Saved even for a rejected edit; the rollback's own setText then overwrites it with
            // the restored text.
            mFinalString = cs.toString();

            if (mKeepChange) {
                // Restart the delay so the change is reported once typing pauses
                mHandler.removeMessages(DELAY_HANDLER_TRIGGER);
                mHandler.sendEmptyMessageDelayed(DELAY_HANDLER_TRIGGER, DELAY_HANDLER_WAIT_IN_MS);
            }
        }
    };

    /**
     * Each kept edit cancels the pending message and posts a new one, so only the last edit in a
     * burst of edits less than 500 ms apart is reported.
     */
    private final int DELAY_HANDLER_TRIGGER = 1;
    private final long DELAY_HANDLER_WAIT_IN_MS = 500;
    /**
     * Holds the view only through a WeakReference, so a queued message does not keep it reachable.
     * It uses the no-argument Handler constructor, and so the looper of the thread that built the
     * view.
     */
    private static class DelayHandler extends Handler {
        WeakReference<SingleLineEntryNumeric> outer;

        DelayHandler(WeakReference<SingleLineEntryNumeric> outer){
            this.outer = outer;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if ( (outer.get() != null) && (outer.get().mField != null) ) {
                    // 1 is the delay trigger message
                    if (msg.what == 1) {
                        // A String value is replaced and reported only if the final text differs
                        // ignoring case, so retyping the same text reports nothing. Any other
                        // value, such as the int a counter stores, is reported without being
                        // replaced, unless it is null and the text is empty.
                        if (outer.get().mField.getValue() instanceof String) {
                            if (!outer.get().mFinalString.equalsIgnoreCase( (String)outer.get().mField.getValue()) ) {
                                outer.get().mField.setValue(outer.get().mFinalString);
                                outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().mFinalString);
                            }

                        } else if (outer.get().mField.getValue() != null || !outer.get().mFinalString.equals("")) {
                            outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().mFinalString);
                        }
                    }
                }
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("handleMessage(): %s", e.getMessage()));
                Utilities.logException(e);
            }
        }
    }

    /**
     * Assigned in the Activity constructor before initialize runs.
     */
    private DelayHandler mHandler;

    /**
     * Adds one unless the value is at the maximum. It reads an Integer value or a String holding
     * an int; any other value is logged and nothing changes. With min 0 and max 3, a value of 2
     * becomes 3, minus is enabled and plus disabled.
     */
    private void counterIncrement() {
        if (!isCounterAtMax()) {
            int fieldValue;

            if (mField.getValue() instanceof Integer) {

                fieldValue = (Integer)mField.getValue();
            } else {
                try {
                    fieldValue = Integer.parseInt((String) mField.getValue());
                } catch (Exception e) {
                    Utilities.logError(TAG, String.format("counterIncrement: fieldValue '%s' can't be converted to int. Error: %s", (mField != null) ? mField.getValue() : null, e.getMessage()));
                    return;
                }
            }

            fieldValue += 1;
            mField.setValue(fieldValue);
            mEntry.setText(String.valueOf(fieldValue));
            mBtnMinus.setEnabled(true);
        }

        if (isCounterAtMax()) {
            mBtnPlus.setEnabled(false);
            mBtnMinus.setEnabled(true);
        }
    }

    /**
     * Mirror of counterIncrement. With min 0 and max 3, a value of 1 becomes 0, plus is enabled
     * and minus disabled.
     */
    private void counterDecrement() {
        if (!isCounterAtMin()) {
            int fieldValue;

            if (mField.getValue() instanceof Integer) {

                fieldValue = (Integer)mField.getValue();
            } else {
                try {
                    fieldValue = Integer.parseInt((String) mField.getValue());
                } catch (Exception e) {
                    Utilities.logError(TAG, String.format("counterDecrement: fieldValue '%s' can't be converted to int. Error: %s", (mField != null) ? mField.getValue() : null, e.getMessage()));
                    return;
                }
            }

            fieldValue -= 1;
            mField.setValue(fieldValue);
            mEntry.setText(String.valueOf(fieldValue));
            mBtnPlus.setEnabled(true);
        }

        if (isCounterAtMin()) {
            mBtnMinus.setEnabled(false);
            mBtnPlus.setEnabled(true);
        }
    }

    /**
     * When min and max are both 0 there are no limits, so this method and isCounterAtMin return
     * false and the counter is unbounded. Otherwise the bound is truncated to an int, so max 9.7
     * makes 9 the top, and the value is read through Utilities.objectToIntElseZero.
     */
    private boolean isCounterAtMax() {
        int fieldValue = Utilities.objectToIntElseZero(mField.getValue());

        if (mField.getMaxValue() == 0 && mField.getMinValue() == 0) {
            return false;
        } else {
            Double maxValue = mField.getMaxValue();
            return fieldValue >= maxValue.intValue();
        }
    }

    /**
     * intValue truncates toward zero, so min -2.5 makes -2 the lowest value and -2.5 is never
     * reached.
     */
    private boolean isCounterAtMin() {
        int fieldValue = Utilities.objectToIntElseZero(mField.getValue());

        if (mField.getMaxValue() == 0 && mField.getMinValue() == 0) {
            return false;
        } else {
            Double minValue = mField.getMinValue();
            return fieldValue <= minValue.intValue();
        }
    }
}
