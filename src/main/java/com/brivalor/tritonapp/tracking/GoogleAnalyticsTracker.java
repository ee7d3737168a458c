package com.brivalor.tritonapp.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Log;

import java.util.Locale;
import java.util.Random;

/**
 * Abstracts Google Analytics.
 */
public class GoogleAnalyticsTracker implements Tracker {

	/**
	 * Used when no answer is stored, so an unset preference reads as tracking allowed.
	 */
	protected static final boolean BOOL_DEFAULT_OPT_OUT = false;
	protected static final String TRACKING_PREF_KEY = "TrackingPreference";
	private static final String TAG = Log.makeTag("GoogleAnalyticsTracker");

	private String mStationName;
	private com.google.android.gms.analytics.Tracker mGaTracker;
	private Context mContext;
	private SharedPreferences mSharedPreferences;


	public GoogleAnalyticsTracker(Context context, String gaID) {
		mContext = context;
		initGoogleAnalytics(gaID);
	}

	/**
	 * Init GoogleAnalytics properties & look at user preference
	 * @param gaID String unique GoogleAnalytics app ID
	 */
	private void initGoogleAnalytics(String gaID) {

		// google analytics instance
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(mContext);

		// unique google app id
		mGaTracker = gaInstance.newTracker(gaID);
		// Name and version are set once per tracker and go out with every hit.
		mGaTracker.setAppName(ApplicationUtil.getName(mContext));
		mGaTracker.setAppVersion(ApplicationUtil.getVersionName(mContext));

		// grabs shared preferences
		mSharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// The stored answer is applied at each start, so a refusal on an earlier launch still stops the hits.
		gaInstance.setAppOptOut(getGoogleAnalyticsOptOutPreference());

		// Debuggable builds only do a dry run
		boolean isDebuggable = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		// Debuggable builds build hits but never send them, so test runs do not pollute reports.
		gaInstance.setDryRun(isDebuggable);

		enableSendingAllAppCrashes();
	}

	/**
	 * Set ExceptionReporter & Handle App crashes
	 */
	private void enableSendingAllAppCrashes() {
		// Chains to the previous default handler, so crashes are reported and then still reach the
		// earlier handler. Building a second tracker chains a second reporter.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
				mGaTracker, // Currently used Tracker.
				Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
				mContext); // Context of the application.

		// Make myHandler the new default uncaught exception handler.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	/**
	 * Get GoogleAnalytics opt out preference
	 * @return boolean
     */
	private boolean getGoogleAnalyticsOptOutPreference() {
		// The stored value is the opt-out flag itself: true means tracking is off.
		return mSharedPreferences.getBoolean(TRACKING_PREF_KEY, BOOL_DEFAULT_OPT_OUT);
	}

	/**
	 * Save user preference
	 * (Allow or disallow Triton to send tracking data)
     */
	protected static void saveGoogleAnalyticsPreference(Context context, boolean optOut) {

		// Disable tracking if the opt-out preference is TRUE.
		GoogleAnalytics.getInstance(context).setAppOptOut(optOut);

		// Same preference file name (TAG) and key as the instance reads, so the dialog and the
		// tracker share one stored answer.
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putBoolean(TRACKING_PREF_KEY, optOut);
		prefsEditor.apply();
	}

	/**
	 * Get user preference
	 * @return boolean true if first launch
     */
	private boolean isFirstLaunch() {
		// The key is written only by the dialog buttons, so its absence means the user has never
		// answered.
		return !mSharedPreferences.contains(TRACKING_PREF_KEY);
	}

