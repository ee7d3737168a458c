package com.brivalor.tritonapp.tracking;

import android.os.Bundle;

/**
 * A Tracker receives the app events that TrackingService forwards to a measurement service.
 */
public interface Tracker
{
    void release();

    void onWidgetSelected(Bundle widget);

    void onStationChanged(Bundle station);

    void onAlarmEnabled();

    void onPlayerStateChanged(int state);

    void onPlayerSourceChanged(Bundle station, Bundle podcast);
}
