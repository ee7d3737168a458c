/*
 * Recycler adapter over album bundles that builds an AlbumViewHolder for each row, passing it the
 * adapter's NPE flag and attaching the share click listener the adapter holds.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerAdapter<AlbumViewHolder> {
    private boolean mNpeEnabled;
    private View.OnClickListener mShareClickListener;


    public AlbumAdapter(int layoutResourceId, ArrayList<Bundle> bundleList) {
        super(layoutResourceId, bundleList);
    }

    @Override
    public AlbumViewHolder createViewHolder(View rootView) {
        return new AlbumViewHolder(rootView, mNpeEnabled);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // The listener is read as each holder is created, so setting it later only reaches holders
        // created afterwards; it is null if never set.
        viewHolder.setOnShareClickListener(mShareClickListener);
        return viewHolder;
    }

    public void setNpeEnabled(boolean enabled) {
        mNpeEnabled = enabled;
    }

    public void setOnShareClickListener(View.OnClickListener listener) {
        mShareClickListener = listener;
    }
}
