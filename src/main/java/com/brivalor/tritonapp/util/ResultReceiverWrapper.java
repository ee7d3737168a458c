/*
 * A ResultReceiver that hands each result to a single replaceable listener, passing itself along
 * so the listener can tell which receiver sent it. Results arrive on the given handler's thread.
 * When no listener is set, they are dropped.
 */
package com.brivalor.tritonapp.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResultReceiverWrapper extends ResultReceiver {
    private OnReceiveResultListener mOnReceiveResultListener;


    public ResultReceiverWrapper() {
        // new Handler() binds to the calling thread's Looper, so this constructor needs a thread
        // that has one.
        this(new Handler());
    }

    public ResultReceiverWrapper(Handler handler) {
        super(handler);
    }


    public interface OnReceiveResultListener {
        public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData);
    }


    public void setListener(OnReceiveResultListener listener) {
        mOnReceiveResultListener = listener;
    }


    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mOnReceiveResultListener != null)
            mOnReceiveResultListener.onReceiveResult(this, resultCode, resultData);
    }
}
