package com.brivalor.tritonapp;

/**
 * Single-choice list of sort bundles ({"Id": a StationBundle.SORT_ID_* value, "Label": string
 * resource}); the pick goes to the parent's OnListItemSelectedListener.
 */
public abstract class SortListWidget extends BundleListWidget
{
}
