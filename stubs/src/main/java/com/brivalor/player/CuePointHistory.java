// Stand-in for the streaming SDK's com.brivalor.player.CuePointHistory, written from the app's callers.
package com.brivalor.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * Fetches the recently played cue points of a mount from the now-playing history
 * (http://nowplaying.example/history/&lt;mount&gt;.json, a JSON array, newest first) on a
 * background thread, and reports them on the main thread.
 */
public class CuePointHistory
{
    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePoints);
        void onCuePointHistoryFailed(CuePointHistory src, int errorCode);
    }

    private CuePointHistoryListener mListener;
    private String mCueTypeFilter;
    private int mMaxItems = Integer.MAX_VALUE;
    private String mMount;
    /** The pending request; a result is reported only while it is still this one. */
    private Object mRequest;

    public void setListener(CuePointHistoryListener listener) {
        mListener = listener;
    }

    public void setCueTypeFilter(String cueType) {
        mCueTypeFilter = cueType;
    }

    public void setMaxItems(int maxItems) {
        mMaxItems = maxItems;
    }

    public void setMount(String mount) {
        mMount = mount;
    }

    /** Starts a request, replacing a pending one. */
    public void request() {
        final Object request = new Object();
        final String url = "http://nowplaying.example/history/" + mMount + ".json";
        final String cueType = mCueTypeFilter;
        final int maxItems = mMaxItems;
        final Handler handler = new Handler(Looper.getMainLooper());
        mRequest = request;

        new Thread("CuePointHistory") {
            @Override
            public void run() {
                List<Bundle> cuePoints = null;
                int errorCode = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    errorCode = connection.getResponseCode();
                    if (errorCode == HttpURLConnection.HTTP_OK) {
                        cuePoints = parse(connection.getInputStream(), cueType, maxItems);
                    }
                    connection.disconnect();
                } catch (IOException | JSONException e) {
                    errorCode = -1;
                }
                final List<Bundle> result = cuePoints;
                final int error = errorCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRequest == request) {
                            mRequest = null;
                            if (result != null) {
                                mListener.onCuePointHistoryReceived(CuePointHistory.this, result);
                            } else {
                                mListener.onCuePointHistoryFailed(CuePointHistory.this, error);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /** No callback follows. */
    public void cancelRequest() {
        mRequest = null;
    }

    private static List<Bundle> parse(InputStream in, String cueType, int maxItems) throws JSONException {
        JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        List<Bundle> cuePoints = new ArrayList<>();
        for (int i = 0; i < array.length() && cuePoints.size() < maxItems; i++) {
            JSONObject object = array.getJSONObject(i);
            if (cueType == null || cueType.equals(object.optString("cue_type"))) {
                Bundle cuePoint = new Bundle();
                for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                    String key = keys.next();
                    if ("cue_time_start".equals(key)) {
                        cuePoint.putLong(key, object.getLong(key));
                    } else if (object.get(key) instanceof Number) {
                        cuePoint.putInt(key, object.getInt(key));
                    } else {
                        cuePoint.putString(key, object.getString(key));
                    }
                }
                cuePoints.add(cuePoint);
            }
        }
        return cuePoints;
    }
}
