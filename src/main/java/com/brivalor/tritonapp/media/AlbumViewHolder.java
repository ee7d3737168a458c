/*
 * View holder that binds an album bundle to its layout: duration, release year, genres and title
 * go to text views, and a nested ImageViewHolder shows the "Image" sub-bundle. It supplies
 * AlbumEnhancer as the NPE parser. Whether enhancement runs is set by the constructor flag, which
 * AlbumFragment passes as true directly and AlbumRecyclerFragment through its adapter.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.AlbumEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

public class AlbumViewHolder extends ViewHolder {

    public AlbumViewHolder(View rootView, boolean npeEnabled) {
        super(rootView, npeEnabled);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("AlbumViewHolder");
    }

    @Override
    protected void addNestedWidgets(View rootView) {
        // Image
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_albumViewHolder_imageView, isEnhancerEnabled());
        imageViewHolder.setSelectButtonId(R.id.tritonApp_albumViewHolder_button_imageOverlay);
        // The holder is bound to the "Image" key, which AlbumBundle.normalize fills from the
        // artist's main image when the album has none.
        addNestedViewHolder(imageViewHolder, AlbumBundle.IMAGEBUNDLE);
    }

    @Override
    protected void addViewUpdaters() {
        // Duration
        addDurationTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_duration, AlbumBundle.INT_DURATION);

        // Year
        addIntegerTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_releaseYear, AlbumBundle.INT_YEAR);

        // Scroll view
        addScrollViewUpdater(R.id.tritonApp_albumViewHolder_scrollView);

        // Genres
        addStringArrayTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_genres, AlbumBundle.ARRAYLIST_STR_GENRE);

        // Title
        addTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_title, AlbumBundle.STR_TITLE);

        // Share button
        addShareButtonViewUpdater(R.id.tritonApp_albumViewHolder_button_share);

        // Select button
        setSelectButtonId(R.id.tritonApp_albumViewHolder_compoundButton_select);
    }

    @Override
    protected NpeParser createEnhancer(Context applicationContext) {
        return new AlbumEnhancer(applicationContext);
    }
}
