/*
 * Parses the current weather observation. The task from createParserAsyncTask hands the whole JSON
 * root to parseWeatherObservation. syncTaskData stores whatever bundle it receives unchanged, so
 * getWeather returns that single observation. It returns null before any sync or when null was
 * passed in. getBaseUrl supplies the request address with metric units.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeatherParser extends WeatherParser {
    private Bundle mCurrentWeather;

    public CurrentWeatherParser(final Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new CurrentWeatherParserTask(this);
    }

    @Override
    protected void syncTaskData(final Bundle parsedData) {
        mCurrentWeather = parsedData;
    }

    @Override
    protected String getBaseUrl() {
        return "http://api.openweathermap.org/data/2.5/weather?units=metric";
    }

    public Bundle getWeather() {
        return mCurrentWeather;
    }

    private static class CurrentWeatherParserTask extends WeatherParserTask {
        public CurrentWeatherParserTask(final Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("CurrentWeatherParserTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(final JSONObject rootJsonObj) throws JSONException {
            return parseWeatherObservation(rootJsonObj);
        }
    }
}
