// Stand-in for the maker's ads SDK com.brivalor.ads.AdLoader, written from the app's callers.
package com.brivalor.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads an on-demand ad. No ad server stands behind the stand-in: every load ends in
 * onAdLoadingError with ERROR_NO_FILL, on the main thread. Nothing is delivered after cancel().
 */
public class AdLoader
{
    public static final int ERROR_NO_FILL = 1;

    public interface AdLoaderListener
    {
        void onAdLoaded(AdLoader loader, Bundle ad);

        void onAdLoadingError(AdLoader loader, int error);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdLoaderListener mListener;

    public void setListener(AdLoaderListener listener) {
        mListener = listener;
    }

    public void load(String adUrl) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoadingError(AdLoader.this, ERROR_NO_FILL);
                }
            }
        });
    }

    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public static String debugErrorToStr(int error) {
        return (error == ERROR_NO_FILL) ? "No fill" : "Error " + error;
    }
}
