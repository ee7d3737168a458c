// Stand-in for the maker's com.brivalor.util.TrackingUtil (outside library).
package com.brivalor.util;

import android.content.Context;

/**
 * Advertising id helpers. The stand-in has no advertising id service, so there is nothing to fetch.
 */
public abstract class TrackingUtil
{
    public static void prefetchTrackingId(Context context) {
    }
}
