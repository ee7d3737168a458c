/*
 * Supplies a WeatherViewHolder for each item view; the layout resource id and the bundle list go
 * straight to the base adapter.
 */
package com.brivalor.tritonapp.weather;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

public class WeatherAdapter extends RecyclerAdapter<WeatherViewHolder> {
    public WeatherAdapter(final int resItemId, final ArrayList<Bundle> items) {
        super(resItemId, items);
    }

    @Override
    public WeatherViewHolder createViewHolder(final View itemView) {
        return new WeatherViewHolder(itemView);
    }
}
