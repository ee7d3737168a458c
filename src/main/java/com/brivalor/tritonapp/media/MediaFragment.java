package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Abstract fragment that displays the content of a Media bundle.
 */
public abstract class MediaFragment extends BundleFragment {
    /**
     * Argument key for the media bundle.
     */
    public static final String ARG_MEDIA = "Bundle";


    @Override
    protected ViewHolder createViewHolder(View rootView) {
        // The detail view always enables enhancement, unlike TrackViewHolder.
        return new MediaViewHolder(rootView, true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after the activity exists, because the default image comes from the activity's
        // current station.
        initDefaultCoverArt();
    }


    public void setMediaBundle(Bundle mediaBundle) {
        setBundle(mediaBundle);
    }


    public MediaViewHolder getMediaViewHolder() {
        return (MediaViewHolder) getViewHolder();
    }


    /**
     * Init the default cover art system
     */
    private void initDefaultCoverArt() {
        MediaViewHolder mediaHolder = getMediaViewHolder();
        if (mediaHolder != null) {
            MainActivity activity = (MainActivity) getActivity();
            // Assumes the host is a MainActivity; with no current station there is no default
            // cover art.
            Bundle station = activity.getStation();
            Bundle defaultCoverArtBundle = (station == null) ? null : station.getBundle("DefaultCoverArt");
            mediaHolder.setDefaultCoverArt(defaultCoverArtBundle);
        }
    }
}
