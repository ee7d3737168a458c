package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.tritonapp.app.FragmentUtil;

/**
 * Favorite media list page of the FavoritesWidget.
 */
public class FavoriteMediaListWidget extends com.brivalor.tritonapp.media.FavoriteMediaListWidget
{

    @Override
    public int getLayout() {
        return R.layout.stdapp_refreshlist_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_medialist_item;
    }

    @Override
    public int getDialogDefaultLayoutId() {
        // Dialog layout shown for removing a favorite from the list.
        return R.layout.stdapp_dialog_remove;
    }

    /**
     * Always shown: the items come from the favorite database, not from the page bundle.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return true;
    }

    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle bundle) {
        // A favorite is shared with the same bundle shape as a played song.
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createSharePlayedSongBundle(bundle));
    }
}
