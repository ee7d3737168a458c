// Stand-in for the maker's com.brivalor.util.LocationUtil (outside library).
package com.brivalor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Device location through the platform's network location provider.
 */
public abstract class LocationUtil
{
    private static final String TAG = "LocationUtil";

    /**
     * Asks the network provider for one fresh fix, so a later getLastKnownNetworkLocation() finds it.
     */
    public static void prefetchNetworkLocation(Context context) {
        final LocationManager manager = getManager(context);
        try {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {}

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onProviderDisabled(String provider) {}
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, e, "No location permission");
        }
    }

    /**
     * Returns the network provider's last known location, or null (none yet, or no permission).
     */
    public static Location getLastKnownNetworkLocation(Context context) {
        try {
            return getManager(context).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.w(TAG, e, "No location permission");
            return null;
        }
    }

    public static boolean isAnyLocationProviderEnabled(Context context) {
        final LocationManager manager = getManager(context);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static LocationManager getManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
