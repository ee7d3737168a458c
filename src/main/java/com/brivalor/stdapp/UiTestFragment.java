/*
 * A plain support fragment that inflates the UI test layout without attaching it to the container;
 * the fragment manager adds the view.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Displays the UI test layout.
 */
public class UiTestFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stdapp_ui_test, container, false);
    }
}
