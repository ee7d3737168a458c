// Stand-in for the streaming SDK's com.brivalor.player.PlayerUtil, written from the app's callers.
package com.brivalor.player;

import android.support.v7.media.MediaRouteSelector;

/**
 * Player helpers.
 */
public class PlayerUtil
{
    /** The selector of remote playback (cast) routes; the stand-in media router has none. */
    public static MediaRouteSelector createRemotePlaybackRouteSelector() {
        return new MediaRouteSelector();
    }
}
