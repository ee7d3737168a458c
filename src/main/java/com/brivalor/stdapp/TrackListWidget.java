package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.tritonapp.app.FragmentUtil;

/**
 * Track list of an album, shown in the AlbumFragment dialog.
 */
public class TrackListWidget extends com.brivalor.tritonapp.media.TrackListWidget
{
    /**
     * Returns the layout of the widget.
     */
    @Override
    public int getLayout()
    {
        return R.layout.stdapp_tracklist;
    }

    /**
     * Provides the layout used by an item of the list.
     */
    @Override
    protected int getItemLayout()
    {
        return R.layout.stdapp_tracklist_item;
    }

    /**
     * Receive the "Share" button click event.
     */
    @Override
    public void onListItemShareClick(AbsListView listView, View view, int position, Bundle trackItem)
    {
        // Show the "Share" widget
        Bundle shareFragmentBundle = ShareFragment.createSharePlayedSongBundle(trackItem);
        // Sharing opens in a dialog, not as a widget in the main screen.
        FragmentUtil.showWidgetInDialog(this, shareFragmentBundle);

        // Analytics
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.sendOnButtonClicked("Button Clicked", "Track", "Share");
    }
}
