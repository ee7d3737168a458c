/*
 * Keeps a timestamped console of player events in a list. At first start, and on each reset, it
 * binds PlayerService once to log the current source, state and cue point, then unbinds. From
 * onActivityCreated() on, local broadcasts for five player actions each append one row. Every row
 * is a pair of a stamped title and a detail text. The rows are saved in the instance state and
 * restored in onCreate(), which runs before the adapter is built from them.
 */
package com.brivalor.tritonapp.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Display the opened player console and allow to reset it.
 */
public class PlayerConsoleFragment extends ListFragment implements View.OnClickListener {
    private static final String TAG = Log.makeTag("PlayerConsoleFragment");
    private static final String ITEMS = "Items";
    private SimpleDateFormat mDateFormat;
    private final Date mDate = new Date();
    private LocalBroadcastManager mLocalBroadcastManager;
    private Context mLocalThemeContext;
    /**
     * Each entry is {stamped title, detail}. onCreate() may replace this reference, so the adapter
     * must be created after that.
     */
    private ArrayList<String[]> mListItems = new ArrayList<String[]>();
    /**
     * True while a bind started by getPlayerData() has not yet been undone. Both unbind paths
     * clear it, so the connection is never unbound twice.
     */
    private boolean mPlayerServiceBinding;

    /**
     * PLAYER_RECEIVER_FILTER is an instance field whose initializer runs before this body, so it
     * already exists here. It ends up matching the five actions that the receiver's switch
     * handles.
     */
    public PlayerConsoleFragment() {
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_CUE_POINT_RECEIVED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_ON_MEDIA_ENHANCED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_ON_PLAYER_INFO);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_PLAYER_STATE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_SOURCE_CHANGED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore saved list
        if (savedInstanceState != null) {
            // The restored list replaces the empty one before onActivityCreated() hands mListItems
            // to the adapter.
            mListItems = (ArrayList<String[]>) savedInstanceState.getSerializable(ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a layout inflater with theme support
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        final LayoutInflater localInflater = inflater.cloneInContext(mLocalThemeContext);

        // inflate the layout using the cloned inflater, not default inflater
        View view = localInflater.inflate(R.layout.tritonapp_playerconsole, container, false);

        final View resetBtn = view.findViewById(R.id.tritonApp_test_button_reset);
        resetBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity  = getActivity();

        // Gives stamps like "14:03:07.215". The fixed locale keeps that format the same whatever
        // the device language.
        mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // The themed context comes from onCreateView(). addListItem() and reset() change
        // mListItems and then call notifyDataSetChanged() on this adapter.
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));

        // Initial fill
        if (savedInstanceState == null) {
            // After a recreation the restored rows already hold a snapshot, so only a fresh start
            // binds the service.
            getPlayerData();
        }

