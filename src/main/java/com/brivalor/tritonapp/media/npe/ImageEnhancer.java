/*
 * Enhances an image bundle with the resolution variants that an NPE picture response lists. The
 * initial bundle supplies the URL through NpeParser.setDataBundle. The task reads the root's
 * picture object with an overridden parseImage that records the id, the static URL, the cache age
 * and a list of variant bundles, each holding a URL with optional height and width. Each parsing
 * step checks isCancelled and returns null when it is set.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageEnhancer extends NpeParser {

    public ImageEnhancer(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new ImageEnhancerTask(this);
    }

    public Bundle getImageBundle() {
        return super.getDataBundle();
    }

    public void setImageBundle(Bundle imageBundle) {
        super.setDataBundle(imageBundle);
    }

    private static class ImageEnhancerTask extends NpeParserTask {
        public ImageEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("ImageEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // The key here is picture, unlike the cover and pictures keys that the shared album
            // and artist helpers read.
            Bundle data = parseImage(rootJsonObj, "picture");
            ImageBundle.normalize(data);
            return data;
        }

        // Overridden to add images for different resolutions.
        @Override
        protected Bundle parseImage(JSONObject parentObj, String jsonKey) throws JSONException {
            Bundle imageBundle = null;
            JSONObject imageObj = getJsonObject(parentObj, jsonKey);

            if (imageObj != null && !isCancelled()) {
                imageBundle = new Bundle();
                // Stamps the one-day cache lifetime from NpeParser into the image bundle itself,
                // so it travels with the bundle.
                imageBundle.putLong("HttpCacheMaxAge", HTTP_CACHE_MAX_AGE);

                putStringInBundle(imageObj, "id", imageBundle, "NpeId");
                putStringInBundle(imageObj, "staticURL", imageBundle, "NpeStaticUrl");

                // Add image files
                ArrayList<Bundle> imageVariants = parseImageVariantArray(imageObj, "files");
                // A variant list that is absent, cancelled or made only of invalid entries comes
                // back null, so ImageVariants is set only when at least one variant has a URL.
                if (imageVariants != null && !imageVariants.isEmpty()) {
                    imageBundle.putParcelableArrayList("ImageVariants", imageVariants);
                }
            }

            return imageBundle;
        }

        /**
         * Returns null for a null object, a cancelled task or an empty url. getString throws
         * JSONException when url is missing, and that exception propagates out of the parse.
         */
        protected Bundle parseImageVariant(JSONObject imageVariantObj) throws JSONException {
            Bundle imageVariantBundle = null;

            if (imageVariantObj != null && !isCancelled()) {
                String url = imageVariantObj.getString("url");

                if (!TextUtils.isEmpty(url)) {
                    imageVariantBundle = new Bundle();
                    imageVariantBundle.putString("Url", url);
                    putIntInBundle(imageVariantObj, "height", imageVariantBundle, "Height");
                    putIntInBundle(imageVariantObj, "width", imageVariantBundle, "Width");
                }
            }

            return imageVariantBundle;
        }

        protected ArrayList<Bundle> parseImageVariantArray(JSONObject parentObj, String jsonKey) throws JSONException {
            ArrayList<Bundle> imageVariantBundleList = null;
            JSONArray imageVariantArray = getJsonArray(parentObj, jsonKey);

            if (imageVariantArray != null && !isCancelled()) {
                imageVariantBundleList = new ArrayList<Bundle>();

                int LENGTH = imageVariantArray.length();
                for (int i = 0; i < LENGTH; ++i) {
                    // Check for cancel
                    if (isCancelled()) {
                        // A cancel part way through the array discards the variants gathered so
                        // far rather than returning a partial list.
                        return null;
                    }

                    // getJSONObject throws if an element is not an object, so the null check in
                    // parseImageVariant does not cover that case.
                    JSONObject imageVariantObj = imageVariantArray.getJSONObject(i);

                    Bundle imageVariantBundle = parseImageVariant(imageVariantObj);
                    if (imageVariantBundle != null) {
                        imageVariantBundleList.add(imageVariantBundle);
                    }
                }

                // Empty and absent lists are both reported as null, matching the list helpers in
                // NpeParserTask.
                if (imageVariantBundleList.isEmpty()) {
                    imageVariantBundleList = null;
                }
            }

            return imageVariantBundleList;
        }

    }

}
