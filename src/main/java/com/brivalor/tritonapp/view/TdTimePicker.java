package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.brivalor.tritonapp.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Time picker widget.
 */
public class TdTimePicker extends TdLinearLayout {

    private boolean mIs24HourView;
    private OnTimeChangedListener mOnTimeChangedListener;
    private final TdNumberPicker mHourSpinner;
    private final TdNumberPicker mMinuteSpinner;

    /**
     * Callback interface for when the time changes.
     */
    public interface OnTimeChangedListener {

        /**
         * Called with the picker's current hour and minute.
         */
        void onTimeChanged(TdTimePicker view, int hourOfDay, int minute);
    }

    public TdTimePicker(Context context) {
        this(context, null);
    }

    public TdTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Next, get attrs extras
        int contentLayoutId = 0;
        // Reads only the layout reference; if it is absent, contentLayoutId stays 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TdTimePicker);
        if (ta != null) {
            final TypedValue layoutResValue = ta.peekValue(R.styleable.TdTimePicker_pickerLayoutId);

            if (layoutResValue != null)
                contentLayoutId = layoutResValue.resourceId;

            ta.recycle();
        }

        // Next, inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain both hour and minute pickers with the ids below, or the lookups
        // return null and setup throws.
        inflater.inflate(contentLayoutId, this, true);

        // Next, find the number pickers
        mHourSpinner = (TdNumberPicker) findViewById(R.id.tritonApp_alarm_numberpicker_hour);
        mMinuteSpinner = (TdNumberPicker) findViewById(R.id.tritonApp_alarm_numberpicker_minute);

        // Minutes
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        // Repeats every 100 ms while held.
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        mMinuteSpinner.setFormatter(TdNumberPicker.getTwoDigitFormatter());
        mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {

                int minValue = mMinuteSpinner.getMinValue();
                int maxValue = mMinuteSpinner.getMaxValue();

                // Increment the hour
                if (oldVal == maxValue && newVal == minValue) {
                    // Relies on the hour picker's own range handling; nothing here wraps past its
                    // maximum.
                    int newHour = mHourSpinner.getValue() + 1;
                    mHourSpinner.setValue(newHour);
                }

                // Decrement the hour
                else if (oldVal == minValue && newVal == maxValue) {
                    int newHour = mHourSpinner.getValue() - 1;
                    mHourSpinner.setValue(newHour);
                }
            }
        });
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    /**
     * Used to initialize the time picker to a specific time.
     */
    public void initializeTime(int currentHour, int currentMinute, boolean is24HourView) {

        // For example, 0 shows as 12, 13 shows as 1 and 12 shows as 12 in 12-hour mode; there is
        // no AM/PM field, so the period is lost.
        int hour = currentHour;

        // Handle "24 hours / 12 hours" mode
        if (!is24HourView) {
            // convert [0,23] ordinal to wall clock display
            if (hour > 12)
                hour -= 12;
            else if (hour == 0)
                hour = 12;
        }

        mIs24HourView = is24HourView;
        int hourMin = mIs24HourView ? 0 : 1;
        int hourMax = mIs24HourView ? 23 : 12;

        // The maximum is set before the minimum, so when switching 0..23 to 1..12 the range never
        // has min above max.
        mHourSpinner.setMaxValue(hourMax);
        mHourSpinner.setMinValue(hourMin);

        // The value is set after the new range so it is not clamped to the old bounds.
        mHourSpinner.setValue(hour);
        mMinuteSpinner.setValue(currentMinute);

        // Zero-padded only in 24-hour mode, for example 07; 12-hour mode shows 7.
        mHourSpinner.setFormatter(mIs24HourView ? NumberPicker.getTwoDigitFormatter() : null);
    }

    /**
     * Invokes the time changed listener, if set.
     */
    public void onTimeSet() {
        // Only this method fires the listener; spinner changes alone never do.
        if (mOnTimeChangedListener != null)
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
    }

    /**
     * @return The current value of the hour picker.
     */
    public int getCurrentHour() {
        // In 12-hour mode this is 1..12, not the 0..23 hour passed to initializeTime.
        return mHourSpinner.getValue();
    }

    /**
     * @return The current minute.
     */
    public int getCurrentMinute() {
        return mMinuteSpinner.getValue();
    }

    /**
     * Sets the listener invoked by {@link #onTimeSet()}.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }
}
