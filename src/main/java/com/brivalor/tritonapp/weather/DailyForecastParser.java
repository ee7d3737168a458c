/*
 * Parses a multi-day forecast into a list of per-day bundles. The task reads the "list" array and
 * turns each entry into a bundle with parseDay. It then wraps the list in a result bundle under
 * FORECAST, and syncTaskData unwraps that list into the field that getForecasts returns. The
 * request asks for seven days in metric units.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyForecastParser extends WeatherParser {
    private ArrayList<Bundle> mDailyForecast;

    public DailyForecastParser(final Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new WeatherForecastParserTask(this);
    }

    @Override
    protected void syncTaskData(final Bundle parsedData) {
        // A null result, for example when the response has no "list" array, clears the stored
        // forecasts instead of keeping the previous ones.
        if (parsedData == null) {
            mDailyForecast = null;
        } else {
            mDailyForecast = parsedData.getParcelableArrayList(WeatherForecastParserTask.FORECAST);
        }
    }

    @Override
    protected String getBaseUrl() {
        return "http://api.openweathermap.org/data/2.5/forecast/daily?units=metric&cnt=7";
    }

    public ArrayList<Bundle> getForecasts() {
        return mDailyForecast;
    }

    private static class WeatherForecastParserTask extends WeatherParserTask {
        public static final String FORECAST = "Forecast";

        public WeatherForecastParserTask(final Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("WeatherForecastParserTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(final JSONObject rootJsonObj) throws JSONException {
            final JSONArray forecastArray = getJsonArray(rootJsonObj, "list");
            Bundle parsedData;
            // A missing array gives null, while an empty array gives a bundle holding an empty
            // list, so callers can tell a missing list from zero days.
            if (forecastArray == null) {
                parsedData = null;
            } else {
                final int forecastCount = forecastArray.length();
                final ArrayList<Bundle> forecasts = new ArrayList<Bundle>(forecastCount);

                for (int i = 0; i < forecastCount; i++) {
                    // getJSONObject throws JSONException when an entry is not an object, which
                    // aborts the whole parse rather than skipping that day.
                    final JSONObject forecastObj = forecastArray.getJSONObject(i);

                    final Bundle weather = parseDay(forecastObj);
                    if (weather != null) {
                        forecasts.add(weather);
                    }
                }

                parsedData = new Bundle();
                parsedData.putParcelableArrayList(FORECAST, forecasts);
            }

            return parsedData;
        }

        /**
         * Daily entries have no single temperature, so normalize builds the id from the timestamp
         * and 0, e.g. "id__1400000000000_0".
         */
        Bundle parseDay(final JSONObject jsonObj) throws JSONException {
            Bundle weatherBundle;

            if (jsonObj == null) {
                weatherBundle = null;
            } else {
                weatherBundle = new Bundle();
                // Timestamp, humidity and cloudiness come from top-level fields of the day entry,
                // and parseWind reads from that same object.
                putTimestampInBundle(jsonObj, "dt", weatherBundle, WeatherBundle.LONG_TIMESTAMP);
                putIntInBundle(jsonObj, "humidity", weatherBundle, WeatherBundle.INT_HUMIDITY);
                putIntInBundle(jsonObj, "clouds", weatherBundle, WeatherBundle.INT_CLOUDINESS);

                parseWind(jsonObj, weatherBundle);
                // A missing "temp" object is tolerated because parseTemp ignores null, which
                // leaves the min and max keys unset.
                final JSONObject tempJsonObj = getJsonObject(jsonObj, "temp");
                parseTemp(tempJsonObj, weatherBundle);

                final JSONArray weatherArray = getJsonArray(jsonObj, "weather");
                // Only the first element of "weather" is used. An empty or absent array leaves out
                // whatever parseWeather would add.
                if (weatherArray != null && weatherArray.length() > 0) {
                    final JSONObject weatherObj = weatherArray.getJSONObject(0);
                    parseWeather(weatherObj, weatherBundle);
                }

                // normalize runs last so that the generated id sees the timestamp already stored
                // above.
                WeatherBundle.normalize(weatherBundle);
            }

            return weatherBundle;
        }

        /**
         * Stores the day's minimum and maximum under INT_TEMPERATURE_MIN and INT_TEMPERATURE_MAX
         * as ints taken from the JSON doubles.
         */
        void parseTemp(final JSONObject jsonObj, final Bundle weatherBundle) throws JSONException {
            if (jsonObj != null) {
                putIntFromDoubleInBundle(jsonObj, "min", weatherBundle, WeatherBundle.INT_TEMPERATURE_MIN);
                putIntFromDoubleInBundle(jsonObj, "max", weatherBundle, WeatherBundle.INT_TEMPERATURE_MAX);
            }
        }

    }
}
