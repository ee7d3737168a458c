// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (Play services).
package com.google.android.gms.ads;

/**
 * Ad events; every method does nothing unless overridden.
 */
public abstract class AdListener
{
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
