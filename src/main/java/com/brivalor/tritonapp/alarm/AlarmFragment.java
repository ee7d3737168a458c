/*
 * Combines an alarm toggle with a sleep timer, and each is driven by its own background service
 * through intents rather than holding the state itself. Radio buttons and picker buttons send
 * enable, disable and sync intents to AlarmService or SleepService. Replies come back either
 * through a one-shot result receiver passed with the sync intent or through local broadcasts. Each
 * reply is stored in cached fields and then pushed to the views. Alarm listening is tied to resume
 * and pause, while sleep listening runs from activity creation until the view is destroyed.
 * Subclasses only supply the layouts of the two picker dialogs.
 */
package com.brivalor.tritonapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.util.Assert;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Contains an alarm widget and a sleep timer widget
 */
public abstract class AlarmFragment extends Fragment implements Widget, AlarmResultReceiver.Listener {
    /**
     * Key under which the last sleep state bundle is kept across recreation, so the sleep controls
     * can be filled in before the service answers.
     */
    private static final String SAVE_BUNDLE_SLEEP_EXTRAS = "SleepExtras";
    private LocalBroadcastManager mLocalBroadcastManager;

    // ---------------------------------------------------------------------------------------------
    // Alarm
    // ---------------------------------------------------------------------------------------------
    private AlarmResultReceiver mAlarmResultReceiver;
    private IntentFilter mAlarmIntentFilter;
    private RadioButton mAlarmOnRadioButton;
    private RadioButton mAlarmOffRadioButton;
    private TextView mAlarmPickerButton;
    private AlarmTimePickerDialogFragment mAlarmPickerDialogFragment;
    /**
     * Last alarm time in epoch milliseconds reported by the service; it stays 0 until the first
     * sync or change arrives, and it seeds the time picker's hour and minute.
     */
    private long mAlarmTimestamp;
    /**
     * Mirror of the service's alarm state; the radio listeners compare against it so they only
     * send an intent when the user's choice differs from what the service reported.
     */
    private boolean mAlarmEnabled;

    /**
     * Registered only between onResume and onPause; it turns each local broadcast from
     * AlarmService into the same state updates used for a sync reply.
     */
    private final BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                // Enable / disable
                case AlarmService.ACTION_ENABLED:
                    onAlarmEnabledChanged(true);
                    break;

                case AlarmService.ACTION_DISABLED:
                    onAlarmEnabledChanged(false);
                    break;

                // Time changed
                case AlarmService.ACTION_TIME_CHANGED:
                    // A time-change broadcast without the timestamp extra yields 0, which is then
                    // stored and shown as the alarm time.
                    long timestamp = intent.getLongExtra(AlarmService.EXTRA_LONG_TIMESTAMP, 0);
                    onAlarmTimeChanged(timestamp);
                    break;

