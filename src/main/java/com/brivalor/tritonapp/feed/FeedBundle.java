/*
 * Defines the key names of a feed bundle and fills in its Id when missing, preferring the feed Url
 * over title and raw time.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;

public abstract class FeedBundle extends TdBundle {

    public static final String IMAGEBUNDLE = "Image";
    public static final String STR_URL = "Url";
    public static final String STR_TITLE = "Title";
    /**
     * formatted date string
     */
    public static final String STR_RAW_TIME = "RawTime";
    public static final String LONG_TIMESTAMP = "Timestamp";
    public static final String STR_TIME_FORMAT = "TimeFormat";
    public static final String STR_DESCRIPTION = "Description";
    public static final String STR_DESCRIPTION_HTML = "DescriptionHtml";
    public static final String ARRAYLIST_ITEM = "Items";


    public static void normalise(Bundle bundle) {
        if (bundle != null) {
            String id = bundle.getString(STR_ID);

            // An empty Id counts as missing, so an existing non-empty Id is never replaced.
            if (TextUtils.isEmpty(id)) {
                String url = bundle.getString(STR_URL);
                if (!TextUtils.isEmpty(url)) {
                    id = url;
                } else {
                    // Without a Url, the Id joins "id", title and raw time; a missing field is
                    // concatenated as "null", giving for example "idnullnull".
                    id = "id" + bundle.getString(STR_TITLE) + bundle.getString(STR_RAW_TIME);
                }
                bundle.putString(STR_ID, id);
            }
        }
    }
}
