/*
 * Carries the alarm state returned for a sync request back to a listener, unpacking the timestamp
 * and the enabled flag from the result bundle.
 */
package com.brivalor.tritonapp.alarm;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A result receiver used to notify AlarmFragment when a operation has been executed
 */
public class AlarmResultReceiver extends ResultReceiver {
    private Listener mListener;

    public AlarmResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no listener set, as after AlarmFragment pauses, the result is dropped without
        // reading the bundle.
        if (mListener != null) {
            long timestamp = resultData.getLong(AlarmService.EXTRA_LONG_TIMESTAMP);
            boolean isOn = resultData.getBoolean(AlarmService.EXTRA_BOOL_ENABLED);
            mListener.onAlarmResult(timestamp, isOn);
        }
    }

    public interface Listener {
        void onAlarmResult(long timestamp, boolean isOn);
    }
}
