package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.TdBundle;

/**
 * Keys and helpers for weather bundles.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class WeatherBundle extends TdBundle {
    public static final String IMAGEBUNDLE = "Image";
    public static final String INT_TEMPERATURE = "Temperature";
    public static final String INT_TEMPERATURE_MIN = "MinTemperature";
    public static final String INT_TEMPERATURE_MAX = "MaxTemperature";
    public static final String INT_CONDITION = "Condition";
    public static final String LONG_TIMESTAMP = "Timestamp";
    public static final String LONG_SUNRISE = "Sunrise";
    public static final String LONG_SUNSET = "Sunset";
    public static final String INT_HUMIDITY = "Humidity";
    public static final String INT_CLOUDINESS = "Cloudiness";
    public static final String INT_WIND_SPEED = "WindSpeed";
    public static final String INT_WIND_DEG = "WindDeg";
    public static final String INT_RAIN_LAST_3H = "RainMmLast3h";
    public static final String INT_SNOW_LAST_3H = "SnowMmLast3h";
    public static final String DOUBLE_ARRAY_COORDINATES = "Coordinates";

    // Delay after which a weather observation is considered expired
    private static final long WEATHER_EXPIRATION_DELAY = 30 * DateUtils.MINUTE_IN_MILLIS; // 30 min

    // Icon used when there's no matching weather icon
    private static final int WEATHER_UNAVAILABLE_ICON = R.drawable.tritonapp_ic_weather_0;

    /**
     * Normalize a weather bundle: generates an id from the timestamp and temperature if missing.
     */
    public static void normalize(final Bundle weatherBundle) {
        // A null bundle is ignored.
        if (weatherBundle != null) {

            // Weather Id
            String id = weatherBundle.getString("Id");
            // The id gives each entry a stable identity; missing keys read as 0, so two entries
            // with equal timestamp and temperature get the same id.
            if (TextUtils.isEmpty(id)) {
                long timestamp = weatherBundle.getLong(LONG_TIMESTAMP);
                int temperature = weatherBundle.getInt(INT_TEMPERATURE);

                id = "id__" + timestamp + "_" + temperature;
                weatherBundle.putString("Id", id);
            }
        }
    }

    /**
     * Get the resource id of the icon with the given name.
     */
    public static int getIconResId(final Context context, final String iconName) {
        int resId;
        if (context == null) {
            // Without a context there is no way to look up resources, so the fallback icon is
            // used.
            resId = WEATHER_UNAVAILABLE_ICON;
        } else {
            String resName = "tritonapp_ic_weather_" + iconName;
            // getIdentifier returns 0 when no drawable has that name, including when iconName is
            // null, which gives the name suffix "null".
            resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            if (resId == 0) {
                resId = WEATHER_UNAVAILABLE_ICON;
            }
        }
        return resId;
    }

    /**
     * Verify if the weather is up-to-date or not.
     */
    public static boolean isWeatherValid(final Bundle weather) {
        boolean valid = false;

        if (weather != null) {
            // Valid until the expiration delay
            long timestamp = weather.getLong(LONG_TIMESTAMP, -1);
            // Valid through 30 minutes after the timestamp, e.g. a timestamp of 1,000,000 ms stays
            // valid until 2,800,000 ms.
            if (timestamp != -1 && System.currentTimeMillis() <= (timestamp + WEATHER_EXPIRATION_DELAY)) {
                valid = true;
            }
        }

        return valid;
    }
}
