/*
 * Test list that shows the cue point history of the current station's mount. Each request clears
 * the list, adds a "Request" row, then appends a "Received" row with one row per cue point, or a
 * "Failed" row. A request runs once the activity is created and again on each reset click. A
 * pending request is cancelled when the view is destroyed.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.data.BundleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cue point history of the current station; the reset button requests it again.
 */
public class CuePointHistoryTestFragment extends ListFragment implements View.OnClickListener, CuePointHistory.CuePointHistoryListener
{
    /**
     * The history keeps at most 25 cue points.
     */
    private static final int MAX_ITEMS = 25;
    private final CuePointHistory mCuePointHistory = new CuePointHistory();
    private final ArrayList<String[]> mListItems = new ArrayList<String[]>();
    private Context mLocalThemeContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme wrapper is kept because the adapter built later in onActivityCreated needs it,
        // so onCreateView must run first.
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        final View view = inflater.cloneInContext(mLocalThemeContext).inflate(R.layout.tritonapp_playerconsole, container, false);
        view.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));
        // The listener is set before the first request so that no result is missed.
        mCuePointHistory.setListener(this);
        mCuePointHistory.setMaxItems(MAX_ITEMS);
        request();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops callbacks from adding rows after the list view is gone.
        mCuePointHistory.cancelRequest();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        request();
    }

    private void request() {
        mListItems.clear();
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();

        // The mount comes from the current station's "Mount" string each time, so a reset picks up
        // a station change.
        final String mount = ((MainActivity) getActivity()).getStation().getString("Mount");
        addListItem("Request", mount);
        mCuePointHistory.setMount(mount);
        mCuePointHistory.request();
    }

    @Override
    public void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePoints) {
        // A null list counts as empty, so it gives "Received" with "0 cue points" and no further
        // rows.
        final int count = (cuePoints == null) ? 0 : cuePoints.size();
        addListItem("Received", count + " cue points");
        for (int i = 0; i < count; i++) {
            final Bundle cuePoint = cuePoints.get(i);
            addListItem(cuePoint.getString("cue_title"), BundleUtil.bundleToStr(cuePoint));
        }
    }

    @Override
    public void onCuePointHistoryFailed(CuePointHistory src, int errorCode) {
        addListItem("Failed", "Error " + errorCode);
    }

    private void addListItem(String text1, String text2) {
        mListItems.add(new String[]{text1, text2});
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
