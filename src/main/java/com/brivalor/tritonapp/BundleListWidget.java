/*
 * Shows a list of Bundle items that either arrive through arguments or saved state, or are fetched
 * from a data URL by a subclass-supplied Parser whose callbacks feed setItems. mItems holds the
 * plain items. refreshList sorts mItems in place and rebuilds mItemsWithSections, inserting a
 * section header bundle before each change of label. The adapter is backed by mItemsWithSections,
 * so every position and index in this class refers to that sectioned list. Taps inside a row are
 * traced back to a position through the row's ViewHolder bundle and routed through
 * performItemClick into onListItemClick. onListItemClick notifies a parent fragment implementing
 * OnListItemSelectedListener.
 */
package com.brivalor.tritonapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.tritonapp.app.ListWidget;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.data.SortBundle;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public abstract class BundleListWidget extends ListWidget
{
    /**
     * Initial-selection keys, read by initSelection only on first creation, in this precedence:
     * bundle, then id, then index.
     */
    public static final String ARG_BUNDLE_SELECTED_ITEM = "SelectedItem";
    public static final String ARG_STR_SELECTED_ITEM_ID = "SelectedItemId";
    public static final String ARG_INT_SELECTED_ITEM_IDX = "SelectedItemIdx";

    /**
     * These three keys are read from arguments on first creation and from saved state afterwards.
     */
    public static final String ARG_ITEMS = "Bundles";
    public static final String ARG_STR_DATA_URL = "DataUrl";
    public static final String ARG_SORTBUNDLE = "SortBundle";

    /**
     * Built once in onActivityCreated; null disables sorting.
     */
    private TdBundle.Comparator mComparator;
    private Parser mDataParser;
    private String mDataUrl;
    /**
     * Plain items without section headers, in their current sorted order; non-null from onCreate
     * on.
     */
    private ArrayList<Bundle> mItems;
    private OnListItemSelectedListener mListItemSelectedListener;
    /**
     * Ids handed to the comparator before each sort.
     */
    private HashSet<String> mOnTopItemIds;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Bundle mSortBundle;

    /**
     * The adapter keeps this exact instance, so refreshList must clear and refill it in place
     * rather than replace it.
     */
    private final ArrayList<Bundle> mItemsWithSections = new ArrayList<Bundle>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment keeps its loaded items, URL and
        // sort without refetching.
        final Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args != null) {
            mItems = args.getParcelableArrayList(ARG_ITEMS);
            mDataUrl = args.getString(ARG_STR_DATA_URL);
            mSortBundle = args.getBundle(ARG_SORTBUNDLE);
        }

        // Later code calls isEmpty and addAll on mItems without null checks, so it must exist
        // here.
        if (mItems == null) {
            mItems = new ArrayList<Bundle>();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The selection listener is taken only from a parent fragment, never from the activity.
        final Fragment parentWidget = getParentFragment();
        if (parentWidget instanceof OnListItemSelectedListener) {
            mListItemSelectedListener = (OnListItemSelectedListener) parentWidget;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The swipe layout is optional in the widget layout; every use of it is null-checked.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.tritonApp_listWidget_swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshListData();
                }
            });
        }

        // The listener was picked in onAttach, which runs before this, so choice mode can be set
        // as soon as the list view exists.
        updateListChoiceMode();

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The comparator must exist before the refreshList calls further down in this method.
        mComparator = createListComparator();

        // Init the ListView
        final BundleArrayAdapter items = createBundleArrayAdapter(getActivity(), getItemLayout(), mItemsWithSections);
        // The host activity must be a MainActivity, or this cast throws.
        items.setBitmapCache(((MainActivity) getActivity()).getBitmapCache());
        items.setSectionResource(getListSectionLayoutId());
        setListAdapter(items);

        items.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                // A tap on an inner button is turned into a click on the whole row so that the
                // list's own click handling runs, ending in onListItemClick.
                final AbsListView absListView = getAbsListView();
                if (absListView != null) {
                    final int position = getListItemIdx(buttonView);
                    final View itemView = getListItemRoot(buttonView);
                    absListView.performItemClick(itemView, position, position);
                }
            }
        });

        items.setOnItemShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                final AbsListView absListView = getAbsListView();
                final int idx = getListItemIdx(buttonView);
                // idx is LIST_INVALID_IDX when the button's row bundle is no longer in the list; the
                // tap is then ignored.
                if (absListView != null && idx != LIST_INVALID_IDX) {
                    // idx indexes the sectioned list, matching what the adapter displays.
                    final Bundle listItemBundle = mItemsWithSections.get(idx);
                    onListItemShareClick(absListView, buttonView, idx, listItemBundle);
                }
            }
        });

        // Parser
        Assert.assertNull(mDataParser);
        // The assertNull above holds on view recreation because onDestroyView releases the parser
        // and nulls this field.
        mDataParser = createListDataParser(getActivity());
        if (mDataParser != null) {
            mDataParser.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(Parser parser) {
                    onListDataParseSuccess(parser);
                }

                @Override
                public void onParseFailed(Parser parser, int errorCode) {
                    // A failed parse empties the list and stops the loading indicator before the
                    // subclass hook runs.
                    setItems(null);
                    onListDataParseFailed(parser, errorCode);
                }

                @Override
                public void onParseCancelled(Parser parser) {
                    onListDataParseCancelled(parser);
                }
            });
        }

        // Manage the list initialisation
        if (mItems.isEmpty()) {
            // With no parser or no URL, refreshListData falls back to setItems(null), which still
            // ends the loading state.
            refreshListData();
        }
        else {
            refreshList();

            // Hide the progress indicator when the list is refreshed from already loaded items
            setListLoading(false);
        }

        // When items are being fetched, mItems is still empty here, so initSelection selects
        // nothing.
        initSelection(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the plain items are saved; the sectioned list is rebuilt from them on restore.
        outState.putParcelableArrayList(ARG_ITEMS, mItems);
        outState.putString(ARG_STR_DATA_URL, mDataUrl);
        outState.putBundle(ARG_SORTBUNDLE, mSortBundle);
    }


    @Override
    public void onDestroyView() {
        // The parser lives with the view, not the fragment.
        if (mDataParser != null) {
            mDataParser.release();
            mDataParser = null;
        }

        mSwipeRefreshLayout = null;
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        mListItemSelectedListener = null;
        super.onDetach();
    }


    // Parser
    public void onListDataParseFailed(Parser parser, int errorCode) {
    }


    public void onListDataParseSuccess(Parser parser) {
    }

    public void onListDataParseCancelled(Parser parser) {
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // The widget is shown when its bundle carries a non-empty item list or a non-empty data
        // URL.
        boolean shouldBeDisplayed = false;

        if (widgetBundle != null) {
            final ArrayList<Bundle> bundleList = widgetBundle.getParcelableArrayList(ARG_ITEMS);
            final String dataUrl = widgetBundle.getString(ARG_STR_DATA_URL);
            if ((bundleList != null && !bundleList.isEmpty()) || (!TextUtils.isEmpty(dataUrl))) {
                shouldBeDisplayed = true;
            }
        }

        return shouldBeDisplayed;
    }


    // ListWidget / ListFragment
    protected abstract BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> bundleList);

    /**
     * position comes from the sectioned list, so the bundle may be a section header.
     */
    @Override
    public void onListItemClick(AbsListView listView, View view, int position, long id) {

        // Retrieve the bundle associated to the view
        final Bundle bundle = mItemsWithSections.get(position);

        // Send the callback
        onListItemClick(listView, view, position, bundle);
    }


    @Override
    public void setListLoading(boolean loading) {
        super.setListLoading(loading);

        // Keeps the pull-to-refresh spinner in step with the base loading indicator.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(loading);
        }
    }


    // Callback
    public interface OnListItemSelectedListener {
        /**
         * itemIdx is a position in the sectioned list, not in getItems().
         */
        public void onListItemSelected(BundleListWidget listWidget, Bundle bundle, int itemIdx);
    }


    // Accessors
    public void setItems(ArrayList<Bundle> bundleList) {
        // mItems is refilled rather than replaced; null simply empties it. Loading always ends
        // here.
        mItems.clear();
        if (bundleList != null) {
            mItems.addAll(bundleList);
        }

        refreshList();
        setListLoading(false);
    }


    /**
     * Appending triggers a full re-sort and re-sectioning, so the new item may not end up last.
     */
    public void addItem(Bundle bundle) {
        if (mItems != null && bundle != null) {
            mItems.add(bundle);
            refreshList();
        }
    }


    public void removeItem(Bundle bundle) {
        if (mItems != null && bundle != null) {
            // The lookup matches by identity first, then by "Id", so an equal-content copy can
            // remove the stored item.
            final int idx = getListItemIdx(bundle);
            if (idx != LIST_INVALID_IDX) {
                // The index points into the list with sections, so remove the matched bundle itself
                mItems.remove(mItemsWithSections.get(idx));
                refreshList();
            }
        }
    }


    /**
     * 0 means no sections; subclasses return a layout id to enable section headers.
     */
    protected int getListSectionLayoutId() {
        return 0;
    }


    public boolean hasSections() {
        return getListSectionLayoutId() != 0;
    }


    public HashSet<String> getOnTopItemIds() {
        return mOnTopItemIds;
    }


    public void setOnTopItemIds(HashSet<String> onTopItemIds) {
        mOnTopItemIds = onTopItemIds;
    }


    public void updateOnTopItemIds() {
        // Derived classes can override this method if they have OnTop Items.
    }


    /**
     * A null label inserts no header and leaves the previous label in force.
     */
    protected String getItemSectionLabel(Bundle item) {
        return null;
    }


    protected TdBundle.Comparator createListComparator() {
        return null;
    }


    protected void initListComparator(TdBundle.Comparator comparator) {
        if (comparator != null) {

            // Sorting Parameter
            comparator.setSortBundle(mSortBundle);

            // On Top Items
            comparator.setOnTopItemIds(getOnTopItemIds());
        }
    }


    /**
     * Rebuilds the displayed list from mItems. Call it after any change to the items, sort bundle
     * or on-top ids.
     */
    public void refreshList() {
        mItemsWithSections.clear();

        // On-top ids are refreshed first so that initListComparator passes current values to the
        // comparator.
        updateOnTopItemIds();

        // Sort the list
        if (mComparator != null && mSortBundle != null) {
            // Sorting needs both a comparator and a sort bundle. Collections.sort is stable, so
            // equal items keep their order.
            initListComparator(mComparator);
            Collections.sort(mItems, mComparator);
        }

        // Insert Section
        if (hasSections()) {
            String prevLabel = null;

            // A header is added only when the label differs from the last one seen. For example,
            // labels A, A, B, null, B give [A-header, 1, 2, B-header, 3, 4, 5], and A, B, A repeat
            // the A header.
            for (Bundle item : mItems) {
                final String label = getItemSectionLabel(item);
                if (label != null && !label.equals(prevLabel)) {
                    final Bundle section = new Bundle();
                    // The header carries its label under "Text1" and is then passed to
                    // ListSectionBundle.normalize.
                    section.putString("Text1", label);
                    ListSectionBundle.normalize(section);
                    mItemsWithSections.add(section);
                    prevLabel = label;
                }
                mItemsWithSections.add(item);
            }
        }
        else {
            mItemsWithSections.addAll(mItems);
        }

        // Refresh the list
        final BundleArrayAdapter adapter = getBundleArrayAdapter();
        if (adapter != null) {
            // The adapter is null until onActivityCreated, for example when setItems is called
            // earlier.
            adapter.notifyDataSetChanged();
        }

        // Update the list choice mode
        updateListChoiceMode();
    }


    public Bundle getSortBundle() {
        return mSortBundle;
    }


    public void sortList(Bundle sortBundle) {
        // The list is re-sorted only when SortBundle.equals reports a different sort.
        if (!SortBundle.equals(mSortBundle, sortBundle)) {
            mSortBundle = sortBundle;
            refreshList();
        }
    }


    public BundleArrayAdapter getBundleArrayAdapter() {
        return (BundleArrayAdapter)getListAdapter();
    }


    public void onListItemShareClick(AbsListView listView, View buttonView, int itemIdx, Bundle listItemBundle) {
    }


    public void onListItemClick(AbsListView listView, View view, int itemIdx, Bundle bundle) {
        if (mListItemSelectedListener != null) {
            // The listener is called only in a choice mode other than NONE; updateListChoiceMode
            // sets SINGLE only when a listener exists.
            if (getListChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
                mListItemSelectedListener.onListItemSelected(this, bundle, itemIdx);
            }
        }
    }


    protected Parser createListDataParser(Context context) {
        return null;
    }


    protected void refreshListData() {
        // The parse runs asynchronously, and results arrive through the listener set in
        // onActivityCreated.
        if (mDataParser != null && !TextUtils.isEmpty(mDataUrl)) {
            mDataParser.setUrl(mDataUrl);
            mDataParser.parseAsync();
        }
        else {
            setItems(null);
        }
    }


    /**
     * Returns the live list, so callers' changes show only after refreshList.
     */
    public ArrayList<Bundle> getItems() {
        return mItems;
    }


    public final void setSelectedItem(Bundle bundle) {
        // The bundle is matched by identity, then by its "Id" string; no match yields
        // LIST_INVALID_IDX.
        final int idx = getListItemIdx(bundle);
        setListSelectedIdx(idx);
    }


    public final void setSelectedItem(String itemId) {
        final int idx = getListItemIdxFromId(itemId);
        setListSelectedIdx(idx);
    }


    private void initSelection(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // Runs only on first creation, when arguments exist and items are already loaded.
        if (!(args == null || savedInstanceState != null || mItems.isEmpty())) {

            // Select using a Bundle
            final Bundle selectedItem = args.getBundle(ARG_BUNDLE_SELECTED_ITEM);
            if (selectedItem != null) {
                setSelectedItem(selectedItem);
            }
            else {
                // Select using an ItemId
                final String selectedItemId = args.getString(ARG_STR_SELECTED_ITEM_ID);
                if (!TextUtils.isEmpty(selectedItemId)) {
                    setSelectedItem(selectedItemId);
                }
                else {
                    // Select using an Index
                    final int selectedItemIdx = args.getInt(ARG_INT_SELECTED_ITEM_IDX, LIST_INVALID_IDX);
                    if (selectedItemIdx != LIST_INVALID_IDX) {
                        setListSelectedIdx(selectedItemIdx);
                    }
                }
            }
        }
    }


    private static Bundle getListItem(View itemView) {
        try {
            if (itemView != null) {
                // A tag that is not a ViewHolder goes to Assert.fail, and the method then returns
                // null.
                final ViewHolder viewHolder = (ViewHolder) itemView.getTag();
                if (viewHolder != null) {
                    return viewHolder.getBundle();
                }
            }
        }
        catch (ClassCastException e) {
            Assert.fail("BundleListWidget", e);
        }

        return null;
    }


    protected void updateListChoiceMode() {
        // Items are selectable only when a listener is attached
        if (mListItemSelectedListener != null) {
            setListChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
    }


    private int getListItemIdx(View view) {
        final Bundle bundle = getListItem(view);
        return getListItemIdx(bundle);
    }


    private int getListItemIdx(Bundle bundle) {

        if (bundle != null) {
            // First loop : fastest method
            final int COUNT = mItemsWithSections.size();
            // Identity comparison first, because the adapter's rows hold the very bundles stored
            // in the list.
            for (int i = 0; i < COUNT; i++) {
                final Bundle curBundle = mItemsWithSections.get(i);
                if (curBundle == bundle) {
                    return i;
                }
            }

            // Second loop : Alternative method when we are unable to find the bundle by its pointer
            final String itemId = bundle.getString("Id");
            return getListItemIdxFromId(itemId);
        }

        return LIST_INVALID_IDX;
    }


    private int getListItemIdxFromId(String itemId) {
        if (itemId == null) {
            return LIST_INVALID_IDX;
        }
        else {
            final int COUNT = mItemsWithSections.size();
            // The first matching "Id" wins, so duplicate ids always resolve to the earliest row.
            for (int i = 0; i < COUNT; i++) {
                final Bundle curBundle = mItemsWithSections.get(i);
                if (curBundle != null) {
                    final String curItemId = curBundle.getString("Id");
                    if (itemId.equals(curItemId)) {
                        return i;
                    }
                }
            }

            return LIST_INVALID_IDX;
        }
    }


    /**
     * Climbs parents until reaching the direct child of an AbsListView, which is the row root;
     * null input or a null parent yields null.
     */
    private static View getListItemRoot(View itemChildView) {
        View rootView = null;

        if (itemChildView != null) {
            final ViewParent parent = itemChildView.getParent();
            if (parent instanceof AbsListView) {
                rootView = itemChildView;
            }
            else {
                rootView = getListItemRoot((View) parent);
            }
        }

        return rootView;
    }
}
