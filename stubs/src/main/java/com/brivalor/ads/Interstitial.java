// Stand-in for the maker's ads SDK com.brivalor.ads.Interstitial, written from the app's callers.
package com.brivalor.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen on-demand ad. No ad server stands behind the stand-in: every showAd() ends in
 * onInterstitialError with ERROR_NO_FILL, on the main thread. Nothing is delivered after release().
 */
public class Interstitial
{
    public static final int ERROR_NO_FILL = 1;

    public interface InterstitialListener
    {
        void onInterstitialStarted(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int error);

        void onInterstitialClosed(Interstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener mListener;

    public Interstitial(Activity activity) {
    }

    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void showAd(AdRequestBuilder builder) {
        showAd(builder.build());
    }

    public void showAd(String adRequestUrl) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialError(Interstitial.this, ERROR_NO_FILL);
                }
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    public static String debugErrorToStr(int error) {
        return (error == ERROR_NO_FILL) ? "No fill" : "Error " + error;
    }
}
