/*
 * Lists the current station's links and opens a tapped link's "Url" with an ACTION_VIEW intent.
 * requestItemsUpdate and shouldBeDisplayed both read the station's "Links" list. The hosting
 * activity must be MainActivity.
 */
package com.brivalor.tritonapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.LinkAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class LinkRecyclerFragment extends RecyclerFragment {


    @Override
    protected RecyclerAdapter<?> createAdapter() {
        return new LinkAdapter(getItemLayout(), getItems());
    }


    @Override
    public void requestItemsUpdate() {
        // The cast throws ClassCastException if the host activity is not MainActivity.
        ArrayList<Bundle> stationLinks = ((MainActivity)getActivity()).getStation().getParcelableArrayList("Links");
        setItems(stationLinks);
    }


    @Override
    public void onItemClick(ViewHolder holder) {
        launchLink(holder.getBundle());
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        boolean shouldBeDisplayed = false;

        if (widgetBundle != null) {
            // Visibility comes from the station's links; widgetBundle only has to be non-null.
            ArrayList<Bundle> stationLinks = station.getParcelableArrayList("Links");
            shouldBeDisplayed = (stationLinks != null && !stationLinks.isEmpty());
        }

        return shouldBeDisplayed;
    }

    protected void launchLink(Bundle bundle) {
        if (bundle != null) {
            try {
                final String url = bundle.getString("Url");
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                // When no installed app handles the URL's scheme, startActivity throws
                // ActivityNotFoundException, caught below.
                startActivity(viewIntent);
            } catch (ActivityNotFoundException ex) {
                Assert.fail("Don't know which application to launch. Did you put the URL suffix? (\"http\", \"mailto\"...)");
            }
        }
    }
}
