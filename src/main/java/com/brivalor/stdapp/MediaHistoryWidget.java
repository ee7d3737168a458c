/*
 * Media pager whose first page is the song-history list. It is shown only when the station has
 * "HasSongHistory" set and is not talk radio, and a null station hides it.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;

public class MediaHistoryWidget extends MediaInfoPagerWidget {

    @Override
    public int getLayout() {
        return R.layout.stdapp_mediahistory_pager;
    }



    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // The song history is not displayed for talk stations
        return station != null && station.getBoolean("HasSongHistory") && !station.getBoolean("IsTalkRadio");
    }


    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return MediaHistoryListWidget.class;
    }
}
