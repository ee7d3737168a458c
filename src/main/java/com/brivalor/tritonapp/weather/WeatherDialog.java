/*
 * Fills a dialog with the current weather, taken straight from its arguments, and with two
 * forecast lists that arrive later from background parsers. onViewCreated binds the view holder,
 * then starts a daily and an hourly parser that report to one shared listener. On success the
 * listener tells the two parsers apart by identity and installs an adapter on the matching list.
 * The host activity must be MainActivity, whose bitmap cache the holder and both adapters share.
 * onDestroyView releases everything onViewCreated made.
 */
package com.brivalor.tritonapp.weather;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.parser.Parser;

import java.util.ArrayList;

/**
 * Shows the current weather (argument "CurrentWeather"), then the daily and hourly forecasts in two lists
 * whose items use the "DailyItemLayout" and "HourlyItemLayout" arguments. Subclasses supply the view.
 */
public class WeatherDialog extends DialogFragment {
    private WeatherViewHolder mWeatherHolder;
    private DailyForecastParser mDailyParser;
    private HourlyForecastParser mHourlyParser;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound before the lists fill, so it holds only the dialog's own views
        mWeatherHolder = new WeatherViewHolder(view);
        mWeatherHolder.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());
        mWeatherHolder.update(getArguments().getBundle("CurrentWeather"));

        mDailyParser = new DailyForecastParser(getActivity());
        mDailyParser.setParserListener(mForecastListener);
        mDailyParser.parseAsync();

        mHourlyParser = new HourlyForecastParser(getActivity());
        mHourlyParser.setParserListener(mForecastListener);
        mHourlyParser.parseAsync();
    }

    @Override
    public void onDestroyView() {
        mDailyParser.release();
        mHourlyParser.release();
        mWeatherHolder.release();
        super.onDestroyView();
    }

    /**
     * Each success builds a fresh adapter and replaces whatever adapter the list had. The layout
     * id comes from the named argument, and getInt gives 0 when it is absent. getView must still
     * be non-null when this runs.
     */
    private void setForecasts(final int recyclerViewId, final String itemLayoutArg, final ArrayList<Bundle> forecasts) {
        final WeatherAdapter adapter = new WeatherAdapter(getArguments().getInt(itemLayoutArg), forecasts);
        adapter.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());
        ((RecyclerView) getView().findViewById(recyclerViewId)).setAdapter(adapter);
    }

    private final Parser.ParserListener mForecastListener = new Parser.ParserListener() {
        @Override
        public void onParseSuccess(final Parser parser) {
            // Identity test: any parser other than the daily one fills the hourly list.
            if (parser == mDailyParser) {
                setForecasts(R.id.tritonApp_weatherDialog_recyclerView_daily, "DailyItemLayout", mDailyParser.getForecasts());
            } else {
                setForecasts(R.id.tritonApp_weatherDialog_recyclerView_hourly, "HourlyItemLayout", mHourlyParser.getForecasts());
            }
        }

        @Override
        public void onParseFailed(final Parser parser, final int result) {
            // The list stays empty
        }

        @Override
        public void onParseCancelled(final Parser parser) {
        }
    };
}
