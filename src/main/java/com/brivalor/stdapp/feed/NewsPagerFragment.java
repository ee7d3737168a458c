package com.brivalor.stdapp.feed;

import com.brivalor.tritonapp.feed.FeedItemFragment;

/**
 * Station news feeds: feed list, items, then the selected item.
 */
public class NewsPagerFragment extends FeedPagerFragment
{

    @Override
    protected Class<? extends FeedItemFragment> getFeedItemFragmentClass() {
        // The selected news item opens in NewsItemFragment.
        return NewsItemFragment.class;
    }
}
