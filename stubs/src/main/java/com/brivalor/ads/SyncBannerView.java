// Stand-in for the maker's ads SDK com.brivalor.ads.SyncBannerView, written from the app's callers.
package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

/**
 * A banner synchronised with the player's cue points. A null or "track" cue point clears the
 * banner; any other (ad) cue point has no banner the stand-in can show, so it ends in onBannerError.
 */
public class SyncBannerView extends BannerView
{
    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A preferred size and a fallback size.
     */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
    }

    public void loadCuePoint(Bundle cuePoint) {
        if (cuePoint == null || "track".equals(cuePoint.getString("cue_type"))) {
            clearBanner();
        }
        else {
            showAd(cuePoint);
        }
    }
}
