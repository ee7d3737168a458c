package com.brivalor.tritonapp.app;

import android.os.Bundle;

/**
 * A Widget is a page of the app that can be selected from the main menu. It tells whether it has
 * something to show for the given app config, station and widget bundle.
 */
public interface Widget
{
    /**
     * Implementations must accept a null appConfig, since the menu may ask before the config has
     * loaded.
     */
    boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle);
}
