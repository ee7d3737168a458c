/*
 * Builds weather requests from the device's last network position and turns the service's JSON
 * observations into Bundles keyed by WeatherBundle. parseAsync assembles the URL from the
 * subclass's base URL, the coordinates and an API key resource, then hands over to JsonParser,
 * whose HTTP cache keeps answers for ten minutes. Subclasses supply the base URL and a task
 * derived from WeatherParserTask. That task maps one observation object field by field and
 * normalizes the result.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.LocationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the weather parsers: requests the subclass's base URL for the last known network location
 * and reads the weather service's observations.
 */
public abstract class WeatherParser extends JsonParser {

    public WeatherParser(final Context context) {
        super(context);
    }

    protected abstract String getBaseUrl();

    @Override
    protected long getHttpCacheMaxAge() {
        return 10 * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Without a known location no URL is set, and the parse fails with ERROR_URL_NOT_SET.
     */
    @Override
    public void parseAsync() {
        final Location location = LocationUtil.getLastKnownNetworkLocation(getContext());
        String url = null;
        if (location != null) {
            // The base URL must already hold a query, since each parameter is appended with "&". A
            // latitude of 48.1 adds "&lat=48.1" through Double's string form.
            url = getBaseUrl() + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&appid=" + getContext().getString(R.string.tritonApp_weather_apiKey);
        }
        // Called even with a null URL, so a URL from an earlier parse is not reused.
        setUrl(url);
        super.parseAsync();
    }

    /**
     * Reads the observations, wind and conditions shared by the service's answers.
     */
    protected abstract static class WeatherParserTask extends JsonParser.JsonParserTask {

        public WeatherParserTask(final Parser parser) {
            super(parser);
        }

        /**
         * A null object gives a null Bundle. Otherwise each present section adds its keys, and
         * normalize runs last, once every key is in.
         */
        protected Bundle parseWeatherObservation(final JSONObject jsonObj) throws JSONException {
            Bundle weatherBundle = null;

            if (jsonObj != null) {
                weatherBundle = new Bundle();
                putTimestampInBundle(jsonObj, "dt", weatherBundle, WeatherBundle.LONG_TIMESTAMP);

                final JSONObject coordJsonObj = getJsonObject(jsonObj, "coord");
                if (coordJsonObj != null) {
                    // Stored as {lat, lon}; getDouble throws JSONException if "coord" lacks
                    // either.
                    weatherBundle.putDoubleArray(WeatherBundle.DOUBLE_ARRAY_COORDINATES,
                            new double[]{coordJsonObj.getDouble("lat"), coordJsonObj.getDouble("lon")});
                }

                final JSONObject mainJsonObj = getJsonObject(jsonObj, "main");
                putIntFromDoubleInBundle(mainJsonObj, "temp", weatherBundle, WeatherBundle.INT_TEMPERATURE);
                putIntFromDoubleInBundle(mainJsonObj, "temp_min", weatherBundle, WeatherBundle.INT_TEMPERATURE_MIN);
                putIntFromDoubleInBundle(mainJsonObj, "temp_max", weatherBundle, WeatherBundle.INT_TEMPERATURE_MAX);
                putIntInBundle(mainJsonObj, "humidity", weatherBundle, WeatherBundle.INT_HUMIDITY);
                putIntInBundle(getJsonObject(jsonObj, "clouds"), "all", weatherBundle, WeatherBundle.INT_CLOUDINESS);

                parseWind(getJsonObject(jsonObj, "wind"), weatherBundle);

                final JSONArray weatherArray = getJsonArray(jsonObj, "weather");
                // Only the first condition entry is read; a missing or empty array leaves out both
                // the condition and the icon.
                if (weatherArray != null && weatherArray.length() > 0) {
                    parseWeather(weatherArray.getJSONObject(0), weatherBundle);
                }

                WeatherBundle.normalize(weatherBundle);
            }

            return weatherBundle;
        }

        /**
         * The service gives metres per second; the views show km/h.
         */
        protected void parseWind(final JSONObject jsonObj, final Bundle weatherBundle) throws JSONException {
            if (hasKey(jsonObj, "speed")) {
                // Math.round gives a long, which is cast to int: 4.3 m/s becomes 15.48, stored as
                // 15 km/h. With no "speed" key nothing is stored.
                weatherBundle.putInt(WeatherBundle.INT_WIND_SPEED, (int) Math.round(jsonObj.getDouble("speed") * 3.6));
            }
            putIntFromDoubleInBundle(jsonObj, "deg", weatherBundle, WeatherBundle.INT_WIND_DEG);
        }

        protected void parseWeather(final JSONObject weatherObj, final Bundle weatherBundle) throws JSONException {
            putIntInBundle(weatherObj, "id", weatherBundle, WeatherBundle.INT_CONDITION);

            final Bundle imageBundle = new Bundle();
            // The service's icon code is mapped to a drawable resource id, kept in a nested Bundle
            // under "ResId".
            imageBundle.putInt("ResId", WeatherBundle.getIconResId(getContext(), getString(weatherObj, "icon")));
            weatherBundle.putBundle(WeatherBundle.IMAGEBUNDLE, imageBundle);
        }
    }
}
