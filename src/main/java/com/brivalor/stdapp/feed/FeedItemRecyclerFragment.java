/*
 * Gives the inherited feed item list the app's light recycler layout and its feed item row layout.
 */
package com.brivalor.stdapp.feed;

import com.brivalor.stdapp.R;

/**
 * Items of the selected feed.
 */
public class FeedItemRecyclerFragment extends com.brivalor.tritonapp.feed.FeedItemRecyclerFragment
{

    @Override
    protected int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_feeditemrecycler_item;
    }
}
