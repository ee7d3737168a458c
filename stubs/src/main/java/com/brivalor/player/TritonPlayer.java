// Stand-in for the streaming SDK's com.brivalor.player.TritonPlayer, written from the app's callers.
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

/**
 * Plays a station ("station_mount") or else a stream ("stream_url") through a StationPlayer or a
 * StreamPlayer, and reports every callback with itself as the player.
 */
public class TritonPlayer extends MediaPlayer
{
    private final StreamPlayer mPlayer;

    public TritonPlayer(Context context, Bundle settings) {
        super(context, settings);
        mPlayer = TextUtils.isEmpty(settings.getString("station_mount"))
                ? new StreamPlayer(context, settings) : new StationPlayer(context, settings);
        mPlayer.mOwner = this;
    }

    /** Only the local route exists here, so playback always stays local. */
    public void setMediaRoute(MediaRouter.RouteInfo route) {
    }

    /** No alternate mount is ever used (info 270 is never sent). */
    public String getAlternateMount() {
        return null;
    }

    /** Seeks by deltaMs from the current position. */
    public void seek(int deltaMs) {
        seekTo(getPosition() + deltaMs);
    }

    public void setVolume(float volume) {
        mPlayer.setVolume(volume);
    }

    @Override
    public void play() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void seekTo(int positionMs) {
        mPlayer.seekTo(positionMs);
    }

    @Override
    public boolean isSeekable() {
        return mPlayer.isSeekable();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        return mPlayer.getPosition();
    }
}
