// Stand-in for the maker's ads SDK com.brivalor.ads.BannerView, written from the app's callers.
package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A companion banner view. The stand-in never has a banner to show: showAd() ends in onBannerError
 * with ERROR_NO_FILL and clearBanner() in onBannerCleared, on the main thread. Nothing is delivered
 * after release().
 */
public class BannerView extends View
{
    public static final int ERROR_NO_FILL = 1;

    public interface BannerListener
    {
        void onBannerLoaded(BannerView view);

        void onBannerCleared(BannerView view);

        void onBannerError(BannerView view, int errorCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerListener mListener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No banner is ever shown, so the view takes no room.
        setMeasuredDimension(0, 0);
    }

    public void setListener(BannerListener listener) {
        mListener = listener;
    }

    public void setBannerSize(int widthDp, int heightDp) {
    }

    public void showAd(Bundle ad) {
        notifyListener(true);
    }

    public void clearBanner() {
        notifyListener(false);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    private void notifyListener(final boolean error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (error) {
                    mListener.onBannerError(BannerView.this, ERROR_NO_FILL);
                }
                else {
                    mListener.onBannerCleared(BannerView.this);
                }
            }
        });
    }
}
