/*
 * Shows a feed as a single-selection list of feed items: a FeedParser loads the feed, and on
 * success the feed's item bundles replace the adapter's items.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.parser.Parser;

import java.util.ArrayList;

/**
 * A fragment displaying a feed as a list of feed items.
 * @hide
 */
public abstract class FeedItemRecyclerFragment extends RecyclerFragment {

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        FeedItemAdapter adapter = new FeedItemAdapter(getItemLayout(), getItems());
        adapter.setSelectionMode(RecyclerAdapter.SELECTION_MODE_SINGLE);
        return adapter;
    }

    @Override
    protected Parser createParser(Context context) {
        return new FeedParser(context);
    }

    @Override
    public void onDataParseSuccess(Parser parser) {

        // The cast relies on the parser being the FeedParser returned by createParser.
        FeedParser feedParser = (FeedParser) parser;
        // Items stay null when the parser has no feed, and setItems then receives null.
        ArrayList<Bundle> items = null;
        Bundle feed = feedParser.getFeed();
        if (feed != null) {
            items = feed.getParcelableArrayList(FeedBundle.ARRAYLIST_ITEM);
        }
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // Return to the top so the new list is not shown at the old scroll offset.
            recyclerView.scrollToPosition(0);
        }
        // Update the adapter
        setItems(items);
    }
}
