// Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7).
package android.support.v7.media;

import android.content.Context;

/**
 * The media router of the process. The stand-in has only the local route, always selected, so no
 * route is ever selected or unselected and no callback is called.
 */
public final class MediaRouter
{
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final RouteInfo mLocalRoute = new RouteInfo();

    /**
     * Unlike the support library, this accepts a null context and any calling thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
    }

    public void removeCallback(Callback callback) {
    }

    public RouteInfo getSelectedRoute() {
        return mLocalRoute;
    }

    /**
     * Route changes; every method does nothing unless overridden.
     */
    public static abstract class Callback
    {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * A route; the stand-in's only one is the device's own speaker.
     */
    public static final class RouteInfo
    {
        RouteInfo() {
        }

        @Override
        public String toString() {
            return "RouteInfo{local}";
        }
    }
}
