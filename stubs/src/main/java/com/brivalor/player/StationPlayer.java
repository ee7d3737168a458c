// Stand-in for the streaming SDK's com.brivalor.player.StationPlayer, on android.media.MediaPlayer.
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Plays the live stream of the "station_mount" of its settings, from the stream host of the
 * system property com.brivalor.player.streamHost. While it plays, it polls the mount's cue point
 * history and reports each new newest cue point.
 */
public class StationPlayer extends StreamPlayer implements CuePointHistory.CuePointHistoryListener
{
    private static final long CUE_POINT_POLL_MS = 10000;

    private final CuePointHistory mHistory = new CuePointHistory();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            mHistory.request();
            mHandler.postDelayed(this, CUE_POINT_POLL_MS);
        }
    };
    private String mLastCuePointKey;

    public StationPlayer(Context context, Bundle settings) {
        super(context, settings);
        mHistory.setMount(settings.getString("station_mount"));
        mHistory.setMaxItems(1);
        mHistory.setListener(this);
    }

    @Override
    String getUrl() {
        return System.getProperty("com.brivalor.player.streamHost", "http://stream.example/")
                + getSettings().getString("station_mount") + ".mp3";
    }

    /** A live station cannot be seeked. */
    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    void notifyState(int state) {
        super.notifyState(state);
        mHandler.removeCallbacks(mPollRunnable);
        mHistory.cancelRequest();
        if (state == 203) {
            mPollRunnable.run();
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacks(mPollRunnable);
        mHistory.cancelRequest();
        super.release();
    }

    @Override
    public void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePoints) {
        if (cuePoints != null && !cuePoints.isEmpty()) {
            Bundle cuePoint = cuePoints.get(0);
            String key = cuePoint.getLong("cue_time_start") + cuePoint.getString("cue_title");
            if (!key.equals(mLastCuePointKey)) {
                mLastCuePointKey = key;
                notifyCuePoint(cuePoint);
            }
        }
    }

    @Override
    public void onCuePointHistoryFailed(CuePointHistory src, int errorCode) {
    }
}
