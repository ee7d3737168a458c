/*
 * Recycler adapter that binds each Bundle to a LicenseViewHolder; inflation, stable ids and
 * selection come from RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.about.LicenseViewHolder;

import java.util.ArrayList;

public class LicenseAdapter extends RecyclerAdapter<LicenseViewHolder> {

    public LicenseAdapter(int layout, ArrayList<Bundle> values) {
        super(layout, values);
    }

    @Override
    public LicenseViewHolder createViewHolder(View itemView) {
        return new LicenseViewHolder(itemView);
    }
}
