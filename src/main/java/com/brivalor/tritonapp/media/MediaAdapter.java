/*
 * Array adapter for media rows. Each row gets a MediaViewHolder created with the adapter's NPE
 * flag, and the constructor switches that flag on, so rows run the media enhancer.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public class MediaAdapter extends BundleArrayAdapter {

    public MediaAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        super(context, resource, bundleList);
        setNpeEnabled(true);
    }


    @Override
    protected ViewHolder createItemViewHolder(View v) {
        return new MediaViewHolder(v, isNpeEnabled());
    }
}
