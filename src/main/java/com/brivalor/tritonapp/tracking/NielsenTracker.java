package com.brivalor.tritonapp.tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nielsen tracker. Lets you track the content you and your users view to the second (portable people meter).
 */
public class NielsenTracker implements Tracker, IAppNotifier {

	// 2 seconds interval between playhead position updates
	private static final int PLAYHEAD_POSITION_PERIOD = 2000;
	/**
	 * Public so other classes can log under the same tag.
	 */
	public static final String TAG = Log.makeTag("Tracking-Nielsen");

	public static final String ARG_RELEASE_APP_ID = "ReleaseAppId";
	public static final String ARG_RELEASE_SF_CODE = "ReleaseSfCode";
	public static final String ARG_DEBUG_APP_ID = "DebugAppId";
	public static final String ARG_DEBUG_SF_CODE = "DebugSfCode";

	private final Handler mHandler = new Handler();
	/**
	 * Wall-clock and elapsed time are sampled together here; getTimestamp adds elapsed time to
	 * this wall-clock base.
	 */
	private final long INIT_TIMESTAMP = System.currentTimeMillis();
	private final long INIT_ELAPSED = SystemClock.elapsedRealtime();
	private boolean mTimerEnabled;

	// Station properties
	private String mBroadcaster;
	private String mStationName;
	private int mStationType;
	private boolean mPlayerStationMode;

	// Nielsen reference
	private AppSdk mNielsenSdk;
	private boolean mStarted;


	/**
	 * Package-private, so trackers are created only inside this package.
	 */
	NielsenTracker(Context context, Bundle trackerArguments) {
		initNielsenSdk(context, trackerArguments);
	}

	/**
	 * If it was started, stops the tracker, then, release all the Nielsen references
	 */
	@Override
	public void release() {

		// Stops the timer and ends the Nielsen session before the SDK reference is dropped.
		stopTracker();

		// Unassign these references
		mNielsenSdk = null;
	}

	/**
	 * onPlayerStateChanged callback
	 *
	 * @param nNewState The new state
     */
	@Override
	public void onPlayerStateChanged(int nNewState) {

		switch (nNewState) {
			case 205:
				Log.d(TAG, "onPlayerStateChanged: STOPPED");
				stopTracker();
				break;
			case 203:
				Log.d(TAG, "onPlayerStateChanged: PLAYING");
				startTracker();
				break;
			case 202:
				Log.d(TAG, "onPlayerStateChanged: ERROR");
				stopTracker();
				break;
			default:
				//do nothing
		}
	}

	/**
	 * onPlayerSourceChanged callback
	 * @param stationBundle  Station Bundle
	 * @param podcastBundle  Podcast Bundle
     */
        @Override
	public void onPlayerSourceChanged(Bundle stationBundle , Bundle podcastBundle) {

		// Station mode needs a station and no podcast; podcasts and missing sources stop tracking.
		mPlayerStationMode = ((stationBundle != null) && (podcastBundle == null));

		if (mPlayerStationMode) {
			mBroadcaster = stationBundle.getString("Broadcaster");

			mStationName = stationBundle.getString("Id");
			// Defaults to type 1 when the station bundle has no "NielsenType".
			mStationType = stationBundle.getInt("NielsenType", 1);
			mStationName = normalizeStation(mStationName);

			if (TextUtils.isEmpty(mBroadcaster)) {
				// Placed into the metadata JSON, so an empty provider is replaced with a fixed
				// value.
				mBroadcaster = "unknown";
			}
		}
		else {
			// Stop the current stream
			stopTracker();
		}
	}

	// Widget callbacks

	@Override
	public void onWidgetSelected(Bundle bundle) {}

	// Station List callbacks 

	@Override
	public void onStationChanged(Bundle bundle) {}

	// Alarm callbacks 

	@Override
	public void onAlarmEnabled() {}

	// AppSdk callbacks 

	/**
	 * AppSdk callback. Occurs when an event have been detected
	 */
	@Override
	public void onAppSdkEvent(long nTimestamp, int nEventCode, String sMessage) {
		Log.i(TAG, "onEvent: " + String.valueOf(nEventCode) + " - " + sMessage);
	}

	/**
	 * @return The NielsenSdk object
     */
	public AppSdk getNielsenSdk() {
		return mNielsenSdk;
	}

	/**
	 * Main entry point for your application to update the user’s opt out state.
	 * You can display the opt out webview to the user
	 *
	 * @param response User response
     */
	public void applyOptOutResponse(String response) {
		if (mNielsenSdk != null) {
			Log.i(TAG, "userOptOut: " + response);
			// Passes the url returned by the opt-out web page to the SDK.
			mNielsenSdk.userOptOut(response);
		}
	}

	//==========

	/**
	 * Initialiaze the Nielsen AppSDK
	 *
	 * @param context Context
	 * @param trackerArguments The Bundle containing the AppId and Sfcode
     */
	private void initNielsenSdk(Context context, Bundle trackerArguments) {
		String appId;
		String sfCode;

		// Getting the Nielsen data
		if (Debug.isDebugMode()) {
			appId = trackerArguments.getString(ARG_DEBUG_APP_ID);
			sfCode = trackerArguments.getString(ARG_DEBUG_SF_CODE);
			// Debug builds default to the "uat-cert" sfcode, release builds to "drm", when none is
			// given.
			if (TextUtils.isEmpty(sfCode)) {
				sfCode = "uat-cert";
			}
		}
		else {
			appId = trackerArguments.getString(ARG_RELEASE_APP_ID);
			sfCode = trackerArguments.getString(ARG_RELEASE_SF_CODE);
			if (TextUtils.isEmpty(sfCode)) {
				sfCode = "drm";
			}
		}

		// Init
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("appId", appId);
			jsonObj.put("appName", context.getPackageName());
			jsonObj.put("appVersion", ApplicationUtil.getVersionName(context));
			jsonObj.put("sfcode", sfCode);

		}
		catch(JSONException e) {

			// On a JSON error the SDK is never created and every later call is skipped by null
			// checks.
			Assert.fail(TAG, e);
			return;
		}

