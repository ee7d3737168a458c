/*
 * Checks the weather in the action bar and in WeatherDialog against answers fetched from the
 * weather service's URLs for fixed coordinates, under a Canadian English locale. locate sets up
 * the location providers and an optional last known network fix before launch. launchWithWeather
 * then polls until a temperature shows, and openForecasts taps it and polls until both forecast
 * lists have items. shown builds the expected values from the service's JSON and reads the actual
 * ones from the views, together with text and count. One test also points the HTTP proxy at a
 * closed port and recreates the activity from saved state with its weather timestamp moved back,
 * restoring the proxy afterwards.
 */
package com.brivalor.stdapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.tritonapp.view.TdImageView;
import com.brivalor.tritonapp.weather.WeatherDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local weather in the action bar and its forecast dialog, for a device located in Montreal.
 */
@Config(qualifiers = "en-rCA")
public class WeatherTest extends AppTestBase
{
    /**
     * Used both for the device's fix and for the test's own service queries, so both ask about the
     * same place.
     */
    private static final double LAT = 45.50, LON = -73.57;

    /** Location access on or off, the network provider's fix (lat, lon) if any, and the app may read it. */
    private static void locate(boolean providersOn, double... fix) {
        // Switches the GPS and network providers on or off together. A network fix is set only
        // when fix holds a latitude and a longitude; without one the providers report no location.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, providersOn);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providersOn);
        if (fix.length > 0) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        }
    }

    /** The weather service's answer for the place. */
    private static JSONObject service(String kind, double lat, double lon) throws Exception {
        // The query asks for metric units, so temperatures come back in Celsius whatever locale is
        // under test.
        try (InputStream in = new URL("http://api.openweathermap.org/data/2.5/" + kind + "?units=metric&lat=" + lat
                + "&lon=" + lon).openStream()) {
            // The \A delimiter makes Scanner return the whole stream as one token. An empty answer
            // would make next throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** What the action bar should show for an answer of the current weather: temperature and condition icon. */
    private static String shown(JSONObject weather) throws Exception {
        // The cast truncates: a temp of 21.7 gives 21℃ followed by tritonapp_ic_weather_ and the
        // first condition's icon code, the same form that shown(MainActivity) builds.
        return (int) weather.getJSONObject("main").getDouble("temp") + "\u2103 tritonapp_ic_weather_"
                + weather.getJSONArray("weather").getJSONObject(0).getString("icon");
    }

    /**
     * Reads the temperature text and the icon drawable's resource name from the action-bar button,
     * joined by a space to match shown(JSONObject).
     */
    private static String shown(MainActivity activity) {
        View bar = activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select);
        ImageView icon = (ImageView) bar.findViewById(R.id.tritonApp_weatherViewHolder_imageView);
        return text(bar, R.id.tritonApp_weatherViewHolder_textView_temperature) + " "
                + activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String text(View root, int id) {
        CharSequence text = ((TextView) root.findViewById(id)).getText();
        // Empty text becomes null, so callers can treat a view that is not filled yet as absent.
        return text == null || text.length() == 0 ? null : text.toString();
    }

    /** The temperature in the action bar. */
    private static String temperature(MainActivity activity) {
        // Null until the app has filled in the temperature.
        return text(activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select),
                R.id.tritonApp_weatherViewHolder_textView_temperature);
    }

    private MainActivity launchWithWeather() {
        // Polls because the weather is fetched after the main UI appears.
        final MainActivity activity = launchMainUi();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return temperature(activity) != null;
            }
        });
        return activity;
    }

    private static WeatherDialog weatherDialog(MainActivity activity) {
        // Null when no fragment tagged WeatherDialog is attached.
        return (WeatherDialog) activity.getSupportFragmentManager().findFragmentByTag("WeatherDialog");
    }

    private static void tapWeather(MainActivity activity) {
        activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select).performClick();
        // Idling runs the work the click posted, such as showing the dialog, before the caller
        // looks.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void actionBarShowsTheTemperatureAndConditionOfThePlace() throws Exception {
        locate(true, LAT, LON);
        // Answers fetched just before and just after the launch bracket the one the app received,
        // so the check holds even if the answer changes in between.
        String before = shown(service("weather", LAT, LON));
        MainActivity activity = launchWithWeather();
        String after = shown(service("weather", LAT, LON));

        String bar = shown(activity);
        assertTrue(bar + " is neither " + before + " nor " + after, bar.equals(before) || bar.equals(after));
    }

    @Test
    public void tapOpensTheDialogWithTheDailyAndHourlyForecasts() throws Exception {
        locate(true, LAT, LON);
        MainActivity activity = launchWithWeather();
        WeatherDialog dialog = openForecasts(activity);
        JSONObject now = service("weather", LAT, LON);
        View view = dialog.getView();
        // The condition named, the wind from m/s (4.6 in places.tsv) in km/h
        assertEquals(activity.getString(activity.getResources().getIdentifier("tritonApp_weather_cond_"
                        + now.getJSONArray("weather").getJSONObject(0).getInt("id"), "string", activity.getPackageName())),
                text(view, R.id.tritonApp_weatherViewHolder_textView_description));
        // 4.6 m/s × 3.6 = 16.56 km/h, shown as 17.
        assertEquals("17 km/h", text(view, R.id.tritonApp_weatherViewHolder_textView_windSpeed));
        assertEquals(7, count(dialog, R.id.tritonApp_weatherDialog_recyclerView_daily));
        assertEquals(40, count(dialog, R.id.tritonApp_weatherDialog_recyclerView_hourly));
        // The first day's high as the service gives it
        JSONObject today = service("forecast/daily", LAT, LON).getJSONArray("list").getJSONObject(0);
        // The first child of the daily list is today's row.
        View firstDay = ((RecyclerView) view.findViewById(R.id.tritonApp_weatherDialog_recyclerView_daily)).getChildAt(0);
        // The day's max is truncated like the action-bar temperature and carries the Celsius sign.
        assertEquals((int) today.getJSONObject("temp").getDouble("max") + "\u2103",
                text(firstDay, R.id.tritonApp_weatherViewHolder_textView_temperatureMax));
        // The conditions' icons keep their own colours: each layout multiplies them by white, not the theme's black
        View firstHour = ((RecyclerView) view.findViewById(R.id.tritonApp_weatherDialog_recyclerView_hourly)).getChildAt(0);
        // The dialog's first icon, the first day row's icon and the first hour row's icon are each
        // checked.
        for (View holder : new View[] {view, firstDay, firstHour}) {
            assertEquals(Color.WHITE, ((TdImageView) holder.findViewById(R.id.tritonApp_weatherViewHolder_imageView))
                    .getForegroundColors().getDefaultColor());
        }
    }

    @Test
    public void conditionWithoutANameLeavesTheDescriptionEmpty() {
        // Reykjavik's condition code (790 in places.tsv) has no name in the app.
        locate(true, 64.15, -21.94);
        // No string resource exists for this condition id, and the dialog shows no description
        // rather than failing.
        WeatherDialog dialog = openForecasts(launchWithWeather());
        assertNull(text(dialog.getView(), R.id.tritonApp_weatherViewHolder_textView_description));
        assertEquals("22 km/h", text(dialog.getView(), R.id.tritonApp_weatherViewHolder_textView_windSpeed));
    }

    /** Taps the weather and waits for the dialog's daily and hourly forecasts. */
    private static WeatherDialog openForecasts(MainActivity activity) {
        // The dialog is looked up only after the tap has been idled through.
        tapWeather(activity);
        final WeatherDialog dialog = weatherDialog(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both lists are polled, since either may still be empty when the dialog first
                // shows.
                return count(dialog, R.id.tritonApp_weatherDialog_recyclerView_daily) > 0
                        && count(dialog, R.id.tritonApp_weatherDialog_recyclerView_hourly) > 0;
            }
        });
        return dialog;
    }

    private static int count(WeatherDialog dialog, int recyclerViewId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) dialog.getView().findViewById(recyclerViewId)).getAdapter();
        // A list without an adapter counts as 0 items, so polling before the adapter is attached
        // reads 0 rather than failing.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void tapWithLocationOffOffersTheLocationSettings() {
        // Both providers off and no fix.
        locate(false);
        MainActivity activity = launchMainUi();
        tapWeather(activity);

        // The prompt is a plain AlertDialog, so Robolectric's record of the latest dialog finds
        // it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tritonApp_main_please_enable_location_access),
                shadowOf(dialog).getMessage().toString());
        // Accepting starts the system location settings screen. Idling lets the click's work run
        // first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tapAfterAFailedFetchSaysTheWeatherIsUnavailable() {
        // Location is on, but the network provider has no fix yet: there is nothing to ask the service for
        locate(true);
        MainActivity activity = launchMainUi();
        // With no temperature loaded, the tap shows the unavailable toast.
        tapWeather(activity);

        assertNull(temperature(activity));
        assertEquals(activity.getString(R.string.tritonApp_main_weather_temporarily_unavailable), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The en-US qualifier on this method replaces the class's en-CA one, which switches the units.
     */
    @Test
    @Config(qualifiers = "en-rUS")
    public void inTheUsTheWeatherIsInFahrenheitAndMph() throws Exception {
        locate(true, 29.95, -90.07);
        MainActivity activity = launchWithWeather();
        tapWeather(activity);

        // New Orleans: wind 3.1 m/s = 11 km/h = 6 mph
        assertEquals("6 mph", text(weatherDialog(activity).getView(), R.id.tritonApp_weatherViewHolder_textView_windSpeed));
        assertTrue(temperature(activity).endsWith("\u2109"));
    }

    @Test
    public void weatherIsKeptForHalfAnHourThenFetchedAgain() throws Exception {
        locate(true, LAT, LON);
        launchWithWeather();
        // The current proxy port is kept so the finally block can restore it for later tests.
        String proxyPort = System.getProperty("http.proxyPort");
        // Port 0 binds a free port. Closing the socket when the try ends leaves that port refusing
        // connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            // From here on the weather service can't be reached
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The recreated activity saves the timestamp it restored, so the two shifts add up: 29 and
        // then 2 minutes make 31, past the half hour.
        try {
            // Recreated (e.g. turned) within the half hour, the app shows the weather it has
            assertTrue(temperature(recreateLater(29)) != null);
            // Past the half hour it drops it and asks again
            assertNull(temperature(recreateLater(2)));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    /** The activity recreated from its saved state as if that many minutes had passed since. */
    private MainActivity recreateLater(int minutes) {
        // The launch intent is read before destroy, so the new activity starts with the same one.
        Bundle state = new Bundle();
        Intent intent = mController.get().getIntent();
        // The lifecycle runs down as the system would take it, with state saved between stop and
        // destroy.
        mController.pause().stop().saveInstanceState(state).destroy();
        Bundle weather = state.getBundle("Weather");
        // The activity must have saved a Weather bundle, or getBundle returns null here. minutes *
        // 60000L is long arithmetic: 29 minutes moves the timestamp back 1,740,000 ms.
        weather.putLong("Timestamp", weather.getLong("Timestamp") - minutes * 60000L);
        // setup runs the whole start lifecycle from the saved bundle, and mController now holds
        // the new activity for the next call.
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup(state);
        shadowOf(getMainLooper()).idle();
        return mController.get();
    }
}
