/*
 * Base fragment for list screens that switches between a loading panel and a list panel and passes
 * item clicks to an overridable hook. onCreateView inflates the subclass layout, finds the
 * optional list, empty view and containers by fixed IDs, and starts in the loading state.
 * setListLoading later fades between the two containers. The adapter outlives the views:
 * setListAdapter stores it and attaches it when a ListView exists, and onCreateView reattaches it
 * after the view is recreated.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivalor.tritonapp.R;

public abstract class ListWidget extends Fragment implements Widget {

    public static final int LIST_INVALID_IDX = -1;

    private boolean mLoading;
    private ListView mListView;
    private ListAdapter mListAdapter;
    private View mListContainer;
    private View mLoadingContainer;
    /**
     * Kept as a field so the same listener is set in onCreateView and cleared in onDestroyView.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because this listener is only set on the ListView.
            ListWidget.this.onListItemClick((AbsListView) parent, view, position, id);
        }
    };

    protected abstract int getItemLayout();

    /**
     * The layout may contain the list, empty view, list container and loading container IDs looked
     * up in onCreateView; each one is optional.
     */
    protected abstract int getLayout();

    /**
     * Does nothing by default; subclasses override it to react to taps.
     */
    public void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(getLayout(), container, false);

        // Initialize the ListView
        mListView = (ListView) result.findViewById(R.id.tritonApp_listWidget_listView);
        if (mListView != null) {
            // Set the item click events listener
            mListView.setOnItemClickListener(mOnItemClickListener);
            // Lets focusable widgets inside rows take focus.
            mListView.setItemsCanFocus(true);
            // An adapter kept from an earlier view is attached to the new list.
            if (mListAdapter != null)
                mListView.setAdapter(mListAdapter);

            // Set the empty view if present
            View emptyView = result.findViewById(R.id.tritonApp_listWidget_view_empty);
            if (emptyView != null)
                mListView.setEmptyView(emptyView);
        }

        // Get the list container
        mListContainer = result.findViewById(R.id.tritonApp_listWidget_view_listContainer);
        if (mListContainer != null)
            mListContainer.setVisibility(View.GONE);

        // Get the loading container
        mLoadingContainer = result.findViewById(R.id.tritonApp_listWidget_view_loading);
        if (mLoadingContainer != null)
            mLoadingContainer.setVisibility(View.VISIBLE);
        // Each new view starts in the loading state with the list hidden, and mLoading is reset to
        // match. A caller must call setListLoading(false) again to show the list, even if the data
        // loaded before the view was recreated.
        mLoading = true;

        return result;
    }

    @Override
    public void onDestroyView() {
        // Clean the ListView
        if (mListView != null) {
            mListView.setOnItemClickListener(null);
            // Views are dropped here while the adapter is kept; the next onCreateView attaches it to
            // the new ListView.
            mListView = null;
        }

        // Clean the containers
        mListContainer = null;
        mLoadingContainer = null;

        super.onDestroyView();
    }

    public AbsListView getAbsListView() {
        return mListView;
    }

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        // Compares by identity, so passing the same adapter again does not reset the ListView.
        if (mListAdapter != listAdapter) {
            mListAdapter = listAdapter;

            if (mListView != null)
                mListView.setAdapter(listAdapter);
        }
    }

    public void setListLoading(boolean loading) {
        // If the loading state has changed
        if (mLoading != loading) {
            mLoading = loading;

            // Show the loading container
            if (mLoading) {
                hideContainer(mListContainer);
                showContainer(mLoadingContainer);
            }
            // Show the list container
            else {
                hideContainer(mLoadingContainer);
                showContainer(mListContainer);
            }
        }
    }

    public int getListChoiceMode() {
        // With no view, this reports CHOICE_MODE_SINGLE rather than the list's real mode.
        return (mListView != null) ? mListView.getChoiceMode() : AbsListView.CHOICE_MODE_SINGLE;
    }

    public void setListChoiceMode(int choiceMode) {
        if (mListView != null)
            mListView.setChoiceMode(choiceMode);
    }

    public final void clearListSelection() {
        if (mListView != null)
            mListView.clearChoices();
    }

    public final void setListSelectedIdx(int position) {
        if (mListView != null) {
            // A negative position, such as LIST_INVALID_IDX, clears all checked items instead of
            // checking one.
            if (position < 0)
                clearListSelection();
            else
                mListView.setItemChecked(position, true);
        }
    }

    private void showContainer(View view) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideContainer(View view) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }
}
