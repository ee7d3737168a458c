// Stand-in for the support library's android.support.v7.media.MediaRouteSelector (mediarouter-v7).
package android.support.v7.media;

/**
 * Describes the routes an app can use. The stand-in router has only the local route, so the
 * selector holds nothing.
 */
public final class MediaRouteSelector
{
}
