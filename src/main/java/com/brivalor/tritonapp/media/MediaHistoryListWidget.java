/*
 * Lists the recent tracks played on the current station's mount. They are fetched through
 * CuePointHistory, filtered to track cue points and capped at a maximum item count, which defaults
 * to 25, can be overridden by argument and is kept across recreation. While the widget is resumed,
 * a local broadcast of a new track cue point from the player service triggers a fresh request, and
 * onPause cancels any pending request and stops listening. Results arrive asynchronously through
 * the listener callbacks and are turned into media bundles that replace the list; a failed
 * request, or no station, clears it.
 */
package com.brivalor.tritonapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaHistoryListWidget extends MediaListWidget implements CuePointHistory.CuePointHistoryListener {
    public static final String ARG_INT_MAX_ITEM_COUNT = "MaxItemCount";

    private static final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter(PlayerService.ACTION_CUE_POINT_RECEIVED);

    private LocalBroadcastManager mLocalBroadcastManager;
    private int mMaxItemCount = 25;
    private final CuePointHistory mCuePointHistory = new CuePointHistory();


    // Triggers the list update every time a "track" cue point is received
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMediaCuePointReceived(intent);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCuePointHistory.setListener(this);
        mCuePointHistory.setCueTypeFilter("track");

        // Saved state takes priority over the fragment arguments; both use the same key, which
        // onSaveInstanceState writes.
        Bundle args = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        if (args != null) {
            mMaxItemCount = args.getInt(ARG_INT_MAX_ITEM_COUNT, mMaxItemCount);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }


    @Override
    public void onResume() {
        super.onResume();

        // The broadcast manager is set in onActivityCreated, which the fragment lifecycle runs
        // before onResume.
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        // Refreshing on every resume picks up tracks played while the widget was paused.
        refreshListData();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_INT_MAX_ITEM_COUNT, mMaxItemCount);
    }


    @Override
    public void onPause() {
        mCuePointHistory.cancelRequest();
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        super.onPause();
    }


    @Override
    protected void refreshListData() {
        MainActivity activity = (MainActivity) getActivity();
        Bundle station = (activity == null) ? null : activity.getStation();

        if (station == null) {
            // Also covers a detached fragment, where getActivity returns null.
            setItems(null);
        } else {
            String mount = station.getString("Mount");
            mCuePointHistory.setMount(mount);
            mCuePointHistory.setMaxItems(mMaxItemCount);
            // Asynchronous; the outcome arrives in onCuePointHistoryReceived or
            // onCuePointHistoryFailed.
            mCuePointHistory.request();
        }
    }


    @Override
    public void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePointList) {
        // A new list goes through setItems, which carries over the enhancement data of the songs
        // already listed.
        ArrayList<Bundle> itemList = new ArrayList<Bundle>();

        if (cuePointList != null && !cuePointList.isEmpty()) {
            for (Bundle cuePoint : cuePointList) {
                Bundle mediaItem = PlayerService.createMedia(cuePoint);
                itemList.add(mediaItem);
            }
        }

        // A null or empty history gives an empty list here, unlike the null passed on failure.
        setItems(itemList);
    }


    @Override
    public void onCuePointHistoryFailed(CuePointHistory src, int errorCode) {
        setItems(null);
    }


    @Override
    public boolean shouldBeDisplayed(Bundle config, Bundle station, Bundle screen) {
        return station != null && station.getBoolean("HasSongHistory");
    }


    private void onMediaCuePointReceived(final Intent intent) {
        if (intent != null) {
            String cuePointType = intent.getStringExtra(PlayerService.EXTRA_CUE_POINT_TYPE);

            if ("track".equals(cuePointType)) {
                refreshListData();
            }
        }
    }
}
