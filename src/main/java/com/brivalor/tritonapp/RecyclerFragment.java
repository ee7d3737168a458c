/*
 * Shows a list of Bundle items in a RecyclerView, switching between a loading view, an empty view
 * and the list, and passes item clicks on to a listener. onCreate fills mItems and the data URL
 * from saved state or arguments, onCreateView finds the optional views, and onActivityCreated
 * builds the subclass adapter and parser, then either starts a fetch or shows the restored items.
 * A fetch runs through the Parser, whose callbacks call the subclass hooks before
 * setLoading(false) picks the empty view or the list from mItems. Subclasses supply the layouts,
 * the adapter and, optionally, the parser.
 */
package com.brivalor.tritonapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class RecyclerFragment extends Fragment implements Widget, RecyclerAdapter.OnItemClickListener {
    /**
     * The same three keys are read from the fragment arguments and from saved state, and
     * onSaveInstanceState writes them back.
     */
    public static final String ARG_DATA_URL = "data_url";
    public static final String ARG_ITEMS = "items";
    public static final String ARG_SELECTED_ITEM = "selected_item";

    private RecyclerAdapter<?> mAdapter;
    private String mDataUrl;
    private View mEmptyView;
    private Animation mHideAnimation;
    /**
     * Selection restored from arguments or saved state; it is applied only when items were already
     * present at onActivityCreated.
     */
    private Bundle mInitialSelectedItem;
    /**
     * Shared with subclasses; it is filled in place and never replaced, so other code that holds
     * this list sees every update.
     */
    protected ArrayList<Bundle> mItems;
    private boolean mLoading;
    private View mLoadingView;
    private OnItemClickListener mOnItemClickListener;
    private Parser mParser;
    private RecyclerView mRecyclerView;
    private Animation mShowAnimation;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Gets the fragment as well as the holder, so one listener, such as a parent fragment, can
     * serve several lists.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerFragment recyclerWidget, ViewHolder viewHolder);
    }

    protected abstract int getLayout();

    protected abstract int getItemLayout();

    /**
     * Called once per onActivityCreated; it must not return null, because the result is used right
     * away.
     */
    protected abstract RecyclerAdapter<?> createAdapter();

    /**
     * Empty hooks that the parser callbacks call before leaving the loading state, so a subclass
     * can update mItems here and the right view is shown.
     */
    public void onDataParseCancelled(Parser parser) {
    }

    public void onDataParseSuccess(Parser parser) {
    }

    public void onDataParseFailed(Parser parser, int httpCode) {
    }

    /**
     * Returning null, the default, means requestItemsUpdate only shows the loading view, and the
     * fragment stays loading until setItems is called.
     */
    protected Parser createParser(Context context) {
        return null;
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle initBundle;

        super.onCreate(savedInstanceState);

        mItems = new ArrayList<Bundle>();

        // Saved state wins over the arguments, so items and URL survive recreation without a new
        // fetch.
        if (savedInstanceState == null) {
            initBundle = getArguments();
        } else {
            initBundle = savedInstanceState;
        }

        if (initBundle != null) {
            mDataUrl = initBundle.getString(ARG_DATA_URL);
            mInitialSelectedItem = initBundle.getBundle(ARG_SELECTED_ITEM);

            // If initBundle contains a list of items, insert them into mItems
            ArrayList<Bundle> initItems = initBundle.getParcelableArrayList(ARG_ITEMS);
            if (initItems != null && !initItems.isEmpty()) {
                // Items are copied into the fragment's own list, so a later clear() leaves the
                // argument list untouched.
                for (Bundle item : initItems) {
                    mItems.add(item);
                }
            }
        }
    }

    /**
     * The Activity overload is deprecated but still called; a parent fragment that implements the
     * listener gets clicks without explicit wiring.
     */
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check if the parent fragment is an OnItemClickListener
        Fragment parentWidget = getParentFragment();
        if (parentWidget instanceof OnItemClickListener) {
            setOnItemClickListener((OnItemClickListener) parentWidget);
        }
    }

    public void onDetach() {
        // Clears the listener only when it is the parent, so a listener set from elsewhere through
        // setOnItemClickListener is kept.
        if (mOnItemClickListener == getParentFragment()) {
            mOnItemClickListener = null;
        }
        super.onDetach();
    }

    /**
     * Each found view may be null, and the show and hide helpers skip null views. The initial
     * setLoading(true) runs before the animations are loaded, so this first state change has no
     * fade.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(getLayout(), container, false);

        // Views with id displayed when the view loading state change
        mEmptyView = rootView.findViewById(R.id.tritonApp_recyclerFragment_view_empty);
        mLoadingView = rootView.findViewById(R.id.tritonApp_recyclerFragment_view_loading);

        // Recycler view
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.tritonApp_recyclerFragment_recyclerView);

        // Swipe layout
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.tritonApp_listWidget_swipeRefreshLayout);
        // Pull-to-refresh runs the same fetch as a URL change.
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestItemsUpdate();
                }
            });
        }

        // Set isLoading to true, set by default
        setLoading(true);

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = createAdapter();
        // Assumes the host activity is MainActivity; any other activity fails this cast.
        mAdapter.setBitmapCache(((MainActivity)getActivity()).getBitmapCache());
        mAdapter.setOnItemClickListener(this);

        // Preload animations
        mShowAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mHideAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        // The adapter is attached only when the layout has the RecyclerView, but it is created
        // either way so that setItems and the parser callbacks can use it.
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = createLayoutManager();
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Initialize the parser
        mParser = createParser(getActivity());

        if (mParser != null) {
            mParser.setParserListener(new Parser.ParserListener() {
                // Runs the subclass hook first, so items it adds are in mItems when
                // setLoading(false) chooses between the list and the empty view.
                public void onParseSuccess(Parser parser) {
                    onDataParseSuccess(parser);
                    setLoading(false);
                }

                public void onParseFailed(Parser parser, int errorCode) {
                    onDataParseFailed(parser, errorCode);
                    // On failure, the list is emptied and the adapter notified, so the empty view
                    // replaces any stale rows.
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                    setLoading(false);
                }

                public void onParseCancelled(Parser parser) {
                    onDataParseCancelled(parser);
                    setLoading(false);
                }
            });
        }

        // A new fragment with no items fetches. Restored or given items are shown at once with
        // their saved selection, with no fetch.
        if (mItems.isEmpty()) {
            requestItemsUpdate();
        } else {
            mAdapter.selectItem(mInitialSelectedItem);
            setLoading(false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(ARG_ITEMS, mItems);
        outState.putString(ARG_DATA_URL, mDataUrl);

        // The adapter is null if state is saved before onActivityCreated, and then no selection is
        // stored.
        if (mAdapter != null) {
            outState.putBundle(ARG_SELECTED_ITEM, mAdapter.getSelectedItem());
        }
    }

    public void onDestroyView() {
        if (mParser != null) {
            mParser.release();
            mParser = null;
        }

        // Dropping the views lets them be collected while the fragment lives on; the helpers
        // ignore the nulls until onCreateView finds new ones. The parser is released here and made
        // again in the next onActivityCreated.
        mEmptyView = null;
        mLoadingView = null;
        mSwipeRefreshLayout = null;
        mRecyclerView = null;

        super.onDestroyView();
    }

    /**
     * Depends only on the arguments. For example, items=[] with data_url="" gives false, and a
     * single item or any non-empty URL gives true.
     */
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle fragmentArgs) {
        boolean shouldBeDisplayed;
        if (fragmentArgs != null) {
            ArrayList<Bundle> items = fragmentArgs.getParcelableArrayList(ARG_ITEMS);
            String dataUrl = fragmentArgs.getString(ARG_DATA_URL);
            shouldBeDisplayed = (items != null && !items.isEmpty()) || !TextUtils.isEmpty(dataUrl);
        } else {
            shouldBeDisplayed = false;
        }
        return shouldBeDisplayed;
    }

    /**
     * Called when an item from the adapter is clicked.
     */
    public void onItemClick(ViewHolder viewHolder) {
        // With no listener set, clicks are dropped.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, viewHolder);
        }
    }

    /**
     * Subclasses can override this for a grid or another layout manager; it is called once per
     * onActivityCreated.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting the same URL again, null included,
     * does not start a fetch.
     */
    public void setDataUrl(String dataUrl) {
        if (!TextUtils.equals(mDataUrl, dataUrl)) {
            mDataUrl = dataUrl;
            requestItemsUpdate();
        }
    }

    public void requestItemsUpdate() {
        setLoading(true);

        // The URL is given to the parser on every request, so a changed mDataUrl takes effect on
        // the next fetch.
        if (mParser != null) {
            mParser.setUrl(mDataUrl);
            mParser.parseAsync();
        }
    }

    /**
     * Loading hides the list and the empty view behind the loading view. When not loading, an
     * empty mItems shows the empty view and a non-empty one shows the list.
     */
    public void setLoading(boolean isLoading) {
        mLoading = isLoading;

        if (isLoading) {
            hideView(mRecyclerView);
            hideView(mEmptyView);
            showView(mLoadingView);
        } else {
            hideView(mLoadingView);

            if (mItems.isEmpty()) {
                hideView(mRecyclerView);
                showView(mEmptyView);
            } else {
                hideView(mEmptyView);
                showView(mRecyclerView);
            }
        }

        // The swipe spinner is only stopped, never started here, since the swipe gesture itself
        // shows it.
        if (mSwipeRefreshLayout != null && !isLoading){
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    public RecyclerAdapter<?> getAdapter() {
        return mAdapter;
    }

    public ArrayList<Bundle> getItems() {
        return mItems;
    }

    /**
     * Does nothing before onActivityCreated creates the adapter. The selection is cleared first
     * because it may refer to an item that is being removed.
     */
    public void setItems(ArrayList<Bundle> items) {
        if (mAdapter != null) {
            mAdapter.clearSelection();
            mItems.clear();

            // A null list is treated as an empty one, so the empty view is shown.
            if (items != null) {
                for (Bundle item : items) {
                    mItems.add(item);
                }
            }

            mAdapter.notifyDataSetChanged();
            setLoading(false);
        }
    }

    /**
     * The visibility check keeps the fade from replaying on a view that is already visible.
     */
    private void showView(View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            if (mShowAnimation != null) {
                view.startAnimation(mShowAnimation);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view) {
        // INVISIBLE, not GONE, keeps the view's space in the layout, so the screen does not reflow
        // when views switch.
        if (view != null && view.getVisibility() != View.INVISIBLE) {
            if (mHideAnimation != null) {
                view.startAnimation(mHideAnimation);
            }
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
