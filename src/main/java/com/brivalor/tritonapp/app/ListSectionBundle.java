/*
 * Normalizes a list-section Bundle in place by tagging its type and giving it a default ID built
 * from its two texts. STR_BUNDLE_TYPE is set to TAG, then TdBundle.putDefaultId gets the ID parts;
 * a null bundle is left alone.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Log;

public abstract class ListSectionBundle extends TdBundle {

    public static final String STR_TEXT1 = "Text1";
    public static final String STR_TEXT2 = "Text2";
    public static final String IMAGEBUNDLE = "Image";
    public static final String STR_BUNDLE_TYPE = "BundleType";
    public static final String TAG = Log.makeTag("ListSectionBundle");

    public static void normalize(Bundle listSectionBundle) {
        if (listSectionBundle != null) {
            listSectionBundle.putString(STR_BUNDLE_TYPE, ListSectionBundle.TAG);

            // Generate ID from the title
            String idPrefix = "ListSection_" + listSectionBundle.getString(ListSectionBundle.STR_TEXT2);
            String title = listSectionBundle.getString(ListSectionBundle.STR_TEXT1);
            TdBundle.putDefaultId(listSectionBundle, idPrefix, title);
        }
    }
}
