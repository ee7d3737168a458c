// Stand-in for the streaming SDK's com.brivalor.player.MediaPlayer, written from the app's callers.
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the players: settings, listeners, last error and the state, info and error codes.
 * States: 200 completed, 201 connecting, 202 error, 203 playing, 204 released, 205 stopped,
 * 206 paused. Infos: 270 alternate mount, 271 seek completed, 272 duration changed, 273 seekable
 * changed.
 */
public abstract class MediaPlayer
{
    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int info, int extra);
    }

    private final Bundle mSettings;
    /** The player reported to the listeners; a wrapping player sets itself here. */
    MediaPlayer mOwner = this;
    private OnCuePointReceivedListener mCuePointListener;
    private OnStateChangedListener mStateListener;
    private OnInfoListener mInfoListener;
    private int mLastErrorCode;

    protected MediaPlayer(Context context, Bundle settings) {
        mSettings = settings;
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mCuePointListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    public int getLastErrorCode() {
        return mOwner.mLastErrorCode;
    }

    public abstract void play();
    public abstract void pause();
    public abstract void stop();
    /** Frees the player; no callback follows. */
    public abstract void release();
    public abstract void seekTo(int positionMs);
    public abstract boolean isSeekable();
    public abstract int getDuration();
    public abstract int getPosition();

    /** Sets the error detail (0 for none) and reports state 202 when it is not 0. */
    void notifyError(int errorCode) {
        mOwner.mLastErrorCode = errorCode;
        if (errorCode != 0) {
            notifyState(202);
        }
    }

    void notifyState(int state) {
        if (mOwner.mStateListener != null) {
            mOwner.mStateListener.onStateChanged(mOwner, state);
        }
    }

    void notifyInfo(int info) {
        if (mOwner.mInfoListener != null) {
            mOwner.mInfoListener.onInfo(mOwner, info, 0);
        }
    }

    void notifyCuePoint(Bundle cuePoint) {
        if (mOwner.mCuePointListener != null) {
            mOwner.mCuePointListener.onCuePointReceived(mOwner, cuePoint);
        }
    }

    /** Drops the listeners, so nothing is reported after a release. */
    void clearListeners() {
        mOwner.mCuePointListener = null;
        mOwner.mStateListener = null;
        mOwner.mInfoListener = null;
    }

    public static boolean isPlayValidInState(int state) {
        return state == 200 || state == 202 || state == 205 || state == 206;
    }

    public static String debugStateToStr(int state) {
        switch (state) {
            case 200: return "COMPLETED";
            case 201: return "CONNECTING";
            case 202: return "ERROR";
            case 203: return "PLAYING";
            case 204: return "RELEASED";
            case 205: return "STOPPED";
            case 206: return "PAUSED";
            default: return "UNKNOWN STATE " + state;
        }
    }

    public static String debugInfoToStr(int info) {
        switch (info) {
            case 270: return "ALTERNATE MOUNT";
            case 271: return "SEEK COMPLETED";
            case 272: return "DURATION CHANGED";
            case 273: return "SEEKABLE CHANGED";
            default: return "UNKNOWN INFO " + info;
        }
    }

    public static String debugErrorToStr(int errorCode) {
        switch (errorCode) {
            case 0: return "NO ERROR";
            case 213: return "UNEXPECTED END OF FILE";
            case 216: return "INVALID URL";
            case 217: return "NETWORK ERROR";
            case 404: return "NOT FOUND";
            case 408: return "CONNECTION TIMEOUT";
            case 453: return "GEOBLOCKED";
            default: return "CONNECTION FAILED " + errorCode;
        }
    }
}
