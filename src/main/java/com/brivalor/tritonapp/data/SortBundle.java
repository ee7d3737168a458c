/*
 * Assigns a sort bundle a default Id built from its integer Label.
 */
package com.brivalor.tritonapp.data;

import android.os.Bundle;

public abstract class SortBundle extends TdBundle {

    public static final String INT_LABEL = "Label";

    public static void normalize (Bundle bundle) {
        if (bundle != null) {
            // A missing Label reads as 0.
            String label = String.valueOf(bundle.getInt(INT_LABEL));
            putDefaultId(bundle, label, null);
        }
    }
}
