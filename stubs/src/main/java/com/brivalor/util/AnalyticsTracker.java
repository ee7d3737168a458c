// Stand-in for the maker's com.brivalor.util.AnalyticsTracker (outside library).
package com.brivalor.util;

import android.content.Context;

/**
 * The maker's own analytics. The stand-in sends nothing.
 */
public class AnalyticsTracker
{
    public static AnalyticsTracker getTracker(Context context, boolean enabled) {
        return new AnalyticsTracker();
    }

    public void initialize() {
        Log.i("AnalyticsTracker", "initialized");
    }
}
