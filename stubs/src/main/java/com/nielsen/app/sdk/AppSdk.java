// Stand-in for the Nielsen App SDK's com.nielsen.app.sdk.AppSdk.
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Audience measurement. The stand-in measures nothing: it logs each call.
 */
public class AppSdk
{
    private static final String TAG = "AppSdk";

    private AppSdk(String config) {
        Log.i(TAG, "config: " + config);
    }

    /**
     * The context and notifier are ignored in this stub, so no event ever reaches the notifier.
     */
    public static AppSdk getInstance(Context context, String config, IAppNotifier notifier) {
        return new AppSdk(config);
    }

    public static boolean isValid() {
        return true;
    }

    public static String getMeterVersion() {
        return "stand-in";
    }

    /**
     * Always null in this stub; the real SDK returns an identifier.
     */
    public String getNielsenId() {
        return null;
    }

    public String getDeviceId() {
        return null;
    }

    /**
     * The opt-out page on the stand-in server.
     */
    public String userOptOutURLString() {
        return "http://optout.example/optout.html";
    }

    public void userOptOut(String response) {
        Log.i(TAG, "userOptOut: " + response);
    }

    public void play(String channel) {
        Log.i(TAG, "play: " + channel);
    }

    public void loadMetadata(String metadata) {
        Log.i(TAG, "loadMetadata: " + metadata);
    }

    public void setPlayheadPosition(long seconds) {
    }

    public void stop() {
        Log.i(TAG, "stop");
    }
}
