package com.brivalor.tritonapp.graphics;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.media.npe.ImageEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.view.TdImageView;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Use this class to manage the content of a screen whose only element is a ImageView.
 */
public class ImageViewHolder extends ViewHolder {
    /**
     * Null when no TdImageView with the given id exists in the layout; every use checks for that.
     */
    private TdImageViewUpdater mImageViewUpdater;


    /**
     * Constructor
     * @param root               Root of the View tree
     * @param useNpe             If requested, Npe customization is used
     * @param imageViewId        Id of the ImageView
     */
    public ImageViewHolder(final View root, final int imageViewId, final boolean useNpe) {
        // The updater is added after the base constructor, so it picks up whatever cache
        // getBitmapCache returns at that point.
        super(root, useNpe);
        addTdImageViewUpdater(imageViewId);
    }




    /**
     * Notifies the object about removal from the view tree (when morphing or closing)
     */
    @Override
    public void release() {
        // Releases the image updater before the base class and clears the reference so later calls
        // skip it.
        if (mImageViewUpdater != null) {
            mImageViewUpdater.release();
            mImageViewUpdater = null;
        }

        super.release();
    }




    @Override
    protected String makeTag() {
        return ImageViewHolder.class.getSimpleName();
    }




    /**
     * Add widget referenced by other widget objects.
     */
    @Override
    protected void addNestedWidgets(View root) {
        // Nothing to do
    }




    /**
     * Widget objects are declared here.
     */
    @Override
    protected void addViewUpdaters() {
        // ScrollView
        //
        // May contain the imageView
        addScrollViewUpdater(R.id.tritonApp_imageViewHolder_scrollView);

        // Select button
        setSelectButtonId(R.id.tritonApp_imageViewHolder_button_select);
    }




    @Override
    protected NpeParser createEnhancer(final Context context) {
        return new ImageEnhancer(context);
    }




    /**
     * Assigns the memory cache to the ImageView
     */
    @Override
    public void setBitmapCache(final BitmapCache bitmapCache) {
        // Passes the cache down to the image view as well, since it was given the earlier cache
        // when built.
        super.setBitmapCache(bitmapCache);

        if (mImageViewUpdater != null)
            mImageViewUpdater.setBitmapCache(bitmapCache);
    }




    /**
     * Assigns the default image presented by the view holder.
     * @param defaultImageBundle Default image bundle
     */
    public void setDefaultImageBundle(Bundle defaultImageBundle) {
        if (mImageViewUpdater != null)
            mImageViewUpdater.setDefaultImageBundle(defaultImageBundle);
    }




    /**
     * Add a TdImageView widget.
     */
    private TdImageView addTdImageViewUpdater(final int imageViewId) {
        // The cast assumes the id refers to a TdImageView; another view type with that id throws
        // ClassCastException.
        TdImageView imageView = (TdImageView) mRootView.findViewById(imageViewId);

        if (imageView != null) {
            mImageViewUpdater = new TdImageViewUpdater(imageView, getBitmapCache());
            addViewUpdater(mImageViewUpdater);
        }

        return imageView;
    }


    /****************************** ImageViewUpdater *****************************/

    protected static class TdImageViewUpdater extends ViewUpdater<TdImageView> {
        TdImageViewUpdater(final TdImageView imageView, final BitmapCache bitmapCache) {
            super(imageView);
            setBitmapCache(bitmapCache);
        }


        @Override
        public void update(Bundle data) {
            // The whole data bundle is passed as the main image bundle.
            mView.setMainImageBundle(data);
        }


        public void setBitmapCache(BitmapCache memCache) {
            mView.setBitmapCache(memCache);
        }


        public void setDefaultImageBundle(Bundle defaultImageBundle) {
            mView.setDefaultImageBundle(defaultImageBundle);
        }
    }
}
