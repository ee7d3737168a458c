/*
 * Shows a list of image bundles and, on a tap, opens ImageViewerWidget in a dialog at the tapped
 * image. createAdapter feeds the layout and items from the base class into an ImageAdapter.
 * onItemClick passes the tapped position to showImageViewerDialog, which hands the whole item list
 * to the viewer.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.adapter.ImageAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class ImageRecyclerFragment extends RecyclerFragment {
    public static final String ARG_IMAGEBUNDLES = "items";

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        ImageAdapter adapter = new ImageAdapter(getItemLayout(), getItems());
        adapter.setNpeEnabled(true);

        return adapter;
    }


    @Override
    public void onItemClick(ViewHolder holder) {
        // The viewer indexes into the list from getItems(), so this position names the same image
        // only while the adapter shows that list in the same order.
        int selectedIdx = holder.getPosition();
        showImageViewerDialog(selectedIdx);
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        boolean shouldBeDisplayed = false;

        if (widgetBundle != null) {
            ArrayList<Bundle> list = widgetBundle.getParcelableArrayList(ARG_IMAGEBUNDLES);
            String dataUrl = widgetBundle.getString("data_url");

            // Shown when at least one image is supplied inline, or when a "data_url" is set for
            // loading them.
            shouldBeDisplayed = (list != null && !list.isEmpty()) || !TextUtils.isEmpty(dataUrl);
        }

        return shouldBeDisplayed;
    }


    protected void showImageViewerDialog(int initSelectedIdx) {
        // Setup the dialog's arguments
        Bundle dialogArgs = new Bundle();
        // ImageViewerWidget reads the index and list keys in onCreate and opens on the page at
        // that index.
        dialogArgs.putString("Class", ImageViewerWidget.class.getName());
        dialogArgs.putInt(ImageViewerWidget.ARG_INT_SELECTED_IDX, initSelectedIdx);
        dialogArgs.putParcelableArrayList(ImageViewerWidget.ARG_ARRAYLIST_IMAGEBUNDLE, getItems());

        FragmentUtil.showWidgetInDialog(this, dialogArgs);
    }
}
