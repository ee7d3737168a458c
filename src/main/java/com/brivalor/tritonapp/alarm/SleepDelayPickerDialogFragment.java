/*
 * Lets the user pick a sleep delay of up to 60 minutes on a circular slider, shows it as minutes
 * text, and on OK sends it in milliseconds to SleepService with its enable action. mProgress
 * carries the chosen minutes through the fragment's life. It starts from the argument default on
 * first creation or from saved state after recreation. The slider then updates it, and
 * onSaveInstanceState writes it back. The layout id comes from the arguments under "LayoutId".
 */
package com.brivalor.tritonapp.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.view.TdCircularSeekBar;

public class SleepDelayPickerDialogFragment extends TdDialogFragment {

    protected final static String ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS = "DefaultSleepDelayTimeMillis";
    /**
     * Used when neither a positive argument default nor saved state supplies a value.
     */
    private static final int PROGRESS_DEFAULT = 15; // In minutes
    private static final int PROGRESS_MAX = 60; // In minutes
    private static final String SAVED_PROGRESS = "ProgressSaved";
    private TdCircularSeekBar mCircularSeekBar;
    private int mDefaultLayoutId;
    private int mProgress = PROGRESS_DEFAULT;
    private TextView mSleepTimeView;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // -1 marks that no arguments exist; a missing key gives getLong's default of 0, which the
        // positive check below also rejects.
        long defaultDelayTimeMillis = -1L;
        if (args != null){
            mDefaultLayoutId = args.getInt("LayoutId");
            defaultDelayTimeMillis = args.getLong(ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS);
        }

        // A positive default from the arguments applies on first creation only, so after rotation
        // the saved choice stays. For example, 900000 ms / 60000 gives 15.
        if (savedInstanceState == null && defaultDelayTimeMillis > 0L){
            // Integer division drops any part of a minute, so 90000 ms gives 1.
            mProgress = (int) (defaultDelayTimeMillis / DateUtils.MINUTE_IN_MILLIS);
        } else if (savedInstanceState != null){
            // After recreation the saved minutes win over the argument default, falling back to 15
            // if none were saved.
            mProgress = savedInstanceState.getInt(SAVED_PROGRESS, PROGRESS_DEFAULT);
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.tritonApp_alarm_sleepDelayPicker_title;
    }


    public View onCreateContentView(LayoutInflater inflater) {

        View view = inflater.inflate(mDefaultLayoutId, null);

        if (view != null) {

            // Circular slider with the sleep delay selector
            mCircularSeekBar = (TdCircularSeekBar) view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
            mCircularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                    // Each slider change is stored in mProgress, which is saved on rotation, and
                    // shown in the text.
                    mProgress = progress;
                    updateSleepTimeView();
                }
            });

            // Maximum progress
            mCircularSeekBar.setMax(PROGRESS_MAX);
            // The slider starts at mProgress, so a restored or argument value appears at once.
            mCircularSeekBar.setProgress(mProgress);

            // Sleep time display
            mSleepTimeView = (TextView) view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time);

            // Cancel button
            Button cancelButton = (Button) view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_cancel);
            if (cancelButton != null) {
                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            // OK button
            Button setButton = (Button) view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set);
            if (setButton != null) {
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without the slider nothing is sent and the dialog only closes.
                        if (mCircularSeekBar != null) {

                            // Reads the slider's own value and converts minutes to milliseconds,
                            // e.g. 15 * 60000 = 900000.
                            long delayMillis = mCircularSeekBar.getProgress() * DateUtils.MINUTE_IN_MILLIS;

                            // Setup the sleep
                            Intent i = new Intent(getActivity(), SleepService.class);
                            i.setAction(SleepService.ACTION_ENABLE);
                            i.putExtra(SleepService.EXTRA_DELAY, delayMillis);
                            getActivity().startService(i);
                        }

                        dismiss();
                    }
                });
            }
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Shows the starting value once onCreateContentView has assigned mSleepTimeView, since the
        // listener updates the text only when the slider reports a change.
        updateSleepTimeView();

        if (mCircularSeekBar != null)
            mCircularSeekBar.updateSkin();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated dialog keeps the user's choice.
        outState.putInt(SAVED_PROGRESS, mProgress);
    }


    // Update the sleep time display
    private void updateSleepTimeView() {

        if (mSleepTimeView != null) {

            // mProgress both picks the plural form and fills the number, so 1 and 15 can use
            // different wording.
            String progressStr = getResources().getQuantityString(R.plurals.tritonApp_alarm_sleepDelayTime, mProgress, mProgress);

            mSleepTimeView.setText(progressStr);
        }
    }
}
