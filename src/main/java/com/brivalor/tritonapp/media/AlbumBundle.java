package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * Static helper methods for manipulating Album Bundles.
 */
@SuppressWarnings("unused")
public abstract class AlbumBundle extends TdBundle {
    // Attributes
    public static final String STR_TITLE = "Title";
    public static final String INT_YEAR = "Year";
    public static final String INT_DURATION = "Duration";
    public static final String ARRAYLIST_STR_GENRE = "Genres";
    public static final String ARTISTBUNDLE = "Artist";
    public static final String ARRAYLIST_MEDIABUNDLE = "Tracks";

    // Nested bundles
    public static final String IMAGEBUNDLE = "Image";

    // Non-Player Enhancement (NPE)
    public static final String STR_NPE_ID = "NpeId";
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";


    /**
     * Normalize the content of the bundle.
     * This doesn't check if the bundle is good, but it will fill some properties at least.
     */
    public static void normalize(Bundle bundle) {
        // A null bundle is ignored. The image is filled in before the default ID is set, and
        // neither step depends on the other.
        if (bundle != null) {
            normalizeImageBundle(bundle);

            // Default ID
            Bundle artistBundle = bundle.getBundle(ARTISTBUNDLE);
            // With no artist bundle, a null artist name is passed on, so the default ID is built
            // from the album title alone.
            String artistName = (artistBundle == null) ? null : artistBundle.getString(ArtistBundle.STR_NAME);
            String albumTitle = bundle.getString(STR_TITLE);
            putDefaultId(bundle, albumTitle, artistName);
        }
    }


    private static void normalizeImageBundle(Bundle bundle) {
        if (bundle != null) {
            Bundle imageBundle = bundle.getBundle(IMAGEBUNDLE);

            // Use the artist cover art if no image is defined for the album.
            if (imageBundle == null) {
                // Find the main image of the artist.
                Bundle artistBundle = bundle.getBundle(ARTISTBUNDLE);
                imageBundle = ArtistBundle.getMainImageBundle(artistBundle);
                if (imageBundle != null) {
                    bundle.putBundle(IMAGEBUNDLE, imageBundle);
                }
            }
        }
    }
}
