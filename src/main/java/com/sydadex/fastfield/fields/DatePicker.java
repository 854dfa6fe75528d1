/*
 * Shows one form field as a label, a formatted value and a button that opens a time dialog or a
 * date dialog, chosen by the field's time flag. The constructor inflates the layout and wires the
 * button; render then applies the label, the default value and the colours, and setDisplayValue
 * writes the text. The value is kept as an ISO offset date-time string. Each dialog listener
 * writes a new string into the field, reports it to the hosting Activity through FieldListener,
 * and refreshes the display. The Activity passed in must implement FieldListener.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;

/**
 * Implements the rule, refresh and key interfaces so the form can enable, redraw or identify this
 * field by its key.
 */
public class DatePicker extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private final static String TAG = "DatePicker";
    /**
     * Held as a Context but cast to Activity in initialize, so the field constructor must receive
     * an Activity.
     */
    private final Context mContext;
    private TextView mTxtDateValue;
    private TextView mTxtName;
    /**
     * Shared model object: the dialogs and listeners write into it directly, so anyone else
     * holding the same Field sees the changes.
     */
    private Field mField;
    private ImageButton mPickerLauncher;
    /**
     * The hosting Activity, told the field key and the new string after each pick, or null after a
     * clear.
     */
    private FieldListener mListener;

    /**
     * Sets no field and inflates nothing, so the views and the listener stay null.
     */
    public DatePicker(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * initialize must run before render, because render writes into the views that initialize
     * looks up.
     */
    public DatePicker(Activity context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates into this layout itself, so the ids below are found among this view's children.
        mInflater.inflate(R.layout.field_date_picker, this);

        Activity a = (Activity) mContext;

        // Turns a missing interface into a ClassCastException whose message names the Activity, so
        // the failure happens at construction rather than at the first pick.
        try {
            mListener = (FieldListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", a.toString()));
        }

        mTxtName = findViewById(R.id.txt_field_description);
        mTxtDateValue = findViewById(R.id.dateValue);
        // Gives the value text a freshly generated id in place of the layout's shared one.
        mTxtDateValue.setId(ViewCompat.generateViewId());
        mPickerLauncher = findViewById(R.id.datePicker);
        mPickerLauncher.setFocusable(true);

        // The same time flag picks both the icon here and the dialog in the click handler.
        if (mField.getAllowTime()) {
            mPickerLauncher.setImageResource(R.drawable.form_time);
        } else {
            mPickerLauncher.setImageResource(R.drawable.form_date);
        }

        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mPickerLauncher.setOnClickListener(v -> {

            if (mField.getAllowTime()) {
                showTimePicker();
            } else {
                showDatePicker();
            }

        });

    }

    public void render(Field field) {

        mField = field;

        if (mField.getRequired()) {
            mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mTxtName.setText(mField.getFieldName());
        }

        // Fills the default only when there is no value yet, so a stored answer is never
        // overwritten. Either keyword, in any letter case, stores the full current date-time with
        // its offset.
        if (mField.getValue() == null && //No date value exists yet?
                mField.getDefaultValue() != null && //Default value has data
                (
                        mField.getDefaultValue().equalsIgnoreCase("CurrentDate") ||
                                mField.getDefaultValue().equalsIgnoreCase("CurrentTime")
                )) {


            // OffsetDateTime.toString gives ISO-8601 text, which OffsetDateTime.parse in
            // getDateOrTime reads back.
            String current = OffsetDateTime.now().toString();

            mField.setValue(current);

        }

        // Uses the utility default colours when the field's colour string is blank.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtDateValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtDateValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        setDisplayValue();

    }

    /**
     * Turns the stored string into display text; a null or unparseable value gives an empty
     * string. Time fields use HH:mm or the locale's short time. Date fields use the given pattern,
     * or the locale's medium date when the pattern is blank. Example:
     * 2018-03-24T14:44:06.133-05:00 gives 14:44 with a 24-hour clock, and 2018-03-24 with the
     * pattern yyyy-MM-dd.
     */
    public static String getDateOrTime(Field field, String dateFormat) {

        if (field.getValue() != null) {

            String fieldValue = String.valueOf(field.getValue());

            OffsetDateTime odt = null;

            // A parse failure is only logged; odt stays null and the method ends with the empty
            // string.
            try {

                odt = OffsetDateTime.parse(fieldValue);

            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("getDateOrTime: fieldValue: %s; error: %s", field.getValue(), ex.getMessage()));
            }

            DateTimeFormatter formatter;
            String defaultDateFormat = dateFormat;

            if (field.getAllowTime()) {
                if (field.isUse24HourClock()) {
                    formatter = DateTimeFormatter.ofPattern("HH:mm");
                } else {
                    formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                }
            } else {

                if (Utilities.stringIsBlank(defaultDateFormat)) {
                    formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                } else {
                    formatter = DateTimeFormatter.ofPattern(defaultDateFormat);
                }

            }

            if (odt != null) {
                return odt.format(formatter);
            }

        }

        return "";


    }

    /**
     * Opens the date dialog at the stored date, or at today when there is no value or it cannot be
     * parsed.
     */
    private void showDatePicker() {

        OffsetDateTime odt = null;
        // Captured before the value is filled in below, so a cancel can restore the empty state.
        final boolean wasEmpty = mField.getValue() == null;

        if (mField.getValue() != null) {

            try {

                odt = OffsetDateTime.parse(String.valueOf(mField.getValue()));

            } catch (Exception ex) {
                Utilities.logException(ex);
            }
        } else {
            //Set to current date-time on user request - not automatically when first field enters view port
            mField.setValue(OffsetDateTime.now().toString());
        }

        if (odt == null) {
            odt = OffsetDateTime.now();
        }

        int year = odt.getYear();
        // DatePickerDialog counts months from 0, so March (3) is passed as 2; onDateSet adds the 1
        // back.
        int month = (odt.getMonth().getValue() - 1);
        int day = odt.getDayOfMonth();

        DatePickerDialog dialog = new DatePickerDialog(mContext, mDateSetListener, year, month, day);

        // Taking a second off now keeps today selectable as the minimum.
        if (mField.getFutureOnlyDate()) {
            //Only allow "future" dates; so we set a minimum date to now
            dialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        }

        if (mField.getPreviousOnlyDate()) {
            //Only allow "previous" dates; so we set a maximum
            Calendar.getInstance().add(Calendar.DAY_OF_MONTH, 1);
            // Adding a second keeps today selectable as the maximum.
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis() + 1000);
        }

        dialog.getDatePicker().setCalendarViewShown(false);

        // Only a field that started empty is reset on cancel; a field that already had a date
        // keeps it.
        if (wasEmpty) {
            dialog.setOnCancelListener(d -> mField.setValue(null));
        }

        // The negative button clears the field: it nulls the value, reports null to the listener
        // and redraws the placeholder.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.clear_selection), (dialg, which) -> {

            mField.setValue(null);
            mListener.onValueChanged(mField.getFieldKey(), null);
            mTxtDateValue.setText("");
            setDisplayValue();

        });

        dialog.show();
    }

    /**
     * Opens the time dialog at the stored hour and minute, or at the current time, using the
     * field's 12/24-hour setting.
     */
    private void showTimePicker() {

        OffsetDateTime odt = null;
        final boolean wasEmpty = mField.getValue() == null;

        if (mField.getValue() != null) {

            try {

                odt = OffsetDateTime.parse(String.valueOf(mField.getValue()));

            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("showTimePicker: fieldValue: %s; error: %s", mField.getValue(), ex.getMessage()));
            }

        }

        if (odt == null) {
            odt = OffsetDateTime.now();
        }

        int hour = odt.getHour();
        int minute = odt.getMinute();

        // Here the value is filled only after the start time has been read; wasEmpty still holds
        // the earlier state for the cancel handler.
        if (mField.getValue() == null) {
            mField.setValue(OffsetDateTime.now().toString());
        }


        TimePickerDialog dialog = new TimePickerDialog(mContext, mTimeSetListener, hour, minute, mField.isUse24HourClock());

        if (wasEmpty) {
            dialog.setOnCancelListener(d -> mField.setValue(null));
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.clear_selection), (dialg, which) -> {

            mField.setValue(null);
            mListener.onValueChanged(mField.getFieldKey(), null);
            setDisplayValue();

        });

        dialog.show();
    }

    /**
     * Builds the new value from the picked date plus the current time of day and offset, not the
     * time stored before. The month arrives 0-based, hence month + 1.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {

            /*
                Apply the user selected date to an OffsetDateTime that keeps
                the current time-of-day AND offset.
             */

            OffsetDateTime current = OffsetDateTime.now();

            OffsetDateTime mdt = OffsetDateTime.of(year, month + 1, dayOfMonth, current.getHour(), current.getMinute(), current.getSecond(), current.getNano(), current.getOffset());

            // A fixed ISO pattern with milliseconds and offset, which OffsetDateTime.parse accepts
            // when the value is read back.
            DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            String stringValue = format.format(mdt); //2018-03-24T14:44:06.133-05:00

            mField.setValue(stringValue);

            mListener.onValueChanged(mField.getFieldKey(), stringValue);
            setDisplayValue();
        }
    };

    /**
     * Replaces only the time on today's date. LocalTime.of(hour, minute) has zero seconds, so
     * picking 9:05 stores today at 09:05:00.000 in the current offset; the previously stored date
     * is not kept.
     */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {

            LocalTime lt = LocalTime.of(hour, minute);

            OffsetDateTime mdt = OffsetDateTime.now().with(lt);

            DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            String stringValue = format.format(mdt); //2018-03-24T14:44:06.133-05:00

            mField.setValue(stringValue);

            mListener.onValueChanged(mField.getFieldKey(), stringValue);

            setDisplayValue();
        }
    };

    /**
     * Shows the formatted value in black, or the placeholder in grey when the value is null or
     * formats to blank. These colours apply only when the field has no font colour of its own.
     */
    private void setDisplayValue() {

        if (mField.getValue() != null) {

            // The app-wide date format is passed to FieldUtils, which builds the display text.
            String defaultDateFormat = GlobalState.getInstance().getDefaultDateFormat();
            String displayString = FieldUtils.getDatePickerDisplayString(mField, defaultDateFormat);

            if (!Utilities.stringIsBlank(displayString)) {
                mTxtDateValue.setText(displayString);

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mTxtDateValue.setTextColor(Color.BLACK);
                }

            } else {

                mTxtDateValue.setText(mField.getPlaceholderText());

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mTxtDateValue.setTextColor(Color.GRAY);
                }

            }

        } else {
            mTxtDateValue.setText(mField.getPlaceholderText());

            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mTxtDateValue.setTextColor(Color.GRAY);
            }

        }

        if (mField.getLabelHidden()) {

            /*
             * With tasks enabled the hidden label keeps its space (INVISIBLE);
             * otherwise it is removed from the layout (GONE).
             */

            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(View.GONE);
            } else {
                mTxtName.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Switches only the button and the label.
     */
    @Override
    public void setEnabled(Boolean b) {
        mPickerLauncher.setEnabled(b);
        mTxtName.setEnabled(b);
    }

    /**
     * Returns null when no field was set, as with the one-argument constructor.
     */
    @Override
    public String getFieldKey() {

        if (mField != null) {
            return mField.getFieldKey();
        } else {
            return null;
        }

    }

    @Override
    public void clearValue() {

    }
}
