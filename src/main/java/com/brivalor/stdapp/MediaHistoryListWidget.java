/*
 * Song-history list for this app. It supplies its own list and item layouts, and it opens a share
 * dialog for a tapped item and logs that click. Item selection is allowed only when the current
 * station's bundle has "HasNpe" set.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.tritonapp.app.FragmentUtil;

public class MediaHistoryListWidget extends com.brivalor.tritonapp.media.MediaHistoryListWidget {

    @Override
    public int getLayout() {
        return R.layout.stdapp_refreshlist_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_medialist_item;
    }



    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle bundle) {
        // Shares the tapped row's own bundle, not the media that is currently playing.
        Bundle shareFragmentBundle = ShareFragment.createSharePlayedSongBundle(bundle);
        FragmentUtil.showWidgetInDialog(MediaHistoryListWidget.this, shareFragmentBundle);

        com.brivalor.tritonapp.app.MainActivity mainActivity = (com.brivalor.tritonapp.app.MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Song History", "Share");
        }
    }



    @Override
    protected void updateListChoiceMode() {
        com.brivalor.tritonapp.app.MainActivity mainActivity = (com.brivalor.tritonapp.app.MainActivity) getActivity();
        // With no activity attached, the list's choice mode is left as it was.
        if (mainActivity != null) {
            Bundle station = mainActivity.getStation();
            // A missing station counts the same as a false flag, so the list falls back to no
            // selection.
            if (station != null && station.getBoolean("HasNpe")) {
                super.updateListChoiceMode();
            }
            else {
                // No selection
                setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        }
    }

}
