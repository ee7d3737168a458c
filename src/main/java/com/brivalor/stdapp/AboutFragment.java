/*
 * Gives the inherited about page the app's own layout, its licence list and a share-app action
 * that opens a share dialog. Each licence is a bundle built by createLicense, in the order added.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.FragmentUtil;

import java.util.ArrayList;

/**
 * About page with the licences of the libraries the app ships.
 */
public class AboutFragment extends com.brivalor.tritonapp.about.AboutFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_about, container, false);
    }

    @Override
    protected ArrayList<Bundle> createLicenses() {
        ArrayList<Bundle> licenses = new ArrayList<Bundle>();
        licenses.add(createLicense("Android Support Library", R.raw.tritonapp_license_support));
        licenses.add(createLicense("NumberPicker", R.raw.tritonapp_license_numberpicker));
        licenses.add(createLicense("HttpResponseCache", R.raw.tritonapp_license_httpresponsecache));
        return licenses;
    }

    @Override
    protected void onShareAppClick() {
        FragmentUtil.showWidgetInDialog(this, ShareFragment.createShareAppBundle());
    }

    /**
     * The library name is stored under both "Id" and "Libraries", so two licences with the same
     * name share an Id. "RawResId" names the raw resource that holds the licence text.
     */
    private static Bundle createLicense(String libraries, int rawResId) {
        Bundle license = new Bundle();
        license.putString("Id", libraries);
        license.putString("Libraries", libraries);
        license.putInt("RawResId", rawResId);
        return license;
    }
}
