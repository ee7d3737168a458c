/*
 * Media list widget for tracks that draws its rows with TrackAdapter. refreshListData does
 * nothing, so the list changes only when items are set from outside.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;

import java.util.ArrayList;

/**
 * List widget that displays Track bundles.
 */
public abstract class TrackListWidget extends MediaListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(final Context context, final int resource, final ArrayList<Bundle> bundleList) {
        return new TrackAdapter(context, resource, bundleList);
    }


    @Override
    protected void refreshListData() {
        // Does nothing
    }
}
