package com.brivalor.tritonapp.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.util.StringUtil;

import java.text.Collator;
import java.util.HashSet;

public abstract class TdBundle {

    public static final String STR_ID = "Id";

    // Optional fields
    public static final String LONG_ID_HASH = "IdHash";


    /**
     * Set an Id for a bundle if it is not already set
     */
    public static void putDefaultId (Bundle bundle, String prefix, String suffix) {
        if (bundle != null) {
            String bundleId = bundle.getString(STR_ID);
            // An existing non-empty id is never replaced.
            if (TextUtils.isEmpty(bundleId)) {
                bundleId = StringUtil.scrubString(prefix + "_" + suffix);
                bundle.putString(STR_ID, bundleId);
            }
        }
    }


    /**
     * Compare the identity of one Bundle to another Bundle.
     *
     * @return True if both reference the same place in memory or both ID fields are equal
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean equals(Bundle bundle0, Bundle bundle1) {
        if (bundle0 == bundle1) {
            return true;
        }
        if (bundle0 == null || bundle1 == null) {
            return false;
        }

        String bundleId0 = bundle0.getString(STR_ID);
        String bundleId1 = bundle1.getString(STR_ID);
        // Two bundles that both lack an id compare as equal, because TextUtils.equals treats two
        // nulls as equal.
        return TextUtils.equals(bundleId0, bundleId1);
    }


    public abstract static class Comparator implements java.util.Comparator<Bundle> {
        private HashSet<String> mOnTopItemIds;
        private Bundle mSortBundle;
        /**
         * Collator.getInstance() uses the default locale at construction. PRIMARY strength ignores
         * case and accents.
         */
        protected final Collator mCollator = Collator.getInstance();


        public Comparator() {
            mCollator.setStrength(Collator.PRIMARY);
        }


        @Override
        public int compare(Bundle item0, Bundle item1) {

            // Test if both sides are the same item
            if (TdBundle.equals(item0, item1)) {
                return 0;
            }

            // If there is no sorting type, it's impossible to compare properly
            if (getSortId() == null) {
                return 0;
            }

            int compareRes = 0;

            // On top items
            if (mOnTopItemIds != null && !mOnTopItemIds.isEmpty()) {
                // Items in the on-top set sort before all others. Ties inside or outside the set
                // fall through to internalCompare.
                compareRes = compareOnTopItems(item0, item1);
                if (compareRes != 0) {
                    return compareRes;
                }
            }

            // Actual comparison
            compareRes = internalCompare(item0, item1);
            return compareRes;
        }


        /**
         * @param onTopItemIds List of Ids to always place on top, no matter the sorting rule.
         */
        public void setOnTopItemIds(HashSet<String> onTopItemIds) {
            mOnTopItemIds = onTopItemIds;
        }


        public String getSortId() {
            return mSortBundle == null ? null : mSortBundle.getString(STR_ID);
        }


        /**
         * @param sortBundle A bundle containing sort order information
         */
        public void setSortBundle(Bundle sortBundle) {
            mSortBundle = sortBundle;
        }


        protected int compareOnTopItems(Bundle item0, Bundle item1) {
            int compareRes = 0;
            String itemId0, itemId1;
            boolean onTopItem0, onTopItem1;

            if (mOnTopItemIds != null && !mOnTopItemIds.isEmpty()) {
                itemId0 = item0.getString(STR_ID);
                onTopItem0 = mOnTopItemIds.contains(itemId0);

                itemId1 = item1.getString(STR_ID);
                onTopItem1 = mOnTopItemIds.contains(itemId1);

                if (onTopItem0 != onTopItem1) {
                    compareRes = onTopItem0 ? -1 : 1;
                }
            }
            return compareRes;
        }

        /**
         * Compare the string representations of two items.  If one item has a string field and the other
         * does not then the one with the field is given priority. If the first item lacks the field,
         * it is placed after the second one.
         *
         * @param item0 The first item.
         * @param item1 The second item.
         * @param fieldName The name of the String field to compare.
         * @return A negative integer, zero, or a positive integer as this item string field
         *  is less than, equal to, or greater than the item1 string field.
         */
        protected int compareStrField(Bundle item0, Bundle item1, String fieldName) {
            int compareRes;
            String str0 = item0.getString(fieldName);

            // A missing field in item0 gives 1, or 0 when item1 also lacks it.
            if (str0 == null) {
                compareRes = (item1.getString(fieldName) == null) ? 0 : 1;
            } else {
                String str1 = item1.getString(fieldName);
                if (str1 == null) {
                    compareRes = -1;
                } else {
                    compareRes = mCollator.compare(str0, str1);
                }
            }
            return compareRes;
        }


        protected abstract int internalCompare(Bundle item0, Bundle item1);
    }
}
