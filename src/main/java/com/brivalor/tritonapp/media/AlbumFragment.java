/*
 * Base fragment that shows one album bundle and hosts a child track-list widget built from the
 * album's tracks. On first creation it instantiates the widget class named by the subclass and
 * adds it under a tag taken from the widget's "Id" argument. It saves that tag so the widget can
 * be found again after recreation. It registers as listener of its NPE-enabled AlbumViewHolder and
 * pushes the album's current tracks to the widget whenever enhancement succeeds or fails.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class AlbumFragment extends BundleFragment implements ViewHolder.EnhancerListener {
    public static final String ARG_ALBUM = "Bundle";
    private static final String SAVE_STR_TRACKLISTWIDGET_TAG = "TrackListWidgetTag";
    private String mTrackListWidgetId;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The widget is built only on first creation. After recreation the child fragment manager
        // restores it, so adding it again would create a duplicate, and only the tag has to be
        // recovered.
        if (savedInstanceState == null) {
            // Create the track list widget
            TrackListWidget trackListWidget = createTrackListWidget();
            if (trackListWidget != null) {
                // The widget's "Id" argument doubles as its fragment tag, which getTrackListWidget
                // uses for lookup.
                mTrackListWidgetId = trackListWidget.getArguments().getString("Id");
                Assert.assertNotNull(mTrackListWidgetId);

                FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
                ft.add(R.id.tritonApp_album_viewGroup_trackList, trackListWidget, mTrackListWidgetId);
                ft.commit();
            }
        } else {
            mTrackListWidgetId = savedInstanceState.getString(SAVE_STR_TRACKLISTWIDGET_TAG);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register itself as the enhancer listener
        AlbumViewHolder albumViewHolder = getAlbumViewHolder();
        if (albumViewHolder != null) {
            // This registration routes the enhancer callbacks below to this fragment.
            albumViewHolder.setEnhancerListener(this);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STR_TRACKLISTWIDGET_TAG, mTrackListWidgetId);
    }


    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new AlbumViewHolder(rootView, true);
    }


    @Override
    public void onEnhancerSuccess(ViewHolder viewHolder) {
        // The new enhanced tracks must be sent to the track list widget.
        updateTrackListWidget();
    }

    /**
     * On failure the tracks already in the album bundle are still pushed, so the widget shows
     * whatever the bundle holds; cancellation, below, leaves the widget untouched.
     */
    @Override
    public void onEnhancerFailed(ViewHolder viewHolder, int statusCode) {
        // The existing tracks must be sent to the track list widget.
        updateTrackListWidget();
    }

    @Override
    public void onEnhancerCancelled(ViewHolder viewHolder) {
    }


    // Overrideable methods
    // ---------------------------------------------------------------------------------------------
    protected abstract Class<? extends TrackListWidget> getTrackListWidgetClass();

    // ---------------------------------------------------------------------------------------------


    public Bundle getAlbumBundle() {
        return getBundle();
    }


    public AlbumViewHolder getAlbumViewHolder() {
        // The cast holds because createViewHolder returns an AlbumViewHolder; a subclass returning
        // another holder type would make this throw ClassCastException.
        return (AlbumViewHolder) getViewHolder();
    }


    private ArrayList<Bundle> getTracks() {
        Bundle albumBundle = getAlbumBundle();
        // Returns null when there is no album bundle or when it has no "Tracks" list.
        return (albumBundle == null) ? null : albumBundle.getParcelableArrayList(AlbumBundle.ARRAYLIST_MEDIABUNDLE);
    }


    public TrackListWidget getTrackListWidget() {
        return (TrackListWidget) this.getChildFragmentManager().findFragmentByTag(mTrackListWidgetId);
    }


    private void updateTrackListWidget() {
        TrackListWidget trackListWidget = getTrackListWidget();
        // No widget is found when the subclass supplied no widget class, and then the update is
        // skipped.
        if (trackListWidget != null) {
            trackListWidget.setItems(getTracks());
        }
    }


    private TrackListWidget createTrackListWidget() {
        Class<? extends TrackListWidget> trackListFragClass = getTrackListWidgetClass();

        TrackListWidget trackListWidget;

        // A null class from the subclass means no track list is shown, and the caller then adds
        // nothing.
        if (trackListFragClass == null) {
            trackListWidget = null;
        } else {
            // Prepare the arguments of the TrackListWidget.
            Bundle trackListWidgetInfo = new Bundle();
            trackListWidgetInfo.putString("Class", trackListFragClass.getName());
            trackListWidgetInfo.putParcelableArrayList("Bundles", getTracks());
            trackListWidgetInfo.putInt("Label", R.string.tritonApp_trackList_label);

            FragmentUtil.normalize(getActivity(), trackListWidgetInfo);

            // Instantiate the track list widget.
            trackListWidget = (TrackListWidget) FragmentUtil.instantiateFromBundle(getActivity(), trackListWidgetInfo);
        }

        return trackListWidget;
    }
}
