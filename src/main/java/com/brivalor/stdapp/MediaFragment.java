/*
 * Extends the base media fragment with this app's layout, a favorite button and a share action
 * that opens a dialog and reports the click through MainActivity. The button reference exists only
 * between onViewCreated and onDestroyView, so setBundle only toggles it while a view exists.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.FragmentUtil;

public class MediaFragment extends com.brivalor.tritonapp.media.MediaFragment {
    private View mFavoriteButton;

    public MediaFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_media, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFavoriteButton = view.findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that a later setBundle call skips the button of a destroyed
        // view.
        mFavoriteButton = null;
        super.onDestroyView();
    }

    @Override
    protected void onShareClick() {
        Bundle shareFragmentBundle = ShareFragment.createSharePlayedSongBundle(getBundle());
        FragmentUtil.showWidgetInDialog(MediaFragment.this, shareFragmentBundle);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Now Playing", "Share");
        }
    }

    @Override
    public void setBundle(Bundle media) {
        super.setBundle(media);

        if (mFavoriteButton != null) {
            // For example, media on a talk station gives GONE, media on any other station gives
            // VISIBLE, and null media gives GONE.
            mFavoriteButton.setVisibility(media != null && !isTalkStation() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isTalkStation() {
        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle station = mainActivity == null ? null : mainActivity.getStation();
        // False when the fragment is detached or no station is set, so in those cases the button
        // follows the media alone.
        return station != null && station.getBoolean("IsTalkRadio");
    }
}
