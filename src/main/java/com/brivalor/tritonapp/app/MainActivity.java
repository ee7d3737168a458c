package com.brivalor.tritonapp.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.about.PrivacyPolicyDialog;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapCacheFragment;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.station.PlayerWebAdminParser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.tritonapp.tracking.GoogleAnalyticsTracker;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Assert;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.TrackingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MainActivity extends AppCompatActivity implements Parser.ParserListener, WidgetManager.OnWidgetListChangedListener, WidgetManager.OnWidgetSelectedListener, CuePointHistory.CuePointHistoryListener {
    public static final String ACTION_ALARM = "com.brivalor.action.ALARM";
    public static final String ACTION_APP_CONFIG_CHANGED = "com.brivalor.action.APP_CONFIG_CHANGED";
    public static final String ACTION_STATION_CHANGED = "com.brivalor.action.STATION_CHANGED";
    public static final String ACTION_STATION_LIST_CHANGED = "com.brivalor.action.STATION_LIST_CHANGED";
    public static final String ACTION_STATION_UPDATED = "com.brivalor.action.STATION_UPDATED";
    public static final String ACTION_TAKE_SCREENSHOTS = "com.brivalor.action.ACTION_TAKE_SCREENSHOTS";
    public static final String ACTION_WIDGET_CHANGED = "com.brivalor.action.WIDGET_CHANGED";
    public static final String ACTION_WIDGET_LIST_CHANGED = "com.brivalor.action.WIDGET_LIST_CHANGED";
    public static final String EXTRA_APP_CONFIG = "com.brivalor.intent.extra.APP_CONFIG";
    public static final String EXTRA_STATION = "com.brivalor.intent.extra.STATION";
    public static final String EXTRA_STATION_ID = "com.brivalor.intent.extra.STATION_ID";
    public static final String EXTRA_STATION_LIST = "com.brivalor.intent.extra.STATION_LIST";
    public static final String EXTRA_WIDGET = "com.brivalor.intent.extra.WIDGET";
    public static final String EXTRA_WIDGET_LIST = "com.brivalor.intent.extra.WIDGET_LIST";
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes of HTTP response cache.
     */
    private static final long HTTP_CACHE_SIZE = 15 * 1024 * 1024;
    private static final String PREFS_LAST_STATION_ID = "LastStationId";
    private static final String SAVE_APPCONFIG = "AppConfig";
    private static final String SAVE_APP_LOADING_FINISHED = "AppLoadingFinished";
    private static final String SAVE_ARRAYLIST_STATIONBUNDLE = "StationBundleList";
    private static final String SAVE_STATIONBUNDLE_DEFAULT = "DefaultStationBundle";
    private static final String SAVE_STATIONBUNDLE_SELECTED = "SelectedStationBundle";
    private static final String TAG = Log.makeTag("MainActivity");
    private Bundle mAppConfig;
    private BitmapCache mBitmapCache;
    private GoogleAnalyticsTracker mGoogleAnalyticsTracker;
    private LocalBroadcastManager mLocalBroadcastManager;
    private WidgetManager mWidgetManager;
    private AppConfigParser mAppConfigParser;
    private CuePointHistory mCuePointHistory;
    private Bundle mDefaultStation;
    private boolean mAppLoadingFinished;
    private PlayerService mPlayerService;
    private boolean mPlayerServiceBound;
    private PlayerWebAdminParser mPlayerWebAdminParser;
    private Bundle mStation;
    private ArrayList<Bundle> mStationList;
    private TrackingService mTrackingService;
    private boolean mTrackingServiceBound;
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the player service: cast the IBinder and get the PlayerService instance
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mPlayerService = null;
        }
    };
    private final ServiceConnection mTrackingServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the tracking service: cast the IBinder and get the TrackingService instance
            TrackingService.TrackingServiceBinder binder = (TrackingService.TrackingServiceBinder) service;
            mTrackingService = binder.getService();
            mTrackingServiceBound = true;
            // A recreated activity finished loading before: it takes the tracker once bound.
            if (mAppLoadingFinished) {
                mGoogleAnalyticsTracker = getGoogleAnalyticsTracker();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mTrackingService = null;
        }
    };

    // ================================= Activity overriden methods ==================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the music volume as media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init bitmap cache (Fragment that will be retained without the need to reload its data)
        initBitmapCache();

        mWidgetManager = new WidgetManager(this, savedInstanceState);
        mWidgetManager.addOnWidgetListChangedListener(this);
        mWidgetManager.addOnWidgetSelectedListener(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Binding happens on every creation, since bindings end with the activity in onDestroy,
        // while the started services outlive it.
        bindPlayerService();
        bindTrackingService();

        // Services are started and the config loaded on a fresh launch; on recreation the saved
        // state below is used instead, and the config is fetched again only if it had not loaded.
        if (savedInstanceState == null) {
            // Start the tracking service
            Intent trackingIntent = new Intent(getApplicationContext(), TrackingService.class);
            startService(trackingIntent);

            // Start the player service
            Intent playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            startService(playerIntent);

            installHttpResponseCache();
            TrackingUtil.prefetchTrackingId(this); // Optimization: Fetch the LAT (Limit Tracking Advertising ID) beforehand to avoid blocking the GUI thread
            LocationUtil.prefetchNetworkLocation(this); // Optimization: Fetch the device's network location beforehand to avoid blocking the GUI thread

            parseAppConfigAsync();
        } else {
            // Restore the saved state
            mAppLoadingFinished = savedInstanceState.getBoolean(SAVE_APP_LOADING_FINISHED);
            mAppConfig = savedInstanceState.getBundle(SAVE_APPCONFIG);
            mDefaultStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_DEFAULT);
            mStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_SELECTED);
            mStationList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE);
            // Saved before the config loaded: the parse of the destroyed activity was released, so
            // it starts again.
            if (mAppConfig == null) {
                parseAppConfigAsync();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents that arrive before loading finishes, or without an action, are dropped here; the
        // intent that started the activity is handled later in onAppLoadingFinished.
        if (isAppLoadingFinished() && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                case ACTION_ALARM:
                    playStation();
                    onAlarmExecutedIntent();

                    if (mGoogleAnalyticsTracker != null) {
                        mGoogleAnalyticsTracker.sendAlarmExecuted();
                    }
                    break;

                case Intent.ACTION_VIEW:
                    // Make sure we are currently playing the station specified in the intent data
                    String stationId = (mStation == null) ? null : mStation.getString("Id");
                    String intentStationId = getStringArg(intent, EXTRA_STATION_ID);
                    if (!TextUtils.equals(stationId, intentStationId)) {
                        // Iterate through the station list to find the station associated with the ID
                        selectStation(intentStationId);
                    }
                    break;

                case ACTION_TAKE_SCREENSHOTS:
                    onTakeScreenshotsIntent();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register the media buttons
        Intent registerIntent;
        registerIntent = new Intent(this, PlayerService.class);
        // Sent on every resume so the player service registers for the media buttons again.
        registerIntent.setAction(PlayerService.ACTION_REGISTER_MEDIA_BUTTONS);
        startService(registerIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The widget manager saves its own state into the same bundle and reads it back in its
        // constructor.
        mWidgetManager.onSaveInstanceState(outState);

        outState.putBoolean(SAVE_APP_LOADING_FINISHED, mAppLoadingFinished);
        outState.putBundle(SAVE_APPCONFIG, mAppConfig);
        outState.putBundle(SAVE_STATIONBUNDLE_DEFAULT, mDefaultStation);
        outState.putBundle(SAVE_STATIONBUNDLE_SELECTED, mStation);
        outState.putParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE, mStationList);
    }

    @Override
    protected void onStop() {
        // Flushed on every stop so cached responses are written before the process may be killed.
        flushHttpResponseCache();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unbindPlayerService();
        unbindTrackingService();

        if (mAppConfigParser != null) {
            mAppConfigParser.release();
        }
        if (mCuePointHistory != null) {
            mCuePointHistory.cancelRequest();
        }
        if (mPlayerWebAdminParser != null) {
            mPlayerWebAdminParser.release();
        }
        if (mWidgetManager != null) {
            mWidgetManager.release();
        }

        // The services are stopped only when the activity really finishes; on a configuration
        // change they keep running and the next instance rebinds.
        if (isFinishing()) {
            // Stop the player service
            Intent playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            stopService(playerIntent);

            // Stop the tracking service
            Intent trackingIntent = new Intent(getApplicationContext(), TrackingService.class);
            stopService(trackingIntent);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Background the activity while the player is in a playing state rather than destroying the activity.
        if (mPlayerService != null) {
            int playerState = mPlayerService.getPlayerState();
            // Only these two player states send the task to the back; any other state, or no bound
            // service yet, falls through to the default back behaviour.
            if (playerState == 201 || playerState == 203) {
                // Keeps the activity alive in the background instead of destroying it.
                moveTaskToBack(false);
                return;
            }
        }
        super.onBackPressed();
    }

    // ================================ Parser.ParserListener methods ================================
    @Override
    public void onParseSuccess(Parser parser) {
        // Nothing to do if activity is finishing
        if (!isFinishing()) {
            // Both parsers report to this one listener, so the parser instance decides which
            // handler runs.
            if (parser == mPlayerWebAdminParser) {
                onPlayerWebAdminParseSuccess();
            } else if (parser == mAppConfigParser) {
                onAppConfigParseSuccess();
            }
        }
    }

    @Override
    public void onParseCancelled(Parser parser) {
    }

    @Override
    public void onParseFailed(Parser parser, int errorCode) {
        // Nothing to do if activity is finishing
        if (parser == mAppConfigParser && !isFinishing()) {
            displayLoadingErrorDialog();
            sendErrorOccurred("AppConfig Parsing failed", true);
        }
    }

    // ===================================================================================================================
    public Bundle getAppConfig() {
        return mAppConfig;
    }

    // ===================================================================================================================
    protected boolean isAppLoadingFinished() {
        return mAppLoadingFinished;
    }

    // Command the AppConfig parser to start async loading and to notify the passed object when the parsing is done
    private void parseAppConfigAsync() {
        mAppConfigParser = new AppConfigParser(this);
        mAppConfigParser.setParserListener(this);
        mAppConfigParser.setUrl(getAppConfigUrl());
        mAppConfigParser.parseAsync();
    }

    // Once the appConfig parsing is done, extracts the global info and start the right process depending on the situation
    private void onAppConfigParseSuccess() {
        // Save appConfig global values
        mAppConfig = mAppConfigParser.getAppConfig();

        broadcastAppConfigChanged();

        // Workflow depending on the established order
        if (mAppConfig.getString("AppReplaced") != null) { // Checks if the app was moved to another package
            displayAppReplacedDialog();
        } else if (mAppConfig.getBoolean("ForceAppUninstall")) { // Checks if it's needed to uninstall the app
            displayUninstallAppDialog();
        } else if (!UpdateAppDialog.isAppUpToDate(this)) { // Checks if app needs to be updated
            displayUpdateAppDialog();
        } else if (!PrivacyPolicyDialog.isPrivacyPolicyAccepted(this)) {
            displayPrivacyPolicyDialog();
        } else {
            displayMainUi();
        }
    }

    private void displayLoadingErrorDialog() {
        // show() throws IllegalStateException once the state is saved; the dialog is then skipped
        // and only a warning is logged.
        try {
            AppLoadingErrorDialog dialog = new AppLoadingErrorDialog();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "AppLoadingErrorDialog");
        } catch (java.lang.IllegalStateException ex) {
            Log.w(TAG, "Exception: " + ex);
        }
    }

    private void displayPrivacyPolicyDialog() {
        try {
            Bundle args = new Bundle();
            args.putBoolean("DisplayAcceptDecline", true);

            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
            dialog.setCancelable(false);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "PrivacyPolicyDialog");
        } catch (java.lang.IllegalStateException ex) {
            Log.w(TAG, "Exception: " + ex);
        }
    }

    private void displayAppReplacedDialog() {
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("NewPackage", mAppConfig.getString("AppReplaced"));

        AppReplacedDialog dialog = new AppReplacedDialog();
        dialog.setArguments(dialogArgs);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "AppMovedDialog");
    }

    private void displayUninstallAppDialog() {
        UninstallAppDialog dialog = new UninstallAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UninstallAppDialog");
    }

    private void displayUpdateAppDialog() {
        UpdateAppDialog dialog = new UpdateAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UpdateAppDialog");
    }

    /**
     * Called once the privacy policy is accepted; this is the only other path that shows the main
     * UI besides the last branch of onAppConfigParseSuccess.
     */
    public void onPrivacyPolicyAccepted() {
        // If the user accepts the terms, starts the app
        displayMainUi();
    }

    private void displayMainUi() {
        // Store the station list
        mDefaultStation = mAppConfig.getBundle("DefaultStation");
        mStationList = mAppConfig.getParcelableArrayList("Stations");

        broadcastStationListChanged();

        // Select initial station
        selectFirstStation();

        // Wait that the current run is done
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAppLoadingFinished();
            }
        });
    }

    private void broadcastAppConfigChanged() {
        Intent intent = new Intent(ACTION_APP_CONFIG_CHANGED);
        // The config bundle is copied before it goes out, as with stations.
        intent.putExtra(EXTRA_APP_CONFIG, new Bundle(mAppConfig));
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    protected abstract String getAppConfigUrl();

    private static String getStringArg(Intent intent, String key) {
        String value = null;

        // Retrieve from the bundle extra's
        Bundle extraBundle = intent.getExtras();
        if (extraBundle != null) {
            value = extraBundle.getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        // Retrieve from the data URI query parameters
        Uri dataUri = intent.getData();
        // An intent without data returns null.
        if (dataUri != null) {
            value = dataUri.getQueryParameter(key);
        } else {
            value = null;
        }

        return value;
    }

    private void installHttpResponseCache() {
        File cacheDir = new File(getCacheDir(), "http");
        try {
            // API 14 and later use the platform cache; older releases use the library copy with
            // the same interface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                HttpResponseCache.install(cacheDir, HTTP_CACHE_SIZE);
            } else {
                com.integralblue.httpresponsecache.HttpResponseCache.install(cacheDir, HTTP_CACHE_SIZE);
            }
        } catch (IOException ioe) {
            Assert.fail(TAG, ioe);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void flushHttpResponseCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        } else {
            com.integralblue.httpresponsecache.HttpResponseCache cache = com.integralblue.httpresponsecache.HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }
    }

    // =================================================================================================================
    private void initBitmapCache() {
        // Search for the retained fragment and his cache
        BitmapCacheFragment cacheRetainFragment = BitmapCacheFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        mBitmapCache = cacheRetainFragment.mRetainedCache;

        // If not found, initialize the bitmap cache and assign it to the retained fragment
        if (mBitmapCache == null) {
            // Limit the cache to an arbitrary memory amount
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            mBitmapCache = new BitmapCache(cacheSize);
            cacheRetainFragment.mRetainedCache = mBitmapCache;
        }
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    // =================================================================================================================
    public Bundle getStation() {
        return mStation;
    }

    public ArrayList<Bundle> getStationList() {
        return mStationList;
    }

    public int getStationCount() {
        return mStationList == null ? 0 : mStationList.size();
    }

    // Iterate through the station list to find the station associated with the ID
    public Bundle getStationFromId(String stationId) {
        // A null list or an empty ID returns null, which selectStation turns into the default
        // station.
        if (mStationList != null && !TextUtils.isEmpty(stationId)) {
            for (Bundle bundle : mStationList) {
                if (bundle.getString("Id").equals(stationId)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    public void selectStation(String stationId) {
        Bundle station = getStationFromId(stationId);
        selectStation(station);
    }

    private void selectFirstStation() {
        Bundle station = getFirstStation();
        selectStation(station);
    }

    protected void onAppLoadingFinished() {
        // The flag is set before the launch intent is handled, so onNewIntent acts on intents from
        // here on; until then they are ignored.
        mAppLoadingFinished = true;

        // Handle the previous intent
        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            android.util.Log.e(TAG, "onAppLoadingFinished(): NULL action.");
        } else if (action.equals(ACTION_ALARM)) {
            onAlarmExecutedIntent();
        } else if (action.equals(ACTION_TAKE_SCREENSHOTS)) {
            onTakeScreenshotsIntent();
        } else if (action.equals(android.content.Intent.ACTION_MAIN) ||
                action.equals(android.content.Intent.ACTION_VIEW)) {
            // Nothing to do
        } else {
            Assert.failUnhandledValue(TAG, action);
        }
        // The tracker is taken from the tracking service at this point; if the service is not
        // bound yet it is taken when the service connects, and until then every send method below
        // does nothing.
        mGoogleAnalyticsTracker = getGoogleAnalyticsTracker();

        sendApplicationLaunch(this);
    }

    protected abstract void onAlarmExecutedIntent();

    protected abstract void onTakeScreenshotsIntent();

    private void sendApplicationLaunch(final Activity activity) {
        Handler handler = new Handler();
        Runnable launchRunnable = new Runnable() {
            @Override
            public void run() {
                if (mGoogleAnalyticsTracker != null) {
                    mGoogleAnalyticsTracker.sendApplicationLaunch(activity);
                }
            }
        };

        // Send the application launch event after 5 seconds
        handler.postDelayed(launchRunnable, 5000);
    }

    public void sendOnButtonClicked(String category, String label, String value) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendHitEvent(category, label, value);
        }
    }

    public void sendScreenView(String screenName) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendScreenView(screenName);
        }
    }

    public void sendSocialNetworkSharing(String socialNetwork, String action) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendSocialNetworkSharing(socialNetwork, action);
        }
    }

    public void sendErrorOccurred(String error, boolean isFatal) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendErrorOccurred(error, isFatal);
        }
    }

    // Put the asked station as the current one, refresh the whole fragment/metadata/Socials/adapters with this new station
    protected void selectStation(Bundle station) {
        // If received station is invalid, choose the default station
        if (station == null) {
            // A null or unknown station falls back to the default station from the app config, so
            // a bad ID from an intent or from preferences still yields a selection.
            station = mDefaultStation;
        }

        // Only a real change resets parsers, skin, widgets, broadcasts and the saved ID; selecting
        // the same station again skips all of that but still reaches the play and widget steps
        // below.
        if (!StationBundle.equals(mStation, station)) {
            mStation = station;

            // Reset station part
            parseCuePointHistoryAsync(station);
            parsePlayerWebAdminAsync(station);

            TritonApp tritonApp = (TritonApp) getApplicationContext();
            tritonApp.setStationSkin(station);

            // The widget list is app widgets, then station widgets, then debug widgets, in that
            // order; a null part is skipped.
            ArrayList<Bundle> widgetList = createWidgetList();
            mWidgetManager.setWidgetList(widgetList);

            broadcastStationChanged();
            saveStation();
        }

        // Play the station
        if (station.getString("Mount") != null) {
            playStationFromUi();
        }

        // mStation is read here rather than the local station, so when the selection did not
        // change, the widget selected is the one for the station already current.
        String widgetClassName = getFirstStationWidget(mStation).getName();
        mWidgetManager.selectWidgetByClassName(widgetClassName);
    }

    protected abstract void playStationFromUi();

    public void playStation() {
        // Change the current casting station
        Intent changeStation = new Intent(this, PlayerService.class);
        changeStation.setAction(PlayerService.ACTION_SET_SOURCE);
        // The source intent carries the current station and asks the player service to start
        // playing right away.
        changeStation.putExtra(PlayerService.EXTRA_STATION, getStation());
        changeStation.putExtra(PlayerService.EXTRA_AUTO_PLAY, true);
        startService(changeStation);
    }

    protected abstract Class<? extends Widget> getFirstStationWidget(Bundle station);

    // Copy the contents of the just-parsed Player WebAdmin parser into the station bundle
    private void onPlayerWebAdminParseSuccess() {
        // The lists are written into mStation itself, and a copy is broadcast so receivers see the
        // added links.
        ArrayList<Bundle> linkList = mPlayerWebAdminParser.getLinkList();
        mStation.putParcelableArrayList("Links", linkList);

        ArrayList<Bundle> contactList = mPlayerWebAdminParser.getContactList();
        mStation.putParcelableArrayList("ContactLinks", contactList);

        broadcastStationUpdated();
    }

    // Returns the first station object
    private Bundle getFirstStation() {
        Bundle firstStation;
        // With exactly one station it is always chosen, whatever the intent or saved preference
        // says.
        if (getStationCount() == 1) {
            // If only one station set available, choose the first one
            //noinspection ConstantConditions
            firstStation = getStationList().get(0);
        } else {
            // Try the station ID sent with the intent that opened the app
            String stationId = getStringArg(getIntent(), EXTRA_STATION_ID);
            firstStation = getStationFromId(stationId);

            // If not found, try to get previous station saved using local SharedPrefs
            if (firstStation == null) {
                Bundle savedStation = getSavedStation();
                firstStation = (savedStation == null) ? mDefaultStation : savedStation;
            }
        }
        return firstStation;
    }

    private Bundle getSavedStation() {
        Bundle savedStation = null;
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String savedStationId = prefs.getString(PREFS_LAST_STATION_ID, null);
        // A saved ID that no longer matches any station in the list gives null.
        if (savedStationId != null) {
            savedStation = getStationFromId(savedStationId);
        }
        return savedStation;
    }

    private void saveStation() {
        // Save the station id as a preference
        String stationId = (mStation == null) ? null : mStation.getString("Id");
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null station stores null, which getSavedStation treats as no saved station.
        editor.putString(PREFS_LAST_STATION_ID, stationId);
        editor.apply();
    }

    // Command the Player WebAdmin parser to start async loading and to notify the passed object when the parsing is done
    private void parsePlayerWebAdminAsync(Bundle station) {
        // Instantiate the object if not already done
        if (mPlayerWebAdminParser == null) {
            mPlayerWebAdminParser = new PlayerWebAdminParser(this);
            mPlayerWebAdminParser.setParserListener(this);
        }

        // Place the received sets in the right objects
        String stationId = station.getString("Id");
        // A station without "StreamId" uses 0 when building the URL.
        int streamId = station.getInt("StreamId", 0);
        String url = PlayerWebAdminParser.createUrl(stationId, streamId);
        mPlayerWebAdminParser.setUrl(url);
        mPlayerWebAdminParser.parseAsync();
    }

    private void broadcastStationListChanged() {
        Intent intent = new Intent(ACTION_STATION_LIST_CHANGED);
        intent.putExtra(EXTRA_STATION_LIST, mStationList);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStationChanged() {
        Intent intent = new Intent(ACTION_STATION_CHANGED);
        // A copy is sent so receivers hold a snapshot, not the live bundle that later parses keep
        // writing into.
        intent.putExtra(EXTRA_STATION, new Bundle(mStation));
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStationUpdated() {
        Intent intent = new Intent(ACTION_STATION_UPDATED);
        intent.putExtra(EXTRA_STATION, new Bundle(mStation));
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // =================================================================================================================
    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> newWidgetList) {
        broadcastWidgetListChanged();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle newWidget, int newWidgetId) {
        broadcastWidgetChanged();
    }

    public WidgetManager getWidgetManager() {
        return mWidgetManager;
    }

    private ArrayList<Bundle> createWidgetList() {
        ArrayList<Bundle> widgetList = new ArrayList<>();
        ArrayList<Bundle> appWidgetList;
        ArrayList<Bundle> stationWidgetList;
        ArrayList<Bundle> debugWidgetList;

        appWidgetList = getAppWidgetList();
        if (appWidgetList != null) {
            widgetList.addAll(appWidgetList);
        }

        stationWidgetList = getStationWidgetList();
        if (stationWidgetList != null) {
            widgetList.addAll(stationWidgetList);
        }

        debugWidgetList = getDebugWidgetList();
        if (debugWidgetList != null) {
            widgetList.addAll(debugWidgetList);
        }

        return widgetList;
    }

    public abstract ArrayList<Bundle> getAppWidgetList();

    public abstract ArrayList<Bundle> getStationWidgetList();

    public abstract ArrayList<Bundle> getDebugWidgetList();

    private void broadcastWidgetListChanged() {
        Intent intent = new Intent(ACTION_WIDGET_LIST_CHANGED);
        intent.putExtra(EXTRA_WIDGET_LIST, mWidgetManager.getWidgetList());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastWidgetChanged() {
        Intent intent = new Intent(ACTION_WIDGET_CHANGED);
        intent.putExtra(EXTRA_WIDGET, mWidgetManager.getSelectedWidget());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // =================================================================================================================
    private void parseCuePointHistoryAsync(Bundle station) {
        // Instantiate the objects if not already done
        if (mCuePointHistory == null) {
            mCuePointHistory = new CuePointHistory();
            mCuePointHistory.setListener(this);
            mCuePointHistory.setMaxItems(1);
            mCuePointHistory.setCueTypeFilter("track");
        }

        // Place the received sets in the right objects
        String mount = station.getString("Mount");
        mCuePointHistory.setMount(mount);
        mCuePointHistory.request();
    }

    @Override
    public void onCuePointHistoryReceived(CuePointHistory sender, List<Bundle> cuePoints) {
        // A response containing track cue points means that the station has a song history
        if (mStation != null && cuePoints != null && !cuePoints.isEmpty()) {
            mStation.putBoolean("HasSongHistory", true);

            // If the cue point contains the "track_nowplaying_url" field value, it means that it's an NPE station
            String npeStaticUrl = cuePoints.get(0).getString("track_nowplaying_url");
            // A non-empty "track_nowplaying_url" on the newest cue point sets HasNpe to true.
            mStation.putBoolean("HasNpe", !TextUtils.isEmpty(npeStaticUrl));

            broadcastStationUpdated();
        }
    }

    @Override
    public void onCuePointHistoryFailed(CuePointHistory sender, int errorCode) {
        // Do nothing
    }

    // =================================================================================================================
    private void bindPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);
        mPlayerServiceBound = bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPlayerService() {
        // Unbinding only when bound, connected or not; unbinding a connection that never bound
        // would throw.
        if (mPlayerServiceBound) {
            unbindService(mPlayerConnection);
            mPlayerServiceBound = false;
        }
    }

    // ==================================== Tracking Service =========================================
    private GoogleAnalyticsTracker getGoogleAnalyticsTracker() {
        return (mTrackingService != null) ? mTrackingService.getGoogleAnalyticsTracker() : null;
    }

    private void bindTrackingService() {
        Intent intent = new Intent(this, TrackingService.class);
        mTrackingServiceBound = bindService(intent, mTrackingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindTrackingService() {
        if (mTrackingServiceBound) {
            unbindService(mTrackingServiceConnection);
            mTrackingServiceBound = false;
        }
        // Cleared so nothing sends events after the tracking service is released.
        mGoogleAnalyticsTracker = null;
    }
}
