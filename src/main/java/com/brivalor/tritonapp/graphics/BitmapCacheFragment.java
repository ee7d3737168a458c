/*
 * Viewless fragment whose single instance, found by a fixed tag, holds a bitmap cache that
 * outlives activity recreation.
 */
package com.brivalor.tritonapp.graphics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment without a view that keeps the bitmap cache across configuration changes.
 */
public class BitmapCacheFragment extends Fragment
{
    private static final String TAG = "BitmapCacheFragment";

    /**
     * Public and never assigned here. Callers store the cache and read it back after a
     * configuration change.
     */
    public BitmapCache mRetainedCache;

    public static BitmapCacheFragment findOrCreateRetainFragment(FragmentManager fm) {
        BitmapCacheFragment fragment = (BitmapCacheFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BitmapCacheFragment();
            // commit() runs later, so a second call made before it runs will not find this
            // fragment and will add another one.
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
