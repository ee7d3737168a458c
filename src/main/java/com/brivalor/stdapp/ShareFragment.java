/*
 * Gives the base share fragment this app's list and item layouts, and builds argument Bundles that
 * describe a share request. Every factory starts from a bundle whose "Class" names this subclass,
 * then adds a "ShareType". All but the application share also carry the shared item under
 * "SharedItem".
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class ShareFragment extends com.brivalor.tritonapp.share.ShareFragment
{
    /**
     * Layout for the whole share list; getItemLayout below supplies the layout for each row.
     */
    @Override
    public int getLayout()
    {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout()
    {
        return R.layout.stdapp_share_item;
    }

    private static Bundle createBaseShareBundle()
    {
        Bundle shareFragment = new Bundle();
        shareFragment.putString("Class", ShareFragment.class.getName());

        return shareFragment;
    }

    public static Bundle createShareAppBundle()
    {
        final Bundle shareFragment = createBaseShareBundle();
        // The application share needs no item, so no "SharedItem" is stored.
        shareFragment.putSerializable("ShareType", ShareType.APPLICATION);

        return shareFragment;
    }

    /**
     * Tagged MEDIA_SONG; TrackListWidget passes its track item here.
     */
    public static Bundle createSharePlayedSongBundle(Bundle media)
    {
        final Bundle shareFragment = createBaseShareBundle();
        shareFragment.putBundle("SharedItem", media);
        shareFragment.putSerializable("ShareType", ShareType.MEDIA_SONG);

        return shareFragment;
    }

    public static Bundle createShareAlbumBundle(Bundle album)
    {
        final Bundle shareFragment = createBaseShareBundle();
        shareFragment.putBundle("SharedItem", album);
        shareFragment.putSerializable("ShareType", ShareType.ALBUM);

        return shareFragment;
    }

    /**
     * Same shape as the other item shares, tagged NEWS.
     */
    public static Bundle createShareNewsItem(Bundle newsItem)
    {
        final Bundle shareFragment = createBaseShareBundle();
        shareFragment.putBundle("SharedItem", newsItem);
        shareFragment.putSerializable("ShareType", ShareType.NEWS);

        return shareFragment;
    }

    public static Bundle createSharePodcastItem(Bundle podcastItem)
    {
        final Bundle shareFragment = createBaseShareBundle();
        shareFragment.putBundle("SharedItem", podcastItem);
        shareFragment.putSerializable("ShareType", ShareType.PODCAST);

        return shareFragment;
    }
}
