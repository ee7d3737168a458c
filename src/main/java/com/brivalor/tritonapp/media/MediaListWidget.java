/*
 * Base list widget for media bundles. It builds rows with MediaAdapter, sorts them by title, and
 * on each new list copies the enhancement data already fetched for matching songs, so a refreshed
 * list keeps it.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.data.TdBundle;

import java.util.ArrayList;

public abstract class MediaListWidget extends BundleListWidget {
    public static final String ARG_MEDIAS = "Bundles";


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(final Context context, final int resource, final ArrayList<Bundle> objects) {
        return new MediaAdapter(context, resource, objects);
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        return new MediaBundle.Comparator();
    }


    @Override
    public void setItems(ArrayList<Bundle> trackList) {

        // Try to preserve the old list NPE data in the new list
        ArrayList<Bundle> oldList = getItems();
        // Without both lists there is nothing to carry over; a null or empty new list is passed on
        // unchanged.
        if (oldList != null && trackList != null && !trackList.isEmpty()) {
            // Both scans stop at 64 entries, which bounds the work at 64 × 64 comparisons. For
            // example, 100 old and 10 new items compare 64 old against 10 new, and old items past
            // index 63 pass on no data.
            int oldListSize = Math.min(64, oldList.size());
            int newListSize = Math.min(64, trackList.size());

            for (int i = 0; i < oldListSize; i++) {
                Bundle oldMedia = oldList.get(i);
                if (oldMedia.getBoolean(MediaBundle.BOOL_ENHANCED)) {
                    for (int j = 0; j < newListSize; j++) {
                        Bundle newMedia = trackList.get(j);
                        if (MediaBundle.equals(oldMedia, newMedia)) {
                            // Old keys overwrite the new bundle's values for the same keys. The
                            // break stops at the first match, so a duplicate song later in the new
                            // list gets nothing.
                            newMedia.putAll(oldMedia);
                            break;
                        }
                    }
                }
            }
        }

        super.setItems(trackList);
    }
}
