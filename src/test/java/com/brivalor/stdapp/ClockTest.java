/*
 * Drives the alarm, snooze and sleep timer through the app's own screens, drawer toggles and
 * service intents. It then checks the outcome in Robolectric's AlarmManager shadow and in
 * PlayerService's state. Every wait goes through AppTestBase.waitFor, which also delivers queued
 * startService intents and advances the main looper, so the helpers at the end only supply
 * conditions. Alarm times are compared exactly with AlarmService.createFutureTimestamp or with
 * sums of MINUTE. The daylight-saving test swaps the default time zone and restores it whatever
 * happens.
 */
package com.brivalor.stdapp;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.alarm.AlarmSnoozeDialogFragment;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Log;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wake-up alarm, its snooze and the sleep timer as the user sets them in the app, and the rules they rest on.
 */
public class ClockTest extends AppTestBase
{
    /**
     * One minute in milliseconds, 60000; 60 * MINUTE is an hour and 24 * 60 * MINUTE a day.
     */
    private static final long MINUTE = 60 * 1000;

    @Test
    public void alarmScreenArmsTheAlarmAtThePickedTimeAndOffCancelsIt() {
        AlarmFragment alarm = openAlarmScreen(launchOn("1001"));
        View screen = alarm.getView();
        TextView timeButton = (TextView) screen.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);

        screen.findViewById(R.id.tritonApp_alarm_radioButton_alarmOn).performClick();
        // Turning the alarm on with no time picked arms it at the next 7:00, the default this test
        // expects.
        waitForAlarmAt(AlarmService.createFutureTimestamp(7, 0));
        // RTC_WAKEUP: the alarm is set on the wall clock, unlike the sleep timer's elapsed-time
        // alarm further down.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().peekNextScheduledAlarm().type);
        assertTrue(timeButton.isEnabled());
        assertTrue(timeButton.getText().toString().startsWith("7:00"));

        timeButton.performClick();
        Dialog picker = waitForDialog(alarm, "AlarmTimePickerDialogFragment");
        ((net.simonvt.numberpicker.NumberPicker) picker.findViewById(R.id.tritonApp_alarm_numberpicker_hour)).setValue(6);
        ((net.simonvt.numberpicker.NumberPicker) picker.findViewById(R.id.tritonApp_alarm_numberpicker_minute)).setValue(30);
        picker.findViewById(R.id.tritonApp_alarm_picker_radioButton_pm).performClick();
        picker.findViewById(R.id.tritonApp_alarm_picker_button_set).performClick();
        // Hour 6 and minute 30 with PM selected arm the next 18:30, while the button shows the
        // 12-hour form "6:30".
        waitForAlarmAt(AlarmService.createFutureTimestamp(18, 30));
        waitForText(timeButton, "6:30");

