/*
 * Extends the library's player controls with its own layout, an overlay button that jumps to the
 * now playing page, and station playback started through MainActivity. The overlay button is
 * enabled only while the current station has a non-empty Mount, checked once at activity creation
 * and again on each station-changed broadcast. The receiver registered in onActivityCreated is
 * unregistered in onDestroyView.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.Widget;

public class PlayerControlsFragment extends com.brivalor.tritonapp.player.PlayerControlsFragment
{
    private View mOverlayButton;


    /**
     * Receives the new station from MainActivity's station-changed broadcast and updates the
     * overlay button.
     */
    private final BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle station = intent.getBundleExtra(MainActivity.EXTRA_STATION);
            updateOverlayButtonState(station);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the container adds the returned view itself.
        return inflater.inflate(R.layout.stdapp_playercontrols, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mOverlayButton = view.findViewById(R.id.stdApp_playerControls_button_dataOverlay);
        if (mOverlayButton != null)
        {
            mOverlayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    // Select the first nested widget (NowPlayingMediaFragment)
                    mainActivity.getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
                    Widget mainWidget = mainActivity.getMainWidget();
                    if (mainWidget instanceof NowPlayingWidget)
                    {
                        ((NowPlayingWidget) mainWidget).getNestedWidgetManager().selectWidgetByIdx(0);
                    }
                }
            });
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Register a broadcast receiver to detect the station change from MainActivity
        IntentFilter intentFilter = new IntentFilter(MainActivity.ACTION_STATION_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, intentFilter);
        // Sets the starting state, since the receiver only reacts to later station changes.
        updateOverlayButtonState(((MainActivity) getActivity()).getStation());
    }


    @Override
    public void onDestroyView()
    {
        // Undoes the registration from onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        mOverlayButton = null;
        super.onDestroyView();
    }


    @Override
    protected void startStationPlayback()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        // A detached fragment has no activity, so playback is skipped.
        if (mainActivity != null)
        {
            mainActivity.playStationFromUi();
        }
    }


    private void updateOverlayButtonState(Bundle station)
    {
        if (mOverlayButton != null)
        {
            // The Mount check is the same one NowPlayingWidget.shouldBeDisplayed uses, so the
            // button is enabled only for stations where that widget can show.
            mOverlayButton.setEnabled(station != null && !TextUtils.isEmpty(station.getString("Mount")));
        }
    }
}
