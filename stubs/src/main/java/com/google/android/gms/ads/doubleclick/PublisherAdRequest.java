// Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest (Play services).
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;

/**
 * A banner ad request.
 */
public final class PublisherAdRequest
{
    private PublisherAdRequest() {
    }

    public static final class Builder
    {
        /**
         * These builder methods drop their arguments in this stub, unlike Google Mobile Ads, whose
         * built request carries the extras and location.
         */
        public Builder addNetworkExtras(CustomEventExtras extras) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
