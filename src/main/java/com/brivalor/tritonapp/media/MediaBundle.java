package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.data.TdBundle;

/**
 * Keys and helpers for media bundles; a media bundle can hold nested Album, Artist and Image
 * bundles.
 */
public abstract class MediaBundle extends TdBundle {
    /**
     * Internal flag (Boolean) used to know if the NPE was done on this bundle.
     */
    public static final String BOOL_ENHANCED = "NpeDone";

    /**
     * Internal NPE id.
     */
    public static final String STR_NPE_ID = "NpeId";

    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";

    /**
     * Sort id to sort the track array by title.
     */
    public static final String SORT_ID_TITLE = "SortByTitle";

    /**
     * Key used to get the media title (String).
     */
    public static final String STR_TITLE = "Title";

    /**
     * Key used to set the index of the disc where the track is located (Integer).
     */
    public static final String INT_DISC_IDX = "DiscIdx";

    /**
     * Key used to set the duration (Integer).
     */
    public static final String INT_DURATION = "Duration";

    /**
     * Key used to set the id of the track in the disc (Integer);
     */
    public static final String INT_TRACK_IDX = "TrackId";

    /**
     * Key used to set the timestamp start value (Long).
     */
    public static final String LONG_TIMESTAMP_START = "Timestamp";

    /**
     * Key used to set the timestamp end value (Long).
     */
    public static final String LONG_TIMESTAMP_END = "TimestampEnd";

    /**
     * Key used to get the media image bundle.
     * If the bundle doesn't exists, {@link #normalize(Bundle)} will copy the default image from the album ({@link #ALBUMBUNDLE}
     * and if it doesn't contain the {@link #IMAGEBUNDLE} bundle, it will copy the main image from the artist ({@link #ARTISTBUNDLE}).
     */
    public static final String IMAGEBUNDLE = "Image";

    /**
     * Bundle child of the track.
     */
    public static final String ALBUMBUNDLE = "Album";

    /**
     * Bundle child of the track.
     */
    public static final String ARTISTBUNDLE = "Artist";


    /**
     * @return The media's artist name or null.
     */
    public static String getArtistName(final Bundle media) {
        Bundle bundle = getArtist(media);
        // Null when there is no media or no artist, and also when the artist has no "Name".
        return (bundle == null) ? null : bundle.getString("Name");
    }


    /**
     * @return The media's artist or null.
     */
    public static Bundle getArtist(final Bundle media) {
        return (media == null) ? null : media.getBundle(MediaBundle.ARTISTBUNDLE);
    }


    /**
     * @return The album title or null.
     */
    public static String getAlbumTitle(final Bundle media) {
        Bundle bundle = getAlbum(media);
        return (bundle == null) ? null : bundle.getString("Title");
    }


    /**
     * @return The media's album or null.
     */
    public static Bundle getAlbum(final Bundle media) {
        return (media == null) ? null : media.getBundle(MediaBundle.ALBUMBUNDLE);
    }


    /**
     * Put a name as the "main" artist.
     */
    public static void putMainArtistName(Bundle media, final String name) {
        // A null or empty name is ignored, so an existing artist name is never cleared by this
        // call.
        if (media != null && !TextUtils.isEmpty(name)) {
            Bundle artistBundle = media.getBundle(MediaBundle.ARTISTBUNDLE);

            // Creates the artist child bundle on first use so later reads through getArtist find
            // it.
            if (artistBundle == null) {
                artistBundle = new Bundle();
                media.putBundle(MediaBundle.ARTISTBUNDLE, artistBundle);
            }
            artistBundle.putString("Name", name);
        }
    }


    /**
     * Normalize the bundle. Values will be formatted and computed here.
     */
    public static void normalize(Bundle media) {

        if (media != null) {
            // Runs before the id is computed; the id step below uses only the artist name and
            // title.
            BundleUtil.normalizeStartEndDuration(media, LONG_TIMESTAMP_START, LONG_TIMESTAMP_END, INT_DURATION);
            normalizeImageBundle(media);

            // Compute default media id
            String artistName = MediaBundle.getArtistName(media);
            String mediaTitle = media.getString(MediaBundle.STR_TITLE);
            // The default id comes from the artist name and title, either of which may be null.
            putDefaultId(media, artistName, mediaTitle);
        }
    }


    /**
     * Copy the default image from the album ({@link #ALBUMBUNDLE} to the {@link #IMAGEBUNDLE} bundle
     * if the bundle doesn't exist. If the album image doesn't exists, the main image of the
     * artist ({@link #ARTISTBUNDLE}) is copied into the bundle.
     */
    private static void normalizeImageBundle(Bundle media) {
        if (media != null) {
            // Try to get the image from the media
            Bundle img = media.getBundle(MediaBundle.IMAGEBUNDLE);

            // An existing image is never overwritten; album is tried first, then artist.
            if (img == null) {
                // Try to get the image from the album
                Bundle album = media.getBundle(MediaBundle.ALBUMBUNDLE);
                if (album != null) {
                    img = album.getBundle("Image");
                    if (img != null) {
                        // Stores the album's image bundle itself rather than a copy of it.
                        media.putBundle(MediaBundle.IMAGEBUNDLE, img);
                        // Returning here keeps the artist image from replacing an album image that
                        // was found.
                        return;
                    }
                }

                // Try to get the default image from the artist
                Bundle artist = media.getBundle(MediaBundle.ARTISTBUNDLE);
                if (artist != null) {
                    img = ArtistBundle.getMainImageBundle(artist);
                    if (img != null) {
                        media.putBundle(MediaBundle.IMAGEBUNDLE, img);
                    }
                }
            }
        }
    }


    public static class Comparator extends TdBundle.Comparator {
        @Override
        public int internalCompare(final Bundle obj1, final Bundle obj2) {
            // Lists are ordered by title alone; items with equal titles keep whatever relative
            // order the base comparator gives.
            return compareStrField(obj1, obj2, STR_TITLE);
        }
    }
}
