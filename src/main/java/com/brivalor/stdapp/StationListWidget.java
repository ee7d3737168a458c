/*
 * Gives the inherited station list the app's layouts for the list, for each station row and for
 * the section headers.
 */
package com.brivalor.stdapp;

/**
 * Station list using the app layouts, with section headers.
 */
public class StationListWidget extends com.brivalor.tritonapp.station.StationListWidget
{
    @Override
    public int getLayout() {
        return R.layout.stdapp_list_station;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_station_item;
    }

    @Override
    protected int getListSectionLayoutId() {
        return R.layout.stdapp_mainmenu_item_app_section;
    }
}
