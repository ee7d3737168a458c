/*
 * Recycler adapter for feeds that wraps each item view in a FeedViewHolder, passing true as its
 * second argument.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerAdapter<FeedViewHolder> {


	public FeedAdapter(int itemLayoutId, ArrayList<Bundle> items) {
		super(itemLayoutId, items);
	}

	@Override
	public FeedViewHolder createViewHolder(View view) {
		return new FeedViewHolder(view, true);
	}
}
