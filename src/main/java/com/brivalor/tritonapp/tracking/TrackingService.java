/*
 * Forwards app, player and alarm events to a list of trackers. Each event arrives as a local
 * broadcast, is matched by action in mReceiver and is passed to every tracker in the list in
 * insertion order. The list stays empty until the first app-config broadcast creates the trackers,
 * so any event received before then reaches no tracker. Bound clients reach this instance through
 * TrackingServiceBinder and look up a tracker by type. onDestroy unregisters the receiver and
 * releases every tracker.
 */
package com.brivalor.tritonapp.tracking;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

public class TrackingService extends Service {
    private final static String TAG = Log.makeTag("TrackingService");

    /**
     * Set in onCreate. The same instance registers and unregisters mReceiver, so it must exist
     * before registerReceiver runs.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The same binder is returned for every bind. getService hands back this object directly, so a
     * client in the same process can cast the IBinder and call the tracker getters.
     */
    private final IBinder mBinder = new TrackingServiceBinder();
    /**
     * Filled only by onAppConfigChanged: the NielsenTracker first, when one is made, then the
     * GoogleAnalyticsTracker. Every event handler loops over this list, so an empty list turns
     * each event into a no-op.
     */
    private final ArrayList<Tracker> mTrackers = new ArrayList<>();

    public class TrackingServiceBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started.");

