// Stand-in for the streaming SDK's com.brivalor.player.StreamPlayer, on android.media.MediaPlayer.
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Plays the "stream_url" of its settings. Seekable when the duration is known; a source without
 * one is live, so pausing it stops it (205).
 */
public class StreamPlayer extends MediaPlayer
{
    private android.media.MediaPlayer mPlayer;
    private boolean mPrepared;
    private float mVolume = 1f;

    private final Callbacks mCallbacks = new Callbacks();

    public StreamPlayer(Context context, Bundle settings) {
        super(context, settings);
    }

    /** The URL to play. */
    String getUrl() {
        return getSettings().getString("stream_url");
    }

    @Override
    public void play() {
        if (mPrepared) {
            mPlayer.start();
            notifyState(203);
        } else if (mPlayer == null) {
            notifyError(0);
            mPlayer = new android.media.MediaPlayer();
            mPlayer.setVolume(mVolume, mVolume);
            mPlayer.setOnPreparedListener(mCallbacks);
            mPlayer.setOnCompletionListener(mCallbacks);
            mPlayer.setOnErrorListener(mCallbacks);
            mPlayer.setOnSeekCompleteListener(mCallbacks);
            notifyState(201);
            try {
                mPlayer.setDataSource(getUrl());
                mPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                releaseMedia();
                notifyError(e instanceof IOException ? 217 : 216);
            }
        }
    }

    @Override
    public void pause() {
        if (mPrepared && isSeekable()) {
            mPlayer.pause();
            notifyState(206);
        } else {
            stop();
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            releaseMedia();
            notifyState(205);
        }
    }

    @Override
    public void release() {
        clearListeners();
        releaseMedia();
    }

    @Override
    public void seekTo(int positionMs) {
        if (mPrepared) {
            mPlayer.seekTo(positionMs);
        }
    }

    @Override
    public boolean isSeekable() {
        return getDuration() > 0;
    }

    @Override
    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    @Override
    public int getPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    void setVolume(float volume) {
        mVolume = volume;
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    private void releaseMedia() {
        if (mPlayer != null) {
            boolean seekable = isSeekable();
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
            if (seekable) {
                notifyInfo(273);
            }
        }
    }

    /** The platform player's callbacks, on the thread that created it (the main thread). */
    private class Callbacks implements android.media.MediaPlayer.OnPreparedListener,
            android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener,
            android.media.MediaPlayer.OnSeekCompleteListener
    {
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            mPrepared = true;
            if (isSeekable()) {
                notifyInfo(273);
                notifyInfo(272);
            }
            mp.start();
            notifyState(203);
        }

        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            // A live stream has no end, so its end is an unexpected end of file.
            boolean seekable = isSeekable();
            releaseMedia();
            if (seekable) {
                notifyState(200);
            } else {
                notifyError(213);
            }
        }

        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            releaseMedia();
            switch (extra) {
                case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT: notifyError(408); break;
                case android.media.MediaPlayer.MEDIA_ERROR_IO: notifyError(217); break;
                case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED: notifyError(213); break;
                case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED: notifyError(216); break;
                default: notifyError(what); break;
            }
            return true;
        }

        @Override
        public void onSeekComplete(android.media.MediaPlayer mp) {
            notifyInfo(271);
        }
    }
}
