/*
 * Inflates this app's station browser layout, not attached to the container, and has the base
 * station browser use this package's SortListWidget and StationListWidget subclasses in place of
 * the base ones.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Station browser widget using the app layouts.
 */
public class StationBrowserWidget extends com.brivalor.tritonapp.station.StationBrowserWidget
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stdapp_stationbrowser, container, false);
    }

    @Override
    protected Class<? extends com.brivalor.tritonapp.SortListWidget> getSortListWidgetClass()
    {
        return SortListWidget.class;
    }

    @Override
    protected Class<? extends com.brivalor.tritonapp.station.StationListWidget> getStationListWidgetClass()
    {
        return StationListWidget.class;
    }
}
