/*
 * Shows a pager of four nested pages (now playing media, biography, photos, discography) fed from
 * the media bundle the player service sends. Cue point broadcasts, plus a single service bind at
 * each start, set mPlayingMediaBundle. updateNestedWidgets copies that bundle and its artist's
 * albums and images into each page bundle, keeps the pages that should show, and records what it
 * pushed in mDisplayedMediaBundle. While a page other than the first is selected, new cue points
 * are held back until the user returns to page 0. An ArtistEnhancer parses extra artist data and
 * refreshes the pages on success, and a header with previous and next buttons slides in on page
 * changes and hides after three seconds.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

public class NowPlayingWidget extends WidgetPagerWidget
{
    private static final String TAG = "NowPlayingWidget";
    /**
     * Key under which the displayed media survives recreation; it is read back in
     * onActivityCreatedPager.
     */
    private static final String SAVE_DISPLAYED_MEDIA = "DisplayedMedia";
    /**
     * Three seconds, the delay before the hide runnable slides the pager header out.
     */
    private static final long PAGER_HEADER_VISIBILITY_TIMEOUT_MS = 3 * 1000;
    /**
     * Latest media reported by the player; it can run ahead of what the pages show until
     * updateNestedWidgets copies it in.
     */
    private Bundle mPlayingMediaBundle;
    /**
     * Media last pushed into the pages; comparing it with mPlayingMediaBundle decides whether a
     * refresh or a toast is needed.
     */
    private Bundle mDisplayedMediaBundle;
    private TextView mBackToLiveButton;
    private View mPagerHeader;
    private ImageView mPagerHeaderPreviousButton;
    private ImageView mPagerHeaderNextButton;
    private WidgetViewHolder mPagerHeaderWidgetViewHolder;
    private Handler mHandler;
    private Runnable mPagerHeaderHideRunnable;
    private ArtistEnhancer mArtistEnhancer;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Built in onCreate and registered in onStart, so the receiver only listens while the fragment
     * is started.
     */
    private IntentFilter PLAYER_RECEIVER_FILTER;

    /**
     * All four page bundles, rebuilt for each new view by initNestedWidgets; the pager only
     * receives a filtered copy from updateNestedWidgets.
     */
    final private ArrayList<Bundle> mNestedWidgetBundles = new ArrayList<Bundle>();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The three actions added here must match the cases in mPlayerReceiver, because any other
        // action falls through to failUnhandledValue.
        PLAYER_RECEIVER_FILTER = new IntentFilter();
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_CUE_POINT_RECEIVED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_ON_MEDIA_ENHANCED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_SOURCE_CHANGED);
        // Created once per fragment instance, so it outlives view destruction and is reused when a
        // new view is built.
        mHandler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super has inflated the layout, because the header views and the nested page
        // list are looked up in that root view.
        onCreateViewPager(view);

        mBackToLiveButton = (TextView) view.findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        if (mBackToLiveButton != null)
        {
            // Stays hidden until onPodcastChanged reports a podcast source.
            mBackToLiveButton.setVisibility(View.INVISIBLE);
            mBackToLiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The cast requires the host activity to be MainActivity.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.playStationFromUi();
                }
            });
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Obtained here because onStart, which runs after onActivityCreated, registers the
        // receiver through it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        onActivityCreatedPager(savedInstanceState);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // The receiver is unregistered while stopped, so broadcasts sent in that time are missed;
        // binding reads the current media and podcast once to catch up.
        syncPlayerData();
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }


    @Override
    public void onStop()
    {
        // Mirrors the registration in onStart, so every start and stop pair stays balanced.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        super.onStop();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        onSaveInstanceStatePager(outState);
    }


    @Override
    public void onDestroyView()
    {
        // Cleared before the pager teardown so later podcast updates skip the button once the view
        // is gone.
        mBackToLiveButton = null;
        onDestroyViewPager();
        super.onDestroyView();
    }


    @Override
    public int getLayout()
    {
        return R.layout.stdapp_nowplaying;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle)
    {
        // The widget is offered only for a station whose Mount string is non-empty.
        return station != null && !TextUtils.isEmpty(station.getString("Mount"));
    }


    /**
     * Create the views.
     */
    private void onCreateViewPager(View rootView)
    {
        // The header is optional; when it is missing, no buttons or hide runnable are created and
        // updatePagerHeader skips all header work.
        mPagerHeader = rootView.findViewById(R.id.stdApp_widgetPager_header);
        if (mPagerHeader != null)
        {
            // Built from the root view and fed the selected page's bundle by updatePagerHeader to
            // show its title.
            mPagerHeaderWidgetViewHolder = new WidgetViewHolder(rootView);

            mPagerHeaderPreviousButton = (ImageView) mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mPagerHeaderPreviousButton != null)
            {
                mPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        goToPreviousPage();
                    }
                });
            }

            mPagerHeaderNextButton = (ImageView) mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mPagerHeaderNextButton != null)
            {
                mPagerHeaderNextButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        goToNextPage();
                    }
                });
            }

            // The GONE check keeps the slide-out animation from replaying when the header is
            // already hidden.
            mPagerHeaderHideRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (mPagerHeader != null && mPagerHeader.getVisibility() != View.GONE)
                    {
                        mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
                        mPagerHeader.setVisibility(View.GONE);
                    }
                }
            };
        }

        // Runs even when there is no header, because the page list does not depend on it.
        initNestedWidgets();
    }


    private void onActivityCreatedPager(Bundle savedInstanceState)
    {
        // Only a successful parse triggers a refresh; cancelled and failed parses are ignored, so
        // the pages keep the data they already have.
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        mArtistEnhancer.setParserListener(new Parser.ParserListener()
        {
            @Override
            public void onParseCancelled(Parser parser)
            {
            }


            @Override
            public void onParseFailed(Parser parser, int reason)
            {
            }


            @Override
            public void onParseSuccess(Parser parser)
            {
                onArtistParseSuccess();
            }
        });


        // Restore saved data
        if (savedInstanceState != null)
        {
            // Only the displayed media is restored; mPlayingMediaBundle starts empty and is filled
            // again by the service bind in onStart.
            mDisplayedMediaBundle = savedInstanceState.getBundle(SAVE_DISPLAYED_MEDIA);
        }

        // Initialize the widgets if needed
        if (savedInstanceState == null)
        {
            // On a fresh start the page list is built from whatever mPlayingMediaBundle holds now;
            // on restore this is skipped.
            updateNestedWidgets();
        }
    }


    public void onSaveInstanceStatePager(Bundle outState)
    {
        // The value may be null when nothing has been displayed yet.
        outState.putBundle(SAVE_DISPLAYED_MEDIA, mDisplayedMediaBundle);
    }


    private void onDestroyViewPager()
    {
        // Pending hides are removed, so the runnable cannot touch a destroyed view. The handler is
        // kept for the next view, since it is created only in onCreate.
        if (mHandler != null && mPagerHeaderHideRunnable != null)
        {
            // Drops any pending hide so it cannot run against a destroyed header.
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);
            mPagerHeaderHideRunnable = null;
        }

        if (mArtistEnhancer != null)
        {
            // The enhancer is created again in onActivityCreatedPager, so releasing it here leaves
            // mArtistEnhancer null until then.
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        if (mPagerHeaderPreviousButton != null)
        {
            mPagerHeaderPreviousButton.setOnClickListener(null);
            mPagerHeaderPreviousButton = null;
        }

        if (mPagerHeaderNextButton != null)
        {
            mPagerHeaderNextButton.setOnClickListener(null);
            mPagerHeaderNextButton = null;
        }

        if (mPagerHeaderWidgetViewHolder != null)
        {
            mPagerHeaderWidgetViewHolder.release();
            mPagerHeaderWidgetViewHolder = null;
        }

        mPagerHeader = null;
    }


    private void onPodcastChanged(Bundle podcast)
    {
        if (mBackToLiveButton != null)
        {
            // The back-to-live button is visible only while the player reports a podcast source; a
            // null podcast means live playback.
            mBackToLiveButton.setVisibility((podcast == null) ? View.INVISIBLE : View.VISIBLE);
        }
    }


    /**
     * Bind to the player service to sync the displayed media and podcast.
     */
    private void syncPlayerData()
    {
        Context context = getActivity();
        Intent intent = new Intent(context, PlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed; mPlayerConnection unbinds as soon as it
        // has read the state.
        context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * To detect that a new cue point have been received.
     */
    private void onMediaCuePointReceived(Bundle media)
    {
        // Display a toast if a new track is played.
        if (media != null && !MediaBundle.equals(mDisplayedMediaBundle, media))
        {
            // If we're not on the NowPlayingMedia page, display a toast to inform the user that a new track is available
            if (getSelectedPageIdx() != 0)
            {
                Toast.makeText(getActivity(), R.string.stdApp_nowPlaying_updateAvailable, Toast.LENGTH_LONG).show();
            }
        }


        // Do we need to get the data from the media already enhanced?
        if (MediaBundle.equals(mDisplayedMediaBundle, media) && isArtistEnhanced(mDisplayedMediaBundle))
        {
            // Use the current cue point, while it has the enhanced artist bundle
            mPlayingMediaBundle = mDisplayedMediaBundle;
        }
        else
        {
            // Media changed, cancel the current enhancement
            if (mArtistEnhancer != null)
            {
                // Any parse in flight belongs to the earlier media, so it is cancelled before
                // switching to the new bundle.
                mArtistEnhancer.cancel();
            }

            // Use the received media as is
            mPlayingMediaBundle = media;
        }


        // Update the UI
        if (this.getSelectedPageIdx() == 0)
        {
            updateNestedWidgets();
        }
    }


    /**
     * To detect the enhanced media.
     */
    private void onMediaCuePointUpdated(Bundle media)
    {
        // Check if we need to use the cue point already enhanced
        if (MediaBundle.equals(mDisplayedMediaBundle, media) && isArtistEnhanced(mDisplayedMediaBundle))
        {
            // Use the current cue point, while it has the enhanced artist bundle
            mPlayingMediaBundle = mDisplayedMediaBundle;
        }
        else
        {
            // The enhanced broadcast is expected to carry NpeDone set to true.
            Assert.assertTrue(media.getBoolean("NpeDone"));
            mPlayingMediaBundle = media;

            // Refreshes on page 0, or on any page when the enhanced bundle is the media already
            // shown, so the richer data replaces it in place.
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle))
            {
                updateNestedWidgets();
            }

            // Artist parsing starts only when the enhancer has a URL and the artist is not yet
            // enhanced; the result arrives through onArtistParseSuccess.
            Bundle artist = MediaBundle.getArtist(media);
            if (mArtistEnhancer != null && artist != null)
            {
                mArtistEnhancer.setArtist(artist);
                if (mArtistEnhancer.getUrl() != null && !mArtistEnhancer.isAlreadyEnhanced())
                {
                    mArtistEnhancer.parseAsync();
                }
            }
        }
    }


    @Override
    public void onNestedWidgetListChanged()
    {
        // A changed page list can change the page count, so the previous and next buttons are
        // recomputed.
        updatePagerHeader();
    }


    @Override
    public void onNestedWidgetSelected(int idx)
    {
        updatePagerHeader();

        // Update the nested widgets if needed
        if (idx == 0 && !MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle))
        {
            updateNestedWidgets();
        }
    }


    /**
     * True only when the media has an Artist bundle whose NpeDone flag is true; a null media or
     * artist gives false.
     */
    private static boolean isArtistEnhanced(Bundle media)
    {
        boolean enhanced = false;
        if (media != null)
        {
            Bundle artist = media.getBundle("Artist");
            if (artist != null && artist.getBoolean("NpeDone"))
            {
                enhanced = true;
            }
        }
        return enhanced;
    }


    private void onArtistParseSuccess()
    {
        // An empty or null parsed artist leaves the pages as they are.
        Bundle parsedArtist = mArtistEnhancer.getArtist();
        if (parsedArtist != null && !parsedArtist.isEmpty())
        {
            // Update the UI
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle))
            {
                updateNestedWidgets();
            }
        }
    }


    private void updatePagerHeader()
    {
        int pageIdx = getSelectedPageIdx();

        // Previous button
        if (mPagerHeaderPreviousButton != null)
        {
            // With four pages, index 0 hides previous and shows next, while index 3 shows previous
            // and hides next.
            mPagerHeaderPreviousButton.setVisibility((pageIdx > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        // Next button
        if (mPagerHeaderNextButton != null)
        {
            mPagerHeaderNextButton.setVisibility((pageIdx < getPageCount() - 1) ? View.VISIBLE : View.INVISIBLE);
        }

        // Page title
        if (mPagerHeaderWidgetViewHolder != null)
        {
            // Update pager information
            Bundle widgetBundle = getSelectedPageWidgetBundle();
            mPagerHeaderWidgetViewHolder.update(widgetBundle);
        }

        // Header
        if (mPagerHeader != null && mHandler != null)
        {
            // Removing the pending hide before posting again restarts the three-second timer on
            // each page change instead of stacking hides.
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);

            if (mPagerHeader.getVisibility() != View.VISIBLE)
            {
                mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
                mPagerHeader.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(mPagerHeaderHideRunnable, PAGER_HEADER_VISIBILITY_TIMEOUT_MS);
        }
    }


    private void initNestedWidgets()
    {
        // Cleared first so that a rebuild for a new view does not duplicate pages.
        mNestedWidgetBundles.clear();

        // Now playing
        Bundle mediaWidgetBundle = new Bundle();
        mediaWidgetBundle.putString("Class", NowPlayingMediaFragment.class.getName());
        mediaWidgetBundle.putInt("Label", R.string.tritonApp_media_label);
        // Added first, so the media page sits at index 0, which the rest of the class treats as
        // the now playing page.
        mNestedWidgetBundles.add(mediaWidgetBundle);

        // Biography
        Bundle biographyWidgetBundle = new Bundle();
        biographyWidgetBundle.putString("Class", BiographyFragment.class.getName());
        biographyWidgetBundle.putInt("Label", R.string.tritonApp_biography_label);
        mNestedWidgetBundles.add(biographyWidgetBundle);

        // Photos
        Bundle imageRecyclerFragmentBundle = new Bundle();
        imageRecyclerFragmentBundle.putString("Class", ImageRecyclerFragment.class.getName());
        imageRecyclerFragmentBundle.putInt("Label", R.string.tritonApp_imageRecycler_label);

        mNestedWidgetBundles.add(imageRecyclerFragmentBundle);

        // Discography
        Bundle discographyWidgetBundle = new Bundle();
        discographyWidgetBundle.putString("Class", AlbumRecyclerFragment.class.getName());
        discographyWidgetBundle.putInt("Label", R.string.tritonApp_discography_label);
        mNestedWidgetBundles.add(discographyWidgetBundle);

        // Normalize the widget bundle list
        Activity activity = getActivity();
        for (Bundle widgetBundle : mNestedWidgetBundles)
        {
            // Each bundle is passed to FragmentUtil.normalize before the list is used.
            FragmentUtil.normalize(activity, widgetBundle);
        }
    }


    private void updateWidget(Bundle widgetBundle)
    {
        if (widgetBundle != null)
        {
            // The artist comes from the playing media and may be null, in which case the
            // biography, photo and album pages receive null data.
            Bundle artist = MediaBundle.getArtist(mPlayingMediaBundle);

            String className = widgetBundle.getString("Class");
            if (className.equals(NowPlayingMediaFragment.class.getName()))
            {
                // The media page's label is replaced with the now playing label each time data is
                // written into it.
                widgetBundle.putInt("Label", R.string.tritonApp_nowPlaying_label);
                widgetBundle.putBundle("Bundle", mPlayingMediaBundle);
            }
            else if (className.equals(BiographyFragment.class.getName()))
            {
                widgetBundle.putBundle("Bundle", artist);
            }
            else if (className.equals(AlbumRecyclerFragment.class.getName()))
            {
                ArrayList<Bundle> albumList = null;
                if (artist != null)
                {
                    albumList = artist.getParcelableArrayList("Albums");
                }
                // Stores null when there is no artist, and the album page gets that null list.
                widgetBundle.putParcelableArrayList("items", albumList);
            }
            else if (className.equals(ImageRecyclerFragment.class.getName()))
            {
                ArrayList<Bundle> imageBundleList = null;
                if (artist != null)
                {
                    imageBundleList = artist.getParcelableArrayList("Images");
                }
                widgetBundle.putParcelableArrayList("items", imageBundleList);
            }
            else
            {
                Assert.failUnhandledValue(getTag(), className);
            }
        }
    }


    private void updateExistingWidget(Bundle widgetBundle)
    {
        if (widgetBundle != null)
        {
            // Data is pushed only into a fragment that already exists; when none is found, the
            // bundle alone carries the data.
            Widget widget = findNestedWidget(widgetBundle);
            if (widget != null)
            {
                if (widget instanceof NowPlayingMediaFragment)
                {
                    Bundle media = widgetBundle.getBundle("Bundle");
                    ((NowPlayingMediaFragment) widget).setMediaBundle(media);
                }
                else if (widget instanceof BiographyFragment)
                {
                    Bundle artist = widgetBundle.getBundle("Bundle");
                    ((BiographyFragment) widget).setArtistBundle(artist);
                }
                else if (widget instanceof ImageRecyclerFragment)
                {
                    ArrayList<Bundle> imageBundleList = widgetBundle.getParcelableArrayList("items");
                    ((ImageRecyclerFragment) widget).setItems(imageBundleList);
                }
                else if (widget instanceof AlbumRecyclerFragment)
                {
                    ArrayList<Bundle> albumList = widgetBundle.getParcelableArrayList("items");
                    ((AlbumRecyclerFragment) widget).setItems(albumList);
                }
                else
                {
                    Assert.failUnhandledValue(getTag(), widget.getClass().getName());
                }
            }
        }
    }


    private void updateNestedWidgets()
    {
        // With no activity nothing happens, and mDisplayedMediaBundle keeps its old value, so a
        // later comparison still sees a difference.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            ArrayList<Bundle> activeWidgetList = new ArrayList<Bundle>();
            Bundle station = mainActivity.getStation();
            Bundle appConfig = mainActivity.getAppConfig();

            for (Bundle widgetBundle : mNestedWidgetBundles)
            {
                // Update the fragment data from the updated media
                updateWidget(widgetBundle);

                // Verify which fragment should appear in the view pager
                Fragment frag = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);

                // Verify if it should be displayed. Never pull out the media fragment
                if (FragmentUtil.shouldBeDisplayed(frag, appConfig, station, widgetBundle) || frag instanceof NowPlayingMediaFragment)
                {
                    activeWidgetList.add(widgetBundle);

                    updateExistingWidget(widgetBundle);
                }
            }

            // The pager receives only the pages that passed the check, in the order of
            // mNestedWidgetBundles.
            setNestedWidgetBundleList(activeWidgetList);

            // Remember the media that was input into NowPlaying* fragments
            mDisplayedMediaBundle = mPlayingMediaBundle;
        }
    }


    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Each case hands the bundle extra to its handler.
            switch (action)
            {
                case PlayerService.ACTION_CUE_POINT_RECEIVED:
                    Bundle media = intent.getBundleExtra(PlayerService.EXTRA_MEDIA);
                    onMediaCuePointReceived(media);
                    break;

                case PlayerService.ACTION_ON_MEDIA_ENHANCED:
                    Bundle enhancedMedia = intent.getBundleExtra(PlayerService.EXTRA_MEDIA);
                    onMediaCuePointUpdated(enhancedMedia);
                    break;

                case PlayerService.ACTION_SOURCE_CHANGED:
                    Bundle podcast = intent.getBundleExtra(PlayerService.EXTRA_PODCAST);
                    onPodcastChanged(podcast);
                    break;

                default:
                    Assert.failUnhandledValue(getTag(), action);
                    break;
            }
        }
    };


    private final ServiceConnection mPlayerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast to LocalBinder requires the service to hand back that binder type.
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();

            // Get and update the media if needed
            Bundle media = playerService.getMedia();
            // The current media goes through the cue point path, so it can toast and defer the
            // update like a broadcast.
            onMediaCuePointReceived(media);

            Bundle podcast = playerService.getPodcast();
            onPodcastChanged(podcast);

            // Release the service as soon as we get the status
            try
            {
                // Unbinding right after reading the state keeps this connection from holding the
                // service; any exception is logged rather than thrown.
                getActivity().unbindService(this);
            }
            catch (Exception e)
            {
                Log.w(TAG, e);
            }
        }


        // Left empty because the binding is dropped right after it connects.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        }
    };

}
