/*
 * ArtistFragment that is displayed only when the fragment bundle holds an artist sub-bundle under
 * "Bundle" with a non-empty biography; the two configuration bundles are ignored.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.text.TextUtils;

public abstract class BiographyFragment extends ArtistFragment {

    @Override
    public boolean shouldBeDisplayed(Bundle appConfiguration,
                                     Bundle stationCfg,
                                     Bundle fragBundle) {

        String biography = null;

        if (fragBundle != null) {
            Bundle artistBundle = fragBundle.getBundle(ARG_ARTIST);
            if (artistBundle != null) {
                biography = artistBundle.getString(ArtistBundle.STR_BIOGRAPHY);
            }
        }

        return !TextUtils.isEmpty(biography);
    }
}
