/*
 * Drives a MediaPlayer from test buttons for an abstract fragment; subclasses supply the player
 * and its settings Bundle. startPlayer() reuses the current player when its settings match and
 * otherwise builds a new one with this fragment as listener. State, cue point and info callbacks
 * are applied only if they come from the current player. They update the status text, a sorted
 * key/value list of the latest cue point, and a set of sync banners. Info code 273 decides whether
 * the seek views show and whether an 800 ms position poll runs. Audio focus is requested on play
 * and abandoned on pause, stop and release.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivalor.ads.SyncBannerView;
import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.BundleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment with test of MediaPlayer API.
 */
public abstract class PlayerTestFragment<P extends MediaPlayer>
        extends ListFragment
        implements MediaPlayer.OnCuePointReceivedListener,
        MediaPlayer.OnStateChangedListener,
        MediaPlayer.OnInfoListener,
        AudioManager.OnAudioFocusChangeListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    private TextView mPlayerStateView;
    private View mSeekContainer;
    private TextView mDurationTextView;
    private TextView mPositionTextView;
    private SeekBar mPositionSeekBar;
    private Context mLocalThemeContext;
    private P mPlayer;
    /**
     * Holds only the latest cue point as {key, value} rows. The list is cleared on every cue
     * point.
     */
    private final List<String[]> mListItems = new ArrayList<>();
    /**
     * A scratch buffer that DateUtils.formatElapsedTime() reuses on each position update.
     */
    private final StringBuilder mDateFormatBuffer = new StringBuilder();
    private final Handler mHandler = new Handler();
    /**
     * Reposts itself every 800 ms. Only removeCallbacks() in startPositionPolling() or
     * stopPositionPolling() ends the chain.
     */
    private final Runnable mPositionPollingRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            mHandler.postDelayed(this, 800);
        }
    };
    private final ArrayList<SyncBannerView> mSyncBannerViews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a layout inflater with theme support
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        final LayoutInflater localInflater = inflater.cloneInContext(mLocalThemeContext);

        // inflate the layout using the cloned inflater, not default inflater
        View view = localInflater.inflate(R.layout.tritonapp_playertest, container, false);

        // Connect players buttons
        mPlayerStateView = (TextView) view.findViewById(R.id.tritonApp_test_textView_status);

        final View pauseBtn = view.findViewById(R.id.tritonApp_test_button_pause);
        pauseBtn.setOnClickListener(this);

        final View playBtn = view.findViewById(R.id.tritonApp_test_button_play);
        playBtn.setOnClickListener(this);

        final View stopBtn = view.findViewById(R.id.tritonApp_test_button_stop);
        stopBtn.setOnClickListener(this);

        final View resetBtn = view.findViewById(R.id.tritonApp_test_button_reset);
        resetBtn.setOnClickListener(this);

        // Both helpers keep references to views of this layout. They are dropped again in
        // onDestroyView().
        initSeekViews(view);
        initBanners(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Connect the player console list view
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));

        // On a fresh start, releases any player and clears the status text. The status view exists
        // by now from onCreateView().
        if (savedInstanceState == null) {
            reset();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        resumeBanners();
    }

    @Override
    public void onPause() {
        // Banners are paused before the fragment pauses and resumed after it resumes, following
        // the host lifecycle.
        pauseBanners();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The order matters. Polling stops first, and releasePlayer() then calls updateSeekable(),
        // which uses mSeekContainer, so the seek views are released last.
        stopPositionPolling();
        releasePlayer();
        releaseBanners();
        releaseSeekViews();

        mPlayerStateView = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tritonApp_test_button_play) {
            startPlayer();
        } else if (viewId == R.id.tritonApp_test_button_stop) {
            stopPlayer();
        } else if (viewId == R.id.tritonApp_test_button_reset) {
            reset();
        } else if (viewId == R.id.tritonApp_test_button_pause) {
            pausePlayer();
        }
    }

    /**
     * Subclasses may extend this. It needs mPlayerStateView, so it may run only while the view
     * exists.
     */
    protected void reset() {
        releasePlayer();
        mPlayerStateView.setText(null);
    }

    // <editor-fold desc="==== OnCuePointReceivedListener ====">
    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle cuePoint) {
        // An identity check drops callbacks from a player that has been released or replaced.
        if (mPlayer == player) {
            // Update cue point views
            refreshBanners(cuePoint);

            // Update cue point console
            mListItems.clear();

            // A null cue point leaves the list empty, though the banners still receive the null.
            // Keys are sorted, and null values or values whose text is empty are skipped. For
            // example, {title:"A", artist:"", len:null} yields one row: title, A.
            if (cuePoint != null) {
                List<String> keys = new ArrayList<String>(cuePoint.keySet());
                Collections.sort(keys);

                for (String key : keys) {
                    Object value = cuePoint.get(key);

                    if (value != null) {
                        String valueStr = value.toString();

                        if (!TextUtils.isEmpty(valueStr)) {
                            mListItems.add(new String[]{key, value.toString()});
                        }
                    }
                }
            }

            ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }
    // </editor-fold>

    // <editor-fold desc="==== OnInfoListener ====">
    @Override
    public void onInfo(MediaPlayer player, int info, int extra) {
        // 273: the player's seekable info code
        if (mPlayer == player && info == 273) {
            // Shows or hides the seek views and starts or stops polling to match.
            updateSeekable();
        }
    }
    // </editor-fold>

    // <editor-fold desc="==== PlayerService ====">
    protected P getPlayer() {
        return mPlayer;
    }

    /**
     * A new player is built only when the subclass's settings differ from those of the current
     * player. Otherwise the existing one plays again.
     */
    protected void startPlayer() {
        final Bundle inputSettings = createSettings();
        final Bundle playerSettings = mPlayer == null ? null : mPlayer.getSettings();

        // If the settings differ, the old player is released first, so at most one player exists
        // at a time.
        if (!BundleUtil.bundleEquals(inputSettings, playerSettings)) {
            releasePlayer();

            // Create player and connect listeners
            mPlayer = createPlayer(getActivity(), inputSettings);
            mPlayer.setOnCuePointReceivedListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnStateChangedListener(this);
        }

        // Focus is requested before play(). The result of the request is not checked.
        requestAudioFocus();
        mPlayer.play();
    }

    protected abstract P createPlayer(Context context, Bundle settings);
    protected abstract Bundle createSettings();

    /**
     * Focus is given up before pausing, and pausing is skipped when there is no player.
     */
    private void pausePlayer() {
        abandonAudioFocus();

        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    private void stopPlayer() {
        abandonAudioFocus();

        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Nulling mPlayer makes later callbacks from the old player fail the identity checks.
     * updateSeekable() then hides the seek views and stops polling.
     */
    protected void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        abandonAudioFocus();
        updateSeekable();
    }

    @Override
    public void onStateChanged(MediaPlayer player, int state) {
        if (mPlayer == player) {
            // Update the player state view
            String stateStr = MediaPlayer.debugStateToStr(state);
            // 202: the player's error state
            if (state == 202) {
                // Error state 202 appends the current player's last error code as text.
                stateStr += ' ' + MediaPlayer.debugErrorToStr(mPlayer.getLastErrorCode());
            }
            mPlayerStateView.setText(stateStr);
        }
    }
    // </editor-fold>

    // <editor-fold desc="==== Seekable ====">
    private void initSeekViews(View view) {
        mSeekContainer = view.findViewById(R.id.tritonApp_playerTest_view_seek);
        mDurationTextView = (TextView) mSeekContainer.findViewById(R.id.tritonApp_playerTest_editText_mediaDuration);
        mPositionTextView = (TextView) mSeekContainer.findViewById(R.id.tritonApp_playerTest_editText_mediaPosition);
        mPositionSeekBar = (SeekBar) mSeekContainer.findViewById(R.id.tritonApp_playerTest_seekBar);
        mPositionSeekBar.setOnSeekBarChangeListener(this);
    }


    private void releaseSeekViews() {
        mSeekContainer = null;
        mDurationTextView = null;
        mPositionTextView = null;
        mPositionSeekBar = null;
    }


    /**
     * A null player counts as not seekable. stopPositionPolling() also runs updatePosition() once,
     * which clears the position texts.
     */
    private void updateSeekable() {
        boolean seekable = mPlayer != null && mPlayer.isSeekable();

        if (seekable) {
            mSeekContainer.setVisibility(View.VISIBLE);
            startPositionPolling();
        } else {
            mSeekContainer.setVisibility(View.GONE);
            stopPositionPolling();
        }
    }


    /**
     * Only user drags seek. The setProgress() calls in updatePosition() report fromUser false, so
     * they don't seek back.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final P player = getPlayer();
        if (fromUser && player != null) {
            player.seekTo(progress);
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    private void updatePosition() {
        // The views are nulled in onDestroyView(), so a late poll does nothing.
        if (mPositionTextView != null) {
            // Update the current media position, duration or hide the media progress views
            boolean hasDuration = mPlayer != null && mPlayer.getDuration() > 0;

            if (hasDuration) {
                int position = mPlayer.getPosition();
                int duration = mPlayer.getDuration();

                // Times are shown in whole seconds. For example, 65400 ms becomes 65 s and shows
                // as "01:05".
                mPositionTextView.setText(DateUtils.formatElapsedTime(mDateFormatBuffer, position / 1000));
                mDurationTextView.setText(DateUtils.formatElapsedTime(mDateFormatBuffer, duration / 1000));
                // Progress and max stay in ms, so onProgressChanged() passes ms straight to
                // seekTo().
                // Max first, so the progress is not clamped to an older, shorter max.
                mPositionSeekBar.setMax(duration);
                mPositionSeekBar.setProgress(position);
                mPositionSeekBar.setVisibility(duration <= 0 ? View.INVISIBLE : View.VISIBLE); // Hide position bar for live streams

            } else {
                mPositionTextView.setText(null);
                mDurationTextView.setText(null);
                mPositionSeekBar.setProgress(0);
            }
        }
    }

    private void startPositionPolling() {
        // Removing the callback first leaves a single polling chain even if seekable info arrives
        // twice.
        mHandler.removeCallbacks(mPositionPollingRunnable);
        mHandler.post(mPositionPollingRunnable);
    }


    private void stopPositionPolling() {
        mHandler.removeCallbacks(mPositionPollingRunnable);
        updatePosition();
    }
    // </editor-fold>

    // <editor-fold desc="==== Banners ====">
    private void initBanners(View view) {
        SyncBannerView bannerView;

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner970x250);
        bannerView.setBannerSize(970, 250);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner120x60);
        bannerView.setBannerSize(120, 60);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner300x600);
        bannerView.setBannerSize(300, 600);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner728x90);
        bannerView.setBannerSize(728, 90);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner970x100);
        bannerView.setBannerSize(970, 100);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner300x250);
        bannerView.setBannerSize(300, 250);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner88x31);
        bannerView.setBannerSize(88, 31);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner300x1050);
        bannerView.setBannerSize(300, 1050);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner970x90);
        bannerView.setBannerSize(970, 90);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner180x150);
        bannerView.setBannerSize(180, 150);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner320x480);
        bannerView.setBannerSize(320, 480);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner300x50);
        bannerView.setBannerSize(300, 50);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner320x50);
        bannerView.setBannerSize(320, 50);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner300x300);
        bannerView.setBannerSize(300, 300);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner970x66);
        bannerView.setBannerSize(970, 66);
        mSyncBannerViews.add(bannerView);

        bannerView = (SyncBannerView) view.findViewById(R.id.tritonApp_test_banner160x600);
        bannerView.setBannerSize(160, 600);
        mSyncBannerViews.add(bannerView);
    }


    private void pauseBanners() {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.onPause();
        }
    }


    private void resumeBanners() {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.onResume();
        }
    }


    private void releaseBanners() {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.release();
        }

        // Clearing the list keeps the next onCreateView() from adding a second set of entries to
        // it.
        mSyncBannerViews.clear();
    }


    private void refreshBanners(Bundle cuePoint) {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.loadCuePoint(cuePoint);
        }
    }
    // </editor-fold>

    // <editor-fold desc="==== Audio Focus ====">
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss is handled here. Other focus changes are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                onAudioFocusLost();
                break;
        }
    }


    private void abandonAudioFocus() {
        // A null AudioManager is skipped here, as it is in requestAudioFocus().
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }


    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    /**
     * Subclasses may override this. By default it pauses, which also abandons focus.
     */
    protected void onAudioFocusLost() {
        pausePlayer();
    }
    // </editor-fold>
}
