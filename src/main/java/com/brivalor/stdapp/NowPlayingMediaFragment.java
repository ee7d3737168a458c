/*
 * Now-playing media page with a synced banner that follows the player's cue points. On resume it
 * binds to the player service to read the current cue point and unbinds right away. It also
 * listens for local cue-point broadcasts until pause. Each cue point goes to the banner, which is
 * visible only while a banner is loaded, and all of this is skipped when the layout has no banner
 * view.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brivalor.ads.BannerView;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;

public class NowPlayingMediaFragment extends MediaFragment {

    /**
     * Matches only the cue-point action, so every broadcast reaching mPlayerReceiver carries that
     * action, as onReceive asserts.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter(PlayerService.ACTION_CUE_POINT_RECEIVED);
    private SyncBannerView mSyncBannerView;
    /**
     * Set in onActivityCreated, which runs before onResume and onPause use it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSyncBannerView = (SyncBannerView) view.findViewById(R.id.stdApp_nowPlaying_syncBannerView);

        if (mSyncBannerView != null) {
            // Hidden until the listener reports a loaded banner; a cleared or failed banner hides
            // it again.
            mSyncBannerView.setVisibility(View.GONE);
            mSyncBannerView.setBannerSize(320, 250, 300, 250);
            mSyncBannerView.setListener(new BannerView.BannerListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    mSyncBannerView.setVisibility(View.VISIBLE);
                }


                @Override
                public void onBannerCleared(BannerView bannerView) {
                    mSyncBannerView.setVisibility(View.GONE);
                }


                @Override
                public void onBannerError(BannerView bannerView, int errorCode) {
                    mSyncBannerView.setVisibility(View.GONE);
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mSyncBannerView != null) {
            mSyncBannerView.onResume();

            // Receives new cue point from the player service; bound through the application, so the
            // unbind does not need the activity, which may be gone by then.
            Activity activity = getActivity();
            Intent intent = new Intent(activity, PlayerService.class);
            activity.getApplicationContext().bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // Registered only when a banner exists, and onPause unregisters under the same
            // condition, so the two calls stay paired.
            mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onPause() {
        if (mSyncBannerView != null) {
            // Unregistered before the banner is paused so that no broadcast cue point reaches a
            // paused banner.
            mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
            mSyncBannerView.onPause();
        }
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        if (mSyncBannerView != null) {
            mSyncBannerView.release();
            // Once cleared, late cue points from the receiver or the service callback are dropped
            // by onCuePointReceived.
            mSyncBannerView = null;
        }
        super.onDestroyView();
    }



    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Assert.assertEquals(PlayerService.ACTION_CUE_POINT_RECEIVED, intent.getAction());
            // When the extra is absent, getBundleExtra returns null and that null is passed on to
            // the banner.
            Bundle cuePoint = intent.getBundleExtra(PlayerService.EXTRA_CUE_POINT);
            onCuePointReceived(cuePoint);
        }
    };


    private final ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the service returns its LocalBinder, which requires the
            // service to run in this process.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            PlayerService tritonPlayerService = binder.getService();

            // Load the current cue point, if any.
            onCuePointReceived(tritonPlayerService.getCuePoint());

            // Unbinds right after reading the cue point, through the application it was bound with;
            // errors from unbinding are ignored.
            try {
                tritonPlayerService.getApplicationContext().unbindService(this);
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


    private void onCuePointReceived(Bundle cuePoint) {
        // Both the service's current cue point and broadcast cue points reach the banner through
        // this single path.
        if (mSyncBannerView != null) {
            mSyncBannerView.loadCuePoint(cuePoint);
        }
    }
}
