/*
 * Hosts at most one Google Mobile Ads PublisherAdView inside a FrameLayout, replacing it whenever
 * loadAd receives a different unit ID and requesting a banner tagged with the device language and
 * the last known network location. pause, resume and release forward the host's lifecycle to that
 * child view, and release also marks the banner destroyed so that any later loadAd throws. A
 * failed load logs the error name and removes the child, but mUnitId keeps the failed ID, so
 * calling loadAd again with that same ID does nothing.
 */
package com.brivalor.tritonapp.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;

import java.util.Locale;

/**
 * Banner showing DoubleClick for Publishers (DFP) ads.
 */
public class DfpBanner extends FrameLayout  {
    /**
     * Unit that replaces any station's non-empty DfpId while debug mode is on.
     */
    public static final String DEBUG_DFP_UNIT_ID = "/6253334/dfp_example_ad/banner";
    private static final String TAG = Log.makeTag("DfpBanner");

    private PublisherAdView mAdView;
    /**
     * Set by release and never cleared; once true, loadAd throws.
     */
    private boolean mDestroyed;
    private String mUnitId;


    public DfpBanner(Context context) {
        this(context, null);
    }


    public DfpBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public DfpBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }


    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }


    public void release() {
        mDestroyed = true;
        destroyAdView();
    }


    public void loadAd(String unitId) {
        if (mDestroyed) {
            throw new IllegalStateException("Cannot be called after destroy().");
        }

        // TextUtils.equals treats two nulls as equal, so repeating the current ID, or null after
        // null, keeps the current view and sends no request; going from "A" to null removes the
        // view and leaves none.
        if (!TextUtils.equals(mUnitId, unitId)) {
            destroyAdView();

            mUnitId = unitId;

            // A null or empty ID only clears the old view; no new view is created.
            if (!TextUtils.isEmpty(unitId)) {

                mAdView = createAdView();
                mAdView.setAdUnitId(unitId);
                addView(mAdView);

                CustomEventExtras extras = new CustomEventExtras();
                // Sends the default locale's language code, for example "en", as a custom-event
                // extra.
                extras.setExtra("language", Locale.getDefault().getLanguage());

                PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                        .addNetworkExtras(extras)
                        .setLocation(LocationUtil.getLastKnownNetworkLocation(getContext()))
                        .build();

                mAdView.loadAd(adRequest);
            }
        }
    }


    private PublisherAdView createAdView() {
        PublisherAdView adView = new PublisherAdView(getContext());
        adView.setAdSizes(AdSize.BANNER);
        // onAdLoaded does nothing, so only failures change the view.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w(TAG, "DFP error: " + dfpErrorToStr(errorCode));
                onAdError();
            }
        });
        return adView;
    }


    private void destroyAdView() {
        if (mAdView != null) {
            // Detached from the layout before destroy so that no destroyed view stays on screen.
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }


    private void onAdError() {
        destroyAdView();
    }


    /**
     * Returns null when the bundle is null or has no "DfpId". In debug mode only a non-empty ID is
     * swapped for the test unit, so an empty one still makes loadAd clear the banner.
     */
    public static String getAdUnitId(Bundle station) {
        String unitId = null;
        if (station != null) {
            unitId = station.getString("DfpId");

            if (Debug.isDebugMode() && !TextUtils.isEmpty(unitId)) {
                unitId = DEBUG_DFP_UNIT_ID;
            }
        }
        return unitId;
    }


    /**
     * Return a string representation of an error code.
     *
     * @param errorCode DFP error code.
     * @return String version of error code.
     */
    private static String dfpErrorToStr(int errorCode) {
        String errorName;

        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorName = "ERROR_CODE_INTERNAL_ERROR";
                break;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorName = "ERROR_CODE_INVALID_REQUEST";
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorName = "ERROR_CODE_NETWORK_ERROR";
                break;

            case AdRequest.ERROR_CODE_NO_FILL:
                errorName = "ERROR_CODE_NO_FILL";
                break;

            default:
                // If Assert.fail returns, the name stays null and the log line reads "DFP error:
                // null".
                Assert.fail("Unknown ad error code: " + errorCode);
                errorName = null;
                break;
        }

        return errorName;
    }
}
