/*
 * Defines the bundle keys that describe a radio station and prepares station bundles for display
 * and sorting. normalize fills defaults and canonical forms in place: banner sizes, country,
 * language and transport codes, a missing primary or secondary color, default cover art, the id
 * from the mount, the display name from the id, and finally the id hash. mountToName supplies that
 * derived id, and syncIdHash keeps the hash in step with it. The nested Comparator orders station
 * bundles by the sort id its base class reports and breaks ties by display name. Distance sorting
 * only takes effect after setLocation has been given a location.
 */
package com.brivalor.tritonapp.station;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.util.LocaleUtil;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.util.Assert;

import java.util.Locale;

/**
 * Key constants are prefixed by the type of value stored under them. SORT_ID values double as
 * bundle keys: SORT_ID_DISTANCE has the same string as ARRAY_DOUBLE_COORDINATES, and
 * SORT_ID_LOCATION_NAME the same as STR_CITY.
 */
public abstract class StationBundle extends TdBundle {
    private static final String TAG = "StationBundle";
    public static final String ARRAYLIST_LINKBUNDLE = "Links";
    public static final String ARRAYLIST_LINKBUNDLE_CONTACTS = "ContactLinks";
    public static final String ARRAYLIST_NEWS_URLS = "NewsUrls";
    public static final String ARRAYLIST_PODCAST_URLS = "PodcastUrls";
    public static final String ARRAY_DOUBLE_COORDINATES = "Coordinates";
    public static final String BOOL_DISABLE_EXOPLAYER = "DisableExoPlayer";
    public static final String BOOL_HAS_NPE = "HasNpe";
    public static final String BOOL_HAS_SONG_HISTORY = "HasSongHistory";
    public static final String BOOL_IS_TALK_RADIO = "IsTalkRadio";
    public static final String BOOL_SHOW_PLAYER_CTRL_COVER_ART = "ShowCoverArtInPlayerCtrl";
    public static final String IMAGEBUNDLE_DEFAULT_COVER_ART = "DefaultCoverArt";
    public static final String IMAGEBUNDLE_LOGO = "Image";
    public static final String INT_COLOR_PRIMARY = "PrimaryColor";
    public static final String INT_COLOR_PRIMARY_FOREGROUND = "PrimaryForegroundColor";
    public static final String INT_COLOR_SECONDARY = "SecondaryColor";
    public static final String INT_COLOR_SECONDARY_FOREGROUND = "SecondaryForegroundColor";
    public static final String INT_NIELSEN_TYPE = "NielsenType";
    public static final String INT_STREAM_ID = "StreamId";
    public static final String INT_TAP_CSEGID = "TapCsegid";
    public static final String SORT_ID_DISPLAY_NAME = "DisplayName";
    public static final String SORT_ID_DISTANCE = "Coordinates";
    public static final String SORT_ID_GENRE = "Genre";
    public static final String SORT_ID_LOCATION_NAME = "City";
    public static final String STR_AD_BANNER_URL = "AdBannerUrl";
    public static final String STR_ALTERNATE_MOUNT = "AlternateMount";
    public static final String STR_BROADCASTER = "Broadcaster";
    public static final String STR_CITY = "City";
    public static final String STR_COUNTRY = "Country";
    public static final String STR_DESCRIPTION = "Description";
    public static final String STR_DFP_ID = "DfpId";
    public static final String STR_DISPLAY_NAME = "DisplayName";
    public static final String STR_GENRE = "Genre";
    public static final String STR_LANGUAGE = "Language";
    public static final String STR_MOUNT = "Mount";
    /**
     * The station id is stored under "Id"; normalize fills it from the mount when it is empty.
     */
    public static final String STR_NAME = "Id";
    public static final String STR_ON_DEMAND_ADS_URL = "OnDemandAdsUrl";
    public static final String STR_TAP_BANNERS = "TapBanners";
    public static final String STR_TRANSPORT = "Transport";
    /**
     * Comma-separated banner sizes that normalize writes when a station has none.
     */
    private static final String DEFAULT_TAP_BANNERS = "300x50,320x50";

