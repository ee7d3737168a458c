/*
 * Recycler adapter that binds each Bundle to a ResolveInfoViewHolder; inflation, stable ids and
 * optional single selection come from RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.ResolveInfoViewHolder;

import java.util.ArrayList;

public class ResolveInfoAdapter extends RecyclerAdapter<ResolveInfoViewHolder> {

    public ResolveInfoAdapter(int layout, ArrayList<Bundle> values) {
        super(layout, values);
    }

    @Override
    public ResolveInfoViewHolder createViewHolder(View itemView) {
        return new ResolveInfoViewHolder(itemView);
    }
}