        screen.findViewById(R.id.tritonApp_alarm_radioButton_alarmOff).performClick();
        // 0 tells waitForAlarmAt to wait until no alarm is scheduled at all.
        waitForAlarmAt(0);
        assertFalse(timeButton.isEnabled());
    }

    @Test
    public void bootReArmsTheAlarmThatWasOn() {
        // Stored as AlarmService would have left it before a reboot; the boot broadcast must arm
        // exactly this stored time.
        long at = AlarmService.createFutureTimestamp(6, 45);
        RuntimeEnvironment.getApplication().getSharedPreferences(Log.makeTag("AlarmService"), Context.MODE_PRIVATE).edit()
                .putBoolean("Enabled", true).putLong("Timestamp", at).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForAlarmAt(at);
    }

    @Test
    public void alarmTurnedBackOnAfterItsTimePassedRingsAtTheNextOccurrence() {
        long now = System.currentTimeMillis();
        // It rang yesterday an hour later in the day than now.
        long yesterday = now - now % MINUTE + 60 * MINUTE - 24 * 60 * MINUTE;
        // Disabled, with a timestamp a day in the past: at 10:17:42 now, it is yesterday's
        // 11:17:00, so turning on must arm today's 11:17:00.
        RuntimeEnvironment.getApplication().getSharedPreferences(Log.makeTag("AlarmService"), Context.MODE_PRIVATE).edit()
                .putBoolean("Enabled", false).putLong("Timestamp", yesterday).commit();
        AlarmFragment alarm = openAlarmScreen(launchOn("1001"));
        alarm.getView().findViewById(R.id.tritonApp_alarm_radioButton_alarmOn).performClick();
        waitForAlarmAt(yesterday + 24 * 60 * MINUTE);
    }

    @Test
    public void firedAlarmShowsTheSnoozeDialogSnoozeRingsAgainInFiveMinutesAndOkTurnsItOff() {
        final MainActivity activity = launchOn("1001");
        waitForDrawerSync();
        activity.openDrawer();
        final Checkable toggle = (Checkable) activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        ((View) toggle).performClick();
        // The drawer toggle arms the default 7:00 just as the alarm screen does.
        waitForAlarmAt(AlarmService.createFutureTimestamp(7, 0));
        // Pausing first, and waiting for the state the pause leads to, shows that state 203
        // afterwards comes from the ringing alarm.
        startService(PlayerService.class, PlayerService.ACTION_PAUSE);
        waitForState(205);

        // The alarm starts the station again.
        Dialog dialog = ringAlarm(activity);
        waitForState(203);
        dialog.findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze).performClick();
        waitForState(205);
        long snoozeAt = waitForAlarmAt(-1);
        // The snooze time, measured from now, must be SNOOZE_DELAY_MILLIS within 2000 ms, leaving
        // room for the time spent waiting.
        assertEquals(AlarmService.SNOOZE_DELAY_MILLIS, snoozeAt - System.currentTimeMillis(), 2000);
        assertEquals("Snooze : 5 mins", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms().getScheduledAlarms().size());

        dialog = ringAlarm(activity);
        dialog.findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok).performClick();
        // OK removes every scheduled alarm; the drawer toggle must then turn unchecked and the
        // dialog must be gone.
        waitForAlarmAt(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !toggle.isChecked() && findDialog(activity) == null;
            }
        });
    }

    @Test
    public void alarmRingingWhileTheAppIsClosedStartsItOnTheLastStationWithTheSnoozeDialog() {
        // The station the app must reopen on, as MainActivity would have saved it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Log.makeTag("MainActivity"), Context.MODE_PRIVATE).edit()
                .putString("LastStationId", "1003").commit();
        startService(AlarmService.class, AlarmService.ACTION_ENABLE);
        waitForAlarmAt(-1);
        // The alarm fires while no activity runs; the activity intent its receiver starts is then
        // used to start the app.
        Intent alarmIntent = fireAlarm();

        acceptPrivacyPolicy();
        final MainActivity activity = launch(alarmIntent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findDialog(activity) instanceof AlarmSnoozeDialogFragment;
            }
        });
        waitForState(203);
        assertEquals("1003", service(PlayerService.class).getStation().getString("Id"));
    }

    @Test
    public void sleepTimerCountsDownFromThePickedDelayAndThenPausesThePlayer() {
        // Lets scheduled alarms go off by themselves as the looper's clock passes them, which the
        // thirty-minute idle below needs for the sleep timer to end.
        ShadowAlarmManager.setAutoSchedule(true);
        AlarmFragment alarm = openAlarmScreen(launchOn("1001"));
        waitForState(203);
        View screen = alarm.getView();
        final TextView delayButton = (TextView) screen.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker);
        final Checkable sleepOff = (Checkable) screen.findViewById(R.id.tritonApp_alarm_radioButton_sleepOff);
        // Before the timer is on, the button shows the default 15-minute delay.
        waitForText(delayButton, "15:00");

        screen.findViewById(R.id.tritonApp_alarm_radioButton_sleepOn).performClick();
        // Matching the "14:5" prefix accepts 14:59 down to 14:50, so the check holds once the
        // countdown has begun.
        waitForText(delayButton, "14:5");
        delayButton.performClick();
        Dialog picker = waitForDialog(alarm, "SleepDelayPickerDialogFragment");
        TextView minutes = (TextView) picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time);
        // The picker opens on the whole minutes left: 14 while the countdown shows 14:5x.
        assertEquals("14 minutes", minutes.getText().toString());
        // A touch at the bottom of the ring picks half of the 60 minutes.
        View ring = picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
        // On a 400 by 400 ring the touch lands at (200, 400), the bottom middle.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ring.getWidth() / 2f, ring.getHeight(), 0));
        assertEquals("30 minutes", minutes.getText().toString());
        picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set).performClick();
        waitForText(delayButton, "29:5");

        // Moves Android's clock on by the full thirty minutes so the sleep alarm comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitForState(205);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once the timer has run out, the off button is checked and the button shows the
                // whole picked delay, 30:00, again.
                return sleepOff.isChecked() && delayButton.getText().toString().equals("30:00");
            }
        });
    }

    @Test
    public void sleepToggleInTheDrawerReusesTheLastPickedDelay() {
        MainActivity activity = launchOn("1001");
        waitForDrawerSync();
        final Checkable toggle = (Checkable) activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SleepService.class).setAction(SleepService.ACTION_ENABLE)
                .putExtra(SleepService.EXTRA_DELAY, 20 * MINUTE);
        // Enables the timer directly through SleepService with a 20-minute delay, 1,200,000 ms.
        RuntimeEnvironment.getApplication().startService(pick);
        waitForChecked(toggle, true);
        startService(SleepService.class, SleepService.ACTION_DISABLE);
        waitForChecked(toggle, false);
        // Disabling takes the sleep alarm off again, so the next alarm seen comes from the drawer
        // toggle.
        waitForAlarmAt(0);

        activity.openDrawer();
        ((View) toggle).performClick();
        long at = waitForAlarmAt(-1);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarms().peekNextScheduledAlarm().type);
        // ELAPSED_REALTIME counts from boot, so the 20 minutes are measured against
        // SystemClock.elapsedRealtime, within 1000 ms.
        assertEquals(20 * MINUTE, at - SystemClock.elapsedRealtime(), 1000);
    }

    @Test
    public void alarmTimeIsAlwaysTheNextOccurrenceOfTheHourAndMinute() {
        long now = System.currentTimeMillis();
        // At 10:17:42, minuteStart is 10:17:00, inAnHour is 11:17 today, and anHourAgo is 9:17,
        // which has passed and so maps to 9:17 tomorrow.
        long minuteStart = now - now % MINUTE;
        long inAnHour = minuteStart + 60 * MINUTE;
        long anHourAgo = minuteStart - 60 * MINUTE;
        assertEquals(inAnHour, AlarmService.createFutureTimestamp(hourOf(inAnHour), minuteOf(inAnHour)));
        assertEquals(anHourAgo + 24 * 60 * MINUTE, AlarmService.createFutureTimestamp(hourOf(anHourAgo), minuteOf(anHourAgo)));

        // A time that has passed, e.g. kept from yesterday, arms the alarm for its next occurrence.
        Intent setTime = new Intent(RuntimeEnvironment.getApplication(), AlarmService.class).setAction(AlarmService.ACTION_SET_TIME)
                .putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, anHourAgo - 24 * 60 * MINUTE);
        // The time sent is yesterday's 9:17, a day older than anHourAgo; enabling must still arm
        // tomorrow's 9:17.
        RuntimeEnvironment.getApplication().startService(setTime);
        startService(AlarmService.class, AlarmService.ACTION_ENABLE);
        waitForAlarmAt(anHourAgo + 24 * 60 * MINUTE);
    }

    @Test
    public void alarmKeepsItsClockTimeOverADaylightSavingChange() {
        // The original zone is restored in finally, so a failure here cannot leave the changed
        // zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            long now = System.currentTimeMillis();
            long minuteStart = now - now % MINUTE;
            // The clocks go forward an hour, from UTC, twelve hours from now, until half a year later.
            Calendar change = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The change instant is twelve hours after the current minute, read in UTC to give its
            // month, day and time of day.
            change.setTimeInMillis(minuteStart + 12 * 60 * MINUTE);
            // No base offset, and a day-of-week of 0 selects exact day-of-month rules. Daylight
            // time starts on that day at that many milliseconds past midnight and ends at midnight
            // on the 1st, six months later. A change on 3 March at 22:17 ends on 1 September; one
            // in October (month 9) ends in April (month 3) through % 12.
            TimeZone.setDefault(new SimpleTimeZone(0, "Test", change.get(Calendar.MONTH),
                    change.get(Calendar.DAY_OF_MONTH), 0, (int) (change.getTimeInMillis() % (24 * 60 * MINUTE)),
                    (change.get(Calendar.MONTH) + 6) % 12, 1, 0, 0));

            // An hour ago rings tomorrow at the same clock time: 23 hours from then.
            long anHourAgo = minuteStart - 60 * MINUTE;
            Intent setTime = new Intent(RuntimeEnvironment.getApplication(), AlarmService.class).setAction(AlarmService.ACTION_SET_TIME)
                    .putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, anHourAgo);
            RuntimeEnvironment.getApplication().startService(setTime);
            startService(AlarmService.class, AlarmService.ACTION_ENABLE);
            // From 9:17 today, the clocks move forward before 9:17 tomorrow, which then falls 23
            // real hours later, at 8:17 UTC.
            waitForAlarmAt(anHourAgo + 23 * 60 * MINUTE);
        } finally {
            TimeZone.setDefault(zone);
        }
    }


    /** Opens the drawer and taps its Alarm item. */
    private static AlarmFragment openAlarmScreen(final MainActivity activity) {
        activity.openDrawer();
        ListView list = (ListView) activity.findViewById(R.id.stdApp_main_drawer_menu).findViewById(R.id.tritonApp_listWidget_listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Menu items are Bundles naming their fragment class under "Class"; every item that
            // names AlarmFragment is clicked.
            if (AlarmFragment.class.getName().equals(((Bundle) list.getItemAtPosition(i)).getString("Class"))) {
                shadowOf(list).performItemClick(i);
            }
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the Alarm screen is both the main widget and resumed, so its views
                // can be clicked.
                return activity.getMainWidget() instanceof AlarmFragment && ((Fragment) activity.getMainWidget()).isResumed();
            }
        });
        return (AlarmFragment) activity.getMainWidget();
    }

    /** Rings the alarm into the running app (its launch mode is singleTask) and returns the snooze dialog. */
    private Dialog ringAlarm(final MainActivity activity) {
        // Delivers the alarm's intent to the running activity through onNewIntent, so no second
        // activity is built.
        mController.newIntent(fireAlarm());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed: the fragment can be attached before its Dialog exists,
                // and the buttons are looked up in the Dialog.
                return findDialog(activity) instanceof AlarmSnoozeDialogFragment && ((DialogFragment) findDialog(activity)).getDialog() != null;
            }
        });
        return ((DialogFragment) findDialog(activity)).getDialog();
    }

    /** Fires the armed alarm as AlarmManager does and returns the activity intent its receiver starts. */
    private static Intent fireAlarm() {
        // Each call removes one queued activity intent; the empty loop drains them all, so the
        // next one read is the alarm's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Activities started before, e.g. the location permission request, are not the alarm's.
        }
        // Fires the earliest scheduled alarm, whose receiver then asks to start MainActivity.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_ALARM, intent.getAction());
        return intent;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Waits until the next alarm is set at the given time (-1: at any time; 0: none is set) and returns its time. */
    private static long waitForAlarmAt(final long at) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
                // 0 waits for no alarm, -1 for any alarm, and any other value for an alarm at
                // exactly that trigger time.
                return (at == 0) ? next == null : next != null && (at == -1 || next.triggerAtTime == at);
            }
        });
        return (at == 0) ? 0 : alarms().peekNextScheduledAlarm().triggerAtTime;
    }

    private static void waitForState(final int state) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The same PlayerService instance the app is bound to, kept by AppTestBase.
                return service(PlayerService.class).getPlayerState() == state;
            }
        });
    }

    private static void waitForChecked(final Checkable view, final boolean checked) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.isChecked() == checked;
            }
        });
    }

    private static void waitForText(final TextView view, final String start) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A prefix match, so a countdown can be checked without knowing its seconds.
                return view.getText().toString().startsWith(start);
            }
        });
    }

    private static Dialog waitForDialog(final Fragment parent, final String tag) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment dialog = parent.getChildFragmentManager().findFragmentByTag(tag);
                return dialog != null && ((DialogFragment) dialog).getDialog() != null;
            }
        });
        return ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void startService(Class<?> serviceClass, String action) {
        // Only queues the intent; AppTestBase.waitFor hands it to the service on its next poll.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), serviceClass).setAction(action));
    }

    private static int hourOf(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private static int minuteOf(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.MINUTE);
    }
}
