package com.brivalor.tritonapp.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

/**
 * Helper functions to manipulate a <code>Bundle</code>.
 * @hide
 */
public abstract class BundleUtil {

    /**
     * Validates content in a <code>Bundle</code> composed of a "main item" plus an array of alternative items.
     */
    public static void syncArrayAndMainItem(Bundle bundle, String arrayItemName, String singleItemName) {
        // A null bundle is ignored. After this runs, the single item and element 0 of the array
        // hold the same Bundle whenever either one was present.
        if (bundle != null) {
            Bundle item0 = bundle.getBundle(singleItemName);
            ArrayList<Bundle> itemList = bundle.getParcelableArrayList(arrayItemName);

            if (item0 != null) {
                if (itemList == null) {
                    itemList = new ArrayList<>();
                    itemList.add(item0);
                    bundle.putParcelableArrayList(arrayItemName, itemList);
                } else if (itemList.isEmpty()) {
                    // The list came from the bundle itself, so adding to it fills the stored array
                    // with no put call.
                    itemList.add(item0);
                } else {
                    // A non-empty array keeps its other elements; only its first entry is replaced
                    // by the main item.
                    itemList.set(0, item0);
                }
            } else {
                if (itemList != null && !itemList.isEmpty()) {

                    // With no main item, element 0 of the array is promoted to the main item.
                    item0 = itemList.get(0);
                    bundle.putBundle(singleItemName, item0);
                }
            }
        }
    }

    /**
     * Normalizes fields <code>startTimestamp</code>, <code>endTimestamp</code> and <code>durationMs</code>
     *
     * @param bundle      Bundle containing fields to normalize.
     * @param startKey    Name of the field where to store start date + time, in milliseconds since January 1, 1970 (long integer).
     * @param endKey      Name of the field where to store end date + time, in milliseconds since January 1, 1970 (long integer).
     * @param durationKey Name of the field where to store duration in milliseconds (integer).
     */
    public static void normalizeStartEndDuration(Bundle bundle,
                                                 String startKey,
                                                 String endKey,
                                                 String durationKey) {

        // Integer.MIN_VALUE marks a missing field
        long endTimestamp = bundle.getLong(endKey, Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the "missing" marker for the long fields too, so a stored timestamp
        // equal to that value is treated as absent.
        long startTimestamp = bundle.getLong(startKey, Integer.MIN_VALUE);
        long durationMs = bundle.getInt(durationKey, Integer.MIN_VALUE);

        // Start plus duration wins over a stored end. For example, start 1000 and duration 500
        // overwrite any end with 1500.
        if (startTimestamp != Integer.MIN_VALUE && durationMs != Integer.MIN_VALUE) {
            // Recompute end timestamp
            endTimestamp = startTimestamp + durationMs;
            bundle.putLong(endKey, endTimestamp);
        } else if (endTimestamp != Integer.MIN_VALUE && durationMs != Integer.MIN_VALUE) {
                // Recompute start timestamp
            startTimestamp = endTimestamp - durationMs;
            bundle.putLong(startKey, startTimestamp);
        } else if (endTimestamp != Integer.MIN_VALUE && startTimestamp != Integer.MIN_VALUE) {
                // recompute the duration
            durationMs = (int) (endTimestamp - startTimestamp);
            bundle.putInt(durationKey, (int) durationMs);
        }
    }

    /**
     *  Convert a <code>Bundle</code> to a string.
     */
    public static String bundleToStr(Bundle bundle) {
        String result;

        if (bundle == null) {
            result = "null";
        } else {
            String bundleString = bundle.toString();
            // Skips the leading "Bundle[{" that Bundle.toString() produces and the trailing "}]",
            // leaving only the key/value list.
            int startIndex = 8;
            int endIndex = bundleString.length() - 2;

            result = bundleString.substring(startIndex, endIndex);
        }
        return result;
    }

    /**
     * Test equality of two <code>Bundle</code> objects by comparing their contents, nested bundles included.
     */
    @SuppressWarnings({"SimplifiableIfStatement", "ConstantConditions"})
    public static boolean bundleEquals(Bundle bundle0, Bundle bundle1) {
        if (bundle0 == null && bundle1 == null) {
            return true;
        }
        if (bundle0 == null || bundle1 == null) {
            return false;
        }

        // The sizes match, so comparing the keys of bundle0 alone covers both key sets, unless a
        // key has a null value.
        if (bundle0.size() != bundle1.size()) {
            return false;
        }

        Set<String> keySet = bundle0.keySet();

        for (String key : keySet) {
            Object value0 = bundle0.get(key);
            Object value1 = bundle1.get(key);

            if (value0 instanceof Bundle && value1 instanceof Bundle) {
                // Recursively compare nested bundles
                if (!bundleEquals((Bundle) value0, (Bundle) value1)) {
                    return false;
                }
            } else {

                // A null value only matches when bundle1 really holds the key with null, not when
                // the key is absent.
                if (value0 == null) {
                    if (value1 != null || !bundle1.containsKey(key)) {
                        return false;
                    }
                } else if (!value0.equals(value1)) {
                    return false;
                }
            }
        }
        return true;
    }
}
