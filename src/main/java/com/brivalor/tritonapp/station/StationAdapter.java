/*
 * Array adapter of station bundles that works like its base class, except that each item view gets
 * a StationViewHolder.
 */
package com.brivalor.tritonapp.station;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * BundleArrayAdapter whose items use StationViewHolder.
 */
public class StationAdapter extends BundleArrayAdapter
{
    public StationAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        super(context, resource, bundleList);
    }

    @Override
    protected ViewHolder createItemViewHolder(View convertedView) {
        // Binds a new StationViewHolder to the given item view.
        return new StationViewHolder(convertedView);
    }
}
