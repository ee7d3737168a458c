/*
 * Recycler adapter that binds each Bundle to a LinkViewHolder; inflation, stable ids and selection
 * come from RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.LinkViewHolder;

import java.util.ArrayList;

public class LinkAdapter extends RecyclerAdapter<LinkViewHolder> {

    public LinkAdapter(int layout, ArrayList<Bundle> values) {
        super(layout, values);
    }

    @Override
    public LinkViewHolder createViewHolder(View itemView) {
        return new LinkViewHolder(itemView);
    }
}
