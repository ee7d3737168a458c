/*
 * Backs a ListView with a list of Bundles and shows two kinds of row: ordinary items, whose holder
 * comes from the subclass, and section headers, recognised by a BundleType equal to
 * ListSectionBundle.TAG. getView inflates a row only when it gets no recycled view, keeps the
 * row's holder in the view tag, and then refreshes that holder from the row's Bundle. The bitmap
 * cache and click listeners are handed to item holders only when the holders are created, so
 * setting them later does not reach rows that already exist.
 */
package com.brivalor.tritonapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.viewholder.ListSectionViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

public abstract class BundleArrayAdapter extends ArrayAdapter<Bundle> {

    public static final int ROW_TYPE_ITEM = 0;
    public static final int ROW_TYPE_SECTION = 1;

    protected static final String TAG = Log.makeTag("BundleArrayAdapter");

    private BitmapCache mBitmapCache;
    private View.OnClickListener mOnItemClickListener;
    private View.OnClickListener mOnItemShareClickListener;
    private boolean mNpeEnabled;
    /**
     * Layout for section rows; 0 means none has been set, which getViewTypeCount reports as a
     * single view type.
     */
    private int mSectionResource;
    private final LayoutInflater mInflater;
    private final int mResource;


    /**
     * Hook run once for each newly inflated item row, after the cache and listeners are attached;
     * section rows never reach it.
     */
    protected void onItemCreated(ViewHolder holder) {
    }


    public BundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        super(context, resource, 0, bundleList);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    protected abstract ViewHolder createItemViewHolder(View convertedView);


    @Override
    public int getItemViewType(int position) {

        int type = ROW_TYPE_ITEM;

        // Get the row data
        String bundleType = getItem(position).getString("BundleType");
        // A missing BundleType counts as an ordinary item.
        if (bundleType != null && bundleType.equals(ListSectionBundle.TAG)) {
            type = ROW_TYPE_SECTION;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return mSectionResource == 0 ? 1 : 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers are not selectable, so only item rows are enabled.
        return getItemViewType(position) == ROW_TYPE_ITEM;
    }


    @Override
    public View getView(int position, View convertedView, ViewGroup parent) {

        // Get the row data
        Bundle itemBundle = getItem(position);
        ViewHolder holder;

        // A recycled view already holds a holder of the matching type in its tag, because the list
        // reuses views per getItemViewType, so only new views need inflating.
        if (convertedView == null) {

            // Get the view type to use
            int rowViewType = getItemViewType(position);
            switch (rowViewType) {

                // Item
                case ROW_TYPE_ITEM:
                    convertedView = mInflater.inflate(mResource, parent, false);
                    holder = createItemViewHolder(convertedView);
                    holder.setBitmapCache(mBitmapCache);
                    holder.setOnSelectClickListener(mOnItemClickListener);
                    holder.setOnShareClickListener(mOnItemShareClickListener);
                    onItemCreated(holder);
                    break;

                // List Section
                case ROW_TYPE_SECTION:
                    convertedView = mInflater.inflate(mSectionResource, parent, false);
                    holder = new ListSectionViewHolder(convertedView);
                    break;

                default:
                    holder = null;
                    Assert.failUnhandledValue(TAG, rowViewType);
                    break;
            }

            convertedView.setTag(holder);

        } else {
            holder = (ViewHolder) convertedView.getTag();
        }

        // New and recycled rows alike are refreshed here from the Bundle at this position.
        holder.update(itemBundle);
        return convertedView;
    }

    @Override
    public long getItemId(int position) {
        long itemId;
        // hasStableIds always returns true, so the position fallback in the else branch applies
        // only when position is past the end of the list. A Bundle whose IdHash is missing or 0
        // also gets its position: row 3 without a hash gets id 3.
        if (hasStableIds() && position < getCount()) {
            itemId = getItem(position).getLong("IdHash", 0);
            if (itemId == 0) {
                itemId = position; // Use position as ID when no hash
            }
        } else {
            itemId = position; // Use position as ID otherwise
        }
        return itemId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }

    public boolean isNpeEnabled() {
        return mNpeEnabled;
    }

    public void setNpeEnabled(boolean enabled){
        mNpeEnabled = enabled;
    }

    public void setSectionResource(int res) {
        mSectionResource = res;
    }

    public View.OnClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemShareClickListener(View.OnClickListener listener) {
        mOnItemShareClickListener = listener;
    }
}
