/*
 * Base fragment that shows an artist bundle through an NPE-enabled ArtistViewHolder;
 * setArtistBundle just hands the bundle to setBundle.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public abstract class ArtistFragment extends BundleFragment {
    public static final String ARG_ARTIST = "Bundle";


    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new ArtistViewHolder(rootView, true);
    }


    public void setArtistBundle(Bundle artistBundle) {
        setBundle(artistBundle);
    }
}
