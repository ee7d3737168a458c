// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (Play services).
package com.google.android.gms.ads;

/**
 * A banner size.
 */
public final class AdSize
{
    /** The 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
