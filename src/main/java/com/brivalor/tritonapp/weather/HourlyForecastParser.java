/*
 * Parses a forecast made of timed observations. It follows the same path as the daily parser,
 * except that each "list" entry goes through the shared parseWeatherObservation instead of a
 * day-specific method. The result is a FORECAST-wrapped list that syncTaskData unwraps for
 * getForecasts, and a null result clears it.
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

public class HourlyForecastParser extends WeatherParser {
    private ArrayList<Bundle> mHourlyForecast;

    public HourlyForecastParser(final Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new WeatherForecastParserTask(this);
    }

    @Override
    protected void syncTaskData(final Bundle parsedData) {
        if (parsedData == null) {
            mHourlyForecast = null;
        } else {
            mHourlyForecast = parsedData.getParcelableArrayList(WeatherForecastParserTask.FORECAST);
        }
    }

    @Override
    protected String getBaseUrl() {
        return "http://api.openweathermap.org/data/2.5/forecast?units=metric";
    }

    public ArrayList<Bundle> getForecasts() {
        return mHourlyForecast;
    }

    /**
     * This nested task and its FORECAST key are private to this class. The key only has to match
     * between doInBackgroundJsonParse and syncTaskData above.
     */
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
            // A missing "list" array yields null, and an empty one yields an empty list. Entries
            // whose parse returns null are dropped, so the list can be shorter than the array.
            if (forecastArray == null) {
                parsedData = null;
            } else {
                final int forecastCount = forecastArray.length();
                final ArrayList<Bundle> forecasts = new ArrayList<Bundle>(forecastCount);

                for (int i = 0; i < forecastCount; i++) {
                    final JSONObject forecastObj = forecastArray.getJSONObject(i);

                    final Bundle weather = parseWeatherObservation(forecastObj);
                    if (weather != null) {
                        forecasts.add(weather);
                    }
                }

                parsedData = new Bundle();
                parsedData.putParcelableArrayList(FORECAST, forecasts);
            }

            return parsedData;
        }
    }
}
