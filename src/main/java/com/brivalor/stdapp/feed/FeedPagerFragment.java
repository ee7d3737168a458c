/*
 * Runs a three-page pager: a list of feeds, the items of the selected feed, and the detail of one
 * selected item. Feed URLs from the arguments become feed bundles, and the selected feed and item
 * survive instance-state saves. onActivityCreated builds one argument bundle per page;
 * refreshDisplayedPages then writes the current selection into those bundles and into any nested
 * widget already rendered, and passes only the pages whose widgets agree to be shown. Clicks from
 * the nested lists change the selection, refresh the pages and move the pager forward, while
 * subclasses choose the fragment class for the detail page.
 */
package com.brivalor.stdapp.feed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.brivalor.stdapp.R;
import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.feed.FeedBundle;
import com.brivalor.tritonapp.feed.FeedItemFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class FeedPagerFragment extends WidgetPagerWidget implements RecyclerFragment.OnItemClickListener {

    public static final String ARG_FEEDS_URL = "feeds_url";
    /**
     * Page indices are fixed: 0 is the feed list, 1 the item list of the selected feed, 2 the item
     * detail; mPages is indexed this way.
     */
    private static final int PAGE_COUNT = 3;
    private static final String SAVE_FEEDS = "feeds";
    private static final String SAVE_SELECTED_FEED = "selected_feed";
    private static final String SAVE_SELECTED_FEED_ITEM = "selected_feed_item";

    // Saved variables
    private ArrayList<Bundle> mFeeds;
    /**
     * Current selections, where null means nothing is selected; both are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private Bundle mSelectedFeed;
    private Bundle mSelectedFeedItem;

    /**
     * Filled in onActivityCreated and then changed in place by the refresh methods, so no refresh
     * may run before they exist.
     */
    private final Bundle[] mPages = new Bundle[PAGE_COUNT];
    /**
     * The subset of mPages handed to the pager, kept in page order; it is cleared and rebuilt on
     * every refresh.
     */
    private final ArrayList<Bundle> mDisplayedPages = new ArrayList<Bundle>();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments are parsed only on first creation; on recreation the saved feeds and
        // selections are used instead.
        if (savedInstanceState == null) {
            extractArgs();
        } else {
            mFeeds = savedInstanceState.getParcelableArrayList(SAVE_FEEDS);
            mSelectedFeed = savedInstanceState.getBundle(SAVE_SELECTED_FEED);
            mSelectedFeedItem = savedInstanceState.getBundle(SAVE_SELECTED_FEED_ITEM);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ViewPager viewPager = getViewPager();
        if (viewPager != null) {
            // A limit of PAGE_COUNT - 1 = 2 keeps every other page alive offscreen, so all three
            // stay built while swiping.
            viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        }

        // All three bundles must exist before refreshDisplayedPages, which writes into mPages[1]
        // and mPages[2].
        createFeedRecyclerFragmentArgs();
        createFeedItemRecyclerFragmentArgs();
        createFeedItemArgs();

        refreshDisplayedPages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(SAVE_FEEDS, mFeeds);
        outState.putBundle(SAVE_SELECTED_FEED, mSelectedFeed);
        outState.putBundle(SAVE_SELECTED_FEED_ITEM, mSelectedFeedItem);
    }

    @Override
    public boolean shouldBeDisplayed(Bundle snippet, Bundle station, Bundle fragBundle) {

        // The pager is hidden when the URL list is missing or empty; a single URL is enough here,
        // unlike the feed list page.
        ArrayList<String> feedUrls = fragBundle.getStringArrayList(ARG_FEEDS_URL);
        return (feedUrls != null && feedUrls.size() > 0);
    }

    protected abstract Class<? extends FeedItemFragment> getFeedItemFragmentClass();

    @Override
    public int getLayout() {
        return R.layout.stdapp_feed_pager;
    }

    @Override
    protected void onNestedWidgetListChanged() {
        // Not used
    }

    @Override
    protected void onNestedWidgetSelected(int widgetIndex) {
        // Not used
    }

    @Override
    public void onItemClick(RecyclerFragment eventSrc, ViewHolder vh) {

        Bundle newSelectedFeed;
        // A null holder clears the selection for whichever list sent the click.
        if (vh == null) {
            newSelectedFeed = null;
        } else {
            newSelectedFeed = vh.getBundle();
        }

        // Clicks from the feed list change the feed; a click from any other source is treated as a
        // click on the item list.
        if (eventSrc instanceof FeedRecyclerFragment) {
            // A new feed drops the selected item because that item belongs to the old feed;
            // clicking the same feed again skips the refresh but still moves the pager.
            if (!FeedBundle.equals(mSelectedFeed, newSelectedFeed)) {
                mSelectedFeed = newSelectedFeed;
                mSelectedFeedItem = null;

                refreshDisplayedPages();
            }

            goToPage(1);
        } else {
            // As above, the pages are refreshed only when the item really changed, while
            // navigation happens on every click.
            if (!FeedBundle.equals(mSelectedFeedItem, newSelectedFeed)) {
                mSelectedFeedItem = newSelectedFeed;
                refreshDisplayedPages();
            }

            goToLastPage();
        }
    }

    private void extractArgs() {

        Bundle args = getArguments();
        if (args != null) {

            mFeeds = new ArrayList<Bundle>();
            ArrayList<String> strFeeds = args.getStringArrayList(ARG_FEEDS_URL);

            if (strFeeds != null) {

                // Each URL is used as the Id, Title and Url of its feed bundle; duplicate URLs
                // give duplicate bundles.
                for (String strFeed : strFeeds) {

                    Bundle bundleFeed = new Bundle();
                    bundleFeed.putString("Id", strFeed);
                    bundleFeed.putString("Title", strFeed);
                    bundleFeed.putString("Url", strFeed);
                    mFeeds.add(bundleFeed);
                }
            }

            // Auto selection if there is a single feed
            if (mFeeds.size() == 1) {
                mSelectedFeed = mFeeds.get(0);
            }
        }
    }

    private void createFeedRecyclerFragmentArgs() {

        mPages[0] = new Bundle();
        mPages[0].putParcelableArrayList("items", mFeeds);
        initFragmentArgs(mPages[0], FeedRecyclerFragment.class.getName());
    }

    private void createFeedItemRecyclerFragmentArgs() {

        // With no feed selected, the item list gets a null data_url.
        String selectedFeedUrl = mSelectedFeed == null ? null : mSelectedFeed.getString("Url");

        mPages[1] = new Bundle();
        mPages[1].putString("data_url", selectedFeedUrl);
        initFragmentArgs(mPages[1], FeedItemRecyclerFragment.class.getName());
    }

    private void createFeedItemArgs() {

        mPages[2] = new Bundle();
        mPages[2].putBundle(BundleFragment.ARG_BUNDLE, mSelectedFeedItem);
        initFragmentArgs(mPages[2], getFeedItemFragmentClass().getName());
    }

    private static void initFragmentArgs(Bundle args, String className) {

        // The same class name fills both keys, so each page is identified by the class of its
        // fragment.
        args.putString("Id", className);
        args.putString("Class", className);
    }

    private void refreshDisplayedPages() {

        // The selection is written into the page bundles first, so the visibility checks below see
        // current data.
        updateFeedItemRecycler();
        updateFeedItem();

        mDisplayedPages.clear();

        Activity activity = getActivity();
        for (int i = 0; i < PAGE_COUNT; ++i) {
            // Each page is judged only on its own bundle, with no snippet or station passed in.
            if (FragmentUtil.shouldBeDisplayed(activity, mPages[i], null, null)) {
                mDisplayedPages.add(mPages[i]);
            }
        }

        setNestedWidgetBundleList(mDisplayedPages);
    }

    private void updateFeedItemRecycler() {

        String selectedFeedUrl = mSelectedFeed == null ? null : mSelectedFeed.getString("Url");
        // The bundle is changed in place so that a widget built later reads the new URL from its
        // arguments.
        mPages[1].putString("data_url", selectedFeedUrl);

        // Update the rendered widget if it exists. Otherwise, it will be updated before rendering
        FeedItemRecyclerFragment feedItemRecyclerFragment = (FeedItemRecyclerFragment) findNestedWidget(mPages[1]);
        if (feedItemRecyclerFragment != null) {
            feedItemRecyclerFragment.setDataUrl(selectedFeedUrl);
        }
    }

    private void updateFeedItem() {

        // Update arguments
        mPages[2].putBundle(BundleFragment.ARG_BUNDLE, mSelectedFeedItem);

        // Update the rendered widget if it exists. Otherwise, it will be updated before rendering
        FeedItemFragment fragment = (FeedItemFragment) findNestedWidget(mPages[2]);
        if (fragment != null) {
            fragment.setFeedItem(mSelectedFeedItem);
        }
    }
}
