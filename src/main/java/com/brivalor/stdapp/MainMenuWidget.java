/*
 * Drives a navigation drawer menu. It builds one list of bundles from the host activity's station,
 * station widgets, station links, app widgets and debug widgets, tags each bundle with a view
 * type, and hands the list to an adapter that inflates one of four row layouts per type. A click
 * either selects a widget through the activity's WidgetManager, opens a link with a view intent,
 * or does nothing for the station name header, and then closes the drawer. The same fragment
 * mirrors alarm and sleep state from AlarmService and SleepService on two toggle buttons, and that
 * state decides whether the alarm settings shortcut is shown. The lifecycle callbacks fan out to
 * per-section helpers that bind views in onCreateView, register receivers in onActivityCreated or
 * onResume, and tear them down in onPause or onDestroyView.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.alarm.AlarmResultReceiver;
import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.LinkViewHolder;
import com.brivalor.tritonapp.viewholder.ListSectionViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Listens to WidgetManager for both selection and list changes, and acts as the
 * AlarmResultReceiver listener. The host activity is cast to MainActivity in many methods, and
 * several of those casts are not null-checked, so they assume the fragment is attached.
 */
public class MainMenuWidget extends BundleListWidget implements WidgetManager.OnWidgetSelectedListener, WidgetManager.OnWidgetListChangedListener, AlarmResultReceiver.Listener {

    /**
     * Saved-state key for the last sleep extras received from SleepService, restored in
     * onActivityCreatedSleep.
     */
    private static final String SAVE_BUNDLE_SLEEP_EXTRAS = "SleepExtras";
    /**
     * Saved-state key for the alarm settings frame visibility, restored in
     * onCreateViewAlarmSettings.
     */
    private static final String SAVE_INT_ALARM_SETTINGS_VISIBILITY = "AlarmSettingsButtonVisibility";

    /**
     * Key written into every menu item bundle to hold its row type. Bundle.getInt returns 0 for a
     * missing key, so an untagged bundle reads as ITEM_TYPE_APP_WIDGET.
     */
    private static final String BUNDLE_KEY_INT_VIEW_TYPE = "MainMenuViewType";

    /**
     * These four values also serve as adapter view type ids, so they must stay within 0 to 3 to
     * match getViewTypeCount.
     */
    private static final int ITEM_TYPE_APP_WIDGET = 0;
    private static final int ITEM_TYPE_STATION_NAME = 1;
    private static final int ITEM_TYPE_STATION_WIDGET = 2;
    private static final int ITEM_TYPE_STATION_LINK = 3;

