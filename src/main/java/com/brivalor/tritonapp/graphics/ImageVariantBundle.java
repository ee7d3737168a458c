/*
 * Fills in the Id of an image variant bundle from its URL when Id is missing or empty.
 */
package com.brivalor.tritonapp.graphics;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;

public abstract class ImageVariantBundle extends TdBundle {
    /** Read/Write */
    public static final String INT_HEIGHT = "Height";
    public static final String INT_WIDTH = "Width";
    public static final String STR_URL = "Url";


    /**
     * Normalize an ImageVariant bundle.
     */
    public static void normalize(Bundle imageVariant) {
        if (imageVariant != null) {
            // Id
            String id = imageVariant.getString("Id");

            // If Url is absent too, getString returns null, so Id is stored as null.
            if (TextUtils.isEmpty(id)) {
                id = imageVariant.getString(ImageVariantBundle.STR_URL);
                imageVariant.putString("Id", id);
            }
        }
    }
}
