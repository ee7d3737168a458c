/*
 * Specializes the generic player test screen for station playback. onCreateView reveals the
 * station section of the root view returned by the base class and keeps the mount field and
 * transport picker. reset fills the mount from the host activity's current station and selects the
 * first transport. createSettings turns both controls into a settings Bundle, and createPlayer
 * builds a StationPlayer from a context and such a Bundle. The widget fields are set only between
 * onCreateView and onDestroyView, so reset and createSettings must run inside that window.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivalor.player.StationPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.station.StationBundle;

public class StationPlayerTestFragment extends PlayerTestFragment<StationPlayer> {

    private EditText mMountEditText;
    private Spinner mTransportSpinner;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(layoutInflater, container, savedInstanceState);

        // The base class builds the root view, and this subclass only makes its own station
        // section visible inside it.
        final View stationPlayerTestView = rootView.findViewById(R.id.tritonApp_playerTest_view_stationPlayer);
        stationPlayerTestView.setVisibility(View.VISIBLE);

        mMountEditText = (EditText) rootView.findViewById(R.id.tritonApp_test_editText_mount);
        mTransportSpinner = (Spinner) rootView.findViewById(R.id.tritonApp_playerTest_spinner_transport);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        mMountEditText = null;
        mTransportSpinner = null;
        
        super.onDestroyView();
    }


    @Override
    protected void reset() {
        super.reset();

        // getDefaultMount casts the activity to MainActivity, so this fragment only works when
        // hosted by that activity.
        mMountEditText.setText(getDefaultMount());
        mTransportSpinner.setSelection(0);
    }


    @Override
    protected Bundle createSettings() {
        final String mount = getMount();

        final Bundle settings = new Bundle();
        settings.putBoolean("targeting_location_tracking_enabled", true);
        settings.putString("station_broadcaster", "Triton Digital");
        settings.putString("station_mount", mount);
        // The station name is derived from the same trimmed mount that is stored under
        // "station_mount".
        settings.putString("station_name", StationBundle.mountToName(mount));
        settings.putString("transport", getTransport());

        return settings;
    }


    @Override
    protected StationPlayer createPlayer(final Context context, final Bundle settings) {
        return new StationPlayer(context, settings);
    }


    protected String getMount() {
        // Trimming keeps stray spaces out of both the stored mount and the name lookup.
        return mMountEditText.getText().toString().trim();
    }


    private String getDefaultMount() {
        return ((MainActivity) getActivity()).getStation().getString("Mount");
    }


    private String getTransport() {
        final String transport;

        // Positions 0, 1 and 2 give "flv", "hls" and "sc". Any other position, including -1 when
        // nothing is selected, gives null, and createSettings stores that null under "transport".
        switch (mTransportSpinner.getSelectedItemPosition()) {
            case 0:
                transport = "flv";
                break;

            case 1:
                transport = "hls";
                break;

            case 2:
                transport = "sc";
                break;

            default:
                transport = null;
                break;
        }

        return transport;
    }
}