    /**
     * Modifies the given bundle in place and does nothing for null. The steps run in this order
     * because later ones read earlier results: the id derived from the mount feeds the display
     * name and then the id hash.
     */
    public static void normalize(Bundle station) {
        if (station != null) {
            // Insert any fields that should always have a default value here

            String tapBanners = station.getString(STR_TAP_BANNERS);
            // Both a missing and an empty value are replaced.
            if (TextUtils.isEmpty(tapBanners)) {
                station.putString(STR_TAP_BANNERS, DEFAULT_TAP_BANNERS);
            }

            // Country
            String countryCode = station.getString(STR_COUNTRY);
            if (countryCode != null) {
                countryCode = LocaleUtil.normalizeCountryCode(countryCode);
                // When the normalizer returns null, the original code is left as stored.
                if (countryCode != null) {
                    station.putString(STR_COUNTRY, countryCode);
                }
            }

            // Language
            String languageCode = station.getString(STR_LANGUAGE);
            if (languageCode != null) {
                languageCode = LocaleUtil.normalizeLanguage(languageCode);
                if (languageCode != null) {
                    station.putString(STR_LANGUAGE, languageCode);
                }
            }

            // Transport
            String transport = station.getString(STR_TRANSPORT);
            if (transport != null) {
                transport = transport.toLowerCase(Locale.ENGLISH);
                station.putString(STR_TRANSPORT, transport);
            }

            // Default: derive a missing primary or secondary color from the other one
            int invalidColor = Integer.MIN_VALUE;
            int colorPrimary = station.getInt(INT_COLOR_PRIMARY, invalidColor);
            int colorSecondary = station.getInt(INT_COLOR_SECONDARY, invalidColor);

            if (colorPrimary == invalidColor && colorSecondary != invalidColor) {
                colorPrimary = ColorUtil.lightenDarkDarkenLight(colorSecondary, 0.3f);
                station.putInt(INT_COLOR_PRIMARY, colorPrimary);
            } else if (colorSecondary == invalidColor && colorPrimary != invalidColor) {
                colorSecondary = ColorUtil.lightenDarkDarkenLight(colorPrimary, 0.3f);
                station.putInt(INT_COLOR_SECONDARY, colorSecondary);
            }

            //
            //  By default, use the station image
            //
            Bundle defaultCoverArt = station.getBundle(IMAGEBUNDLE_DEFAULT_COVER_ART);
            // When the logo is also absent, the cover-art key is written with a null bundle.
            if (defaultCoverArt == null) {
                defaultCoverArt = station.getBundle(IMAGEBUNDLE_LOGO);
                station.putBundle(IMAGEBUNDLE_DEFAULT_COVER_ART, defaultCoverArt);
            }

            // Id
            String id = station.getString(STR_NAME);
            // A null mount makes mountToName return null, and then no id is stored.
            if (TextUtils.isEmpty(id)) {
                String mount = station.getString(STR_MOUNT);
                id = mountToName(mount);
                if (id != null) {
                    station.putString(STR_NAME, id);
                }
            }

            // DisplayName
            String displayName = station.getString(STR_DISPLAY_NAME);
            if (TextUtils.isEmpty(displayName)) {
                // Uses the id as it stands after the step above, which may still be null.
                displayName = id;
                station.putString(STR_DISPLAY_NAME, displayName);
            }

            // Runs on every normalize, so the hash follows the current id; a null or empty id
            // removes it.
            syncIdHash(station, id);
        }
    }


    @Deprecated
    public static void syncIdHash(Bundle bundle, String name) {
        // Stores StringUtil.hash(name) under IdHash, or removes that key when name is null or
        // empty; a null bundle is ignored.
        if (bundle != null) {
            if (TextUtils.isEmpty(name)) {
                bundle.remove("IdHash");
            } else {
                long hash = StringUtil.hash(name);
                bundle.putLong("IdHash", hash);
            }
        }
    }

