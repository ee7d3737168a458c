/*
 * Runs the app's main screen on top of a shared base activity, which supplies the current station,
 * the widget manager, playback and app loading. It builds a navigation drawer, three kinds of
 * banner views, an interstitial shown before station playback, a cast route button and a weather
 * action view, and swaps the selected "widget" fragment into one container. The widget lists are
 * Bundles holding a "Class" and a "Label", built lazily and cached; the station list also gets its
 * feed URLs rewritten on every call. onCreate sets up the router, drawer and ads, onResume
 * registers player broadcasts and resumes ads, onPause undoes both, and onDestroy releases
 * weather, ads and drawer. On a fresh start the drawer stays locked closed until the splash hides
 * or a station with a "Mount" is selected.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brivalor.ads.AdRequestBuilder;
import com.brivalor.ads.Interstitial;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.player.PlayerUtil;
import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stdapp.feed.PodcastPagerFragment;
import com.brivalor.tritonapp.ads.DfpBanner;
import com.brivalor.tritonapp.ads.WebViewBanner;
import com.brivalor.tritonapp.alarm.AlarmSnoozeDialogFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.test.CuePointHistoryTestFragment;
import com.brivalor.tritonapp.test.PlayerConsoleFragment;
import com.brivalor.tritonapp.test.StationPlayerTestFragment;
import com.brivalor.tritonapp.test.StreamPlayerTestFragment;
import com.brivalor.tritonapp.test.TapBannersTestFragment;
import com.brivalor.tritonapp.test.TapInterstitialsTestFragment;
import com.brivalor.tritonapp.test.TokenTestFragment;
import com.brivalor.tritonapp.weather.CurrentWeatherParser;
import com.brivalor.tritonapp.weather.WeatherBundle;
import com.brivalor.tritonapp.weather.WeatherParser;
import com.brivalor.tritonapp.weather.WeatherViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;

import java.util.ArrayList;

/**
 * Shares its simple name with the base activity, so the base is named in full. getStation,
 * playStation, getWidgetManager, isAppLoadingFinished and sendScreenView are all inherited rather
 * than defined here.
 */
public class MainActivity extends com.brivalor.tritonapp.app.MainActivity {
    private static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 1010;
    /**
     * Key under which mMainWidgetTag is saved, so the restored fragment can still be found by tag
     * after recreation.
     */
    private static final String SAVE_MAINWIDGET_TAG = "MainWidgetTag";
    /**
     * Key under which the last weather bundle is saved, so a recreated activity can show it
     * without fetching again.
     */
    private static final String SAVE_WEATHER = "Weather";

    private AdRequestBuilder mAdRequestBuilder;
    /**
     * True between resumeAds and pauseAds. playStationFromUi only shows an interstitial while this
     * is true.
     */
    private boolean mAppVisible;
    /**
     * Built on the first getAppWidgetList call and reused afterwards.
     */
    private ArrayList<Bundle> mAppWidgetList;
    private ArrayList<Bundle> mDebugWidgetList;
    private DfpBanner mDfpBanner;
    private DrawerLayout mDrawerLayout;
    private View mDrawerMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private Interstitial mInterstitial;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Fragment tag of the widget now in the container, taken from the widget bundle's "Id" in
     * replaceMainWidget.
     */
    private String mMainWidgetTag;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    /**
     * Cached like mAppWidgetList, but its feed URL entries are rewritten on every
     * getStationWidgetList call.
     */
    private ArrayList<Bundle> mStationFragmentList;
    private SyncBannerView mSyncBannerView;
    /**
     * Last weather bundle, or null while a fetch is running or after one failed. The weather click
     * listener uses null to choose between help messages and the weather dialog.
     */
    private Bundle mWeather;
    private WeatherViewHolder mWeatherHolder;
    private WeatherParser mWeatherParser;
    private WebViewBanner mWebViewBanner;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Receivers
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the two actions in PLAYER_RECEIVER_FILTER. It is registered only between
            // onResume and onPause, so cue points and error toasts are handled only while the
            // activity is in the foreground.
            String action = intent.getAction();

