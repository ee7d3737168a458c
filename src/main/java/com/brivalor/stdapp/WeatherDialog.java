/*
 * Keeps the base weather dialog's behaviour but inflates this app's weather layout, not attached
 * to the container.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Weather dialog
 */
public class WeatherDialog extends com.brivalor.tritonapp.weather.WeatherDialog
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stdapp_weather, container, false);
    }
}
