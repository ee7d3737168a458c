/*
 * Binds the shared feed list to this app's layouts, and shows it only when the page bundle holds
 * at least two feeds, so a single feed goes straight to its items.
 */
package com.brivalor.stdapp.feed;

import android.os.Bundle;

import com.brivalor.stdapp.R;

import java.util.ArrayList;

public class FeedRecyclerFragment extends com.brivalor.tritonapp.feed.FeedRecyclerFragment {

    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_feedrecycler_item;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle snippet, Bundle station, Bundle fragBundle) {

        // Only show if there is more than 1 feed
        boolean visible = false;
        if (fragBundle != null) {
            ArrayList<Bundle> items = fragBundle.getParcelableArrayList("items");
            // For example, one feed gives false, as do a null bundle or a missing list.
            visible = (items != null && items.size() > 1);
        }

        return visible;
    }
}
