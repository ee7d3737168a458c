/*
 * Binds a media bundle to a view. The album, artist and image sub-bundles go to nested holders
 * under their MediaBundle keys, and top-level fields fill their views through updaters: title,
 * duration, start and end time, disc and track index. The enhancer flag given to the constructor
 * is passed to every nested holder, and createEnhancer supplies the MediaEnhancer used when the
 * flag is on. The favorite button is backed by a FavoriteMediaDatabase, the store whose broadcasts
 * FavoriteMediaListWidget follows.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

public class MediaViewHolder extends ViewHolder {

    public MediaViewHolder(View rootView, boolean enhancerEnabled) {
        super(rootView, enhancerEnabled);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("MediaViewHolder");
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        boolean npeEnabled = this.isEnhancerEnabled();

        // Album
        AlbumViewHolder albumViewHolder = new AlbumViewHolder(rootView, npeEnabled);
        addNestedViewHolder(albumViewHolder, MediaBundle.ALBUMBUNDLE);

        // Artist
        ArtistViewHolder artistViewHolder = new ArtistViewHolder(rootView, npeEnabled);
        addNestedViewHolder(artistViewHolder, MediaBundle.ARTISTBUNDLE);

        // Image
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_mediaViewHolder_imageView, npeEnabled);
        // The overlay button on top of the image serves as the image's select button.
        imageViewHolder.setSelectButtonId(R.id.tritonApp_mediaViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, MediaBundle.IMAGEBUNDLE);
    }


    @Override
    protected void addViewUpdaters() {
        addDurationTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_duration, MediaBundle.INT_DURATION);
        addHourOfDayMinutesTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_endTime, MediaBundle.LONG_TIMESTAMP_END);
        addHourOfDayMinutesTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_startTime, MediaBundle.LONG_TIMESTAMP_START);
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_disc, MediaBundle.INT_DISC_IDX);
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_track_idx, MediaBundle.INT_TRACK_IDX);
        addScrollViewUpdater(R.id.tritonApp_mediaViewHolder_scrollView);
        addTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_title, MediaBundle.STR_TITLE);
        addShareButtonViewUpdater(R.id.tritonApp_mediaViewHolder_button_share);
        addFavoriteMediaButtonViewUpdater(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        setSelectButtonId(R.id.tritonApp_mediaViewHolder_compoundButton_select);
    }


    @Override
    protected NpeParser createEnhancer(Context context) {
        return new MediaEnhancer(context);
    }


    public void setDefaultCoverArt(Bundle defaultCoverArtBundle) {
        // The given bundle becomes the fallback image for the IMAGEBUNDLE key; MediaFragment
        // passes the station's default cover art, or null when there is no station.
        setDefaultImage(MediaBundle.IMAGEBUNDLE, defaultCoverArtBundle);
    }


    /**
     * Favorite button updater.
     *
     * @param compoundButtonId Id of the TdCompoundImageButton view to update.
     * @return The compound button or null (if the button wasn't found).
     */
    public TdCompoundImageButton addFavoriteMediaButtonViewUpdater(int compoundButtonId) {
        TdCompoundImageButton compoundButton = null;

        // An id of 0 means there is no button; null is returned and no updater is added.
        if (compoundButtonId != 0) {
            compoundButton = (TdCompoundImageButton) mRootView.findViewById(compoundButtonId);
            if (compoundButton != null) {
                // The button's tag points back to this holder.
                compoundButton.setTag(this);
                ViewUpdater<?> viewUpdater = new FavoriteMediaButtonViewUpdater(compoundButton);
                addViewUpdater(viewUpdater);
            }
        }
        return compoundButton;
    }


    protected static class FavoriteMediaButtonViewUpdater extends FavoriteButtonViewUpdater {

        FavoriteMediaButtonViewUpdater(TdCompoundImageButton button) {
            super(button);
        }


        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            // Each updater builds its database from its button's own context.
            return new FavoriteMediaDatabase(mView.getContext());
        }
    }
}