		// Init Nielsen tracker
		Log.i(TAG, "Init: " + jsonObj);
		// The SDK may return null or an invalid instance; only logging differs, the reference is
		// kept either way.
		mNielsenSdk = AppSdk.getInstance(context, jsonObj.toString(), this);

		if ((mNielsenSdk != null) && AppSdk.isValid()) {
			Log.i(TAG, "AppSdk created:");
			Log.i(TAG, "    nielsenId:           " + mNielsenSdk.getNielsenId());
			Log.i(TAG, "    deviceId:            " + mNielsenSdk.getDeviceId());
			Log.i(TAG, "    userOptOutURLString: " + mNielsenSdk.userOptOutURLString());
			Log.i(TAG, "    meterVersion:        " + AppSdk.getMeterVersion());
		}
		else {
			Log.e(TAG, "Failed creating AppSdk");
		}
	}

    /**
     * Starts the tracker
     *
     */
	private void startTracker() {

		// mStarted blocks a second play() while already playing; a null station name, including
		// names normalized away, never starts a session.
		if (mPlayerStationMode && (mNielsenSdk != null) && (mStationName != null) && (!mStarted)) {

			mStarted = true;

			// Station name and broadcaster are pasted into JSON unescaped, so a quote in them
			// produces invalid JSON.
			String playData = "{\"channelName\":\"" + mStationName + "\"}";
			Log.i(TAG, "play: " + playData);
			mNielsenSdk.play(playData);

			String loadMetaData = "{\"provider\":\"" + mBroadcaster + "\", \"assetid\":\"" + mStationName + "\", \"type\":\"radio\", \"dataSrc\":\"cms\", \"stationType\":\"" + mStationType + "\"}";
			Log.i(TAG, "loadMetadata: " + loadMetaData);
			mNielsenSdk.loadMetadata(loadMetaData);
			startTimer();
		}
	}

    /**
     * Stops the tracker
     *
     */
	private void stopTracker() {

		// The timer is stopped even when no session was started.
		stopTimer();

		if ((mNielsenSdk != null) && (mStarted)) {
			Log.i(TAG, "stop");
			mStarted = false;
			// mStarted is cleared before stop(), so later stop calls do nothing.
			mNielsenSdk.stop();
		}
	}

	/**
	 * Normalizes the station name for reports (FM suffix)
	 *
	 * @param stationName original station name
	 * @return normalized Station name
     */
	private static String normalizeStation(String stationName) {

		if (stationName == null) {
			return null;
		}
		else {
			stationName = stationName.trim();
			stationName = stationName.toUpperCase(Locale.ENGLISH);

			int nLength = stationName.length();

			// Too short
			if (nLength <= 3) {
				return null;
			}
			// Nothing to correct
			else if (stationName.endsWith("-AM") || stationName.endsWith("-FM")) {
				return stationName;
			}
			// Badly formatted
			else if (stationName.endsWith("AM") || stationName.endsWith("FM")) {

				// Example: "LONDONFM" becomes "LONDON-FM"; "LONDON-FM" is returned unchanged by
				// the check above.
				String before = stationName.substring(0, nLength - 2);
				String suffix = stationName.substring(nLength - 2, nLength);
				return before + '-' + suffix;
			}
			else {
				return stationName;
			}
		}
	}

	/**
	 * Returns the current timestamp
	 *
	 * @return The current timestamp (millisec) adjusted for missed sleep cycles
     */
	private long getTimestamp() {
		// Elapsed time keeps counting through deep sleep and ignores clock changes. Example: base
		// 1,000,000 ms plus 5,000 ms elapsed gives 1,005,000.
		return INIT_TIMESTAMP + SystemClock.elapsedRealtime() - INIT_ELAPSED;
	}

    /**
     * Starts the timer task to send the playhead position to Nielsen
     *
     */
	private void startTimer() {

		if ((!mTimerEnabled)  && (mNielsenSdk != null)) {
			mTimerEnabled = true;
			// The first position is sent at once, then every PLAYHEAD_POSITION_PERIOD ms.
			mHandler.post(mTimer);
		}
	}

    /**
     * Stops the timer task 
     *
     */
	private void stopTimer() {

		if (mTimerEnabled) {
			mTimerEnabled = false;
			// Removes the pending repost, which ends the loop the Runnable keeps rescheduling.
			mHandler.removeCallbacks(mTimer);
		}
	}

    /**
     * Send The playhead position to Nielsen
     *
     */
	private final Runnable mTimer = new Runnable() {

		@Override
		public void run() {

			if (mNielsenSdk != null) {

				// Nielsen play-head must be in seconds.
				long position = getTimestamp() / 1000;
				Log.i(TAG, "setPlayheadPosition: " + position);
				mNielsenSdk.setPlayheadPosition(position);
			}

			// Schedule the next notification
			mHandler.postDelayed(this, PLAYHEAD_POSITION_PERIOD);
		}
	};
}
