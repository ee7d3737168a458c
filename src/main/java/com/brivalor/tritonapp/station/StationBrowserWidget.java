package com.brivalor.tritonapp.station;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.SortListWidget;
import com.brivalor.tritonapp.app.AppConfigBundle;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.Widget;

import java.util.ArrayList;

/**
 * Station browser page. It hosts a sort list and a station list as child widgets: picking a sort
 * re-sorts the stations, picking a station selects it. The first sort is the app config's
 * "DefaultStationsSorting", or the display name.
 */
public abstract class StationBrowserWidget extends Fragment implements Widget, BundleListWidget.OnListItemSelectedListener
{
    private static final String TAG_STATION_LIST = "StationListWidget";

    protected abstract Class<? extends SortListWidget> getSortListWidgetClass();

    protected abstract Class<? extends StationListWidget> getStationListWidgetClass();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a restore, the child fragment manager brings both lists back itself.
        if (savedInstanceState == null) {
            // The host activity must be a MainActivity, or this cast throws.
            final MainActivity mainActivity = (MainActivity) getActivity();
            final ArrayList<Bundle> sortList = new ArrayList<>();
            sortList.add(createSortBundle(StationBundle.SORT_ID_DISPLAY_NAME, R.string.tritonApp_stationSort_displayName));
            sortList.add(createSortBundle(StationBundle.SORT_ID_GENRE, R.string.tritonApp_stationSort_genre));
            sortList.add(createSortBundle(StationBundle.SORT_ID_LOCATION_NAME, R.string.tritonApp_stationSort_city));
            sortList.add(createSortBundle(StationBundle.SORT_ID_DISTANCE, R.string.tritonApp_stationSort_distance));

            // The default covers a missing or unknown config sort id: the first entry, sorting by
            // display name.
            Bundle sortBundle = sortList.get(0);
            final String sortId = mainActivity.getAppConfig().getString(AppConfigBundle.STR_DEFAULT_STATIONS_SORTING);
            for (Bundle bundle : sortList) {
                // equals is called on the list's id, never on sortId, so a null config value
                // simply matches nothing.
                if (bundle.getString("Id").equals(sortId)) {
                    sortBundle = bundle;
                }
            }

            final Bundle sortArgs = new Bundle();
            sortArgs.putString(FragmentUtil.ARG_STR_CLASS, getSortListWidgetClass().getName());
            sortArgs.putParcelableArrayList(BundleListWidget.ARG_ITEMS, sortList);
            // Both lists start from the same sort bundle, so the shown selection matches the
            // actual order.
            sortArgs.putString(BundleListWidget.ARG_STR_SELECTED_ITEM_ID, sortBundle.getString("Id"));

            // A copy, so that sorting never reorders the activity's own list.
            final Bundle stationArgs = new Bundle();
            stationArgs.putString(FragmentUtil.ARG_STR_CLASS, getStationListWidgetClass().getName());
            stationArgs.putParcelableArrayList(BundleListWidget.ARG_ITEMS, new ArrayList<>(mainActivity.getStationList()));
            stationArgs.putBundle(BundleListWidget.ARG_SORTBUNDLE, sortBundle);
            // Highlights the current station in the list.
            stationArgs.putBundle(BundleListWidget.ARG_BUNDLE_SELECTED_ITEM, mainActivity.getStation());

            // Only the station list gets a tag, because onListItemSelected has to find it again.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.tritonApp_stationBrowser_viewGroup_sortList, FragmentUtil.instantiateFromBundle(mainActivity, sortArgs))
                    .add(R.id.tritonApp_stationBrowser_viewGroup_stationList, FragmentUtil.instantiateFromBundle(mainActivity, stationArgs), TAG_STATION_LIST)
                    .commit();
        }
    }

    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle bundle, int itemIdx) {
        // Any list other than the sort list is the station list, whose items are station bundles.
        if (listWidget instanceof SortListWidget) {
            ((StationListWidget) getChildFragmentManager().findFragmentByTag(TAG_STATION_LIST)).sortList(bundle);
        } else {
            ((MainActivity) getActivity()).selectStation(bundle.getString(StationBundle.STR_NAME));
        }
    }

    /**
     * Shown when the app config has more than one station to choose from. The menu asks before the
     * config is loaded, with a null config.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // A single station hides the page: 1 station gives false, 2 give true, and a null config
        // or missing list gives false.
        final ArrayList<Bundle> stationList = (appConfig == null) ? null : appConfig.getParcelableArrayList(AppConfigBundle.ARRAYLIST_STATIONBUNDLE);
        return stationList != null && stationList.size() > 1;
    }

    private static Bundle createSortBundle(String sortId, int labelId) {
        final Bundle sortBundle = new Bundle();
        sortBundle.putString("Id", sortId);
        // "Label" holds a string resource id, not text.
        sortBundle.putInt("Label", labelId);
        return sortBundle;
    }
}