        // Make console list receive log entries
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list
        outState.putSerializable(ITEMS, mListItems);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated(), so callbacks stop once the list view
        // is gone; a snapshot not yet delivered is let go too.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        // The bind may still be pending if onServiceConnected() has not run yet.
        if (mPlayerServiceBinding) {
            getActivity().unbindService(mPlayerConnection);
            mPlayerServiceBinding = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tritonApp_test_button_reset) {
            reset();
        }
    }

    // <editor-fold desc="==== Receive Player Callbacks ====">
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is turned into one row through the same helpers the service snapshot
            // uses. Any action outside the five is reported through Assert.
            switch (intent.getAction()) {
                case PlayerService.ACTION_CUE_POINT_RECEIVED:
                    Bundle rawCuePoint = intent.getBundleExtra(PlayerService.EXTRA_CUE_POINT);
                    onRawCuePointReceived(rawCuePoint);
                    break;
                case PlayerService.ACTION_ON_MEDIA_ENHANCED:
                    addListItem("On Cue Point Updated", "NPE success");
                    break;
                case PlayerService.ACTION_PLAYER_STATE_CHANGED:
                    // A missing extra reads as 0, and onPlayerStateChanged() treats an error code
                    // of 0 as no error.
                    int playerState = intent.getIntExtra(PlayerService.EXTRA_PLAYER_STATE, 0);
                    int playerError = intent.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0);
                    onPlayerStateChanged(playerState, playerError);
                    break;
                case PlayerService.ACTION_ON_PLAYER_INFO:
                    int info = intent.getIntExtra(PlayerService.EXTRA_INFO, 0);
                    int infoExtra = intent.getIntExtra(PlayerService.EXTRA_INFO_EXTRA, 0);
                    onPlayerInfo(info, infoExtra);
                    break;
                case PlayerService.ACTION_SOURCE_CHANGED:
                    Bundle station = intent.getBundleExtra(PlayerService.EXTRA_STATION);
                    Bundle podcast = intent.getBundleExtra(PlayerService.EXTRA_PODCAST);
                    onPlayerSourceChanged(station, podcast);
                    break;
                default:
                    Assert.failUnhandledValue(TAG, intent.getAction());
                    break;
            }
        }
    };


    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();

    /**
     * Makes a one-shot snapshot. It logs rows in a fixed order: source, state, cue point, then an
     * "Initial data" row that marks the end of the snapshot.
     */
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            PlayerService playerService = binder.getService();
            onPlayerSourceChanged(playerService.getStation(), playerService.getPodcast());
            // The service gives no error code here, so 0 is passed and the state row gets no error
            // suffix.
            onPlayerStateChanged(playerService.getPlayerState(), 0);
            onRawCuePointReceived(playerService.getCuePoint());

            addListItem("Initial data","**************************************************");

            // Unbind service when we get the data
            mPlayerServiceBinding = false;
            // Any exception from unbinding is ignored, so the snapshot rows already added stay in
            // place.
            try {
                getActivity().unbindService(mPlayerConnection);
            }
            catch (Exception ignored) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    // </editor-fold>

    // <editor-fold desc="==== Logic ====">
    private void onRawCuePointReceived(Bundle rawCuePoint) {
        addBundleToList("On Cue Point Received", rawCuePoint);
    }

    /**
     * BundleUtil turns the bundle into the row's detail text.
     */
    private void addBundleToList(String prefix, Bundle bundle) {
        final String text2 = BundleUtil.bundleToStr(bundle);
        addListItem(prefix, text2);
    }


    /**
     * An extra of 0 is left out. For example, info with extra 5 gives "<info text> - 5".
     */
    private void onPlayerInfo(int info, int infoExtra) {
        String extra = "";
        if (infoExtra != 0) {
            extra = " - " + infoExtra;
        }

        final String text2 = MediaPlayer.debugInfoToStr(info) + extra;
        addListItem("On Info", text2);
    }


    /**
     * The error text is appended only for a nonzero code, as in "<state text> - <error text>".
     */
    private void onPlayerStateChanged(int playerState, int errorCode) {
        String errorStr = "";
        if (errorCode != 0) {
            errorStr = " - " + MediaPlayer.debugErrorToStr(errorCode);
        }

        final String text2 = MediaPlayer.debugStateToStr(playerState) + errorStr;
        addListItem("On State Changed", text2);
    }


    /**
     * The podcast wins when both are present. With neither present the detail is the literal text
     * "null".
     */
    private void onPlayerSourceChanged(Bundle station, Bundle podcast) {
        String text2 = "null";
        if (podcast != null) {
            text2 = BundleUtil.bundleToStr(podcast);
        } else if (station != null) {
            text2 = BundleUtil.bundleToStr(station);
        }

        addListItem("On Source Changed", text2);
    }


    /**
     * mDateFormat must already be set, which onActivityCreated() does before any call can reach
     * here. Called with "On Info", this gives a title like "14:03:07.215  -  On Info".
     */
    private void addListItem(String text1, String text2) {
        // mDate is reused for each row instead of allocating a new Date.
        mDate.setTime(System.currentTimeMillis());
        text1 = mDateFormat.format(mDate) + "  -  " + text1;
        mListItems.add(new String[]{text1, text2});

        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        // Posted so the scroll runs after the list has taken in the new row count; with no view
        // (a snapshot or broadcast after it was destroyed) the row is only kept.
        if (getView() != null) {
            // The post makes the scroll run after the list has taken in the new row count.
            getListView().post(mScrollToEnd);
        }
    }


    /**
     * Clears the rows, then takes a fresh snapshot through a new bind. Broadcast rows keep
     * arriving after the snapshot.
     */
    private void reset() {
        mListItems.clear();
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

        getPlayerData();
    }

    private void getPlayerData() {
        Intent intent = new Intent(getActivity(), PlayerService.class);
        // bindService() returns whether the bind was started, and that result becomes the
        // pending-bind flag.
        mPlayerServiceBinding = getActivity().bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    // </editor-fold>

    // <editor-fold desc="==== Utilities">
    private final Runnable mScrollToEnd = new Runnable() {
        @Override
        public void run() {
            // A posted run may come after the view is destroyed, so it checks for a view before
            // using the list. It selects the last row; 12 rows gives position 11.
            final ListView listView = (getView() == null) ? null : getListView();
            final ListAdapter listAdapter = getListAdapter();
            if (listView != null && listAdapter != null) {
                listView.setSelection(listAdapter.getCount() - 1);
            }
        }
    };
    // </editor-fold>
}
