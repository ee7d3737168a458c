/*
 * Album list fragment whose adapter has NPE enhancement turned on; tapping a row opens the
 * subclass-named album widget in a dialog, fed with that row's album bundle.
 */
package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public abstract class AlbumRecyclerFragment extends RecyclerFragment {
    public static final String ARG_ALBUMS = "items";


    @Override
    protected RecyclerAdapter<?> createAdapter() {
        AlbumAdapter recyclerAdapter = new AlbumAdapter(getItemLayout(), getItems());
        // The flag is set before the adapter is returned, so the holders it creates are
        // NPE-enabled.
        recyclerAdapter.setNpeEnabled(true);
        return recyclerAdapter;
    }


    @Override
    public void onItemClick(ViewHolder viewHolder) {
        Bundle albumBundle = viewHolder.getBundle();
        showAlbumDialog(albumBundle);
    }


    private void showAlbumDialog(Bundle albumBundle) {
        // Display the album widget in a dialog.
        Bundle albumWidgetBundle = new Bundle();
        albumWidgetBundle.putString("Class", getAlbumWidgetClass());
        // The "Bundle" key is the same string as AlbumFragment.ARG_ALBUM.
        albumWidgetBundle.putBundle("Bundle", albumBundle);
        albumWidgetBundle.putInt("Label", R.string.tritonApp_alarm_label);

        // The widget bundle is normalized before display, just as AlbumFragment normalizes the
        // bundle for its track-list widget.
        FragmentUtil.normalize(getActivity(), albumWidgetBundle);
        FragmentUtil.showWidgetInDialog(this, albumWidgetBundle);
    }


    // Abstract methods
    // ---------------------------------------------------------------------------------------------
    public abstract String getAlbumWidgetClass();
}
