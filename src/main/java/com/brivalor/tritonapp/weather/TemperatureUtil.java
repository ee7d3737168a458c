/*
 * Converts between Celsius and Fahrenheit. Also keeps the chosen unit symbol in private shared
 * preferences named by the class's log tag.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.Locale;

@SuppressWarnings("UnusedDeclaration")
public abstract class TemperatureUtil {
    public static final String UNIT_CELSIUS = "\u2103";
    public static final String UNIT_FAHRENHEIT = "\u2109";

    private static final String PREFS_TEMPERATURE_UNIT = "TemperatureUnit";
    private static final String TAG = Log.makeTag("TemperatureUtil");

    public static float celsiusToFahrenheit(final float celsius) {
        // Example: 100 gives 9 × 100 / 5 + 32 = 212.
        return 9f * celsius / 5f + 32f;
    }

    public static float fahrenheitToCelsius(final float fahrenheit) {
        // The factor is 5/9 as a float, so 212 gives 180 × 0.5555556 ≈ 100, with float rounding
        // rather than an exact inverse.
        return (fahrenheit - 32f) * 0.5555556f;
    }

    public static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static String getTemperatureUnit(final Context context) {
        // The default applies only while no unit is stored: Fahrenheit when the default locale's
        // country is US, Celsius otherwise.
        String defaultUnit = Locale.getDefault().getCountry().equals("US") ? UNIT_FAHRENHEIT : UNIT_CELSIUS;
        return getSharedPreferences(context).getString(PREFS_TEMPERATURE_UNIT, defaultUnit);
    }

    public static void setTemperatureUnit(final Context context, final String temperatureUnit) {
        Assert.assertNotNull(temperatureUnit);

        SharedPreferences.Editor prefEditor = getSharedPreferences(context).edit();
        prefEditor.putString(PREFS_TEMPERATURE_UNIT, temperatureUnit);
        // apply saves in the background, but later reads in this process already see the new unit.
        prefEditor.apply();
    }
}
