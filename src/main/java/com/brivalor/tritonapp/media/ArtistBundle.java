package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.data.TdBundle;

/**
 * Static helper methods for manipulating Artist Bundles.
 */
@SuppressWarnings("unused")
public abstract class ArtistBundle extends TdBundle {
    // Attributes
    public static final String STR_NAME = "Name";
    public static final String BOOL_ENHANCED = "NpeDone";
    public static final String STR_BIOGRAPHY = "Biography";
    public static final String ARRAYLIST_ALBUMBUNDLE = "Albums";

    // Nested bundles
    public static final String IMAGEBUNDLE_MAIN = "MainImage";
    public static final String ARRAYLIST_IMAGEBUNDLE = "Images";

    // Non-Player Enhancement (NPE)
    public static final String STR_NPE_ID = "NpeId";
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";


    /**
     * Get the main image of the artist bundle.
     */
    public static Bundle getMainImageBundle(Bundle bundle) {
        // Returns null when the artist is null or has no main image.
        return (bundle == null) ? null : bundle.getBundle(IMAGEBUNDLE_MAIN);
    }


    /**
     * Normalize the content of the bundle.
     * This doesn't check if the bundle is good, but it will fill some properties at least.
     */
    public static void normalize(Bundle bundle) {
        if (bundle != null) {
            // The image list and the main image are kept in sync before the ID is set.
            BundleUtil.syncArrayAndMainItem(bundle, ARRAYLIST_IMAGEBUNDLE, IMAGEBUNDLE_MAIN);
            // The default ID comes from the name alone, with an empty second part.
            putDefaultId(bundle, bundle.getString(STR_NAME), "");
        }
    }
}
