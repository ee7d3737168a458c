/*
 * Feeds a RecyclerView from a list of Bundles, one row per Bundle, with the holder type supplied
 * by each subclass through createViewHolder. Row ids are stable: each comes from the Bundle's
 * IdHash or, failing that, from a hash of its Id string, which is then written back into the
 * Bundle. An optional single-selection mode tracks one selected Bundle, and a row click first
 * selects its Bundle and then calls the item click listener. The cache and listeners are copied
 * into a holder only when it is created.
 */
package com.brivalor.tritonapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public abstract class RecyclerAdapter<T extends ViewHolder> extends RecyclerView.Adapter<T> {

    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;

    private BitmapCache mBitmapCache;
    private OnItemClickListener mOnItemClickListener;
    private Bundle mSelectedItem;
    private ViewHolder.EnhancerListener mViewHolderEnhancedListener;
    private int mSelectionMode = SELECTION_MODE_NONE;
    protected final String TAG = Log.makeTag(getClass().getSimpleName());
    private final int mItemLayout;
    private final ArrayList<Bundle> mItems;

    @SuppressWarnings("UnusedDeclaration")
    public RecyclerAdapter(int itemLayout, ArrayList<Bundle> items) {
        mItemLayout = itemLayout;
        // The given list is used directly, so the caller and the adapter share it; null becomes an
        // empty list.
        mItems = items != null ? items : new ArrayList<Bundle>();
        setHasStableIds(true);
    }

    @SuppressWarnings("UnusedDeclaration")
    public RecyclerAdapter(int itemLayout, Bundle[] items) {
        mItemLayout = itemLayout;
        mItems = new ArrayList<>();
        setHasStableIds(true);
        if (items != null && items.length > 0) {
            Collections.addAll(mItems, items);
        }
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View itemView = layoutInflater.inflate(mItemLayout, parent, false);
        final T viewHolder = createViewHolder(itemView);
        viewHolder.setBitmapCache(mBitmapCache);
        viewHolder.setEnhancerListener(mViewHolderEnhancedListener);
        // The handler reads the holder's Bundle at click time, so it still acts on the right item
        // after the holder is rebound to another row.
        viewHolder.setOnSelectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle item = viewHolder.getBundle();
                selectItem(item);

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(viewHolder);
                }
            }
        });
        return viewHolder;
    }

    public abstract T createViewHolder(View itemView);

    @Override
    public void onBindViewHolder(T viewHolder, int position) {
        Bundle item = mItems.get(position);

        if (mSelectionMode == SELECTION_MODE_NONE) {
            viewHolder.setSelected(false);
        } else {
            viewHolder.setSelected(isSelected(item));
        }

        viewHolder.update(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        long itemId;

        Bundle item = mItems.get(position);

        // -1 marks a missing hash. The computed id is stored under IdHash, so later calls for the
        // same Bundle return it without hashing again.
        itemId = item.getLong("IdHash", -1);
        if (itemId == -1) {

            String itemStrId = item.getString("Id");
            if (TextUtils.isEmpty(itemStrId)) {
                Assert.fail(TAG, "RecyclerAdapter supports only items containing an ID.");
                Random random = new Random();
                itemId = random.nextLong();
            } else {
                itemId = StringUtil.hash(itemStrId);
            }

            item.putLong("IdHash", itemId);
        }

        return itemId;
    }

    // Listeners
    // -----------------------------------------------------------------------------------------------------------------

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setEnhancerListener(ViewHolder.EnhancerListener listener) {
        mViewHolderEnhancedListener = listener;
    }

    // Item selection
    // -----------------------------------------------------------------------------------------------------------------

    public boolean isSelected(Bundle item) {
        return TdBundle.equals(getSelectedItem(), item);
    }

    public Bundle getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectionMode(int selectionMode) {
        if (mSelectionMode != selectionMode) {

            mSelectionMode = selectionMode;
            // Turning selection off drops the selected Bundle and redraws every row; turning it on
            // needs no redraw, because nothing can be selected while the mode is none.
            if (mSelectionMode == SELECTION_MODE_NONE) {
                mSelectedItem = null;
                notifyDataSetChanged();
            }
        }
    }

    public void clearSelection() {
        selectItem(null);
    }

    public void selectItem(Bundle item) {

        // Does nothing unless single selection is on, so clearSelection has no effect in the other
        // mode.
        if (mSelectionMode == SELECTION_MODE_SINGLE) {

            // Refresh the UI if the selected item has changed
            if (!TdBundle.equals(mSelectedItem, item)) {
                // Any change redraws the whole list, so that the old and new selected rows are
                // both rebound.
                mSelectedItem = item;
                notifyDataSetChanged();
            }
        }
    }

    // OnItemClickListener interface
    // -----------------------------------------------------------------------------------------------------------------

    public interface OnItemClickListener {
        /**
         * Receives the clicked holder after its Bundle has already been passed to selectItem.
         */
        void onItemClick(ViewHolder viewHolder);
    }
}
