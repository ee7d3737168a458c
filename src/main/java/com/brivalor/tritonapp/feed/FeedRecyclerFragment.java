/*
 * Keeps feed titles across view recreation by caching in SharedPreferences the titles that
 * enhancers load. onEnhancerSuccess records each loaded title in mTitleCache, keyed by the item's
 * "Id". onDestroyView writes that map to preferences, and onActivityCreated copies the stored
 * titles back into the item bundles.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base fragment for a list of feeds. The titles loaded by the enhancers are cached in the
 * shared preferences and restored when the view is created again.
 */
public abstract class FeedRecyclerFragment extends RecyclerFragment implements ViewHolder.EnhancerListener {

    /**
     * Maps a feed's "Id" to its most recent enhancer-loaded title. It is never cleared, so each
     * save rewrites every title seen so far.
     */
    private final HashMap<String, String> mTitleCache = new HashMap<>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so that mItems is in the state super leaves it, then overwrites the
        // titles with cached ones.
        restoreCacheTitles();
    }


    @Override
    public void onDestroyView() {
        // Saves before super.onDestroyView() while getActivity() still returns the host, which the
        // preferences lookup needs.
        saveCacheTitles();
        super.onDestroyView();
    }


    private void restoreCacheTitles() {

        // If there are no items yet, nothing is restored. Items with no cached entry keep their
        // current "Title".
        if (mItems != null) {
            SharedPreferences prefs = getSharedPreferences(getActivity());

            for (Bundle feed : mItems) {
                String id = feed.getString("Id");
                String cachedTitle = prefs.getString(id, null);

                if (cachedTitle != null) {
                    feed.putString("Title", cachedTitle);
                }
            }
        }
    }


    private void saveCacheTitles() {

        SharedPreferences.Editor prefEditor = getSharedPreferences(getActivity()).edit();

        for (Map.Entry<String, String> entry : mTitleCache.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            prefEditor.putString(key, value);
        }

        prefEditor.apply();
    }


    private SharedPreferences getSharedPreferences(Context context) {
        // The preferences file is named after the fragment's tag, so fragments with different tags
        // keep separate title caches.
        return context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }


    @Override
    protected RecyclerAdapter<?> createAdapter() {

        // Feed adapter
        FeedAdapter adapter = new FeedAdapter(getItemLayout(), getItems());
        // Registers this fragment so that enhancer success reaches onEnhancerSuccess and fills the
        // title cache.
        adapter.setEnhancerListener(this);
        adapter.setSelectionMode(RecyclerAdapter.SELECTION_MODE_SINGLE);
        return adapter;
    }


    /**
     * Remember the loaded title of the feed so it can be restored later.
     */
    @Override
    public void onEnhancerSuccess(ViewHolder viewHolder) {
        Bundle item = viewHolder.getBundle();
        if (item != null && mTitleCache != null) {
            String id = item.getString("Id");
            String title = item.getString("Title");
            mTitleCache.put(id, title);
        }
    }


    /**
     * A failed or cancelled enhancer caches nothing, so the item keeps whatever title it already
     * had.
     */
    @Override
    public void onEnhancerFailed(ViewHolder viewHolder, int errorCode) {

    }


    @Override
    public void onEnhancerCancelled(ViewHolder viewHolder) {

    }
}
