/*
 * Recycler adapter whose holders each show one image, found by a fixed view id; the NPE flag is
 * read as each holder is created, so changing it affects only holders made afterwards.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;

import java.util.ArrayList;

/**
 * Image Recycler Adapter
 */
public class ImageAdapter extends RecyclerAdapter<ImageViewHolder> {

    private boolean mNpeEnabled;

    public ImageAdapter(int layout, ArrayList<Bundle> values) {
        super(layout, values);
    }

    @Override
    public ImageViewHolder createViewHolder(View itemView) {
        return new ImageViewHolder(itemView, R.id.tritonApp_imageViewHolder_imageView, mNpeEnabled);
    }

    public void setNpeEnabled(boolean enabled) {
        mNpeEnabled = enabled;
    }
}
