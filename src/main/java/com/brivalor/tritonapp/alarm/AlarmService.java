/*
 * Keeps one alarm's on/off flag and timestamp, read from private preferences when the service is
 * created and written back when it is destroyed, and mirrors them into a single AlarmManager
 * broadcast alarm. Each request arrives as an intent action and is handled in turn on the
 * IntentService worker thread. State changes go through updateAlarmManager and are announced to
 * the app with local broadcasts, while sync answers through a caller-supplied ResultReceiver.
 * After boot, BootCompletedReceiver sends the restore action so the stored alarm is registered
 * again. When the alarm fires, AlarmManagerReceiver opens the launcher activity with the alarm
 * action.
 */
package com.brivalor.tritonapp.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.Calendar;

public class AlarmService extends IntentService {

    public static final String ACTION_DISABLE = "com.brivalor.alarm.ACTION_DISABLE";
    public static final String ACTION_DISABLED = "com.brivalor.alarm.ACTION_DISABLED";
    public static final String ACTION_ENABLE = "com.brivalor.alarm.ACTION_ENABLE";
    public static final String ACTION_ENABLED = "com.brivalor.alarm.ACTION_ENABLED";
    private static final String ACTION_RESTORE = "com.brivalor.alarm.ACTION_RESTORE";
    public static final String ACTION_SET_TIME = "com.brivalor.alarm.ACTION_SET_TIME";
    public static final String ACTION_SNOOZE = "com.brivalor.alarm.ACTION_SNOOZE";
    public static final String ACTION_SYNC = "com.brivalor.alarm.ACTION_SYNC";
    public static final String ACTION_TIME_CHANGED = "com.brivalor.alarm.ACTION_TIME_CHANGED";
    private static final int DEFAULT_ALARM_HOUR_OF_DAY = 7;
    public static final String EXTRA_BOOL_ENABLED = "com.brivalor.extra.bool.enabled";
    public static final String EXTRA_LONG_TIMESTAMP = "com.brivalor.extra.long.timestamp";
    public static final String EXTRA_RESULT_RECEIVER = "com.brivalor.extra.result_receiver";
    private static final String PREFS_ENABLED = "Enabled";
    private static final String PREFS_TIMESTAMP = "Timestamp";
    /**
     * Both constants describe the same snooze: 5 * 60 * 1000 = 300000 ms is what snoozeAlarm
     * schedules, while the minutes value is what the snooze dialog shows, so the two must change
     * together.
     */
    public static final long SNOOZE_DELAY_MILLIS = 5 * 60 * 1000;
    public static final long SNOOZE_DELAY_MINUTES = 5L;
    private static final String TAG = Log.makeTag("AlarmService");
    private AlarmManager mAlarmManager;
    /**
     * In-memory copy of the preferences, loaded in onCreate before any intent is handled and saved
     * in onDestroy; handlers read and change these fields only.
     */
    private boolean mEnabled;
    private LocalBroadcastManager mLocalBroadcastManager;
    private long mTimestamp;


    public AlarmService() {
        super(TAG);
    }


    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started");

