package com.brivalor.stdapp;

/**
 * Discography page of the media pagers; an album opens in an AlbumFragment dialog.
 */
public class AlbumRecyclerFragment extends com.brivalor.tritonapp.media.AlbumRecyclerFragment
{

    @Override
    protected int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_album_item;
    }

    @Override
    public String getAlbumWidgetClass() {
        // The stdapp AlbumFragment of this package, given by its fully qualified name.
        return AlbumFragment.class.getName();
    }
}