	/**
	 * Have GoogleAnalytics opt out preference, so let's ask again
	 * @return boolean true if the user should be asked again (1 chance in 10 when opted out)
     */
	private boolean askAgain() {
		// Only opted-out users are asked again; users who accepted are never re-prompted.
		boolean optOut = getGoogleAnalyticsOptOutPreference();
		if (optOut) {
			Random random = new Random();
			// nextInt(10) gives 0..9, so the check passes only for 0, one launch in ten.
			int randomInt = random.nextInt(10);
			if (randomInt < 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Show Dialog
	 * @param activity
     */
	private void showDialog (Activity activity) {
		// Showing a fragment after the activity state is saved throws IllegalStateException; the
		// prompt is then skipped for this launch.
		try {
			GoogleAnalyticsOptOutDialog dialog = new GoogleAnalyticsOptOutDialog();
			// The activity must be a FragmentActivity or this cast throws ClassCastException,
			// which is not caught.
			dialog.show(((FragmentActivity)activity).getSupportFragmentManager(),"GoogleAnalyticsOptOutDialog");
		} catch (IllegalStateException e) {
			Log.w(TAG ,"Exception: " + e);
		}
	}

	/**
	 * Send Application Launch event based on user's preference
     */
	public void sendApplicationLaunch(Activity activity) {

		// Validate preferences
		if (isFirstLaunch() || askAgain()){
			// No launch event is sent on a launch that shows the dialog, even if the user then
			// accepts.
			showDialog(activity);
		}
		else {
			// Label is device maker and model, for example "Samsung SM-G900".
			String info = Build.MANUFACTURER + " " + Build.MODEL;
			sendHitEvent("Application", info, "Launch");
		}
	}

	/**
	 * A hit event must have a non-empty category, action and label
	 * @param actionCategory String
     * @param actionLabel String
     * @param action String
     */
	public void sendHitEvent(String actionCategory, String actionLabel, String action) {
		// Checks the live GoogleAnalytics flag, not shared preferences, so a choice made in the
		// dialog applies at once.
		if (!hasOptOut()) {
			mGaTracker.send(new HitBuilders.EventBuilder()
					.setLabel(actionLabel)
					.setCategory(actionCategory)
					.setAction(action)
					.build());
		}
	}

	/**
	 * @param screenName A non-empty String
     */
	public void sendScreenView(String screenName) {
		// Empty or null names are dropped because a screen view needs a name.
		if (!TextUtils.isEmpty(screenName) && !hasOptOut()) {
			// The screen name stays set on the tracker and is attached to later hits too.
			mGaTracker.setScreenName(screenName);
			mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Send Error that occurred in the App.
	 * @param errMsg String Human readable string containing the Exception description. Can be an empty string.
     * @param fatal boolean
     */
	public void sendErrorOccurred(String errMsg, boolean fatal) {
		if (!hasOptOut()) {
			mGaTracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(errMsg)
					.setFatal(fatal)
					.build());
		}
	}
	/**
	 * A social hit must have a non-empty network and action.
	 * @param network String social network for example Facebook or GooglePlus
     * @param target String Postview url or song name
     */
	public void sendSocialNetworkSharing(String network, String target) {
		if (!hasOptOut()) {
			mGaTracker.send(new HitBuilders.SocialBuilder()
					.setAction("Share")
					.setNetwork(network)
					.setTarget(target)
					.build());
		}
	}

	private boolean hasOptOut() {
		return GoogleAnalytics.getInstance(mContext).getAppOptOut();
	}

	@Override
	public void release() {
		// After release every send method throws NullPointerException unless the opt-out flag is
		// set.
		mGaTracker = null;
		mSharedPreferences = null;
	}

    /**
     * When a Widget like "Country" is tapped
	 *
	 * @param widgetBundle Bundle
     */
	@Override
	public void onWidgetSelected(Bundle widgetBundle) {
		if (widgetBundle != null) {
			// "Label" must hold a string resource id; a missing key gives 0 and getString throws.
			int labelRes = widgetBundle.getInt("Label");
			String widgetName = mContext.getResources().getString(labelRes);

			// Google Analytics requires a non-Empty String
			sendHitEvent("MainMenu", widgetBundle.getString("Class"), "Widget");
			sendScreenView(widgetName);
		}
	}

    /**
     * Whenever a user taps a list item on StationSelector
	 *
	 * @param stationBundle Bundle
     */
	@Override
	public void onStationChanged(Bundle stationBundle) {
		if (stationBundle != null) {

			stationBundle.getString("Mount");

			mStationName = stationBundle.getString("Id");
			sendHitEvent("Stations", mStationName, "Select");
		}
	}

	/**
     * Overriden method
	 * Google Analytics docs require a non-empty string for a category and action
     */
	@Override
	public void onAlarmEnabled() {
		 sendHitEvent("MainMenu", "Alarm", "Alarm Settings");
	}

    /**
     * Alarm Executed
     */
	public void sendAlarmExecuted() {
        sendHitEvent("MainMenu", "Alarm", "Alarm Executed");
    }

	/**
	 * Sends a "Controls" event for the current station when the player
	 * stops, plays or fails.
     */
	@Override
	public void onPlayerStateChanged(int nPlayerStatus) {
		// Empty default means unlisted states send nothing.
		String event = "";

		switch (nPlayerStatus) {
			case 205:
				Log.d(TAG, "onPlayerStateChanged: STOPPED");
				event = "Stop";
				break;

			case 202:
				Log.d(TAG, "onPlayerStateChanged: ERROR");
				event = "Player Error";
				break;

			case 203:
				Log.d(TAG, "onPlayerStateChanged: PLAYING");
				event = "Play";
				break;

			default:
				//do nothing
		}

		// No event until a station has been selected or set as the player source.
		if (!TextUtils.isEmpty(mStationName) && !TextUtils.isEmpty(event)) {
			sendHitEvent("Controls", mStationName, event);
		}
	}

	/**
	 * Track mStation name changes like WWW101FM
	 * Triton Station list item pref
	 * @param stationBundle  Station Bundle
	 * @param podcastBundle  Podcast Bundle
	 */
	@Override
	public void onPlayerSourceChanged(Bundle stationBundle, Bundle podcastBundle) {
		if (stationBundle != null) {
			// London-FM to LONDON-FM
			mStationName = stationBundle.getString("Id");
			mStationName = normalizeStation(mStationName);
		}
	}

	/**
	 * Normalize the station name for reports
	 * 	ex. London-FM
	 *
	 * @param stationName Original Station Id
	 * @return Station Id in the right format for reports (FM suffix) or null
     */
	private static String normalizeStation(String stationName) {

		if (stationName == null) {
			return null;
		}
		else {
			stationName = stationName.trim();
			stationName = stationName.toUpperCase(Locale.ENGLISH);

			// Length is taken after trimming, so padding does not count.
			int nLength = stationName.length();

			// Too short
			if (nLength <= 3) {
				// Also guarantees the suffix split below leaves at least two characters before the
				// dash.
				return null;
			}

			// Nothing to correct
			if (stationName.endsWith("-AM") || stationName.endsWith("-FM")) {
				return stationName;
			}
			// Badly formatted
			if (stationName.endsWith("AM") || stationName.endsWith("FM")) {
				// Example: "WWW101FM" (8 chars) becomes "WWW101" + '-' + "FM" = "WWW101-FM".
				String before = stationName.substring(0, nLength - 2);
				String suffix = stationName.substring(nLength - 2, nLength);
				return before + '-' + suffix;
			}
			return stationName;
		}
	}
}
