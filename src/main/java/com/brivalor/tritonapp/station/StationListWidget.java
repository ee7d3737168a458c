/*
 * Shows a list of station bundles in which favorite stations are grouped on top and the rest are
 * divided into sections by the current sort. A local broadcast receiver refreshes the list
 * whenever the favorite database reports a station added or removed. It is registered once the
 * activity exists and unregistered when the view is destroyed. Favorite ids are read from that
 * database, section labels follow the sort bundle's id, and the station comparator gets the last
 * known network location so that distance sorting can work.
 */
package com.brivalor.tritonapp.station;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class StationListWidget extends BundleListWidget {
    public static final String ARG_ARRAYLIST_STATIONBUNDLE = "Bundles";
    /**
     * Non-null only between onActivityCreated and onDestroyView; it is cleared after unregistering
     * so a second destroy does not unregister again.
     */
    private BroadcastReceiver mFavoriteReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refreshes the list when a favorite station is added or removed
                refreshList();
                // The action check runs only in debug mode and after the refresh, so it never
                // holds up the update.
                if (Debug.isDebugMode()) {
                    String action = intent.getAction();
                    Assert.assertTrue(action.equals(FavoriteStationDatabase.ACTION_STATION_ADDED) ||
                            action.equals(FavoriteStationDatabase.ACTION_STATION_REMOVED));
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FavoriteStationDatabase.ACTION_STATION_ADDED);
        intentFilter.addAction(FavoriteStationDatabase.ACTION_STATION_REMOVED);
        // LocalBroadcastManager delivers only within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        super.onDestroyView();
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new StationAdapter(context, resource, bundleList);
    }


    @Override
    public void updateOnTopItemIds() {
        // Opens the favorites database just long enough to read every favorite id and releases it
        // before handing the set to the base list.
        FavoriteStationDatabase db = new FavoriteStationDatabase(getActivity());
        HashSet<String> onTopItemIds = db.getAllFavoriteIds();
        db.release();
        setOnTopItemIds(onTopItemIds);
    }


    @Override
    protected String getItemSectionLabel(Bundle bundle) {
        String label = null;
        Resources res = getResources();

        // Favorites
        HashSet<String> onTopIds = getOnTopItemIds();
        // Favorites are matched by station id (STR_NAME) and take precedence over any label based
        // on the sort.
        if (onTopIds != null && onTopIds.contains(bundle.getString(StationBundle.STR_NAME))) {
            label = res.getString(R.string.tritonApp_common_favorites);
        } else {
            // Sort id
            Bundle sortBundle = getSortBundle();
            String sortId = (sortBundle == null) ? null : sortBundle.getString("Id");

            if (sortId != null) {
                switch (sortId) {
                    case StationBundle.SORT_ID_DISPLAY_NAME:
                        label = getNameSectionLabel(bundle);
                        break;

                    case StationBundle.SORT_ID_LOCATION_NAME:
                    // Distance sorting also labels sections by city.
                    case StationBundle.SORT_ID_DISTANCE:
                        label = bundle.getString(StationBundle.STR_CITY);
                        break;

                    case StationBundle.SORT_ID_GENRE:
                        label = bundle.getString(StationBundle.STR_GENRE);
                        break;
                }
            }

            // An unknown or missing sort id, or a station without the field, falls into the
            // tritonApp_list_section_other label.
            if (TextUtils.isEmpty(label)) {
                label = res.getString(R.string.tritonApp_list_section_other);
            }
        }

        return label;
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        return new StationBundle.Comparator();
    }

    @Override
    protected void initListComparator(TdBundle.Comparator comparator) {
        super.initListComparator(comparator);
        StationBundle.Comparator stationComparator = (StationBundle.Comparator) comparator;
        // When no location is known, null is passed through, so distance comparisons tie and the
        // display name decides.
        stationComparator.setLocation(LocationUtil.getLastKnownNetworkLocation(getActivity()));
    }


    private String getNameSectionLabel(Bundle bundle) {
        String displayName = bundle.getString(StationBundle.STR_DISPLAY_NAME);
        if (TextUtils.isEmpty(displayName)) {
            return null;
        } else {
            // Names that start with a digit share one # section. Others use their first character
            // unchanged, so rock and Rock land in separate sections.
            return Character.isDigit(displayName.charAt(0)) ? "#" : displayName.substring(0, 1);
        }
    }
}
