/*
 * Binds one weather record, held in a Bundle, to a card layout: a non-clickable image holder is
 * nested under the key "Image", and a list of view updaters each read one bundle key and write
 * formatted text into one TextView. The temperature and wind-speed updaters also register as
 * shared-preference listeners when built and unregister in release, keeping the last bundle so a
 * unit change can redraw without new data. Every updater defined here compares the new text with
 * the shown text before setting it, and a missing or sentinel value clears the view.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class WeatherViewHolder extends ViewHolder {

    public WeatherViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return "WeatherViewHolder";
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        final boolean imageClickable = false;
        final ImageViewHolder iconHolder = new ImageViewHolder(rootView, R.id.tritonApp_weatherViewHolder_imageView, imageClickable);
        addNestedViewHolder(iconHolder, "Image");
    }


    @Override
    protected void addViewUpdaters() {
        // Day of week and hour of day both format the same "Timestamp" key. Each helper defined in
        // this class looks up its view and adds an updater only when the layout has that id, so a
        // layout without a given view just drops that field.
        addCityTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_city, "Coordinates");
        addDayOfWeekTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_dayOfWeek, "Timestamp");
        addHourOfDayTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_hourOfDay, "Timestamp");
        addIntPercentTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_humidity, "Humidity");
        addScrollViewUpdater(R.id.tritonApp_weatherViewHolder_scrollView);
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperature, "Temperature");
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureMax, "MaxTemperature");
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureMin, "MinTemperature");
        addWindDegTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_windDeg, "WindDeg");
        addWindTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_windSpeed, "WindSpeed");
        addDescriptionTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_description, "Condition");

        // Select button
        setSelectButtonId(R.id.tritonApp_weatherViewHolder_button_select);
    }


    private void addDescriptionTextViewUpdater(int viewId, String intBundleKey) {
        TextView textView = (TextView)mRootView.findViewById(viewId);
        if(textView != null) {
            DescriptionTextViewUpdater viewUpdater = new DescriptionTextViewUpdater(textView, intBundleKey);
            addViewUpdater(viewUpdater);
        }
    }


    private void addTemperatureTextViewUpdater(int viewId, String intBundleKey) {
        TextView textView = (TextView)mRootView.findViewById(viewId);
        if(textView != null) {
            TemperatureTextViewUpdater viewUpdater = new TemperatureTextViewUpdater(textView, intBundleKey);
            addViewUpdater(viewUpdater);
        }
    }


    private void addWindTextViewUpdater(int viewId, String intBundleKey) {
        TextView textView = (TextView)mRootView.findViewById(viewId);
        if(textView != null) {
            WindTextViewUpdater viewUpdater = new WindTextViewUpdater(textView, intBundleKey);
            addViewUpdater(viewUpdater);
        }
    }


    private void addWindDegTextViewUpdater(int viewId, String intBundleKey) {
        // Below API 14 no direction updater is added, so the view keeps whatever text the layout
        // gives it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TextView textView = (TextView) mRootView.findViewById(viewId);
            if (textView != null) {
                WindDegTextViewUpdater viewUpdater = new WindDegTextViewUpdater(textView, intBundleKey);
                addViewUpdater(viewUpdater);
            }
        }
    }


    /**
     * Maps a wind bearing in degrees to one of eight arrow characters, one per 45-degree sector
     * with bounds at 23, 68, 113, 158, 203, 248, 293 and 338.
     */
    private static class WindDegTextViewUpdater extends TextViewUpdater {

        WindDegTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {
            // Integer.MIN_VALUE stands for no reading; a stored value equal to it is shown the
            // same as a missing key.
            int windDeg = Integer.MIN_VALUE;

            if (bundle == null)
                windDeg = Integer.MIN_VALUE;
            else
                windDeg = bundle.getInt(mBundleKey, Integer.MIN_VALUE);

            String arrowStr = null;
            if (windDeg != Integer.MIN_VALUE) {

                // Shared bounds go to the earlier branch, so 68 takes this arrow, not the next.
                // Anything below 23 or above 338 falls to the final else, including 0, 350,
                // negatives and values of 360 or more.
                if ( 23 <= windDeg && windDeg <= 68)
                    arrowStr = "\u2197";
                else if ( 68 <= windDeg && windDeg <= 113)
                    arrowStr = "\u2192";
                else if (113 <= windDeg && windDeg <= 158)
                    arrowStr = "\u2198";
                else if (158 <= windDeg && windDeg <= 203)
                    arrowStr = "\u2193";
                else if (203 <= windDeg && windDeg <= 248)
                    arrowStr = "\u2199";
                else if (248 <= windDeg && windDeg <= 293)
                    arrowStr = "\u2190";
                else if (293 <= windDeg && windDeg <= 338)
                    arrowStr = "\u2196";
                else
                    arrowStr = "\u2191";
            }

            // Skipping setText when the text is unchanged avoids a needless text change on each
            // refresh; a null arrow clears the view.
            if (!TextUtils.equals(mView.getText(), arrowStr)) {
                mView.setText(arrowStr);
            }
        }
    }

    /**
     * Shows wind speed read as km/h, switching to mph whenever the temperature unit preference is
     * Fahrenheit, so wind units follow that setting.
     */
    private static class WindTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        Bundle mBundle;

        WindTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            // Listen for temperature unit change
            SharedPreferences sharedPrefs = TemperatureUtil.getSharedPreferences(view.getContext());
            // The listener stays registered until release is called, so each instance needs
            // exactly one matching release.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void release() {
            // Stop listening for temperature unit change
            SharedPreferences sharedPrefs = TemperatureUtil.getSharedPreferences(mView.getContext());
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.release();
        }


        @Override
        public void update(Bundle bundle) {
            // Kept so onSharedPreferenceChanged can redraw with the last data; if a preference
            // changes before any update, mBundle is null and the text is cleared.
            mBundle = bundle;

            int windSpeed = Integer.MIN_VALUE;

            if (bundle == null)
                windSpeed = Integer.MIN_VALUE;
            else
                windSpeed = bundle.getInt(mBundleKey, Integer.MIN_VALUE);

            String valueStr = null;
            if (windSpeed != Integer.MIN_VALUE) {
                String temperatureUnit;
                temperatureUnit = TemperatureUtil.getTemperatureUnit(mView.getContext());
                if (temperatureUnit.equalsIgnoreCase(TemperatureUtil.UNIT_FAHRENHEIT))
                    valueStr = (int)(windSpeed * 0.6213712f) + " mph";
                else
                    valueStr = windSpeed + " km/h";
            }

            if (!TextUtils.equals(mView.getText(), valueStr)) {
                mView.setText(valueStr);
            }
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Force refresh to use the new unit
            update(mBundle);
        }
    }

    /**
     * Shows a Celsius temperature from the bundle, converted when the unit preference is
     * Fahrenheit, and redraws on preference changes like the wind updater.
     */
    private static class TemperatureTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        Bundle mBundle;

        TemperatureTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            // Listen for temperature unit change
            SharedPreferences sharedPrefs = TemperatureUtil.getSharedPreferences(view.getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void release() {
            // Stop listening for temperature unit change
            SharedPreferences sharedPrefs = TemperatureUtil.getSharedPreferences(mView.getContext());
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.release();
        }


        @Override
        public void update(Bundle bundle) {
            mBundle = bundle;

            int temperature = Integer.MIN_VALUE;

            if(bundle == null)
                temperature = Integer.MIN_VALUE;
            else
                temperature = bundle.getInt(mBundleKey, Integer.MIN_VALUE);

            String valueStr = null;
            if(temperature != Integer.MIN_VALUE) {
                String temperatureUnit = TemperatureUtil.getTemperatureUnit(mView.getContext());
                if(temperatureUnit.equalsIgnoreCase(TemperatureUtil.UNIT_FAHRENHEIT))
                    temperature = (int)TemperatureUtil.celsiusToFahrenheit(temperature);
                // The unit string is appended with no space between number and unit, unlike the
                // wind text.
                valueStr = temperature + temperatureUnit;
            }

            if (!TextUtils.equals(mView.getText(), valueStr)) {
                mView.setText(valueStr);
            }
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Force temperature refresh to use the new unit
            update(mBundle);
        }
    }


    /**
     * Turns an integer condition code into text by looking up a string resource whose name is
     * built from the code.
     */
    private static class DescriptionTextViewUpdater extends TextViewUpdater {

        DescriptionTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle bundle) {

            // Guard
            Context context = getContext();
            // With no context the resources cannot be reached, so the text is cleared as for a
            // missing bundle.
            if(bundle == null || context == null) {
                mView.setText(null);
                return;
            }

            // getInt without a default gives 0 for a missing key, so a missing code and a code of
            // 0 both clear the text.
            final int descriptionCode = bundle.getInt(mBundleKey);
            if(descriptionCode == 0) {
                mView.setText(null);
                return;
            }

            // For a code of 800 this looks for a string resource named tritonApp_weather_cond_800
            // at runtime, so each code shown needs a matching entry in the string resources.
            final String resName = "tritonApp_weather_cond_" + descriptionCode;
            //noinspection ResourceType
            @SuppressWarnings("ResourceType")
            final int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            // getIdentifier returns 0 when no resource has that name: an unknown code clears the
            // text, as no condition does.
            mView.setText(resId == 0 ? null : context.getText(resId));
        }
    }
}
