// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (Play services).
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The process-wide analytics instance. The app opt-out is kept in shared preferences, so it lasts
 * across restarts. Hits are only logged.
 */
public class GoogleAnalytics
{
    private static final String KEY_OPT_OUT = "AppOptOut";
    private static GoogleAnalytics sInstance;

    private final SharedPreferences mPreferences;
    private boolean mDryRun;

    private GoogleAnalytics(Context context) {
        mPreferences = context.getSharedPreferences("com.google.android.gms.analytics", Context.MODE_PRIVATE);
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    public void setAppOptOut(boolean optOut) {
        mPreferences.edit().putBoolean(KEY_OPT_OUT, optOut).apply();
    }

    public boolean getAppOptOut() {
        return mPreferences.getBoolean(KEY_OPT_OUT, false);
    }
}