                default:
                    // Any action other than the three added to mAlarmIntentFilter is reported
                    // through the Assert helper with the fragment tag.
                    Assert.failUnhandledValue(getTag(), action);
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Sleep
    // ---------------------------------------------------------------------------------------------
    private RadioButton mSleepOnRadioButton;
    private RadioButton mSleepOffRadioButton;
    private TextView mSleepPickerButton;
    private SleepDelayPickerDialogFragment mSleepPickerDialogFragment;
    /**
     * Latest state bundle from SleepService, or null before any arrives; the enabled flag and the
     * end time are both read from it.
     */
    private Bundle mSleepExtras;
    /**
     * Ticks once per second while sleep is on to redraw the remaining time on the picker button;
     * it is replaced on each sleep update and cancelled when the view goes away.
     */
    private CountDownTimer mSleepCountDownTimer;
    private BroadcastReceiver mSleepReceiver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        onViewCreatedAlarm(view);
        onViewCreatedSleep(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be fetched before the alarm and sleep setup below, since the sleep setup registers
        // a receiver with it right away.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        onActivityCreatedAlarm();
        onActivityCreatedSleep(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeAlarm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateSleep(outState);
    }

    @Override
    public void onPause() {
        onPauseAlarm();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        onDestroyViewAlarm();
        onDestroyViewSleep();
        super.onDestroyView();
    }

    /**
     * The widget is shown only when a station bundle is given and its Mount string is non-empty; a
     * null station or a missing or empty Mount hides it.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        boolean result = false;

        if (station != null) {
            String mount = station.getString("Mount");
            if (!TextUtils.isEmpty(mount))
                result = true;
        }

        return result;
    }

    /**
     * Layout id handed to the alarm time picker dialog as its LayoutId argument.
     */
    public abstract int getAlarmPickerLayout();

    // ---------------------------------------------------------------------------------------------
    // Interfaces
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onAlarmResult(long timestamp, boolean enabled) {
        // A sync reply carries both values, so both halves of the alarm UI are refreshed together.
        onAlarmTimeChanged(timestamp);
        onAlarmEnabledChanged(enabled);
    }

    /**
     * Layout id handed to the sleep delay picker dialog as its LayoutId argument.
     */
    public abstract int getSleepPickerLayout();

    // ---------------------------------------------------------------------------------------------
    // Alarm
    // ---------------------------------------------------------------------------------------------
    private void onViewCreatedAlarm(View rootView) {
        mAlarmOnRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_alarm_radioButton_alarmOn);
        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking against mAlarmEnabled stops the setChecked calls in
                    // onAlarmEnabledChanged from echoing an ENABLE intent back to the service;
                    // only a user change away from the reported state starts it.
                    if (isChecked && !mAlarmEnabled) {
                        Intent i = new Intent(getActivity(), AlarmService.class);
                        i.setAction(AlarmService.ACTION_ENABLE);
                        getActivity().startService(i);
                    }
                }
            });
        }

        mAlarmOffRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_alarm_radioButton_alarmOff);
        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && mAlarmEnabled) {
                        Intent i = new Intent(getActivity(), AlarmService.class);
                        i.setAction(AlarmService.ACTION_DISABLE);
                        getActivity().startService(i);
                    }
                }
            });
        }

        mAlarmPickerButton = (TextView) rootView.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);
        if (mAlarmPickerButton != null) {
            mAlarmPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlarmPicker();
                }
            });
        }
    }

    private void onActivityCreatedAlarm() {
        // The Handler is created on the thread running onActivityCreated, so replies from
        // AlarmService are delivered on that thread, where the views can be touched.
        mAlarmResultReceiver = new AlarmResultReceiver(new Handler());

        mAlarmIntentFilter = new IntentFilter();
        mAlarmIntentFilter.addAction(AlarmService.ACTION_DISABLED);
        mAlarmIntentFilter.addAction(AlarmService.ACTION_ENABLED);
        mAlarmIntentFilter.addAction(AlarmService.ACTION_TIME_CHANGED);
    }

    private void onResumeAlarm() {
        // Sync
        mAlarmResultReceiver.setReceiver(this);
        Intent i = new Intent(getActivity(), AlarmService.class);
        i.setAction(AlarmService.ACTION_SYNC);
        i.putExtra(AlarmService.EXTRA_RESULT_RECEIVER, mAlarmResultReceiver);
        getActivity().startService(i);

        // Register local receiver
        mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
    }

    private void onPauseAlarm() {
        // Undoes both registrations made in onResumeAlarm; alarm changes made while paused are
        // picked up by the sync at the next resume.
        mAlarmResultReceiver.setReceiver(null);
        mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
    }

    private void onDestroyViewAlarm() {
        mAlarmOnRadioButton = null;
        mAlarmOffRadioButton = null;
        mAlarmPickerButton = null;
    }


    /**
     * Called when the alarm is enabled or disabled
     */
    private void onAlarmEnabledChanged(boolean enabled) {
        // The field is updated before the buttons are re-checked, so the checked-change listeners
        // see the new state and send no intent back to the service.
        mAlarmEnabled = enabled;

        if (mAlarmOnRadioButton != null)
            mAlarmOnRadioButton.setChecked(mAlarmEnabled);

        if (mAlarmOffRadioButton != null)
            mAlarmOffRadioButton.setChecked(!mAlarmEnabled);

        // The time picker can only be used while the alarm is on.
        if (mAlarmPickerButton != null)
            mAlarmPickerButton.setEnabled(mAlarmEnabled);
    }


    /**
     * Called when the alarm time has been changed either by the user or by the application itself
     */
    private void onAlarmTimeChanged(long timestamp) {
        // Keep the alarm timestamp
        mAlarmTimestamp = timestamp;

        // Update the alarm time text
        if (mAlarmPickerButton != null) {
            // Follows the device's 12 or 24 hour preference for the time text.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            String timeStr = timeFormat.format(new Date(mAlarmTimestamp));
            mAlarmPickerButton.setText(timeStr);
        }
    }


    private void showAlarmPicker() {
        // Current alarm time
        Calendar cal = Calendar.getInstance();
        // While mAlarmTimestamp is still 0, the picker opens at the local time of the epoch
        // instant.
        cal.setTimeInMillis(mAlarmTimestamp);

        // Data
        Bundle args = new Bundle();
        args.putInt("HourOfDay", cal.get(Calendar.HOUR_OF_DAY));
        args.putInt("Minute", cal.get(Calendar.MINUTE));
        args.putInt("LayoutId", getAlarmPickerLayout());

        // Fragment
        if (mAlarmPickerDialogFragment == null)
            mAlarmPickerDialogFragment = new AlarmTimePickerDialogFragment();

        if (!mAlarmPickerDialogFragment.isAdded()) {
            mAlarmPickerDialogFragment.setArguments(args);
            mAlarmPickerDialogFragment.show(getChildFragmentManager(), AlarmTimePickerDialogFragment.class.getSimpleName());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sleep
    // ---------------------------------------------------------------------------------------------
    private void onViewCreatedSleep(View rootView) {
        mSleepOnRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_alarm_radioButton_sleepOn);
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Compares against the stored sleep state so that setChecked calls from
                    // onSleepUpdated send nothing; only a user change starts the service.
                    if (isChecked && !isSleepEnabled()) {
                        Intent i = new Intent(getActivity(), SleepService.class);
                        i.setAction(SleepService.ACTION_ENABLE);
                        getActivity().startService(i);
                    }
                }
            });
        }

        mSleepOffRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_alarm_radioButton_sleepOff);
        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && isSleepEnabled()) {
                        Intent i = new Intent(getActivity(), SleepService.class);
                        i.setAction(SleepService.ACTION_DISABLE);
                        getActivity().startService(i);
                    }
                }
            });
        }

        mSleepPickerButton = (TextView) rootView.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker);
        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSleepPickerDialog();
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {

        // Restore saved bundle
        if (savedInstanceState != null) {
            // The saved bundle is applied first so the controls show the last known state until
            // the service's sync reply replaces it.
            Bundle sleepExtras = savedInstanceState.getBundle(SAVE_BUNDLE_SLEEP_EXTRAS);
            onSleepUpdated(sleepExtras);
        }

        // Sync with the service
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle sleepExtras) {
                // The listener removes itself on the first reply, so only one sync result is
                // applied; later changes come through mSleepReceiver.
                resultReceiverWrapper.setListener(null);
                onSleepUpdated(sleepExtras);
            }
        });

        Intent resultReceiverIntent = new Intent(getActivity(), SleepService.class);
        resultReceiverIntent.setAction(SleepService.ACTION_SYNC);
        resultReceiverIntent.putExtra(SleepService.EXTRA_RESULT, resultReceiver);
        getActivity().startService(resultReceiverIntent);

        // Receiver that will get updates from SleepService
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSleepUpdated(intent.getExtras());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SleepService.ACTION_ENABLED);
        intentFilter.addAction(SleepService.ACTION_EXECUTED);
        intentFilter.addAction(SleepService.ACTION_DISABLED);

        // Register receiver to get state update notifications
        mLocalBroadcastManager.registerReceiver(mSleepReceiver, intentFilter);
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // May store null when no sleep state has arrived yet; restoring then passes null on to
        // onSleepUpdated.
        outState.putBundle(SAVE_BUNDLE_SLEEP_EXTRAS, mSleepExtras);
    }

    private void onDestroyViewSleep() {
        // Listeners are cleared and the countdown cancelled so that no callback touches views that
        // no longer exist; the dialog field is dropped so a new instance is made next time.
        if (mSleepReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }

        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(null);
            mSleepOnRadioButton = null;
        }

        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(null);
            mSleepOffRadioButton = null;
        }

        if (mSleepCountDownTimer != null) {
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(null);
            mSleepPickerButton = null;
        }

        mSleepPickerDialogFragment = null;
    }


    private void onSleepUpdated(Bundle sleepExtras) {
        mSleepExtras = sleepExtras;

        final long resetDelayMillis;
        // Without a state bundle the default delay is used; otherwise the service's reset delay is
        // used, and that value is what the button shows whenever the timer is off or finishes.
        if (sleepExtras == null)
            resetDelayMillis = SleepService.DEFAULT_DELAY_MILLIS;
        else
            resetDelayMillis = sleepExtras.getLong(SleepService.EXTRA_RESET_DELAY);

        // mSleepExtras was assigned above, so the radio listeners fired by setChecked compare
        // against the new state and send nothing back to the service.
        final boolean sleepEnabled = isSleepEnabled();

        if (mSleepOnRadioButton != null)
            mSleepOnRadioButton.setChecked(sleepEnabled);

        if (mSleepOffRadioButton != null)
            mSleepOffRadioButton.setChecked(!sleepEnabled);

        if (mSleepPickerButton != null) {
            mSleepPickerButton.setEnabled(sleepEnabled);

            // Any running timer is cancelled first so that at most one countdown writes to the
            // button.
            if (mSleepCountDownTimer != null) {
                mSleepCountDownTimer.cancel();
                mSleepCountDownTimer = null;
            }

            if (sleepEnabled) {
                // For example, an end time 90000 ms past the current elapsed realtime starts a 90
                // s countdown that redraws about once a second, then shows the reset delay when it
                // finishes.
                long remainingMillis = getRemainingSleepMillis();
                mSleepCountDownTimer = new CountDownTimer(remainingMillis, DateUtils.SECOND_IN_MILLIS) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        updateSleepCountDown(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        updateSleepCountDown(resetDelayMillis);
                    }
                }.start();
            } else {
                updateSleepCountDown(resetDelayMillis);
            }
        }
    }


    /**
     * The sleep end is stored as an elapsedRealtime value, so subtracting the current
     * elapsedRealtime gives the time left even if the wall clock changes; the result is 0 with no
     * state and negative once the end has passed.
     */
    private long getRemainingSleepMillis() {
        long remainingMillis = 0;

        if (mSleepExtras != null) {
            long sleepElapsedRealtime = mSleepExtras.getLong(SleepService.EXTRA_ELAPSED_REALTIME);
            remainingMillis = sleepElapsedRealtime - SystemClock.elapsedRealtime();
        }

        return remainingMillis;
    }


    private void showSleepPickerDialog() {
        Bundle args = new Bundle();
        args.putInt("LayoutId", getSleepPickerLayout());
        // The dialog is prefilled with the time still left rather than with the configured delay.
        args.putLong("DefaultSleepDelayTimeMillis", getRemainingSleepMillis());

        // Fragment
        if (mSleepPickerDialogFragment == null)
            mSleepPickerDialogFragment = new SleepDelayPickerDialogFragment();

        if (!mSleepPickerDialogFragment.isAdded()) {
            mSleepPickerDialogFragment.setArguments(args);
            mSleepPickerDialogFragment.show(getChildFragmentManager(), SleepDelayPickerDialogFragment.class.getSimpleName());
        }
    }


    private boolean isSleepEnabled() {
        return SleepService.isSleepEnabled(mSleepExtras);
    }


    /**
     * For example, 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as 02:05; minutes do
     * not wrap, so 3700000 ms shows 61:40, and zero or negative input shows 00:00.
     */
    private void updateSleepCountDown(long millisUntilFinished) {
        if (mSleepPickerButton != null) {
            long minutes = 0;
            long seconds = 0;

            if (millisUntilFinished > 0) {
                minutes = millisUntilFinished / DateUtils.MINUTE_IN_MILLIS;
                seconds = millisUntilFinished / DateUtils.SECOND_IN_MILLIS;
                seconds = seconds % 60;
            }

            String formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            mSleepPickerButton.setText(formattedTime);
        }
    }
}
