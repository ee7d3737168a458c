/*
 * Plugs this app's layouts into the base sort list widget: rows use the station sort list item
 * layout inside the station list layout, and the adapter is a SortAdapter built from the item
 * bundles.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.adapter.SortAdapter;

import java.util.ArrayList;

/**
 * Sort list widget using the app layouts.
 */
public class SortListWidget extends com.brivalor.tritonapp.SortListWidget
{
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int textViewResourceId, ArrayList<Bundle> objects)
    {
        return new SortAdapter(context, textViewResourceId, objects);
    }

    @Override
    protected int getItemLayout()
    {
        return R.layout.stdapp_stationsortlist_item;
    }

    @Override
    public int getLayout()
    {
        return R.layout.stdapp_list_station;
    }
}
