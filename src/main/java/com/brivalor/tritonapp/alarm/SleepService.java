/*
 * Runs a sleep timer. ENABLE sets a one-shot alarm a delay ahead on the elapsed-realtime clock,
 * DISABLE clears the timer and cancels that alarm, and SYNC reports the current state through a
 * ResultReceiver. The two state fields are saved to private preferences in onDestroy and reloaded
 * in onCreate, so they outlive each short-lived service instance. When the alarm fires,
 * SleepReceiver sends DISABLE back to the service and broadcasts ACTION_EXECUTED in-process.
 */
package com.brivalor.tritonapp.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

public class SleepService extends IntentService {
    public static final String ACTION_DISABLE = "com.brivalor.sleep.ACTION_DISABLE";
    public static final String ACTION_DISABLED = "com.brivalor.sleep.ACTION_DISABLED";
    public static final String ACTION_ENABLE = "com.brivalor.sleep.ACTION_ENABLE";
    public static final String ACTION_ENABLED = "com.brivalor.sleep.ACTION_ENABLED";
    public static final String ACTION_EXECUTED = "com.brivalor.sleep.ACTION_EXECUTED";
    public static final String ACTION_SYNC = "com.brivalor.sleep.ACTION_SYNC";
    /**
     * 15 * 60 * 1000 = 900000 ms, used until an ENABLE intent carries its own positive delay.
     */
    public static final long DEFAULT_DELAY_MILLIS = 15 * 60 * 1000;   // 15 min
    public static final String EXTRA_DELAY = "com.brivalor.extra.delay";
    public static final String EXTRA_ELAPSED_REALTIME = "com.brivalor.extra.elapsed_realtime";
    public static final String EXTRA_RESET_DELAY = "com.brivalor.extra.reset_delay";
    public static final String EXTRA_RESULT = "com.brivalor.extra.result";
    private static final String PREF_ELAPSED_REALTIME = "ElapsedRealtime";
    private static final String PREF_RESET_DELAY_MILLIS = "DefaultDelay";
    private static final String TAG = Log.makeTag("SleepService");
    /**
     * SystemClock.elapsedRealtime() value at which the sleep fires, or 0 when none is armed;
     * isSleepEnabled reads 0 as off.
     */
    private long mElapsedRealtime;
    /**
     * Last positive delay received; an ENABLE that omits EXTRA_DELAY or sends zero or less reuses
     * it.
     */
    private long mResetDelayMillis;


    public SleepService() {
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started.");

        // Restore last known values
        final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mElapsedRealtime = prefs.getLong(PREF_ELAPSED_REALTIME, 0);
        // Missing preferences mean a first run: no sleep armed and the 15-minute default delay.
        mResetDelayMillis = prefs.getLong(PREF_RESET_DELAY_MILLIS, DEFAULT_DELAY_MILLIS);
    }


    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped.");

        // Store last known values
        final SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        prefsEditor.putLong(PREF_ELAPSED_REALTIME, mElapsedRealtime);
        prefsEditor.putLong(PREF_RESET_DELAY_MILLIS, mResetDelayMillis);
        prefsEditor.apply();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            case ACTION_SYNC:
                processSync(intent);
                break;

            case ACTION_ENABLE:
                processEnable(intent);
                break;

            case ACTION_DISABLE:
                processDisable();
                break;

            default:
                Assert.failUnhandledValue(TAG, action);
                break;
        }
    }


    /**
     * Enabled only while the deadline from createExtras lies ahead. Example: a deadline of 1000000
     * with the clock at 400000 gives true, and a disabled state (deadline 0) or a null bundle
     * gives false.
     */
    public static boolean isSleepEnabled(Bundle sleepExtras) {
        boolean enabled = false;
        if (sleepExtras != null) {
            final long elapsedRealtime = sleepExtras.getLong(EXTRA_ELAPSED_REALTIME);
            if (elapsedRealtime > SystemClock.elapsedRealtime()) {
                enabled = true;
            }
        }
        return enabled;
    }


    private void broadcastAction(String action, Bundle extras) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void processSync(Intent intent) {
        final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT);
        if (resultReceiver != null) {
            // Replies with result code 0 and a snapshot of both fields; a request without a
            // receiver gets no reply.
            resultReceiver.send(0, createExtras());
        }
    }


    private void processEnable(Intent intent) {
        final long delayMillis = intent.getLongExtra(EXTRA_DELAY, 0);
        if (delayMillis > 0) {
            mResetDelayMillis = delayMillis;
        }

        // Calculate timer
        mElapsedRealtime = SystemClock.elapsedRealtime() + mResetDelayMillis;

        // Create the pending intent
        final Bundle extras = createExtras();
        final PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);

        // Set alarm
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME alarms do not wake the device, so delivery is at or after the deadline.
        // Example: clock at 100000 ms plus a delay of 900000 ms gives a deadline of 1000000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, mElapsedRealtime, pendingIntent);

        // Notify start
        broadcastAction(ACTION_ENABLED, extras);

        if (Debug.isDebugMode()) {
            long delaySeconds = 0;
            // 900000 ms logs as 900 sec; integer division drops any part below one second.
            if (mResetDelayMillis != 0) {
                delaySeconds = mResetDelayMillis / DateUtils.SECOND_IN_MILLIS;
            }
            Log.i(TAG, "Enabled sleep in " + delaySeconds + " sec.");
        }
    }


    private void processDisable() {
        // Zeroed before createExtras, so ACTION_DISABLED listeners see a state that isSleepEnabled
        // treats as off.
        mElapsedRealtime = 0;

        final Bundle extras = createExtras();
        final PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);

        // Cancel alarm
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // PendingIntent matching ignores extras, so this cancels the armed alarm whatever extras
        // each intent holds.
        alarmManager.cancel(pendingIntent);

        // Notify stop
        broadcastAction(ACTION_DISABLED, extras);
        Log.i(TAG, "Sleep disabled");
    }


    private Bundle createExtras() {
        final Bundle extras = new Bundle();
        extras.putLong(EXTRA_ELAPSED_REALTIME, mElapsedRealtime);
        extras.putLong(EXTRA_RESET_DELAY, mResetDelayMillis);
        return extras;
    }


    private PendingIntent createSleepReceiverPendingIntent(Bundle extras) {
        final Intent intent = new Intent(this, SleepReceiver.class);
        intent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so a
        // second ENABLE replaces the earlier alarm and its extras.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    public static class SleepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Executing sleep.");

            // Send a disable intent to the service
            final Intent disableIntent = new Intent(context, SleepService.class);
            disableIntent.setAction(ACTION_DISABLE);
            // Going through ACTION_DISABLE clears the stored deadline and broadcasts
            // ACTION_DISABLED, as a manual disable does.
            context.startService(disableIntent);

            broadcastSleepCompleted(context, intent);
        }


        private void broadcastSleepCompleted(Context context, Intent intent) {
            final Intent sleepIntent = new Intent();
            sleepIntent.setAction(ACTION_EXECUTED);
            // The alarm intent carries the extras taken when sleep was enabled, so listeners see
            // the deadline and delay that were then in force.
            sleepIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(context).sendBroadcast(sleepIntent);
        }
    }
}
