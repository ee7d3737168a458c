// Stand-in for the maker's ads SDK com.brivalor.ads.AdRequestBuilder, written from the app's callers.
package com.brivalor.ads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.brivalor.util.LocationUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an on-demand ad request URL: the host, the query parameters (one value a key, a null value
 * leaves the key out) and the device location when tracking is enabled.
 */
public class AdRequestBuilder
{
    private final Context mContext;
    private final Map<String, String> mParameters = new LinkedHashMap<>();
    private boolean mLocationTracking;
    private String mHost;

    public AdRequestBuilder(Context context) {
        mContext = context.getApplicationContext();
    }

    public AdRequestBuilder enableLocationTracking(boolean enable) {
        mLocationTracking = enable;
        return this;
    }

    public AdRequestBuilder addQueryParameter(String key, String value) {
        mParameters.put(key, value);
        return this;
    }

    /**
     * A host name, with or without a scheme.
     */
    public AdRequestBuilder setHost(String host) {
        mHost = host;
        return this;
    }

    public String build() {
        final String host = mHost.contains("://") ? mHost : "http://" + mHost;
        final Uri.Builder builder = Uri.parse(host).buildUpon().path("/ondemand/creative");
        for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
            if (parameter.getValue() != null) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        if (mLocationTracking) {
            final Location location = LocationUtil.getLastKnownNetworkLocation(mContext);
            if (location != null) {
                builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
                builder.appendQueryParameter("long", String.valueOf(location.getLongitude()));
            }
        }
        return builder.build().toString();
    }
}