        // Both managers are fetched once here, because every handler below uses them.
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        loadPrefs();
    }


    public void onDestroy() {
        Log.v(TAG, "Service stopped");

        // Changes made by handled intents reach preferences only here, when the queue has drained
        // and the service stops.
        savePrefs();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {


        // Intents are processed one at a time on the single worker thread, so the fields need no
        // locking.
        switch (intent.getAction()) {

            case ACTION_SYNC:
                sync(intent);
                break;

            case ACTION_DISABLE:
                disableAlarm();
                break;

            case ACTION_ENABLE:
                enableAlarm();
                break;

            case ACTION_SET_TIME:
                setAlarmTime(intent);
                break;

            case ACTION_SNOOZE:
                snoozeAlarm();
                break;

            case ACTION_RESTORE:
                // Re-registers the stored alarm without changing the flag or time; the action is
                // private, so BootCompletedReceiver is the one shown sender.
                updateAlarmManager();
                break;

            default:
                Assert.failUnhandledValue(TAG, intent.getAction());
        }
    }


    private void loadPrefs() {

        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mEnabled = prefs.getBoolean(PREFS_ENABLED, false);
        mTimestamp = prefs.getLong(PREFS_TIMESTAMP, 0);

        // Zero means no time was ever saved, so the default becomes the next 7:00; for example, a
        // first start at 9:30 gives 7:00 tomorrow.
        if (mTimestamp == 0)
            mTimestamp = createFutureTimestamp(DEFAULT_ALARM_HOUR_OF_DAY, 0);
    }


    private void savePrefs() {

        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(PREFS_ENABLED, mEnabled);
        prefsEditor.putLong(PREFS_TIMESTAMP, mTimestamp);
        prefsEditor.apply();
    }


    /*
     * Given an hour and a minute in the day, create a future timestamp.
     *
     * Important: We always return a future time...
     * If it is 8:00am and you request 7:00am, the method returns the same time, but tomorrow.
     * */
    public static long createFutureTimestamp(int hourOfDay, int minute) {

        final long nowTimestamp = System.currentTimeMillis();
        final Calendar alarmCalendar = Calendar.getInstance();

        // Start from the current time
        alarmCalendar.setTimeInMillis(nowTimestamp);

        // Set the requested hour and minute
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmCalendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so the alarm fires at the start of the chosen
        // minute.
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        // Get the updated alarm timestamp
        long alarmTimestamp = alarmCalendar.getTimeInMillis();

        // If the result is a passed date, set it on the next day at the same clock time, which is
        // not 24 hours later when a daylight-saving change comes between.
        if (alarmTimestamp < nowTimestamp) {
            alarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
            alarmTimestamp = alarmCalendar.getTimeInMillis();
        }

        // A result equal to the current millisecond is not moved, because only a strictly earlier
        // time is pushed to the next day.
        return alarmTimestamp;
    }


    private void disableAlarm() {

        // The guard makes a repeated disable do nothing, so listeners hear ACTION_DISABLED only on
        // a real change.
        if (mEnabled) {
            mEnabled = false;
            updateAlarmManager();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DISABLED));
        }
    }


    private void enableAlarm() {

        if (!mEnabled) {
            mEnabled = true;
            updateAlarmManager();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_ENABLED));
        }
    }


    private void setAlarmTime(Intent intent) {

        // Long.MIN_VALUE is the default returned when the extra is absent, which separates a
        // missing time from a bad one.
        long timestamp = intent.getLongExtra(EXTRA_LONG_TIMESTAMP, Long.MIN_VALUE);

        if (timestamp == Long.MIN_VALUE)
            throw new IllegalArgumentException("Timestamp not provided: " + timestamp);

        if (timestamp <= 0)
            throw new IllegalArgumentException("Invalid alarm timestamp: " + timestamp);

        // A past time keeps its clock time and moves to the next occurrence; at 8:00, yesterday's
        // 6:45 becomes 6:45 tomorrow and yesterday's 22:00 becomes 22:00 today.
        if (timestamp < System.currentTimeMillis()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            timestamp = createFutureTimestamp(hourOfDay, minute);
        }

        // Only a different time re-arms the alarm and sends ACTION_TIME_CHANGED carrying the new
        // timestamp.
        if (mTimestamp != timestamp) {
            mTimestamp = timestamp;
            updateAlarmManager();

            Intent i = new Intent(ACTION_TIME_CHANGED);
            i.putExtra(EXTRA_LONG_TIMESTAMP, mTimestamp);
            mLocalBroadcastManager.sendBroadcast(i);
        }
    }


    private void sync(Intent intent) {

        // Reports state without changing it: the caller must put a ResultReceiver under
        // EXTRA_RESULT_RECEIVER, which gets code 0 and a bundle holding the enabled flag and the
        // timestamp.
        Bundle result = new Bundle();
        result.putBoolean(EXTRA_BOOL_ENABLED, mEnabled);
        result.putLong(EXTRA_LONG_TIMESTAMP, mTimestamp);

        ((ResultReceiver) intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)).send(0, result);
    }


    /**
     * Schedules a one-off ring five minutes from now and leaves mEnabled and mTimestamp untouched.
     */
    private void snoozeAlarm() {

        // Intent to fire the alarm
        Intent i = new Intent(this, AlarmManagerReceiver.class);
        // The same target and request code 0 as in updateAlarmManager yield the same
        // PendingIntent, so setting it here replaces any pending alarm, and a later cancel also
        // drops the snooze.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the snooze alarm time
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_DELAY_MILLIS, pendingIntent);
    }


    private void updateAlarmManager() {

        // Intent to fire the alarm
        Intent i = new Intent(this, AlarmManagerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // An alarm turned on again, or restored, after its time passed rings at the next
        // occurrence of that time, as AlarmManager would fire a past one right away.
        if (mEnabled && mTimestamp <= System.currentTimeMillis()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mTimestamp);
            mTimestamp = createFutureTimestamp(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }

        // When disabled, cancel removes whatever was scheduled with this PendingIntent, including
        // a pending snooze.
        if (mEnabled && mTimestamp > System.currentTimeMillis())
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, mTimestamp, pendingIntent);
        else
            mAlarmManager.cancel(pendingIntent);
    }


    // Fires upon device boot
    public static class BootCompletedReceiver extends BroadcastReceiver {

        public BootCompletedReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {

            Intent i = new Intent(context, AlarmService.class);
            i.setAction(ACTION_RESTORE);
            // AlarmManager alarms do not survive a reboot, so the restore action rebuilds the
            // alarm from saved preferences.
            context.startService(i);
        }
    }


    // Fires from the AlarmManager
    public static class AlarmManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The activity to open is found at run time as the app's launcher activity.
            ActivityInfo activityInfo = ApplicationUtil.getLauncherActivityInfo(context);

            if (activityInfo == null) {
                Assert.fail(TAG, "null activityInfo");

            } else {
                Intent i = new Intent(MainActivity.ACTION_ALARM);
                i.setClassName(context.getApplicationContext(), activityInfo.name);
                // NEW_TASK is needed because the activity is started from a receiver's context,
                // not from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
