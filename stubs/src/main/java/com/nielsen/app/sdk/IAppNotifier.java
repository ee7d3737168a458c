// Stand-in for the Nielsen App SDK's com.nielsen.app.sdk.IAppNotifier.
package com.nielsen.app.sdk;

/**
 * Receives the SDK's events.
 */
public interface IAppNotifier
{
    void onAppSdkEvent(long timestamp, int eventCode, String message);
}