    /**
     * Rebuilds the list when the current station's data changes. Registered with each view and
     * unregistered when the view is destroyed.
     */
    private BroadcastReceiver mStationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
        }
    };

    /////////////////////////////////////////////////////////////////////
    /// Fragment lifecycle
    /////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayout(), and each section helper below looks up its own
        // views in it. A missing button simply leaves that section's field null.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        onCreateViewAlarm(view);
        onCreateViewSleep(view);
        onCreateViewAlarmSettings(view, savedInstanceState);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned before onActivityCreatedAlarm so that onResumeAlarm and onPauseAlarm can
        // register and unregister the alarm broadcast receiver with it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        onActivityCreatedAlarm();
        // Gets the saved instance state so the sleep toggle shows the last known state before the
        // service answers the sync request.
        onActivityCreatedSleep(savedInstanceState);
        onActivityCreatedAlarmSettings();
        onActivityCreatedMainList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alarm state is re-synced on every resume, because its receivers are attached only
        // between resume and pause.
        onResumeAlarm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateSleep(outState);
        onSaveInstanceStateAlarmSettings(outState);
    }

    @Override
    public void onPause() {
        // Detaches the alarm listeners before the superclass pauses, mirroring onResumeAlarm.
        onPauseAlarm();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each helper unregisters what its onActivityCreated or onCreateView counterpart set up
        // and drops its view references.
        onDestroyViewAlarm();
        onDestroyViewSleep();
        onDestroyViewAlarmSettings();
        onDestroyViewMainList();
        super.onDestroyView();
    }

    /////////////////////////////////////////////////////////////////////
    /// Main List (widgets)
    /////////////////////////////////////////////////////////////////////

    @Override
    public int getLayout() {
        // The alarm, sleep, settings and action bar views are looked up in this layout by id.
        return R.layout.stdapp_mainmenu;
    }

    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetBundleList) {
        // The passed list is ignored; the menu is rebuilt from the activity's getters, so station
        // rows and links are refreshed as well.
        updateMenuItems();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetBundle, int idx) {
        // Moves the list highlight to whatever the manager now reports as selected, then closes
        // the drawer.
        updateSelectedWidget();

        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.closeDrawer();
    }

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        // Returns the inner adapter, which picks a row layout per item type instead of the single
        // item layout.
        return new MainMenuAdapter(context, resource, bundleList);
    }

    @Override
    protected int getItemLayout() {
        // Returns zero because we need more than 1 layout. The adapter is in charge of creating the views.
        return 0;
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle menuItemBundle) {

        // The type tag set in updateMenuItems decides the action. For example, a bundle taken from
        // the station's "Links" list carries 3 and opens its "Url".
        int itemType = getMenuItemType(menuItemBundle);
        switch (itemType) {
            case ITEM_TYPE_APP_WIDGET:
                setActiveWidget(menuItemBundle);
                break;

            case ITEM_TYPE_STATION_NAME:
                // Ignore click on this item.
                break;

            case ITEM_TYPE_STATION_WIDGET:
                setActiveWidget(menuItemBundle);
                break;

            case ITEM_TYPE_STATION_LINK:
                // Fire the link
                String url = menuItemBundle.getString("Url");
                // Hands the link to whichever app handles a view intent for that URI. The menu is
                // then rebuilt and a "Links" button event is sent when the activity is still
                // attached.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                // Refresh the menu items
                updateMenuItems();

                // Analytics
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null)
                    mainActivity.sendOnButtonClicked("Links", menuItemBundle.getString("Label"), "View");

                break;

            default:
                Assert.failUnhandledValue(getTag(), itemType);
                break;
        }

        // Reached for every type, including the ignored header and the default case, so any click
        // closes the drawer.
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.closeDrawer();
    }

    private void onActivityCreatedMainList() {
        // Fills the list first and then subscribes, so later widget and station changes rebuild
        // it.
        updateMenuItems();

        // Listener on the broadcast receiver and WidgetManager
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            widgetManager.addOnWidgetListChangedListener(this);
            widgetManager.addOnWidgetSelectedListener(this);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ACTION_STATION_UPDATED);
        // Registered through LocalBroadcastManager, so it receives only broadcasts sent inside
        // this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationUpdatedReceiver, intentFilter);
    }

    private void onDestroyViewMainList() {
        // Remove listener from the broadcast receiver and WidgetManager
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            widgetManager.removeOnWidgetSelectedListener(this);
            widgetManager.removeOnWidgetListChangedListener(this);
        }

        // The receiver is kept, so a recreated view registers it again.
        if (mStationUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationUpdatedReceiver);
        }
    }

    /**
     * Rebuilds the whole menu on each call in a fixed order: station name header, station widgets,
     * station links, app widgets, then debug widgets. For example, a named station with two
     * displayable widgets and one link, plus three displayable app widgets and no debug widgets,
     * yields 1 + 2 + 1 + 3 = 7 rows. It returns without change when the fragment is detached.
     */
    private void updateMenuItems() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        ArrayList<Bundle> menuItemsBundleList = new ArrayList<>();

        // Give the Station Name item a view type
        Bundle station = mainActivity.getStation();
        // Without a station, no header, station widget or link rows are added; only app and debug
        // widgets appear.
        if (station != null) {
            String stationDisplayName = station.getString("DisplayName");
            // The header is skipped when the display name is null or empty, but the station's
            // widgets and links are still added.
            if (!TextUtils.isEmpty(stationDisplayName)) {
                // Create a menu item
                Bundle listSectionBundle = new Bundle();
                listSectionBundle.putString("Text1", stationDisplayName);
                listSectionBundle.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_NAME);

                // Add item to adapter item list
                menuItemsBundleList.add(listSectionBundle);
            }

            // Station Widgets
            ArrayList<Bundle> stationWidgets = mainActivity.getStationWidgetList();
            addActiveWidgetsToMenuItems(stationWidgets, menuItemsBundleList, ITEM_TYPE_STATION_WIDGET);

            // Station Links
            ArrayList<Bundle> stationLinks = station.getParcelableArrayList("Links");
            if (stationLinks != null) {
                for (Bundle bundle : stationLinks) {
                    // Writes the type tag into the station's own link bundles rather than into
                    // copies, so the tag remains on those bundles afterwards.
                    bundle.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_LINK);
                    menuItemsBundleList.add(bundle);
                }
            }
        }

        // App Widgets
        ArrayList<Bundle> appWidgets = mainActivity.getAppWidgetList();
        addActiveWidgetsToMenuItems(appWidgets, menuItemsBundleList, ITEM_TYPE_APP_WIDGET);

        // Debug widgets
        ArrayList<Bundle> debugWidgetList = mainActivity.getDebugWidgetList();
        // Debug widgets reuse the station widget type, so they get the station widget row layout
        // and the same select-on-click handling.
        addActiveWidgetsToMenuItems(debugWidgetList, menuItemsBundleList, ITEM_TYPE_STATION_WIDGET);

        // Update list
        setItems(menuItemsBundleList);

        // setItems replaces the adapter contents, so the selection highlight is reapplied after
        // each rebuild.
        updateSelectedWidget();
    }

    private void updateSelectedWidget() {
        // With no WidgetManager, nothing is highlighted.
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            Bundle selectedWidget = widgetManager.getSelectedWidget();
            setSelectedItem(selectedWidget);
        }
    }

    /**
     * Appends only the widgets that FragmentUtil says should be displayed, tagging each with
     * itemType. A null list or a detached fragment adds nothing.
     */
    private void addActiveWidgetsToMenuItems(ArrayList<Bundle> widgetList, ArrayList<Bundle> menuItemsBundleList, int itemType) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || widgetList == null)
            return;

        Bundle station = activity.getStation();
        Bundle appConfig = activity.getAppConfig();
        for (Bundle widgetBundle : widgetList) {

            // A fragment is instantiated for each bundle on every rebuild, and here it is used
            // only to ask shouldBeDisplayed with the app config and station.
            Fragment frag = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);
            if (FragmentUtil.shouldBeDisplayed(frag, appConfig, station, widgetBundle)) {
                // The tag goes into the caller's bundle itself, so the same object carries its
                // type into the adapter.
                widgetBundle.putInt(BUNDLE_KEY_INT_VIEW_TYPE, itemType);
                menuItemsBundleList.add(widgetBundle);
            }
        }
    }

    /**
     * Used by the alarm settings button, which has no menu bundle and selects AlarmFragment by its
     * class name.
     */
    private void setActiveWidget(String widgetClassName) {
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null)
            widgetManager.selectWidgetByClassName(widgetClassName);
    }

    private void setActiveWidget(Bundle widgetBundle) {
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            // Prefers the "Id" key and falls back to "Class" only when the id is null or empty.
            // This way, two entries of the same class with different ids select separately.
            String id = widgetBundle.getString("Id");
            if (!TextUtils.isEmpty(id))
                widgetManager.selectWidgetById(id);
            else {
                String className = widgetBundle.getString("Class");
                widgetManager.selectWidgetByClassName(className);
            }
        }
    }

    /**
     * Serves the mixed list. Each row's layout and holder depend on the type tag in its bundle.
     */
    public class MainMenuAdapter extends BundleArrayAdapter {

        public MainMenuAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
            super(context, resource, bundleList);
        }

        @Override
        protected ViewHolder createItemViewHolder(View convertView) {
            // getView below builds its holders per type without calling this method, which asserts
            // if it is ever reached.
            Assert.fail(TAG);
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return getMenuItemType(getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of ITEM_TYPE constants, since the list keeps a separate
            // recycle pool for each type id.
            return 4;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the station name header is disabled, so the list does not treat it as
            // clickable. An unknown type asserts but still returns true.
            boolean out = true;

            int itemType = getItemViewType(position);
            switch (itemType) {
                case ITEM_TYPE_STATION_NAME:
                    out = false;
                    break;

                case ITEM_TYPE_APP_WIDGET:
                    break;

                case ITEM_TYPE_STATION_WIDGET:
                case ITEM_TYPE_STATION_LINK:
                    break;

                default:
                    Assert.failUnhandledValue(getTag(), getItemViewType(position));
                    break;
            }

            return out;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle dataBundle = getItem(position);
            ViewHolder viewHolder;

            // Create the view
            View itemView = convertView;
            // Inflates only when no recycled view is given. Because getItemViewType is overridden,
            // a recycled view comes from the same type, so the holder in its tag matches this row.
            if (itemView == null) {

                switch (getItemViewType(position)) {
                    case ITEM_TYPE_APP_WIDGET:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_widget, parent, false);
                        viewHolder = new WidgetViewHolder(itemView);
                        break;

                    case ITEM_TYPE_STATION_NAME:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_section, parent, false);
                        viewHolder = new ListSectionViewHolder(itemView);
                        break;

                    case ITEM_TYPE_STATION_WIDGET:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_widget, parent, false);
                        viewHolder = new WidgetViewHolder(itemView);
                        break;

                    case ITEM_TYPE_STATION_LINK:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_link, parent, false);
                        viewHolder = new LinkViewHolder(itemView);
                        break;

                    default:
                        Assert.failUnhandledValue(getTag(), getItemViewType(position));
                        return null;
                }

                // The click listener and the holder tag are attached once, when the row view is
                // created.
                viewHolder.setOnSelectClickListener(getOnItemClickListener());
                itemView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            // Update the view's content
            viewHolder.update(dataBundle);
            return itemView;
        }
    }

    /**
     * A null bundle asserts and yields -1, which matches no type. A bundle without the tag yields
     * 0, which is the app widget type.
     */
    private static int getMenuItemType(Bundle menuItemBundle) {
        int itemType;

        if (menuItemBundle == null) {
            Assert.fail();
            itemType = -1;
        } else {
            itemType = menuItemBundle.getInt(BUNDLE_KEY_INT_VIEW_TYPE);
        }

        return itemType;
    }

    /////////////////////////////////////////////////////////////////////
    /// Alarm
    /////////////////////////////////////////////////////////////////////

    private TdCompoundImageButton mAlarmEnabledButton;
    /**
     * Last alarm state reported by AlarmService through a sync result or a broadcast.
     * updateAlarmSettingsVisibility reads it.
     */
    private boolean mAlarmEnabled;
    /**
     * Built once per activity creation. Its listener is attached on resume and cleared on pause.
     */
    private AlarmResultReceiver mAlarmResultReceiver;
    private IntentFilter mAlarmIntentFilter;
    /**
     * Assigned in onActivityCreated. The alarm receiver is registered with it in onResume and
     * unregistered in onPause.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onAlarmResult(long timestampMs, boolean isEnabled) {
        // Sync result from AlarmService, handled the same way as an enabled or disabled broadcast.
        onAlarmEnabledChanged(isEnabled);
    }

    private final BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The filter built in onActivityCreatedAlarm admits only the enabled and disabled
            // actions, so any other action asserts.
            switch (action) {
                case AlarmService.ACTION_ENABLED:
                    onAlarmEnabledChanged(true);
                    break;

                case AlarmService.ACTION_DISABLED:
                    onAlarmEnabledChanged(false);
                    break;

                default:
                    Assert.failUnhandledValue(getTag(), action);
                    break;
            }
        }
    };

    private void onCreateViewAlarm(View rootView) {
        mAlarmEnabledButton = (TdCompoundImageButton) rootView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean triggeredByUser) {
                    // Only user-triggered changes start the service. The toggle does not set
                    // mAlarmEnabled itself; that waits for the service's broadcast or result.
                    if (triggeredByUser) {
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction(isChecked ? AlarmService.ACTION_ENABLE : AlarmService.ACTION_DISABLE);
                        getActivity().startService(intent);
                    }
                }
            });
        }
    }

    private void onActivityCreatedAlarm() {
        // Build a receiver that will handle the response from the sync call.
        mAlarmResultReceiver = new AlarmResultReceiver(new Handler());

        mAlarmIntentFilter = new IntentFilter();
        mAlarmIntentFilter.addAction(AlarmService.ACTION_DISABLED);
        mAlarmIntentFilter.addAction(AlarmService.ACTION_ENABLED);
    }

    private void onResumeAlarm() {
        // Attach the receiver
        mAlarmResultReceiver.setReceiver(this);

        // Sync
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction(AlarmService.ACTION_SYNC);
        intent.putExtra(AlarmService.EXTRA_RESULT_RECEIVER, mAlarmResultReceiver);
        getActivity().startService(intent);

        mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
    }

    /**
     * Mirrors onResumeAlarm and clears the listener and broadcast registration set up there.
     */
    private void onPauseAlarm() {
        // Detach the receiver
        mAlarmResultReceiver.setReceiver(null);

        mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
    }

    private void onDestroyViewAlarm() {
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(null);
            mAlarmEnabledButton = null;
        }
    }

    private void onAlarmEnabledChanged(boolean isEnabled) {
        // Stores the state first, because updateAlarmSettingsVisibility reads mAlarmEnabled.
        mAlarmEnabled = isEnabled;
        if (mAlarmEnabledButton != null)
            mAlarmEnabledButton.setChecked(isEnabled);

        updateAlarmSettingsVisibility();
    }

    /////////////////////////////////////////////////////////////////////
    /// Sleep
    /////////////////////////////////////////////////////////////////////

    private Bundle mSleepExtras;
    /**
     * Toggle whose checked state follows mSleepExtras through onSleepExtraUpdated.
     */
    private TdCompoundImageButton mSleepEnabledButton;
    /**
     * Created only when the sleep button exists, and set to null after it is unregistered.
     */
    private BroadcastReceiver mSleepBroadcastReceiver;

    private void onCreateViewSleep(View rootView) {
        mSleepEnabledButton = (TdCompoundImageButton) rootView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean triggeredByUser) {
                    // Starts the service only for a user change that differs from the state held
                    // in mSleepExtras.
                    if (triggeredByUser && isChecked != isSleepEnabled()) {
                        Intent intent = new Intent(getActivity(), SleepService.class);
                        intent.setAction(isChecked ? SleepService.ACTION_ENABLE : SleepService.ACTION_DISABLE);
                        getActivity().startService(intent);
                    }
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        // The whole sleep section is skipped when the layout has no sleep button: nothing is
        // restored, synced or registered.
        if (mSleepEnabledButton != null) {

            if (savedInstanceState != null) {
                Bundle sleepExtras = savedInstanceState.getBundle(SAVE_BUNDLE_SLEEP_EXTRAS);
                onSleepExtraUpdated(sleepExtras);
            }

            // Sync
            ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
            resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                    // The listener is cleared after the first result, so the sync reply is handled
                    // once.
                    resultReceiver.setListener(null);
                    onSleepExtraUpdated(resultData);
                }
            });

            Intent resultReceiverIntent = new Intent(getActivity(), SleepService.class);
            resultReceiverIntent.setAction(SleepService.ACTION_SYNC);
            resultReceiverIntent.putExtra(SleepService.EXTRA_RESULT, resultReceiver);
            getActivity().startService(resultReceiverIntent);

            // Register to the broadcast receiver to receive update
            mSleepBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast extras replace mSleepExtras wholesale, for executed, enabled
                    // and disabled events alike.
                    onSleepExtraUpdated(intent.getExtras());
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SleepService.ACTION_EXECUTED);
            intentFilter.addAction(SleepService.ACTION_ENABLED);
            intentFilter.addAction(SleepService.ACTION_DISABLED);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepBroadcastReceiver, intentFilter);
        }
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // Saves whatever extras were last received, which may be null before any sync reply.
        outState.putBundle(SAVE_BUNDLE_SLEEP_EXTRAS, mSleepExtras);
    }

    private void onDestroyViewSleep() {
        // Nulled after unregistering, so a repeated teardown without a new registration does
        // nothing.
        if (mSleepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepBroadcastReceiver);
            mSleepBroadcastReceiver = null;
        }

        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(null);
            mSleepEnabledButton = null;
        }
    }

    private void onSleepExtraUpdated(Bundle extras) {
        // Stored before the button update, since isSleepEnabled reads this field.
        mSleepExtras = extras;
        if (mSleepEnabledButton != null)
            mSleepEnabledButton.setChecked(isSleepEnabled());

        updateAlarmSettingsVisibility();
    }

    private boolean isSleepEnabled() {
        // Enabled state is derived from the extras by SleepService, whatever their source.
        return SleepService.isSleepEnabled(mSleepExtras);
    }

    /////////////////////////////////////////////////////////////////////
    /// Alarm settings (link to AlarmFragment)
    /////////////////////////////////////////////////////////////////////

    private View mAlarmSettingsButton;
    /**
     * Shown only when the current station has a non-empty "Mount".
     */
    private View mActionBar;
    /**
     * The container and frame are shown or hidden together by updateAlarmSettingsVisibility.
     */
    private View mAlarmSettingsContainer;
    private View mAlarmSettingsFrame;
    /**
     * Station changes rebuild the menu and recompute both the action bar and the alarm settings
     * visibility.
     */
    private BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
            updateActionBarVisibility();
            updateAlarmSettingsVisibility();
        }
    };

    private void onCreateViewAlarmSettings(View rootView, Bundle savedInstanceState) {
        mAlarmSettingsButton = rootView.findViewById(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        mAlarmSettingsContainer = rootView.findViewById(R.id.stdApp_mainMenu_frameLayout_alarm_settings_container);
        mAlarmSettingsFrame = rootView.findViewById(R.id.stdApp_mainMenu_view_alarm_settings_frame);
        mActionBar = rootView.findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar);

        if (mAlarmSettingsButton != null) {

            // The saved frame visibility is applied only when the settings button exists. It
            // defaults to GONE when nothing was saved, and later alarm or sleep updates recompute
            // it.
            if (savedInstanceState != null) {
                // Defaults to GONE when nothing was saved.
                int visibility = savedInstanceState.getInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, View.GONE);
                mAlarmSettingsFrame.setVisibility(visibility);
            }

            mAlarmSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selects AlarmFragment by class name and closes the drawer, like a widget row
                    // click.
                    setActiveWidget(AlarmFragment.class.getName());
                    MainActivity mainActivity = ((MainActivity) getActivity());
                    mainActivity.closeDrawer();
                }
            });
        }

        // Runs while the view is being created. getStation returns null when there is no activity,
        // which hides the bar.
        updateActionBarVisibility();
    }

    private void onActivityCreatedAlarmSettings() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ACTION_STATION_CHANGED);
        // Registered in onActivityCreated and unregistered in onDestroyView, so a recreated view
        // registers it again.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, intentFilter);
    }

    private void onSaveInstanceStateAlarmSettings(Bundle outState) {
        // GONE is saved when there is no settings button, which matches the default used on
        // restore.
        int visibility = View.GONE;
        if (mAlarmSettingsButton != null)
            visibility = mAlarmSettingsFrame.getVisibility();

        outState.putInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, visibility);
    }

    private void onDestroyViewAlarmSettings() {
        // This field is never reassigned, so the check always passes.
        if (mStationChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        }

        if (mAlarmSettingsButton != null) {
            mAlarmSettingsButton.setOnClickListener(null);
            mAlarmSettingsButton = null;
        }

        mActionBar = null;
    }

    private void updateActionBarVisibility() {
        if (mActionBar != null) {
            Bundle station = getStation();
            String mount = (station == null) ? null : station.getString("Mount");
            // For example, a station whose "Mount" is empty or missing hides the bar, and any
            // non-empty value shows it.
            int visibility = TextUtils.isEmpty(mount) ? View.GONE : View.VISIBLE;
            mActionBar.setVisibility(visibility);
        }
    }

    private Bundle getStation() {
        MainActivity mainActivity = (MainActivity) getActivity();
        return (mainActivity == null) ? null : mainActivity.getStation();
    }

    private void updateAlarmSettingsVisibility() {
        if (mAlarmSettingsButton != null) {

            // Reads the sleep toggle's checked state rather than mSleepExtras, so without a sleep
            // button sleep never counts here.
            boolean isSleepEnabled = (mSleepEnabledButton != null && mSleepEnabledButton.isChecked());

            // Both views are shown when either the alarm or sleep is on; for example, alarm off
            // and sleep on gives VISIBLE. Only when both are off are both views set to GONE.
            if (mAlarmEnabled || isSleepEnabled) {
                mAlarmSettingsContainer.setVisibility(View.VISIBLE);
                mAlarmSettingsFrame.setVisibility(View.VISIBLE);
            } else {
                mAlarmSettingsContainer.setVisibility(View.GONE);
                mAlarmSettingsFrame.setVisibility(View.GONE);
            }
        }
    }

}
