/*
 * Adapter for track rows that uses TrackViewHolder. It reports NPE as disabled whatever its setter
 * was given, so track rows are built without the enhancer.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public class TrackAdapter extends BundleArrayAdapter {

    public TrackAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        super(context, resource, bundleList);
    }


    @Override
    protected ViewHolder createItemViewHolder(View v) {
        return new TrackViewHolder(v);
    }


    @Override
    public boolean isNpeEnabled() {
        return false;
    }
}
