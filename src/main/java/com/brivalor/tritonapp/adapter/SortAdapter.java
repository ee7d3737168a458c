/*
 * List adapter whose item rows use a SortViewHolder; section rows, view recycling and ids come
 * from BundleArrayAdapter, and the NPE flag always reads false, whatever setNpeEnabled was given.
 */
package com.brivalor.tritonapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.SortViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public class SortAdapter extends BundleArrayAdapter {

    public SortAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        super(context, resource, bundleList);
    }

    @Override
    protected ViewHolder createItemViewHolder(View convertedView) {
        return new SortViewHolder(convertedView);
    }

    @Override
    public boolean isNpeEnabled() {
        return false;
    }
}
