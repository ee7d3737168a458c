// Stand-in for the support library's android.support.v7.app.MediaRouteActionProvider (mediarouter-v7).
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

/**
 * The cast button of a menu item. The stand-in router has no remote route, so the item stays
 * hidden, as the button does when no route is available.
 */
public class MediaRouteActionProvider extends ActionProvider
{
    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /**
     * A null selector is ignored here, whereas the support library throws
     * IllegalArgumentException.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
