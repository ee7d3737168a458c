package com.brivalor.tritonapp.feed;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Fragment showing a single FeedItem.
 * @hide
 */
public abstract class FeedItemFragment extends BundleFragment {
    public static final String ARG_FEED_ITEM = "Bundle";

    private LocalBroadcastManager mLocalBroadcastManager;

    private ImageView mPlaybackButton;
    private PlayerService mPlayerService;
    private boolean mPlayerServiceBound;

    /**
     * This is an instance field, and actions are added on each onViewCreated, so a recreated view
     * adds the same actions again.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    /**
     * True means a click starts playback; false means a click pauses.
     */
    private boolean mActionPlay = true;

    // Receive the player service state change events and update the playback button
    private final BroadcastReceiver PLAYER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlaybackButton();
        }
    };

    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) service;
            mPlayerService = localBinder.getService();
            mPlayerServiceBound = true;
            updatePlaybackButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mPlayerServiceBound = false;
            mPlayerService = null;
            updatePlaybackButton();
        }
    };

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These actions must match what PlayerService broadcasts, or the button never refreshes on
        // state changes.
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_PLAYER_STATE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_SOURCE_CHANGED);

        mPlaybackButton = (ImageView) view.findViewById(R.id.tritonApp_feedItem_button_playback);
        if (mPlaybackButton != null) {
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionPlay) {
                        startPlayback();
                    } else {
                        pausePlayback();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // This must run before onStart, which registers the receiver through this manager.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to PlayerService
        bindPlayerService();
        mLocalBroadcastManager.registerReceiver(PLAYER_RECEIVER, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onStop() {
        // Unregistering mirrors the registration in onStart, so a stopped fragment receives no
        // state broadcasts.
        mLocalBroadcastManager.unregisterReceiver(PLAYER_RECEIVER);
        // unbindService is called whenever bindService succeeded, connected yet or not.
        unbindPlayerService();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dropping the view reference makes updatePlaybackButton a no-op until a new view exists.
        mPlaybackButton = null;
        super.onDestroyView();

    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        updatePlaybackButton();
    }

    private void updatePlaybackButton() {
        if (mPlaybackButton != null) {
            String podcastUrl = null;
            Bundle feedItem = getFeedItem();

            if (feedItem != null) {
                podcastUrl = feedItem.getString(FeedItemBundle.STR_MEDIA_URL);
            }

            // Items without a media URL hide the button but keep its layout space.
            int visibility = TextUtils.isEmpty(podcastUrl) ? View.INVISIBLE : View.VISIBLE;
            mPlaybackButton.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                mActionPlay = true;

                if (mPlayerService == null) {
                    // Wait for the service to be bound
                    mPlaybackButton.setEnabled(false);

                } else {
                    mPlaybackButton.setEnabled(true);

                    // Offer "pause" only if the service is playing the current podcast
                    Bundle servicePodcast = mPlayerService.getPodcast();
                    // The podcast is matched by Id only, through TdBundle.equals.
                    if (FeedItemBundle.equals(servicePodcast, feedItem)) {
                        int playerState = mPlayerService.getPlayerState();

                        // Player states 201 and 203 switch the button to pause; every other state
                        // offers play.
                        mActionPlay = !(playerState == 201 || playerState == 203);
                    }
                }

                // Update icon
                mPlaybackButton.setImageResource(mActionPlay ? R.drawable.tritonapp_ic_media_play : R.drawable.tritonapp_ic_media_pause);
            }
        }
    }

    private void startPlayback() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, PlayerService.class);
            intent.setAction(PlayerService.ACTION_SET_SOURCE);
            // Sending auto-play with the source makes one click load and start the item.
            intent.putExtra(PlayerService.EXTRA_AUTO_PLAY, true);
            intent.putExtra(PlayerService.EXTRA_PODCAST, getFeedItem());
            activity.startService(intent);
        }
    }

    private void pausePlayback() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, PlayerService.class);
            intent.setAction(PlayerService.ACTION_PAUSE);
            activity.startService(intent);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new FeedItemViewHolder(view);
    }

    // Convenience accessor returning the bundle as a feed item
    public Bundle getFeedItem() {
        return getBundle();
    }

    public void setFeedItem(Bundle feedItem) {
        setBundle(feedItem);
    }

    private void bindPlayerService() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            mPlayerServiceBound = context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindPlayerService() {
        if (mPlayerServiceBound) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unbindService(mPlayerConnection);
            }
        }
    }
}
