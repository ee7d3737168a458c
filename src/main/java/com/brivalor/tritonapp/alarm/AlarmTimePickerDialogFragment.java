/*
 * Lets the user choose the alarm's hour and minute, starting from the hour, minute and layout id
 * given in the arguments. In 12-hour mode an AM/PM radio pair is shown and used to turn the
 * picker's hour into a 24-hour one. Each change the picker reports through onTimeChanged becomes
 * the next future timestamp for that clock time and is sent to AlarmService with ACTION_SET_TIME.
 * OK calls the picker's onTimeSet and dismisses, while Cancel only dismisses.
 */
package com.brivalor.tritonapp.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.view.TdRadioButton;
import com.brivalor.tritonapp.view.TdTimePicker;

import java.text.DateFormatSymbols;

public class AlarmTimePickerDialogFragment extends TdDialogFragment implements TdTimePicker.OnTimeChangedListener {

    public static final String ARG_INT_HOUR_OF_DAY = "HourOfDay";
    public static final String ARG_INT_MINUTE = "Minute";
    private static final int HOURS_IN_HALF_DAY = 12;
    private TdRadioButton mAmRadioButton;
    private TdTimePicker mTimePicker;


    public int getTitleResourceId() {
        return 0;
    }


    public View onCreateContentView(LayoutInflater inflater) {

        Bundle args = getArguments();

        // Arguments must be present: the layout id is read under the literal key "LayoutId" and
        // the time under the two ARG keys.
        int layout = args.getInt("LayoutId");
        int hourOfDay = args.getInt(ARG_INT_HOUR_OF_DAY);
        int minute = args.getInt(ARG_INT_MINUTE);

        View view = inflater.inflate(layout, null);

        if (view != null) {

            boolean hourFormat24 = DateFormat.is24HourFormat(view.getContext());
            // Hours below 12 count as AM, so 0 (midnight) is AM and 12 (noon) is PM.
            boolean isAm = hourOfDay < HOURS_IN_HALF_DAY;

            // AM and PM radio buttons
            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.tritonApp_alarm_picker_radioGroup_AmPm);
            // The AM/PM choice is hidden in 24-hour mode, where the hour needs no conversion.
            radioGroup.setVisibility(hourFormat24 ? View.GONE : View.VISIBLE);

            // The locale's AM/PM labels, index 0 for AM and index 1 for PM.
            String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();

            mAmRadioButton = (TdRadioButton) view.findViewById(R.id.tritonApp_alarm_picker_radioButton_am);
            mAmRadioButton.setText(amPmStrings[0]);
            mAmRadioButton.setChecked(isAm);

            TdRadioButton pmRadioButton = (TdRadioButton) view.findViewById(R.id.tritonApp_alarm_picker_radioButton_pm);
            pmRadioButton.setText(amPmStrings[1]);
            pmRadioButton.setChecked(!isAm);

            // Time picker
            mTimePicker = (TdTimePicker) view.findViewById(R.id.tritonApp_alarm_picker_viewGroup_time);
            mTimePicker.initializeTime(hourOfDay, minute, hourFormat24);
            // The listener is attached after initializeTime.
            mTimePicker.setOnTimeChangedListener(this);

            // Cancel button
            Button cancelButton = (Button) view.findViewById(R.id.tritonApp_alarm_picker_button_cancel);
            if (cancelButton != null) {
                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

            // OK button
            Button setButton = (Button) view.findViewById(R.id.tritonApp_alarm_picker_button_set);
            if (setButton != null) {
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTimePicker.onTimeSet();
                        dismiss();
                    }
                });
            }
        }

        return view;
    }


    @Override
    public void onDestroy() {

        // Cleared so the destroyed fragment holds no views.
        mAmRadioButton = null;
        mTimePicker = null;

        super.onDestroy();
    }


    @Override
    public void onTimeChanged(TdTimePicker picker, int hourOfDay, int minute) {

        // The picker's hour is mapped with the radio buttons: 12 with AM gives 0, 12 with PM gives
        // 12, and 7 with PM gives 19; in 24-hour view the hour is used as given.
        if (!picker.is24HourView()) {
            if (mAmRadioButton.isChecked())
                hourOfDay %= HOURS_IN_HALF_DAY;
            else
                hourOfDay = hourOfDay % HOURS_IN_HALF_DAY + HOURS_IN_HALF_DAY;
        }

        // Already in the future, so AlarmService stores it as is unless it equals the current
        // time.
        long timestamp = AlarmService.createFutureTimestamp(hourOfDay, minute);

        Intent i = new Intent(getActivity(), AlarmService.class);
        i.setAction(AlarmService.ACTION_SET_TIME);
        i.putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, timestamp);
        // Uses the picker's context to start the service.
        picker.getContext().startService(i);
    }
}