    /**
     * Removes at most one suffix, because the pattern is anchored to the end, and then one
     * trailing underscore. Alternatives are tried at each position from the left, so for
     * KXYZ_V2AAC nothing matches at the underscore, V2AAC matches next, which leaves KXYZ_ and
     * then KXYZ. A mount ending in MP3AAC loses only AAC. Returns null for a null mount.
     */
    public static String mountToName(String mount) {
        String name;

        if (mount != null) {
            // Strips codec and environment suffixes from the mount
            name = mount.replaceAll("(_AAC|_MP3|AAC|V2AAC|AACV2|MP3|DROID|.preprod|.PREPROD)$", "");
            name = name.replaceAll("[_]$", "");
        } else {
            name = null;
        }

        return name;
    }


    /**
     * Two Location buffers are reused on every distance comparison, and each call overwrites them,
     * so calls on one instance must not overlap across threads.
     */
    static public class Comparator extends TdBundle.Comparator {
        /**
         * Reference point for distance sorting; while it is null, distance comparisons return 0.
         */
        private Location mLocation;
        private final Location mLeftLocationBuffer = new Location("StationBundle");
        private final Location mRightLocationBuffer = new Location("StationBundle");


        @Override
        public int internalCompare(Bundle leftBundle, Bundle rightBundle) {
            int result = 0;

            // Only the four sort ids below are handled, and any other is reported through
            // Assert.failUnhandledValue. For the string sorts the sort id is itself the field key,
            // for example City for the location name.
            String sortId = getSortId();
            switch (sortId) {
                case SORT_ID_DISPLAY_NAME:
                case SORT_ID_GENRE:
                case SORT_ID_LOCATION_NAME:
                    result = compareStrField(leftBundle, rightBundle, sortId);
                    if (result != 0) {
                        return result;
                    }
                    break;

                case SORT_ID_DISTANCE:
                    result = compareDistance(leftBundle, rightBundle);
                    if (result != 0) {
                        return result;
                    }
                    break;

                default:
                    Assert.failUnhandledValue(TAG, sortId);
                    break;
            }

            // For ties, use the display name
            return compareStrField(leftBundle, rightBundle, STR_DISPLAY_NAME);
        }


        /**
         * StationListWidget sets this before sorting; it may be null when no location is known.
         */
        public void setLocation(Location location) {
            mLocation = location;
        }


        /**
         * Returns 0 when there is no reference location, so the display name alone decides the
         * order. Stations without coordinates sort after those that have them. When both sides
         * lack coordinates, the result is 0, so the display name decides.
         */
        private int compareDistance(Bundle leftBundle, Bundle rightBundle) {
            int result = 0;

            if (mLocation != null) {
                double[] leftCoords = leftBundle.getDoubleArray(ARRAY_DOUBLE_COORDINATES);
                if (leftCoords == null) {
                    result = (rightBundle.getDoubleArray(ARRAY_DOUBLE_COORDINATES) == null) ? 0 : 1;
                } else {
                    double[] rightCoords = rightBundle.getDoubleArray(ARRAY_DOUBLE_COORDINATES);
                    if (rightCoords == null) {
                        result = -1;
                    } else {
                        // Coordinates are read as [latitude, longitude], so each array needs at
                        // least two entries.
                        mLeftLocationBuffer.setLatitude(leftCoords[0]);
                        mLeftLocationBuffer.setLongitude(leftCoords[1]);
                        // Distances are in meters, as Location.distanceTo returns them.
                        float leftDistance = mLocation.distanceTo(mLeftLocationBuffer);

                        mRightLocationBuffer.setLatitude(rightCoords[0]);
                        mRightLocationBuffer.setLongitude(rightCoords[1]);
                        float rightDistance = mLocation.distanceTo(mRightLocationBuffer);

                        // Equal distances leave 0, so the display name decides.
                        if (leftDistance < rightDistance) {
                            result = -1;
                        } else if (leftDistance > rightDistance) {
                            result = 1;
                        }
                    }
                }
            }

            return result;
        }
    }

}