        // Must come before registerReceiver, which reads this field.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerReceiver();
    }


    @Override
    public void onDestroy() {
        // Unregistering first means no broadcast reaches a tracker after it has been released
        // below.
        unregisterReceiver();

        // Release the trackers
        for (Tracker tracker : mTrackers) {
            tracker.release();
        }
        // After clearing, both tracker getters return null.
        mTrackers.clear();

        Log.v(TAG, "Service stopped.");
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Returns the first NielsenTracker in the list. It returns null before any config has arrived,
     * after onDestroy, or when the config held no app id for the current build mode.
     */
    public NielsenTracker getNielsenTracker() {
        for (Tracker tracker : mTrackers) {
            if (tracker instanceof NielsenTracker)
                return (NielsenTracker) tracker;
        }

        return null;
    }


    /**
     * Same lookup as getNielsenTracker, for the GoogleAnalyticsTracker. It returns null only
     * before the first config or after onDestroy.
     */
    public GoogleAnalyticsTracker getGoogleAnalyticsTracker() {
        for (Tracker tracker : mTrackers) {
            if (tracker instanceof GoogleAnalyticsTracker)
                return (GoogleAnalyticsTracker) tracker;
        }
        return null;
    }


    /**
     * Each action added here must also have a case in mReceiver's switch, or it falls to the
     * default branch there.
     */
    private void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PlayerService.ACTION_PLAYER_STATE_CHANGED);
        intentFilter.addAction(PlayerService.ACTION_SOURCE_CHANGED);
        intentFilter.addAction(MainActivity.ACTION_APP_CONFIG_CHANGED);
        intentFilter.addAction(MainActivity.ACTION_STATION_CHANGED);
        intentFilter.addAction(MainActivity.ACTION_WIDGET_CHANGED);
        intentFilter.addAction(AlarmService.ACTION_ENABLED);
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }


    private void unregisterReceiver() {
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }


    /**
     * This trackers are not instanciated in the constructor because the app config is not
     * necessarily loaded yet. It's created when the APP_CONFIG_CHANGED intent is received.
     */
    private void onAppConfigChanged(Intent intent) {
        // The trackers are made once, from the first config; a later broadcast of it (a new start of
        // the app while this service runs) keeps them, so each event is reported once and a running
        // measurement goes on.
        if (!mTrackers.isEmpty()) {
            return;
        }
        Bundle appConfig = intent.getBundleExtra(MainActivity.EXTRA_APP_CONFIG);

        // TODO: Remove hard-coded value
        Bundle nielsenConfig = appConfig.getBundle("Nielsen");
        if (nielsenConfig != null) {
            // The app id key depends on the build mode. A debug build whose config holds only the
            // release id gets no NielsenTracker.
            final String nielsenKey = (Debug.isDebugMode() ? NielsenTracker.ARG_DEBUG_APP_ID : NielsenTracker.ARG_RELEASE_APP_ID);
            if (nielsenConfig.getString(nielsenKey) != null) {
                // The whole Nielsen bundle is handed over, not just the id that was checked.
                NielsenTracker nielsenTracker = new NielsenTracker(this, nielsenConfig);
                mTrackers.add(nielsenTracker);
            }
        }

        // TODO: Remove hard-coded value
        GoogleAnalyticsTracker gaTracker = new GoogleAnalyticsTracker(this, appConfig.getString("GoogleAnalyticsID"));
        // Added whatever the config holds for the id, including when the key is absent.
        mTrackers.add(gaTracker);

        // If no tracker can be use
        if (mTrackers.isEmpty()) {
            stopSelf();
        }
    }


    //--- Events from the player  --------------------------------------------------------------------------------------------------------

    private void onPlayerStateChanged(Intent intent) {
        // A missing extra yields 0. Each tracker receives the raw int unchanged.
        final int state = intent.getIntExtra(PlayerService.EXTRA_PLAYER_STATE, 0);
        for (Tracker tracker : mTrackers) {
            tracker.onPlayerStateChanged(state);
        }
    }


    /**
     * Either bundle may be null because getBundleExtra returns null for a missing extra. Both are
     * passed through without a check.
     */
    private void onPlayerSourceChanged(Bundle station, Bundle podcast) {
        for (Tracker tracker : mTrackers) {
            tracker.onPlayerSourceChanged(station, podcast);
        }
    }


    //--- Events from the app ------------------------------------------------------------------------------------------------------------

    private void onWidgetSelected(Intent intent) {
        final Bundle widgetBundle = intent.getBundleExtra(MainActivity.EXTRA_WIDGET);
        // A broadcast without the widget extra is ignored rather than sent on as null.
        if (widgetBundle != null) {
            for (Tracker tracker : mTrackers) {
                tracker.onWidgetSelected(widgetBundle);
            }
        }
    }


    private void onStationChanged(Intent intent) {
        final Bundle stationBundle = intent.getBundleExtra(MainActivity.EXTRA_STATION);
        // Same guard as onWidgetSelected: a broadcast without the station extra reaches no
        // tracker.
        if (stationBundle != null) {
            for (Tracker tracker : mTrackers) {
                tracker.onStationChanged(stationBundle);
            }
        }
    }


    //--- Alarm  -------------------------------------------------------------------------------------------------------------------------

    private void onAlarmEnabled() {
        for (Tracker tracker : mTrackers) {
            tracker.onAlarmEnabled();
        }
    }


    //--- Broadcast receiver  ------------------------------------------------------------------------------------------------------------

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                // Cases can only be compile-time constant strings. A null action would throw here.
                switch (action) {
                    case MainActivity.ACTION_APP_CONFIG_CHANGED:
                        onAppConfigChanged(intent);
                        break;

                    case MainActivity.ACTION_STATION_CHANGED:
                        onStationChanged(intent);
                        break;

                    case MainActivity.ACTION_WIDGET_CHANGED:
                        onWidgetSelected(intent);
                        break;

                    case AlarmService.ACTION_ENABLED:
                        onAlarmEnabled();
                        break;

                    case PlayerService.ACTION_PLAYER_STATE_CHANGED:
                        onPlayerStateChanged(intent);
                        break;

                    case PlayerService.ACTION_SOURCE_CHANGED:
                        // The source extras are read here, unlike the other cases, so
                        // onPlayerSourceChanged takes plain bundles instead of the intent.
                        final Bundle stationBundle = intent.getBundleExtra(PlayerService.EXTRA_STATION);
                        final Bundle podcastBundle = intent.getBundleExtra(PlayerService.EXTRA_PODCAST);
                        onPlayerSourceChanged(stationBundle, podcastBundle);
                        break;
                    default:
                        // Only reached for an action that the filter admits but that has no case
                        // above.
                        Assert.failUnhandledValue(TAG, action);
                        break;
                }
            }
        }
    };
}
