package com.brivalor.stdapp;

/**
 * Artist image page of the media pagers.
 */
public class ImageRecyclerFragment extends com.brivalor.tritonapp.ImageRecyclerFragment
{

    @Override
    protected int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        // Each artist image is shown with this item layout.
        return R.layout.stdapp_image_item;
    }
}
