/*
 * Shows a news item with the shared item layout; a share click builds a news-share widget bundle
 * for the current item and opens it in a dialog.
 */
package com.brivalor.stdapp.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.stdapp.R;
import com.brivalor.stdapp.ShareFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.feed.FeedItemFragment;

public class NewsItemFragment extends FeedItemFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.stdapp_feed_item, container, false);
    }

    @Override
    protected void onShareClick() {

        Bundle shareFragmentBundle = ShareFragment.createShareNewsItem(getFeedItem());
        FragmentUtil.showWidgetInDialog(this, shareFragmentBundle);
    }
}
