package com.brivalor.tritonapp.graphics;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Key constants and helpers for image data stored in a Bundle, holding a list of variant bundles.
 */
public abstract class ImageBundle extends TdBundle {
    /** Read/Write */
    public static final String ARRAYLIST_IMAGEVARIANTBUNDLE = "ImageVariants";
    public static final String INT_RESID = "ResId";
    public static final String LONG_HTTP_CACHE_MAX_AGE = "HttpCacheMaxAge";
    public static final String STR_NPE_ALBUM_ID = "NpeAlbumId";
    public static final String STR_NPE_ARTIST_ID = "NpeArtistId";
    public static final String STR_NPE_ID = "NpeId";
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";


    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final long DEFAULT_HTTP_CACHE_MAX_AGE = 60 * 60 * 1000; // One hour




    /**
     * Adds an ImageVariantBundle to the ImageBundle.
     */
    public static void addImageVariant(final Bundle imageBundle, final Bundle imageVariant) {

        // Null or empty variants are ignored; the list is created on first use and then appended
        // to in place.
        if ((imageBundle != null) && (imageVariant != null) && !imageVariant.isEmpty()) {
            @SuppressWarnings("unchecked") ArrayList<Bundle> imageVariantBundleList =
                    imageBundle.getParcelableArrayList(ImageBundle.ARRAYLIST_IMAGEVARIANTBUNDLE);

            if (imageVariantBundleList == null) {
                imageVariantBundleList = new ArrayList<>();
                imageBundle.putParcelableArrayList(ImageBundle.ARRAYLIST_IMAGEVARIANTBUNDLE, imageVariantBundleList);
            }

            imageVariantBundleList.add(imageVariant);
        }
    }




    /**
     * Returns the best ImageVariantBundle object for a given target width.
     *
     * @param imageBundle    Object that contain image variants
     * @param maxImageWidth The target width of an image.
     * @return ImageVariantBundle or null if none are found.
     */
    public static Bundle getImageVariantFromWidth(final Bundle imageBundle, final int maxImageWidth) {
        return getImageVariant(imageBundle, maxImageWidth, true);
    }




    /**
     * Returns the best ImageVariantBundle object for a given target height.
     *
     * @param imageBundle    Object that contain image variants
     * @param maxImageHeight The target height of an image.
     * @return ImageVariantBundle or null if none are found.
     */
    public static Bundle getImageVariantFromHeight(final Bundle imageBundle, final int maxImageHeight) {
        return getImageVariant(imageBundle, maxImageHeight, false);
    }




    /**
     * Returns the best ImageVariantBundle object for a given target width or height.
     * An exact match wins, then the closest larger variant, then the closest smaller one.
     *
     * @param imageBundle  Object that contain image variants
     * @param maxImageSize The target size (width or height) of the image.
     * @param useWidth     If set, match according to the width of the variant. Else match according to height.
     * @return ImageVariantBundle or null if none are found.
     */
    private static Bundle getImageVariant(final Bundle imageBundle, final int maxImageSize, final boolean useWidth) {
        // Callers must pass a positive target size.
        Assert.assertTrue(maxImageSize > 0);
        Bundle bestVariant;

        if (imageBundle == null)
            bestVariant = null;
        else {
            // Get the ImageVariant sub-bundle list
            @SuppressWarnings("unchecked") ArrayList<Bundle> imageVariantBundleList =
                    imageBundle.getParcelableArrayList(ImageBundle.ARRAYLIST_IMAGEVARIANTBUNDLE);

            if (imageVariantBundleList == null)
                bestVariant = null;
            else if (imageVariantBundleList.size() == 1)
                bestVariant = imageVariantBundleList.get(0);
            else {
                bestVariant = null;
                int bestLargeImageDiff = Integer.MAX_VALUE;
                // Smaller variants have negative diffs, so the largest negative value is the
                // closest one below the target.
                int bestSmallImageDiff = Integer.MIN_VALUE;
                Bundle bestLargeImageBundle = null;
                Bundle bestSmallImageBundle = null;

                for (Bundle variant : imageVariantBundleList) {
                    if (variant != null) {
                        String key = useWidth ? ImageVariantBundle.INT_WIDTH : ImageVariantBundle.INT_HEIGHT;
                        // A variant missing the size key reads as 0 and so counts as smaller than
                        // any positive target.
                        int diffFromTarget = variant.getInt(key) - maxImageSize;

                        // Select image which has the smallest positive diff or largest negative diff
                        if (diffFromTarget < 0) {
                            if (diffFromTarget > bestSmallImageDiff) {
                                bestSmallImageDiff = diffFromTarget;
                                bestSmallImageBundle = variant;
                            }
                        }
                        else if (diffFromTarget > 0) {
                            if (diffFromTarget < bestLargeImageDiff ) {
                                bestLargeImageDiff = diffFromTarget;
                                bestLargeImageBundle = variant;
                            }
                        }
                        else {
                            bestVariant = variant;
                            // An exact match ends the search at once.
                            break;
                        }
                    }
                }

                if (bestVariant == null) {
                    // Larger variants are preferred over smaller ones so the image is scaled down
                    // rather than up.
                    if (bestLargeImageBundle != null)
                        bestVariant = bestLargeImageBundle;
                    else
                        bestVariant = bestSmallImageBundle;
                }
            }
        }

        return bestVariant;
    }




    /**
     * Normalization.
     */
    public static void normalize(Bundle imageBundle) {
        // Fills defaults in place: cache age if absent, then an "Id" from NpeId or else the first
        // variant's Id.
        if (imageBundle != null) {
            // ImageBundle.LONG_HTTP_CACHE_MAX_AGE
            if (!imageBundle.containsKey(ImageBundle.LONG_HTTP_CACHE_MAX_AGE))
                imageBundle.putLong(ImageBundle.LONG_HTTP_CACHE_MAX_AGE, DEFAULT_HTTP_CACHE_MAX_AGE);

            // Id
            String imageId = imageBundle.getString("Id");

            if (TextUtils.isEmpty(imageId)) {
                // Get NPE id
                imageId = imageBundle.getString(ImageBundle.STR_NPE_ID);

                if (TextUtils.isEmpty(imageId)) {
                    // Take id of first ImageVariant
                    ArrayList<Bundle> variants = imageBundle.getParcelableArrayList(ImageBundle.ARRAYLIST_IMAGEVARIANTBUNDLE);

                    if ((variants != null) && (variants.size() > 0))
                        imageId = variants.get(0).getString("Id");
                }

                // Id is written even when still empty or null after all fallbacks.
                imageBundle.putString("Id", imageId);
            }
        }
    }
}
