// Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.customevent.CustomEventExtras (Play services).
package com.google.android.gms.ads.mediation.customevent;

/**
 * Extra values handed to custom mediation events; the stand-in has none to hand them to.
 */
public final class CustomEventExtras
{
    /**
     * Drops the value, which the library keeps.
     */
    public void setExtra(String key, Object value) {
    }
}