            if (PlayerService.ACTION_CUE_POINT_RECEIVED.equals(action)) {
                // The cue point goes straight to the sync banner, if one exists, through
                // onCuePointReceived.
                Bundle cuePoint = intent.getBundleExtra(PlayerService.EXTRA_CUE_POINT);
                onCuePointReceived(cuePoint);

            } else if (PlayerService.ACTION_PLAYER_STATE_CHANGED.equals(action)) {
                // 202: player error state
                if (intent.getIntExtra(PlayerService.EXTRA_PLAYER_STATE, 0) == 202) {
                    try {
                        // A missing error code reads as 0, which falls to the default case of
                        // playerErrorToStringId and shows the connection-failed message.
                        int errorCode = intent.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0);
                        int errorStrId = playerErrorToStringId(errorCode);
                        Toast.makeText(context, errorStrId, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {}
                }
            }
        }
    };

    /**
     * Instance field filled in the instance initializer below. Initializers run before onCreate,
     * so the filter holds both actions before onResume registers it.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    {
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_CUE_POINT_RECEIVED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_PLAYER_STATE_CHANGED);
    }

    /**
     * Provides callbacks that allow us to respond to media router events.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    };

    /**
     * One-shot binding used by resumeAds when a sync banner exists. On connect it pushes the
     * service's current cue point into the banner, so the banner matches what is already playing,
     * then unbinds itself.
     */
    private final ServiceConnection mStationPlayerAdConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder works only because the service is bound in this process and
            // returns that binder type.
            PlayerService tritonPlayerService = ((PlayerService.LocalBinder) service).getService();
            MainActivity.this.onCuePointReceived(tritonPlayerService.getCuePoint());
            try {
                unbindService(this);
            } catch (Exception e) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initDrawer and initAds, which look up their views with
        // findViewById.
        setContentView(R.layout.stdapp_main);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Init the media router
        initMediaRouter();

        // Init the drawer
        initDrawer();

        // Ads
        initAds();

        // Hide the ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Called while the bar is hidden so the title is already right when hideSplash shows it.
        updateActionBarTitle();

        // Restore instance state
        if (savedInstanceState == null) {
            // On a fresh start the drawer is locked closed. It is unlocked later by hideSplash or
            // selectStation, and only once a station with a "Mount" exists.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        } else {
            // Hide the splash screen
            if (isAppLoadingFinished()) {
                // A recreated activity inflates the layout again with the splash visible, so it is
                // hidden here if the base reports loading already finished.
                hideSplash();
            }

            // Get the saved data
            mMainWidgetTag = savedInstanceState.getString(SAVE_MAINWIDGET_TAG);
            // Restores the weather fetched before recreation. initWeather shows it later, and
            // updateWeather refetches it only if WeatherBundle says it is no longer valid.
            mWeather = savedInstanceState.getBundle(SAVE_WEATHER);

            // The banner views are new after recreation, so ads for the current station are loaded
            // into them again.
            refreshBanners();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible. Weather refreshes only when the location
        // permission is granted, or straight away below Android M.
        requestLocationPermissionToShowWeather();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeMediaRouter();
        resumeAds();

        // Paired with the unregister in onPause. Registering in onResume keeps the receiver
        // inactive while the activity is in the background.
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }


    @Override
    public void onPause() {
        // Unregistered first, so no broadcast reaches the receiver while the router and ads are
        // being paused.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        pauseMediaRouter();
        pauseAds();
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_MAINWIDGET_TAG, mMainWidgetTag);
        outState.putBundle(SAVE_WEATHER, mWeather);
    }


    @Override
    public void onDestroy() {
        // Weather, ads and drawer are released before super.onDestroy. The drawer helpers check
        // for null, so later calls into them do nothing.
        releaseWeather();
        releaseAds();
        releaseDrawer();
        super.onDestroy();
    }

    @Override
    protected void selectStation(Bundle station) {
        super.selectStation(station);
        // After the base switches station, the drawer may now unlock, because it needs a station
        // with a "Mount", and the banners reload for the new station.
        unlockDrawer();
        refreshBanners();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetBundle, int idx) {
        super.onWidgetSelected(widgetManager, widgetBundle, idx);
        // Shows the picked widget, closes the drawer and then updates the title.
        // updateActionBarTitle only uses the widget label once the drawer is reported closed.
        replaceMainWidget(widgetBundle);
        closeDrawer();
        updateActionBarTitle();
    }

    @Override
    protected Class<? extends Widget> getFirstStationWidget(Bundle station) {
        // A null station, or one with a null or empty "Id", opens the station browser. For
        // example, a station whose "Id" is "" opens StationBrowserWidget, while "Id" "abc" opens
        // NowPlayingWidget.
        final String stationId = (station == null) ? null : station.getString("Id");
        return TextUtils.isEmpty(stationId) ? StationBrowserWidget.class : NowPlayingWidget.class;
    }


    @Override
    public ArrayList<Bundle> getAppWidgetList() {
        // Built once per activity instance. Each entry holds the fragment class name under "Class"
        // and a string resource under "Label", and is passed to FragmentUtil.normalize once.
        if (mAppWidgetList == null) {
            mAppWidgetList = new ArrayList<>();

            // Station list
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", StationBrowserWidget.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_stationList_label);
            mAppWidgetList.add(fragmentArgs);

            // Favorites
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", FavoritesWidget.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_common_favorites);
            mAppWidgetList.add(fragmentArgs);

            // Alarm list
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", AlarmFragment.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_alarm_label);
            mAppWidgetList.add(fragmentArgs);

            // Contacts
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", ContactRecyclerFragment.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_contacts_label);
            mAppWidgetList.add(fragmentArgs);

            // About
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", AboutFragment.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_about_label);
            mAppWidgetList.add(fragmentArgs);

            for (Bundle widgetBundle : mAppWidgetList) {
                FragmentUtil.normalize(this, widgetBundle);
            }
        }

        return mAppWidgetList;
    }

    @Override
    public ArrayList<Bundle> getStationWidgetList() {
        // Class names are compared below to find the podcast and news entries among the cached
        // bundles.
        final String podcastFragmentClass = PodcastPagerFragment.class.getName();
        final String newsFragmentClass = NewsPagerFragment.class.getName();

        // The list structure is built once. The loop after this block still runs on every call.
        if (mStationFragmentList == null) {
            mStationFragmentList = new ArrayList<>();

            // Now playing
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", NowPlayingWidget.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_nowPlaying_label);
            mStationFragmentList.add(fragmentArgs);

            // Media history
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", MediaHistoryWidget.class.getName());
            fragmentArgs.putInt("Label", R.string.tritonApp_mediaHistory_label);
            mStationFragmentList.add(fragmentArgs);

            // Podcast
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", podcastFragmentClass);
            fragmentArgs.putInt("Label", R.string.tritonApp_podcasts_label);
            mStationFragmentList.add(fragmentArgs);

            // News
            fragmentArgs = new Bundle();
            fragmentArgs.putString("Class", newsFragmentClass);
            fragmentArgs.putInt("Label", R.string.tritonApp_news_label);
            mStationFragmentList.add(fragmentArgs);

            for (Bundle widgetBundle : mStationFragmentList) {
                FragmentUtil.normalize(this, widgetBundle);
            }
        }

        // Set the feed URLs of the current station on every call
        for (Bundle fragmentArgs : mStationFragmentList) {
            final String fragmentClass = fragmentArgs.getString("Class");

            if (podcastFragmentClass.equals(fragmentClass)) {
                // The podcast pager gets the station's "PodcastUrls" and the news pager its
                // "NewsUrls", both under the shared key "feeds_url". The cached bundles are
                // changed in place, so switching stations updates the same Bundle objects the
                // caller already holds.
                ArrayList<String> feedUrls = getStation().getStringArrayList("PodcastUrls");
                fragmentArgs.putStringArrayList("feeds_url", feedUrls);

            } else if (newsFragmentClass.equals(fragmentClass)) {
                ArrayList<String> feedUrls = getStation().getStringArrayList("NewsUrls");
                fragmentArgs.putStringArrayList("feeds_url", feedUrls);
            }
        }

        return mStationFragmentList;
    }

    @Override
    public ArrayList<Bundle> getDebugWidgetList() {
        // Built only in debug mode. Outside debug mode the field stays null and null is returned.
        if (Debug.isDebugMode() && mDebugWidgetList == null) {
            mDebugWidgetList = new ArrayList<>();

            // Station Player Test
            Bundle stationPlayerTestFragment = new Bundle();
            stationPlayerTestFragment.putString("Class", StationPlayerTestFragment.class.getName());
            stationPlayerTestFragment.putInt("Label", R.string.tritonApp_stationPlayerTest_label);
            mDebugWidgetList.add(stationPlayerTestFragment);

            // Cue point history
            Bundle cuePointHistoryFragment = new Bundle();
            cuePointHistoryFragment.putString("Class", CuePointHistoryTestFragment.class.getName());
            cuePointHistoryFragment.putInt("Label", R.string.tritonApp_cuePointsHistoryTest_label);
            mDebugWidgetList.add(cuePointHistoryFragment);

            // Stream Player Test
            Bundle streamPlayerTestFragment = new Bundle();
            streamPlayerTestFragment.putString("Class", StreamPlayerTestFragment.class.getName());
            streamPlayerTestFragment.putInt("Label", R.string.tritonApp_streamPlayerTest_label);
            mDebugWidgetList.add(streamPlayerTestFragment);

            // Token Test
            Bundle tokenTestFragment = new Bundle();
            tokenTestFragment.putString("Class", TokenTestFragment.class.getName());
            tokenTestFragment.putInt("Label", R.string.tritonApp_tokenTest_label);
            mDebugWidgetList.add(tokenTestFragment);

            // Interstitials Test
            Bundle tapInterstitialsTestFragment = new Bundle();
            tapInterstitialsTestFragment.putString("Class", TapInterstitialsTestFragment.class.getName());
            tapInterstitialsTestFragment.putInt("Label", R.string.tritonApp_tapInterstitialsTestFragment_label);
            mDebugWidgetList.add(tapInterstitialsTestFragment);

            // Banners Test
            Bundle tapBannersTestFragment = new Bundle();
            tapBannersTestFragment.putString("Class", TapBannersTestFragment.class.getName());
            tapBannersTestFragment.putInt("Label", R.string.tritonApp_tapBannersTestFragment_label);
            mDebugWidgetList.add(tapBannersTestFragment);

            // Player console
            Bundle playerConsole = new Bundle();
            playerConsole.putString("Class", PlayerConsoleFragment.class.getName());
            playerConsole.putInt("Label", R.string.stdApp_playerConsole_label);
            mDebugWidgetList.add(playerConsole);

            // UI Test
            Bundle uiTestFragment = new Bundle();
            uiTestFragment.putString("Class", UiTestFragment.class.getName());
            uiTestFragment.putInt("Label", R.string.stdApp_uiTest_label);
            mDebugWidgetList.add(uiTestFragment);

            for (Bundle widgetBundle : mDebugWidgetList) {
                FragmentUtil.normalize(this, widgetBundle);
            }
        }

        return mDebugWidgetList;
    }

    @Override
    protected String getAppConfigUrl() {
        // The config URL comes from a string resource, so each build can point at its own config.
        return getResources().getString(R.string.stdApp_appConfigUrl);
    }

    @Override
    protected void onAppLoadingFinished() {
        super.onAppLoadingFinished();
        // Called by the base when loading ends. It removes the splash, shows the action bar and
        // tries to unlock the drawer.
        hideSplash();
    }

    @Override
    protected void onAlarmExecutedIntent() {
        // The snooze dialog is given this app's own timer layout.
        AlarmSnoozeDialogFragment.showDialog(this, R.layout.stdapp_alarm_snooze_timer);
    }

    @Override
    protected void onTakeScreenshotsIntent() {
        new PrintScreen(this);
    }

    public Widget getMainWidget() {
        // Finds the widget by the tag saved in replaceMainWidget. Returns null when no fragment
        // has that tag or the fragment is not a Widget.
        Fragment mainWidget = getSupportFragmentManager().findFragmentByTag(mMainWidgetTag);
        return (mainWidget instanceof Widget) ? (Widget) mainWidget : null;
    }

    private void hideSplash() {
        // The splash view is looked up each time and is null-checked, so calling hideSplash twice,
        // once from onCreate and again from onAppLoadingFinished, is harmless.
        View splash = findViewById(R.id.stdApp_splash);
        if (splash != null) {
            splash.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            updateActionBarTitle();
        }

        unlockDrawer();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflated after the base menu, then the cast and weather items are added to it.
        getMenuInflater().inflate(R.menu.app_overflow, menu);

        // Media router button
        addMediaRouterActionButton(menu);

        // Weather icon
        addWeatherActionButton(menu);

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle only handles the home button while the drawer is unlocked. While it is
        // locked, for example on a fresh start with no station, the tap goes to the base class.
        return ((mDrawerLayout.getDrawerLockMode(mDrawerMenu) == DrawerLayout.LOCK_MODE_UNLOCKED && mDrawerToggle.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item));
    }

    @Override
    public void playStationFromUi() {
        Bundle station = getStation();

        if (station != null) {
            String adHost = station.getString("OnDemandAdsUrl");
            String stationId = station.getString("Id");

            // Plays at once when the activity is not visible, the ad objects are released or
            // missing, or the station has an empty "OnDemandAdsUrl" or "Id". For example, a
            // station with "OnDemandAdsUrl" "" starts playing with no ad.
            if (!mAppVisible || mInterstitial == null || mAdRequestBuilder == null
                    || TextUtils.isEmpty(adHost) || TextUtils.isEmpty(stationId)) {

                // Start the station playing immediately
                playStation();


            } else {
                // Change the station source
                Intent changeStation = new Intent(this, PlayerService.class);
                // The service is told the new source first. Playback starts later in the
                // interstitial listener, which calls playStation on close or on error.
                changeStation.setAction(PlayerService.ACTION_SET_SOURCE);
                changeStation.putExtra(PlayerService.EXTRA_STATION, station);
                startService(changeStation);
                requestInterstitial(adHost, stationId);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one permission is ever requested, so only the first result is checked, and the
        // request code is ignored. On grant a network location is prefetched and then weather is
        // fetched. On denial nothing changes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationUtil.prefetchNetworkLocation(this);
            updateWeather();
        }
    }

    /**
     * Requests the location permission needed to show the weather.
     */
    private void requestLocationPermissionToShowWeather() {
        // Below Android M permissions are granted at install, so weather is fetched without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            updateWeather();
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            updateWeather();
        }
    }

    private void replaceMainWidget(Bundle widgetBundle) {
        // Skipped while the activity is finishing, so no fragment transaction starts during
        // teardown.
        if (!isFinishing()) {
            Fragment frag = FragmentUtil.instantiateFromBundle(this, widgetBundle);

            if (frag == null) {
                Assert.fail();

            } else {
                // The widget's "Id" becomes both the fragment tag and mMainWidgetTag, which
                // getMainWidget and the saved state rely on.
                mMainWidgetTag = widgetBundle.getString("Id");
                Assert.assertNotNull(mMainWidgetTag);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.stdApp_main_viewGroup_widgetContainer, frag, mMainWidgetTag);
                // Allowing state loss keeps the call from throwing when it runs after
                // onSaveInstanceState, at the cost that such a late swap may not survive
                // recreation.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Maps a player error code to a message resource. 404 and 216 share the invalid-URL message,
     * and any unlisted code, including 0, gets the connection-failed message.
     */
    private static int playerErrorToStringId(int errorDetail) {
        int stringId;

        switch (errorDetail) {
            case 408:
                stringId = R.string.stdApp_playerError_connectionTimeout;
                break;

            case 404:
            case 216:
                stringId = R.string.stdApp_playerError_invalidUrl;
                break;

            case 453:
                stringId = R.string.stdApp_playerError_geoblocked;
                break;

            case 217:
                stringId = R.string.stdApp_playerError_network;
                break;

            case 213:
                stringId = R.string.stdApp_playerError_unexpectedEndOfFile;
                break;

            default:
                stringId = R.string.stdApp_playerError_connectionFailed;
                break;
        }

        return stringId;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Media router
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void initMediaRouter() {
        // Configure the media router to discover remote playback devices.
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // The selector decides which routes discovery looks for and which routes the cast button
        // offers.
        mMediaRouteSelector = PlayerUtil.createRemotePlaybackRouteSelector();
    }

    private void resumeMediaRouter() {
        // Active discovery runs only while the activity is resumed. pauseMediaRouter removes the
        // callback to stop it.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }


    private void pauseMediaRouter() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }



    // Call in onCreateOptionsMenu()
    private void addMediaRouterActionButton(Menu menu) {
        // Expects R.menu.app_overflow to contain this item with a MediaRouteActionProvider
        // attached. The provider is given the same selector used for discovery.
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.tritonApp_menuItem_mediaRoute);

        // Get the provider to set the route selector
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider)
                MenuItemCompat.getActionProvider(mediaRouteMenuItem);

        // Set the MediaRouteActionProvider selector for device discovery
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Title
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void updateActionBarTitle() {
        // Priority: the selected widget's label when the drawer is closed, then the station's
        // "DisplayName", then the app label. For example, with the drawer open the widget label is
        // skipped and a station named "Jazz" sets the title to "Jazz".
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Selected widget name
            if (!isDrawerOpened()) {
                // A label of 0 means none was set, so the code falls through to the station name.
                Bundle widgetBundle = getWidgetManager().getSelectedWidget();
                if (widgetBundle != null) {
                    int labelResId = widgetBundle.getInt("Label");
                    if (labelResId != 0) {
                        actionBar.setTitle(labelResId);
                        return;
                    }
                }
            }

            // Station name
            Bundle station = getStation();
            if (station != null) {
                String stationDisplayName = station.getString("DisplayName");
                if (!TextUtils.isEmpty(stationDisplayName)) {
                    actionBar.setTitle(stationDisplayName);
                    return;
                }
            }

            // Default app name
            actionBar.setTitle(getApplicationInfo().labelRes);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Drawer
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the toggle indicator once restored state has been applied.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on so the toggle indicator stays consistent.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only acts as normal back when the drawer is
        // closed.
        if (isDrawerOpened()) {
            closeDrawer();

        } else {
            super.onBackPressed();
        }
    }

    private void initDrawer() {
        mDrawerMenu = findViewById(R.id.stdApp_main_drawer_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.stdApp_main_drawerLayout);
        // The drawer and menu views come from stdapp_main, which must contain both ids.
        mDrawerLayout.setDrawerShadow(R.drawable.stdapp_drawer_shadow, GravityCompat.START);

        // Both callbacks refresh the title, because updateActionBarTitle shows the widget label
        // only while the drawer is closed.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout,
                0,
                0) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                updateActionBarTitle();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                updateActionBarTitle();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }


    private void releaseDrawer() {
        // Dropping the view references makes isDrawerOpened, closeDrawer, openDrawer and
        // unlockDrawer do nothing after onDestroy.
        mDrawerLayout = null;
        mDrawerMenu = null;
    }


    public boolean isDrawerOpened() {
        // Reports false once the drawer has been released.
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerMenu));
    }


    public void closeDrawer() {
        if (mDrawerLayout != null && mDrawerMenu != null) { // null once released
            mDrawerLayout.closeDrawer(mDrawerMenu);
        }
    }


    public void openDrawer() {
        if (mDrawerLayout != null && mDrawerMenu != null) { // null once released
            mDrawerLayout.openDrawer(mDrawerMenu);
        }
    }


    private void unlockDrawer() {
        Bundle station = getStation();

        // Unlocks only for a non-null station that has a "Mount" while the layout is still held.
        // It also enables the home button, which onOptionsItemSelected passes to the toggle.
        if (station != null && station.getString("Mount") != null && mDrawerLayout != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Ads
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void initAds() {
        // DFP Banner
        mDfpBanner = (DfpBanner) findViewById(R.id.stdApp_main_dfpBanner);

        //SyncBanner
        mSyncBannerView = (SyncBannerView) findViewById(R.id.stdApp_main_syncBanner);
        // Each banner view is optional in the layout, so every ad step null-checks its view.
        if (mSyncBannerView != null) {
            mSyncBannerView.setBannerSize(320, 50, 300, 50);
        }

        // WebView Banner
        mWebViewBanner = (WebViewBanner) findViewById(R.id.stdApp_main_webViewBanner);
        if (mWebViewBanner != null) {
            mWebViewBanner.setAdSize(320, 50);
        }

        // Ad request builder for the interstitials
        mAdRequestBuilder = new AdRequestBuilder(this)
                .enableLocationTracking(true)
                .addQueryParameter("type", "preroll")
                .addQueryParameter("at", "video");

        // Interstitial
        mInterstitial = new Interstitial(this);
        // Error and close both call playStation, so the chosen station plays whether or not the ad
        // is shown.
        mInterstitial.setListener(new Interstitial.InterstitialListener() {
            @Override
            public void onInterstitialStarted(Interstitial interstitial) {
            }

            @Override
            public void onInterstitialError(Interstitial interstitial, int error) {
                playStation();
            }

            @Override
            public void onInterstitialClosed(Interstitial interstitial) {
                playStation();
            }
        });
    }


    private void releaseAds() {
        // Each ad object is released and then nulled. Later pause, resume or play calls see null
        // and skip it, and playStationFromUi then plays with no interstitial.
        if (mDfpBanner != null) {
            mDfpBanner.release();
            mDfpBanner = null;
        }
        if (mSyncBannerView != null) {
            mSyncBannerView.release();
            mSyncBannerView = null;
        }
        if (mWebViewBanner != null) {
            mWebViewBanner.release();
            mWebViewBanner = null;
        }
        if (mInterstitial != null) {
            mInterstitial.release();
            mInterstitial = null;
        }
    }


    private void pauseAds() {
        // Cleared before pausing the views, so a play request from now on skips the interstitial.
        mAppVisible = false;
        if (mDfpBanner != null) {
            mDfpBanner.pause();
        }
        if (mSyncBannerView != null) {
            mSyncBannerView.onPause();
        }
        if (mWebViewBanner != null) {
            mWebViewBanner.pause();
        }
    }


    private void resumeAds() {
        mAppVisible = true;
        if (mDfpBanner != null) {
            mDfpBanner.resume();
        }
        if (mSyncBannerView != null) {
            Intent intent = new Intent(this, PlayerService.class);
            // Binds on every resume. The connection unbinds itself once it has delivered the
            // current cue point.
            bindService(intent, mStationPlayerAdConnection, Context.BIND_AUTO_CREATE);

            mSyncBannerView.onResume();
        }
        if (mWebViewBanner != null) {
            mWebViewBanner.resume();
        }
    }


    private void requestInterstitial(String adHost, String stationId) {
        // Changes the shared builder made in initAds, setting this station's ad host and "stn"
        // before the ad is requested.
        mAdRequestBuilder.setHost(adHost);
        mAdRequestBuilder.addQueryParameter("stn", stationId);
        mInterstitial.showAd(mAdRequestBuilder);
    }

    private void refreshBanners() {
        // Banners are loaded for whatever station the base holds now, which can be null before any
        // station is picked.
        Bundle station = getStation();

        // DFP
        if (mDfpBanner != null) {
            // The DFP unit and the WebView banner URL are both derived from the station bundle by
            // their banner classes.
            String unitId = DfpBanner.getAdUnitId(station);
            mDfpBanner.loadAd(unitId);
        }

        // WebView
        if (mWebViewBanner != null) {
            String bannerUrl = WebViewBanner.getAdBannerUrl(station);
            mWebViewBanner.loadAd(bannerUrl);
        }
    }

    private void onCuePointReceived(Bundle cuePoint) {
        if(mSyncBannerView != null){
            // Cue points are dropped when no sync banner exists in the layout.
            mSyncBannerView.loadCuePoint(cuePoint);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Weather
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void initWeather(View actionView) {
        // The menu can be created more than once, so the previous holder and parser are released
        // before new ones are bound to the new action view.
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
        }

        // The holder binds to the action view of the menu just created, and its click listener
        // decides between the weather dialog and help messages.
        mWeatherHolder = new WeatherViewHolder(actionView);
        mWeatherHolder.setOnSelectClickListener(mWeatherClickListener);
        if (mWeatherParser != null) {
            mWeatherParser.release();
        }
        mWeatherParser = new CurrentWeatherParser(this);
        // Success stores the parsed weather. Failure stores null, so a click then explains why
        // weather is missing.
        mWeatherParser.setParserListener(new Parser.ParserListener() {

            @Override
            public void onParseSuccess(Parser parser) {
                Bundle weather = ((CurrentWeatherParser) parser).getWeather();
                setWeather(weather);
            }

            @Override
            public void onParseFailed(Parser parser, int errorCode) {
                setWeather(null);
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }
        });

        // Set the saved weather updated on the last call to updateWeather()
        mWeatherHolder.update(mWeather);
        // Shows any saved weather first, then refetches only if it is no longer valid.
        updateWeather();
    }


    private void releaseWeather() {
        // Holder and parser are released and nulled, so updateWeather and setWeather do nothing
        // after onDestroy.
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
            mWeatherHolder = null;
        }

        if (mWeatherParser != null) {
            mWeatherParser.release();
            mWeatherParser = null;
        }

        // The saved weather is cleared too. A recreated activity gets it back through
        // onSaveInstanceState, which runs before onDestroy.
        mWeather = null;
    }


    private void addWeatherActionButton(Menu menu) {
        // Added in code rather than from the menu resource, and shown in the bar only if there is
        // room.
        MenuItem weatherMenuItem = menu.add(Menu.NONE, R.id.stdApp_actionBar_item_weather,
                Menu.NONE, R.string.tritonApp_weather_label);
        MenuItemCompat.setShowAsAction(weatherMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The action view layout must be set before getActionView, whose result initWeather binds
        // the holder to.
        MenuItemCompat.setActionView(weatherMenuItem, R.layout.stdapp_action_weather);
        initWeather(MenuItemCompat.getActionView(weatherMenuItem));
    }


    /**
     * Get the local weather if it is out of date.
     */
    private void updateWeather() {
        // Does nothing until the menu exists, since the parser is created in initWeather. That is
        // why the onStart call can be a no-op, with initWeather calling this method again later.
        if (mWeatherParser != null && !WeatherBundle.isWeatherValid(mWeather)) {
            // Clearing first makes the holder show empty and makes clicks during the fetch take
            // the null branch.
            setWeather(null);
            mWeatherParser.parseAsync();
        }
    }


    private void setWeather(Bundle weather) {
        // Always stored, even when the holder is released, so onSaveInstanceState keeps the latest
        // value.
        mWeather = weather;
        if(mWeatherHolder != null){
            mWeatherHolder.update(mWeather);
        }
    }

    private final View.OnClickListener mWeatherClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // With no weather, a dialog leading to location settings appears when no location
            // provider is on. Otherwise a short toast says weather is temporarily unavailable.
            if (mWeather == null) {
                if (!LocationUtil.isAnyLocationProviderEnabled(MainActivity.this)) {
                    showEnableGpsDialog();

                } else {
                    Toast.makeText(MainActivity.this, R.string.tritonApp_main_weather_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                }

            } else {
                showWeatherDialog();
            }
        }
    };


    private void showEnableGpsDialog() {
        // If building or showing the dialog throws IllegalStateException, the click does nothing.
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.tritonApp_main_weather_unavailable_title);
            dialog.setMessage(R.string.tritonApp_main_please_enable_location_access);
            dialog.setPositiveButton(R.string.tritonApp_common_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location source settings so the user can enable a provider.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            dialog.setNegativeButton(R.string.tritonApp_common_cancel, null);
            dialog.show();
        } catch (IllegalStateException e) {
        }
    }


    private void showWeatherDialog() {
        // The dialog gets this app's daily and hourly item layouts plus the current weather
        // bundle.
        Bundle args = new Bundle();
        args.putInt("DailyItemLayout", R.layout.stdapp_weather_daily);
        args.putInt("HourlyItemLayout", R.layout.stdapp_weather_hourly);
        args.putBundle("CurrentWeather", mWeather);
        WeatherDialog weatherDialog = new WeatherDialog();
        weatherDialog.setArguments(args);
        weatherDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Shown in a transaction on the back stack, so the back button pops the transaction and
        // closes the dialog.
        ft.addToBackStack("WeatherDialog");
        weatherDialog.show(ft, "WeatherDialog");
        // Records a screen view named "Weather" each time the dialog is opened.
        sendScreenView("Weather");
    }

}
