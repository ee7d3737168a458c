package com.brivalor.stdapp.feed;

import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * Station podcast feeds: feed list, items, then the selected item.
 */
public class PodcastPagerFragment extends FeedPagerFragment
{

    @Override
    protected Class<? extends FeedItemFragment> getFeedItemFragmentClass() {
        // The selected podcast item opens in PodcastItemFragment.
        return PodcastItemFragment.class;
    }
}
