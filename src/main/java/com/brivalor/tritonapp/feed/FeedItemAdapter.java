/*
 * Recycler adapter listing feed items; it passes the layout id and item bundles to RecyclerAdapter
 * and wraps each item view in a FeedItemViewHolder.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

/**
 * Adapter for a RecyclerView displaying podcast FeedItems.
 * @hide
 */
public class FeedItemAdapter extends RecyclerAdapter<FeedItemViewHolder> {

    public FeedItemAdapter(int itemLayoutId, ArrayList<Bundle> items) {
        super(itemLayoutId, items);
    }

    @Override
    public FeedItemViewHolder createViewHolder(View view) {
        return new FeedItemViewHolder(view);
    }
}
