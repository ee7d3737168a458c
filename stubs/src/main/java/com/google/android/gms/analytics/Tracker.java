// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (Play services).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. The stand-in logs each hit with the tracker's fields and sends
 * nothing.
 */
public class Tracker
{
    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void setAppName(String appName) {
        mFields.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        mFields.put("&av", appVersion);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        if (!mAnalytics.getAppOptOut()) {
            final Map<String, String> fields = new HashMap<>(mFields);
            fields.putAll(hit);
            Log.i(TAG, (mAnalytics.isDryRun() ? "Dry run hit: " : "Hit: ") + fields);
        }
    }
}
