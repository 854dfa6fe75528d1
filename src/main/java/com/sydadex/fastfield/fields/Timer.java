/*
 * A form field view that times work, either as a stopwatch counting up or as a countdown from a
 * configured number of seconds. Each start-to-pause interval is stored as a time span in the
 * section's field metadata, and the running total in whole seconds is kept as the field value. The
 * constructor inflates the views and render restores saved spans; if the last span has a start but
 * no end, the clock resumes from that start time. The start/pause and reset buttons drive
 * startTimer, pauseTimer and resetTimer, which open and close spans through startNewTimeSpan and
 * finishCurrentTimeSpan and report each change to the hosting activity through onValueChanged. On
 * API 24 and above a Chronometer counts in either direction; below that, a countdown uses a
 * CountDownTimer that writes to a separate TextView.
 */
package com.sydadex.fastfield.fields;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.FieldMetaData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.TimeSpan;
import com.sydadex.fastfield.fieldmodels.TimerMeta;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * The hosting Activity must implement FieldListener; initialize enforces this when the view is
 * built.
 */
public class Timer extends LinearLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private static final String TAG = "Timer";

    private final Activity mActivity;
    private final Section mSection;
    private final Field mField;
    private FieldListener mListener;

    private TextView mName;
    private MaterialButton mBtnStartPause, mBtnReset;
    private Chronometer mChronometer;
    private TextView mTxtViewCountdownTimer;

    private boolean mIsRunning, mIsRunningTimerAtInit;
    private ObjectAnimator mBlinkAnimator;
    /**
     * Every stored timestamp uses this pattern and is made in UTC, so the offset prints as Z.
     * render parses saved start times with the same formatter, so both sides must keep this
     * pattern.
     */
    private final DateTimeFormatter mDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
    /**
     * Wall-clock epoch millis at which the current span started. Zero means no span has started
     * yet, and currentElapsedMillis then reports zero.
     */
    private long mCurrentTimeSpanStartMillis;
    private TimeSpan mCurrentTimeSpan;
    private TimerMeta mTimerMetaData;
    private FieldMetaData mFieldMetaData;
    /**
     * Whole seconds from closed spans. The field value is this plus the seconds elapsed in the
     * current span.
     */
    private long mPreviousTimeSpansTotalSeconds;
    /**
     * Callers pass whole seconds already truncated by integer division, so this prints them as
     * plain digits with no grouping or decimals.
     */
    private final DecimalFormat decimalFormat;
    private final boolean mUseCountdownTimer;
    /**
     * True only when a countdown is requested on a device below API 24, where Chronometer cannot
     * count down.
     */
    private final boolean mUseLegacyCountdownTimer;
    private CountDownTimer mCountDownTimer;
    /**
     * Remaining countdown time for the legacy timer. It is updated on every tick and used as the
     * duration when a new CountDownTimer is created.
     */
    private long mCountDownTimer_leftInMillis;
    private long mCountdownInitialSeconds;

    public Timer(Activity activity, Section section, Field field) {
        super(activity);
        mActivity = activity;
        mField = field;
        mSection = section;
        decimalFormat = new DecimalFormat("#");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // getUseCountDown is boxed, so a null setting is treated as a stopwatch.
        mUseCountdownTimer = mField.getUseCountDown() != null ? mField.getUseCountDown() : false;
        mUseLegacyCountdownTimer = mUseCountdownTimer && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
        // A missing countdown length becomes 0 seconds.
        mCountdownInitialSeconds = mField.getCountDownTimeInSeconds() != null ? mField.getCountDownTimeInSeconds() : 0;
        // initialize must run before render, because render writes to the views that initialize
        // looks up.
        initialize();
        render(mField);
    }

    /**
     * Builds only the bare layout: no views are inflated and mField is null, so getFieldKey
     * returns null.
     */
    public Timer(Context context) {
        super(context);
        mActivity = null;
        mField = null;
        mSection = null;
        decimalFormat = null;
        mUseCountdownTimer = false;
        mUseLegacyCountdownTimer = false;
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_timer, this);

        // A ClassCastException from this cast is rethrown with a message that names the activity.
        try {
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
        }

        mName = findViewById(R.id.txt_field_description);
        mBtnStartPause = findViewById(R.id.btn_timer_start_pause);
        mBtnReset = findViewById(R.id.btn_timer_reset);
        mChronometer = findViewById(R.id.chrono_timer);
        mTxtViewCountdownTimer = findViewById(R.id.txt_countdown_timer);

        // In legacy countdown mode the remaining time is shown in the TextView, not the
        // Chronometer.
        if (mUseLegacyCountdownTimer) {
            mChronometer.setVisibility(GONE);
            mTxtViewCountdownTimer.setVisibility(VISIBLE);
        }

        Log.i(TAG, "initialize: generatedViewIds");
        // Every Timer inflates the same layout with the same ids, so fresh ids keep each
        // instance's clock views distinct within the form.
        mChronometer.setId(View.generateViewId());
        mTxtViewCountdownTimer.setId(View.generateViewId());
        Log.i(TAG, String.format("initialize: chronometer getId: %s", mChronometer.getId()));
        Log.i(TAG, String.format("initialize: txtCountdown getId: %s", mTxtViewCountdownTimer.getId()));

        // The same button starts or pauses depending on mIsRunning.
        mBtnStartPause.setOnClickListener(view -> {
            if (!mIsRunning) {
                startTimer();
            } else {
                pauseTimer();
            }
        });

        mBtnReset.setOnClickListener(view -> resetTimer());

        if (!mUseLegacyCountdownTimer) {
            // Callback for when the chrono timer is running
            mChronometer.setOnChronometerTickListener(chrono -> {

                // The tick listener can also fire while the clock is stopped, so the mIsRunning
                // check limits value updates to running time.
                if (mIsRunning) {
                    if (mCurrentTimeSpan != null) {
                        mCurrentTimeSpan.setElapsedTime(currentElapsedSeconds());
                    }

                    String totalSeconds = totalSecondsForField();
                    mField.setValue(totalSeconds);   // real-time update of the field value
                    Log.i(TAG, String.format(
                            "TickListener: \ncurrentElapsedMillis: %s; \ncurrentElapsedSeconds: %s; \ntotalSecondsForField: %s",
                            currentElapsedMillis(), currentElapsedSeconds(), totalSeconds));

                    // Countdown logic  (Android 7.0, SDK 24 or greater)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && chrono.isCountDown() && chrono.getBase() <= SystemClock.elapsedRealtime()) {
                        chrono.stop();
                        mIsRunning = false;
                        mChronometer.setTextColor(getResources().getColor(R.color.buttonRed, null));
                        mBtnStartPause.setVisibility(GONE);
                        finishCurrentTimeSpan();
                        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());  // inform form that this field value HAS changed
                    }
                }

            });
        }

    }


    @Override
    public void render(Field field) {

        // Required fields get a prefixed label.
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // A hidden label is removed entirely (GONE) unless tasks are enabled, in which case it is
        // INVISIBLE and keeps its space.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }

        // Color.parseColor throws IllegalArgumentException if the stored color string cannot be
        // parsed.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mChronometer.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mChronometer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        // The animator target depends on the legacy mode, so it is built here after the views are
        // set.
        initializeBlinkAnimator();

        // The saved total is restored only when the section holds timer metadata for this field
        // key; otherwise the total stays 0.
        mFieldMetaData = mSection.getFieldMetaData(mField.getFieldKey());
        if (mFieldMetaData != null && mFieldMetaData.getTimerMeta() != null) {
            mTimerMetaData = mFieldMetaData.getTimerMeta();
            if (mTimerMetaData != null) {
                mPreviousTimeSpansTotalSeconds = mTimerMetaData.getTotalElapsedTime();
            }
        }

        // At this point mCurrentTimeSpanStartMillis is still 0, so the display shows only the
        // saved total.
        initTimerDisplay();

        // Check to see if a previous time span existed and reset the chronometer/stopwatch
        if (mTimerMetaData != null) {
            List<TimeSpan> timeSpans = mTimerMetaData.getTimeSpans();
            for (TimeSpan timeSpan : timeSpans) {
                Log.i(TAG, String.format("render: timespan getElapsedTime seconds: %s", timeSpan.getElapsedTime()));
            }

            if (!timeSpans.isEmpty()) {
                TimeSpan lastTimeSpan = timeSpans.get(timeSpans.size() - 1);
                // A last span with a start time but no end time was left running, so the clock
                // resumes from that start time.
                if (!Utilities.stringIsBlank(lastTimeSpan.getStartTime()) && Utilities.stringIsBlank(lastTimeSpan.getEndTime())) {
                    String lastStartTimeString = lastTimeSpan.getStartTime();

                    // Initialize the clock for the current time span
                    ZonedDateTime utcZonedLastStartTime = ZonedDateTime.parse(lastStartTimeString, mDateFormatter);
                    // This wall-clock start becomes the reference for currentElapsedMillis, so
                    // time spent while the form was closed is counted.
                    long lastStartTimeMillis = utcZonedLastStartTime.toInstant().toEpochMilli();

                    ZoneId utc0 = ZoneId.of("Z");
                    ZonedDateTime now = ZonedDateTime.now(utc0);
                    // secondsSinceLastStart is used only in the log below.
                    long secondsSinceLastStart = ChronoUnit.SECONDS.between(utcZonedLastStartTime, now);
                    Log.i(TAG, String.format("=========> render() Times: lastStartTimeString:  %s; lastStartTime: %s; now: %s; lastStartTimeMillis: %s; currentSystemMillis: %s", lastStartTimeString, utcZonedLastStartTime, now.toString(), lastStartTimeMillis, System.currentTimeMillis()));

                    mCurrentTimeSpan = lastTimeSpan;
                    // The metadata total already includes the open span's last saved elapsed time.
                    // Subtracting it avoids counting that span twice. Example: total 300, last
                    // span 60 gives 240; if the span started 90 s ago, the field then shows 240 +
                    // 90 = 330.
                    mPreviousTimeSpansTotalSeconds = mTimerMetaData.getTotalElapsedTime() - lastTimeSpan.getElapsedSeconds();
                    mCurrentTimeSpanStartMillis = lastStartTimeMillis;
                    Log.i(TAG, String.format("==================> render() RunningTimer - lastStartTimeString: %s; secondsSinceLastStart: %s; updated mPreviousTimeSpansTotalSeconds: %s; timeSpansSize: %s; MetaTotalElapsedSeconds: %s", lastStartTimeString, secondsSinceLastStart, mPreviousTimeSpansTotalSeconds, timeSpans.size(), mTimerMetaData.getTotalElapsedTime()));

                    // This flag makes startTimer keep the restored open span instead of adding a
                    // new one; startTimer then clears it.
                    mIsRunningTimerAtInit = true;
                    startTimer();
                    showPauseButton();
                } else {
                    // When no span is open but time has been saved, the button offers Resume;
                    // otherwise the buttons keep their layout state.
                    if (mPreviousTimeSpansTotalSeconds > 0) {
                        showResumeButton();
                    }
                }
            }
        }

    }


    /**
     * Method to update initial chronometer value and ensure it includes time already spent on the
     * timer.
     */
    private void initTimerDisplay() {
        // The Chronometer base uses the elapsedRealtime clock, while span time is measured in
        // wall-clock millis, so the current span's elapsed millis are folded in as an offset.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long currentElapsedMillis =  currentElapsedMillis();

        // Countdown Chronometer
        if (mUseCountdownTimer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The countdown base is now plus the remaining time. Example: 600 initial, 120
            // previous, 30000 ms current gives base = now + 480000 − 30000, which shows 7:30 left.
            long totalCountdownSeconds = mCountdownInitialSeconds - mPreviousTimeSpansTotalSeconds;
            mChronometer.setBase(elapsedRealtime + (totalCountdownSeconds * 1000) - currentElapsedMillis);
            mChronometer.setCountDown(true);
        }

        // Android < 7.0, SDK < 24 - Use a COUNTDOWN timer for Android < API 24
        if (mUseLegacyCountdownTimer) {
            // The legacy path only sets the remaining millis and the text;
            // startLegacyCountdownTimer does the counting.
            initLegacyCountdownTimer();
        }

        // Stopwatch (DEFAULT)
        if (!mUseCountdownTimer) {
            // The stopwatch base is now minus the total so far. Example: 240 previous and 90000 ms
            // current gives base = now − 330000, which shows 05:30.
            mChronometer.setBase(elapsedRealtime - (mPreviousTimeSpansTotalSeconds * 1000) - currentElapsedMillis);
        }
        Log.i(TAG, String.format(
                "initChronometerBase: \nuseCountdownTimer: %s; \nelapsedRealtime: %s; \ncountDownStartingSeconds: %s; \ncurrentElapsedMillis: %s; \nmPreviousTimeSpansTotalSeconds %s; \nnewChronometerBase: %s",
                mUseCountdownTimer, elapsedRealtime, mCountdownInitialSeconds, currentElapsedMillis, mPreviousTimeSpansTotalSeconds, mChronometer.getBase()));
    }


    /**
     * The elapsed number of milliseconds since the current time span was started or zero if not
     * started yet.
     */
    private long currentElapsedMillis() {
        // Wall-clock difference from the span start, so the result stays correct across a restart
        // once render has restored the start time.
        return (mCurrentTimeSpanStartMillis != 0) ? System.currentTimeMillis() - mCurrentTimeSpanStartMillis : 0;
    }


    /**
     * The elapsed number of seconds since the current time span was started or zero if not started
     * yet.
     */
    private String currentElapsedSeconds() {
        // Integer division truncates, for example 1999 ms gives "1".
        return decimalFormat.format(currentElapsedMillis() / 1000);
    }


    /**
     * Check to see if the clock is currently paused (in between time spans)
     * @return true if the timer is paused; false otherwise.
     */
    private boolean isPaused() {
        // The timer counts as paused when a value exists and there is no current span or it is
        // closed. A blank value, as on first use or after reset, is never paused.
        boolean paused = !Utilities.stringIsBlank(mField.getValue())
                && (mCurrentTimeSpan == null
                || !Utilities.stringIsBlank(mCurrentTimeSpan.getEndTime()));
        Log.i(TAG, String.format("isPaused: %s; currentTimeSpan null?: %s", paused, mCurrentTimeSpan == null));
        return paused;
    }


    /**
     * Get this time field value which should be the sum of all completed time spans and the
     * elapsed time of the current time span.
     */
    private String totalSecondsForField() {
        long currentElapsedMillis = currentElapsedMillis();
        // Example: 90500 ms current and 240 previous gives 90 + 240 = "330".
        String totalSeconds = decimalFormat.format(currentElapsedMillis / 1000 + mPreviousTimeSpansTotalSeconds);
        Log.i(TAG, String.format(
                "totalSecondsForField() \nmCurrentTimeSpanStartMillis: %s; \npreviousTimeSpansTotalSeconds: %s; \ncurrentElapsedMillis: %s; \ntotalSecondsForField: %s",
                mCurrentTimeSpanStartMillis, mPreviousTimeSpansTotalSeconds, currentElapsedMillis, totalSeconds));
        return totalSeconds;
    }


    /**
     * Start or continue a time span.
     */
    private void startTimer() {
        boolean paused;
        List<TimeSpan> timeSpans = mTimerMetaData != null ? mTimerMetaData.getTimeSpans() : null;
        paused = isPaused();

        Log.i(TAG, String.format("=============>  startTimer() \nisPaused: %s; \ntimeSpanCount: %s; \npreviousTimeSpansTotalSeconds: %s;", paused, timeSpans != null ? timeSpans.size() : 0, mPreviousTimeSpansTotalSeconds));

        // Three cases: if paused, open a new span; if not paused and not resumed at init, such as
        // a first start or a start after reset, also open one; if resumed at init, keep the open
        // span.
        if (paused) {   // Continue a new time span if paused
            startNewTimeSpan();

        } else {
            if (!mIsRunningTimerAtInit) {
                // ONLY create a fresh, new time span if the clock is NOT paused AND if the timer ISN'T running at init
                // (a timer still running at form init keeps its open time span instead of
                // creating a new empty one)
                startNewTimeSpan();
            }
        }

        // Recomputes the base now that the span start is set; for a fresh span the elapsed time is
        // about 0.
        initTimerDisplay();

        if (!mUseLegacyCountdownTimer) {
            mChronometer.start();
        } else {
            startLegacyCountdownTimer();
        }

        mIsRunning = true;
        mIsRunningTimerAtInit = false;
        showPauseButton();

        // Reports the value even on start, so the form sees the state as soon as the timer runs.
        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
    }


    /**
     * Pause the current time span.
     */
    private void pauseTimer() {
        // Ignores clicks when already stopped, so a closed span is never closed twice.
        if (mIsRunning) {
            Log.i(TAG, "============>   pauseTimer");
            if (!mUseLegacyCountdownTimer) {
                mChronometer.stop();
            } else {
                // The legacy timer is cancelled here; the next start recomputes the remaining time
                // from the totals in initLegacyCountdownTimer.
                mCountDownTimer.cancel();
            }
            mIsRunning = false;
            // Closes the span and adds its whole seconds to mPreviousTimeSpansTotalSeconds.
            finishCurrentTimeSpan();
            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());  // inform form that this field value HAS changed
            showResumeButton();
        }
    }


    /**
     * Reset back to 0 seconds.
     */
    private void resetTimer() {
        // Creates the animator if it is missing, since it is started at the end of this method.
        if (mBlinkAnimator == null) {
            initializeBlinkAnimator();
        }

        // A running timer is stopped and its span closed before the value and metadata are
        // cleared.
        if (mIsRunning) {
            if (!mUseLegacyCountdownTimer) {
                mChronometer.stop();
            } else {
                mCountDownTimer.cancel();
            }
            mIsRunning = false;
            finishCurrentTimeSpan();
        }

        // Initialize the base for the new fresh (reset) starting value
        if (mUseCountdownTimer) {
            if (!mUseLegacyCountdownTimer) {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mChronometer.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    mChronometer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
                // Rounds now up to the next whole second, then adds the initial length. Example:
                // realtime 12345 ms and 600 s gives base 13000 + 600000 = 613000.
                mChronometer.setBase(((long)Math.ceil(SystemClock.elapsedRealtime()/1000.0) * 1000) + (mCountdownInitialSeconds * 1000));
            } else {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mTxtViewCountdownTimer.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    mTxtViewCountdownTimer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
                mCountDownTimer_leftInMillis = mCountdownInitialSeconds * 1000;
                updateLegacyCountdownText();
            }
        } else {
            // A base of now makes the stopwatch show zero.
            mChronometer.setBase(SystemClock.elapsedRealtime());
        }

        // With the value null and TimerMeta cleared, the next start sees isPaused false and
        // initMetaData creates a fresh TimerMeta for a new first span.
        mField.setValue(null);
        mFieldMetaData.setTimerMeta(null);
        mPreviousTimeSpansTotalSeconds = 0;

        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());  // inform form that this field value HAS changed
        // The clock blinks to confirm the reset.
        mBlinkAnimator.start();
        showStartButton();
    }


    /**
     * Create and add a new time span entry if needed.
     */
    private void startNewTimeSpan() {
        // Creates the metadata containers on first use, and again after a reset has cleared them.
        initMetaData();  // needed the first time the timer gets clicked in the event there is no metadata yet

        TimeSpan newTimeSpan = new TimeSpan();

        // The assignment inside the call also sets the span start that currentElapsedMillis
        // measures from.
        ZonedDateTime timeStamp = Instant.ofEpochMilli(mCurrentTimeSpanStartMillis = System.currentTimeMillis()).atZone(ZoneId.of("Z"));
        String startTime = timeStamp.format(mDateFormatter);

        newTimeSpan.setStartTime(startTime);
        // A span is marked autoStopped true while open; finishCurrentTimeSpan sets this back to
        // null.
        newTimeSpan.setAutoStopped(true);
        mTimerMetaData.addTimeSpan(newTimeSpan);
        mCurrentTimeSpan = newTimeSpan;

        Log.i(TAG, String.format("=====> startNewTimeSpan: startTime: %s; currentElapsedMillis: %s; currentElapsedSeconds: %s", startTime, currentElapsedMillis(), currentElapsedSeconds()));
    }


    /**
     * End/complete a time span and save stats.
     */
    private void finishCurrentTimeSpan() {
        ZonedDateTime endTimeStamp = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of("Z"));
        String endTime = endTimeStamp.format(mDateFormatter);
        mCurrentTimeSpan.setEndTime(endTime);
        // The order matters: elapsed time and the field value are computed before the elapsed
        // seconds are added to the previous total; reversing it would count them twice. Example:
        // previous 240 and 90 s elapsed gives value "330", then previous becomes 330.
        mCurrentTimeSpan.setElapsedTime(currentElapsedSeconds());
        mCurrentTimeSpan.setAutoStopped(null);

        mField.setValue((totalSecondsForField()));

        mPreviousTimeSpansTotalSeconds += currentElapsedMillis() / 1000;

        Log.i(TAG, String.format(
                "====> finishCurrentTimeSpan() \nstartTime: %s, \nendTime: %s, \ncurrentElapsedSeconds: %s", mCurrentTimeSpan.getStartTime(), endTime, currentElapsedSeconds()));
    }


    /**
     * Check for meta data and create if necessary for storing the time spans.
     */
    private void initMetaData() {
        // The new metadata is registered with the section under the field key so it is saved with
        // the form.
        if (mFieldMetaData == null) {
            mFieldMetaData = new FieldMetaData(mField.getFieldKey());
            mSection.addFieldMetadata(mField.getFieldKey(), mFieldMetaData);
        }
        // Also rebinds mTimerMetaData, so spans are added to the object the metadata holds.
        if (mFieldMetaData.getTimerMeta() == null) {
            mTimerMetaData = new TimerMeta();
            mFieldMetaData.setTimerMeta(mTimerMetaData);
        }
    }


    /**
     * Show the START button and hide the others.
     */
    private void showStartButton() {
        mBtnReset.setVisibility(GONE);
        mBtnStartPause.setVisibility(VISIBLE);
        // Uses the theme's colorPrimary, falling back to the navigation bar color.
        mBtnStartPause.setBackgroundColor(MaterialColors.getColor(mActivity, R.attr.colorPrimary, getResources().getColor(R.color.navigation_bar)));
        mBtnStartPause.setText(getResources().getString(R.string.start));
    }


    /**
     * Show the PAUSE button and hide the others.
     */
    private void showPauseButton() {
        // Only the color and text change; start/pause keeps its current visibility.
        mBtnReset.setVisibility(VISIBLE);
        mBtnStartPause.setBackgroundColor(getResources().getColor(R.color.buttonRed));
        mBtnStartPause.setText(getResources().getString(R.string.pause));
    }


    /**
     * Show the RESUME button and hide the others.
     */
    private void showResumeButton() {
        mBtnReset.setVisibility(VISIBLE);
        mBtnStartPause.setBackgroundColor(MaterialColors.getColor(mActivity, R.attr.colorPrimary, getResources().getColor(R.color.navigation_bar)));
        mBtnStartPause.setText(getResources().getString(R.string.resume));
    }


    /**
     * Initialize the blink animator for resetting the timer.
     */
    private void initializeBlinkAnimator() {
        // The loaded animator is cast to ObjectAnimator, so the blink resource must define one.
        mBlinkAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivity, R.animator.blink);
        // A repeat count of 2 plays the blink three times in all.
        mBlinkAnimator.setRepeatCount(2);
        if (!mUseLegacyCountdownTimer) {
            mBlinkAnimator.setTarget(mChronometer);
        } else {
            mBlinkAnimator.setTarget(mTxtViewCountdownTimer);
        }
    }


    @Override
    public void setEnabled(Boolean bool) {
        mName.setEnabled(bool);
        mChronometer.setEnabled(bool);
        mTxtViewCountdownTimer.setEnabled(bool);
        mBtnStartPause.setEnabled(bool);
        mBtnReset.setEnabled(bool);

        if (bool) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mChronometer.setTextColor(Color.parseColor(mField.getFontColor()));
                mTxtViewCountdownTimer.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mChronometer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                mTxtViewCountdownTimer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        } else {
            // When disabled, both clocks use a gray color instead of the field font color.
            mChronometer.setTextColor(mActivity.getResources().getColor(R.color.disabledGray));
            mTxtViewCountdownTimer.setTextColor(mActivity.getResources().getColor(R.color.disabledGray));
        }
    }


    @Override
    public void clearValue() {
        // intentionally does nothing for a timer field
    }


    @Override
    public String getFieldKey() {
        // mField is null only when the Context constructor was used.
        if (mField != null) {
            return mField.getFieldKey();
        }
        return null;
    }


    /**
     * <p>For devices where the Chronometer object does NOT support counting down
     * (below Android 7.0, SDK 24) a custom count-down timer is used instead.
     *</p>
     * @see CountDownTimer
     */
    private void initLegacyCountdownTimer() {
        // Remaining = (initial − previous) × 1000 − current elapsed. Example: 600, 120 and 30000
        // ms gives 450000 ms.
        mCountDownTimer_leftInMillis = (mCountdownInitialSeconds - mPreviousTimeSpansTotalSeconds) * 1000 - currentElapsedMillis();
        updateLegacyCountdownText();
    }


    private void startLegacyCountdownTimer() {
        // Ticks every 500 ms and starts from the stored remaining millis.
        mCountDownTimer = new CountDownTimer(mCountDownTimer_leftInMillis, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, String.format("onTick: millisUntilFinished %s", millisUntilFinished));
                // Keeps the remaining time so the text and any later restart use the latest value.
                mCountDownTimer_leftInMillis = millisUntilFinished;
                updateLegacyCountdownText();

                // Real-time update of the form field value
                if (mIsRunning) {
                    if (mCurrentTimeSpan != null) {
                        mCurrentTimeSpan.setElapsedTime(currentElapsedSeconds());
                    }

                    String totalSeconds = totalSecondsForField();
                    mField.setValue(totalSeconds);

                    Log.i(TAG, String.format(
                            "TickListener: \ncurrentElapsedMillis: %s; \ncurrentElapsedSeconds: %s; \ntotalSecondsForField: %s",
                            currentElapsedMillis(),  currentElapsedSeconds(), totalSeconds));

                    // Stops ticking once the activity is finishing or destroyed.
                    if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                        Log.i(TAG, "onTick: Activity leaving scope - cancelling countDownTimer");
                        mCountDownTimer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reaching zero mirrors the Chronometer countdown path: stop, show red, hide
                // start/pause, close the span and report the final value.
                Log.i(TAG, String.format("onFinish: countdownRemaining millis: %s", mCountDownTimer_leftInMillis));
                mIsRunning = false;
                mCountDownTimer_leftInMillis = 0;
                updateLegacyCountdownText();
                mTxtViewCountdownTimer.setTextColor(ContextCompat.getColor(mActivity, R.color.buttonRed));
                mBtnStartPause.setVisibility(GONE);
                finishCurrentTimeSpan();
                mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
            }

        }.start();
    }


    private void updateLegacyCountdownText() {
        // Truncates to whole seconds, for example 1999 ms shows as 1 second.
        long countdownTimerInSeconds = mCountDownTimer_leftInMillis / 1000;
        mTxtViewCountdownTimer.setText(Utilities.secondsToHoursMinutesSeconds(countdownTimerInSeconds));
    }
}
