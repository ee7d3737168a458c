package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;

/**
 * Pager of the favorite media list followed by the media detail pages.
 */
public class FavoritesWidget extends MediaInfoPagerWidget
{

    @Override
    public int getLayout() {
        return R.layout.stdapp_mediahistory_pager;
    }

    /**
     * Always shown: it is an app menu entry, whatever the station.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return true;
    }

    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        // First page of the pager; the media detail pages follow it.
        return FavoriteMediaListWidget.class;
    }
}
