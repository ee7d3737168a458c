package com.brivalor.stdapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivalor.stubs.StubServer;
import com.brivalor.tritonapp.ImageViewerWidget;
import com.brivalor.tritonapp.app.WidgetDialogFragment;
import com.brivalor.tritonapp.media.FavoriteMediaDatabase;
import com.brivalor.tritonapp.player.PlayerControlsFragment;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The listening features, run from the app's start on the stand-in server's data: the drawer, playing a
 * station, Now Playing and its artist pages, the album dialog, the image viewer, the enhancement,
 * the player controls, the song history, the favourite songs and the player error toasts.
 */
public class ListenTest extends AppTestBase
{
    static final String ROCK = "1001";
    static final String JAZZ = "1002";

    /** The drawer lists the station's widgets under its name; a tapped item opens its widget, titled with its label. */
    @Test
    public void drawerOpensTheTappedWidget() {
        final MainActivity activity = launchOn(ROCK);
        final View drawer = activity.findViewById(R.id.stdApp_main_drawer_menu);
        activity.openDrawer();
        // The drawer's items fill in after it opens, so the history label is waited for first.
        waitFor(shows(drawer, text(R.string.tritonApp_mediaHistory_label)));
        assertNotNull(findText(drawer, "Rock 101.1"));
        assertNotNull(findText(drawer, text(R.string.tritonApp_nowPlaying_label)));

        tapDrawerItem(activity, R.string.tritonApp_common_favorites);
        waitFor(mainWidget(activity, FavoritesWidget.class));
        assertEquals(text(R.string.tritonApp_common_favorites), activity.getSupportActionBar().getTitle().toString());
    }

    /** Now Playing shows the station's current track from its cue points. */
    @Test
    public void nowPlayingShowsTheCurrentTrack() {
        MainActivity activity = launchOn(JAZZ);
        // Now Playing is the main widget right after launch.
        View nowPlaying = ((Fragment) activity.getMainWidget()).getView();
        waitFor(shows(nowPlaying, "Blue Quarter"));
        assertNotNull(findText(nowPlaying, "Clara Bell Trio"));
        assertNotNull(findText(nowPlaying, "Canal Street"));
        // The controls bar shows the same track.
        View controls = activity.findViewById(R.id.stdApp_main_playerControls);
        assertNotNull(findText(controls, "Blue Quarter"));
    }

    /** The enhanced artist fills the biography, photos and discography pages of Now Playing. */
    @Test
    public void artistPagesShowBiographyPhotosAndDiscography() {
        // Waits for all four pages, which appear only after the artist is enhanced.
        NowPlayingWidget nowPlaying = artistPages(launchOn(JAZZ));

        View biography = page(nowPlaying, BiographyFragment.class).getView();
        assertTrue(((TextView) biography.findViewById(R.id.tritonApp_artistViewHolder_textView_biography)).getText().toString()
                .startsWith("Clara Bell leads a piano trio from New Orleans.\n\nThe trio"));
        ImageRecyclerFragment photos = page(nowPlaying, ImageRecyclerFragment.class);
        assertEquals(2, photos.getRecyclerView().getAdapter().getItemCount());
        AlbumRecyclerFragment albums = page(nowPlaying, AlbumRecyclerFragment.class);
        waitFor(shows(albums.getView(), "Canal Street"));
    }

    /** An artist with a single photo still gets the photos page. */
    @Test
    public void artistWithASinglePhotoStillHasItsPhotosPage() {
        // The artist's request is answered with the one-photo document.
        StubServer.REPLACED.put("npe.example/artist/clara-bell-trio.json", "npe.example/artist/clara-bell-trio-one-photo.json");
        ImageRecyclerFragment photos = page(artistPages(launchOn(JAZZ)), ImageRecyclerFragment.class);
        assertEquals(1, photos.getRecyclerView().getAdapter().getItemCount());
    }

    /** A tapped album of the discography opens in a dialog that lists its tracks. */
    @Test
    public void albumDialogListsItsTracks() {
        AlbumRecyclerFragment albums = page(artistPages(launchOn(JAZZ)), AlbumRecyclerFragment.class);
        waitFor(shows(albums.getView(), "Canal Street"));
        // tap climbs from the title to the clickable album row.
        tap(findText(albums.getView(), "Canal Street"));

        // The dialog is a child of the album page, not of the activity.
        WidgetDialogFragment dialog = find(albums.getChildFragmentManager(), WidgetDialogFragment.class);
        assertNotNull(find(dialog.getChildFragmentManager(), AlbumFragment.class));
        waitFor(shows(dialog.getView(), "Second Line"));
        assertNotNull(findText(dialog.getView(), "Blue Quarter"));
        assertNotNull(findText(dialog.getView(), "Rain on Canal Street"));
    }

    /** A tapped photo opens the image viewer on that photo, the others a swipe away. */
    @Test
    public void imageViewerOpensOnTheTappedPhoto() {
        ImageRecyclerFragment photos = page(artistPages(launchOn(JAZZ)), ImageRecyclerFragment.class);
        // The rows are laid out after the adapter fills, so both children are waited for before
        // tapping the second.
        waitFor(childCount(photos.getRecyclerView(), 2));
        tap(photos.getRecyclerView().getChildAt(1));

        WidgetDialogFragment dialog = find(photos.getChildFragmentManager(), WidgetDialogFragment.class);
        ImageViewerWidget viewer = find(dialog.getChildFragmentManager(), ImageViewerWidget.class);
        ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.tritonApp_imageViewer_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens on index 1, the tapped photo, with both photos in the pager.
        assertEquals(1, pager.getCurrentItem());
    }

    /** A song without an NPE document is enhanced through the iTunes search: artist, then cover art. */
    @Test
    public void songWithoutNpeIsEnhancedThroughItunes() {
        final MediaHistoryListWidget history = songHistory(launchOn(JAZZ));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bundle media = item(history, "Late Set");
                Bundle image = media.getBundle("Image");
                // Waits for both steps: the artist, marked by NpeDone, and then the cover, marked
                // by ImageVariants.
                return media.getBoolean("NpeDone") && image != null && image.containsKey("ImageVariants");
            }
        });
        Bundle media = item(history, "Late Set");
        assertEquals("Marcus+Vale", media.getBundle("Artist").getString("NpeId"));
        ArrayList<Bundle> variants = media.getBundle("Image").getParcelableArrayList("ImageVariants");
        // The fourth variant carries the 512x512 size.
        assertEquals("http://images.example/cover-after-hours.png?size=512x512", variants.get(3).getString("Url"));
    }

    /** The controls stop and restart the live station and jump back to Now Playing. */
    @Test
    public void controlsStopAndReplayTheStationAndJumpToNowPlaying() {
        final MainActivity activity = launchOn(ROCK);
        waitFor(playing(ROCK));
        View button = activity.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
        tap(button);
        // The first tap stops the live station, and the second returns it to 203, the state
        // playing() requires.
        waitFor(state(205));
        tap(button);
        waitFor(state(203));

        tapDrawerItem(activity, R.string.tritonApp_mediaHistory_label);
        waitFor(mainWidget(activity, MediaHistoryWidget.class));
        tap(activity.findViewById(R.id.stdApp_playerControls_button_dataOverlay));
        waitFor(mainWidget(activity, NowPlayingWidget.class));
        // Page 0 is selected after jumping back.
        assertEquals(0, ((NowPlayingWidget) activity.getMainWidget()).getSelectedPageIdx());
    }

    /** The drawer's alarm-settings shortcut, shown while the alarm is on, is still shown after the screen is rebuilt. */
    @Test
    public void alarmSettingsShortcutSurvivesRecreation() {
        MainActivity activity = launchOn(ROCK);
        waitForDrawerSync();
        activity.openDrawer();
        activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm).performClick();
        waitFor(shown(activity, R.id.stdApp_mainMenu_view_alarm_settings_frame));
        mController.recreate();
        // mController.get() is the rebuilt activity; the old instance's views are no longer shown.
        waitFor(shown(mController.get(), R.id.stdApp_mainMenu_view_alarm_settings_frame));
    }

    private static Callable<Boolean> shown(final MainActivity activity, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    /** A podcast is seeked and paused from the controls, its seek bar shown only for it; "back to live" returns to the station. */
    @Test
    public void controlsPauseAndSeekAPodcast() {
        MainActivity activity = launchOn(ROCK);
        waitFor(playing(ROCK));
        final View seek = activity.findViewById(R.id.tritonApp_playerViewHolder_view_seek);
        // The seek bar stays hidden for the live station.
        assertEquals(View.GONE, seek.getVisibility());

        playPodcast(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seek.getVisibility() == View.VISIBLE && player().getPlayerState() == 203;
            }
        });
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.tritonApp_playerViewHolder_seekBar);
        // 600000 ms is the 10-minute episode.
        assertEquals(600000, seekBar.getMax());
        // One key press moves a SeekBar by its key increment, which by default is max / 20: 600000
        // / 20 = 30000 ms, or 30 s.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPosition() >= 30000;
            }
        });

        tap(activity.findViewById(R.id.tritonApp_playerViewHolder_button_playback));
        waitFor(state(206));
        // After the pause the display shows 00:30, the 30000 ms the key press sought to.
        assertEquals("00:30", ((TextView) activity.findViewById(R.id.tritonApp_playerViewHolder_textView_position)).getText().toString());

        // Now Playing offers the way back to the live station.
        View backToLive = activity.findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        assertEquals(View.VISIBLE, backToLive.getVisibility());
        tap(backToLive);
        waitFor(playing(ROCK));
        // Back on the live station the seek bar hides again.
        assertEquals(View.GONE, seek.getVisibility());
    }

    /** While the app is stopped the controls stop following the podcast's position and let go of the player, also when stopped again before it answered. */
    @Test
    public void controlsLetGoOfThePlayerWhileTheAppIsStopped() {
        MainActivity activity = launchOn(ROCK);
        waitFor(playing(ROCK));
        playPodcast(activity);
        final TextView position = (TextView) activity.findViewById(R.id.tritonApp_playerViewHolder_textView_position);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "00:01" shows that the position display is following the episode.
                return position.getText().toString().equals("00:01");
            }
        });
        mController.pause().stop();
        String shown = position.getText().toString();
        // Five seconds of looper time pass; a display still following the episode would have
        // moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown, position.getText().toString());

        // The activity is restarted and stopped again at once, before the service's binding answer
        // has run on the looper.
        mController.restart().stop();
        shadowIdle();
        // No binding is left for the controls.
        assertEquals(0, boundConnections(PlayerControlsFragment.class));
        mController.restart().resume();
    }

    /** The song history lists the station's recent tracks newest first; a row opens its song, which stays shown when its artist's pages come. */
    @Test
    public void songHistoryListsRecentTracksNewestFirst() {
        // The artist is served only once the song is open.
        StubServer.REPLACED.put("npe.example/artist/clara-bell-trio.json", "none");
        MainActivity activity = launchOn(JAZZ);
        final MediaHistoryListWidget history = songHistory(activity);
        List<String> titles = new ArrayList<>();
        for (Bundle media : history.getItems()) {
            titles.add(media.getString("Title"));
        }
        // Newest first, so the current track heads the list.
        assertEquals("[Blue Quarter, Rain on Canal Street, Late Set]", titles.toString());

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waited on so the song's enhancement runs while the artist is still not served.
                return item(history, "Rain on Canal Street").getBoolean("NpeDone");
            }
        });
        // From here on the artist is served again, for the opened song's pages.
        StubServer.REPLACED.clear();
        tap(findText(history.getView(), "Rain on Canal Street"));
        final MediaHistoryWidget pager = (MediaHistoryWidget) activity.getMainWidget();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five pages means the artist's pages have arrived, so the selection is checked
                // only after the pager has grown.
                return pager.getPageCount() == 5;
            }
        });
        // Still on the song's page at index 1, after the pager grew.
        assertEquals(1, pager.getSelectedPageIdx());
        waitFor(shows(page(pager, MediaFragment.class).getView(), "Rain on Canal Street"));
    }

    /** The song history fetched again as the app comes back keeps what the enhancement found on its songs. */
    @Test
    public void songHistoryFetchedAgainKeepsTheEnhancedSongs() {
        final MediaHistoryListWidget history = songHistory(launchOn(JAZZ));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(history, "Rain on Canal Street").getBoolean("NpeDone");
            }
        });
        // Kept by reference, to tell the refetched row from this one.
        final Bundle enhanced = item(history, "Rain on Canal Street");
        // The song's document is not served again.
        StubServer.REPLACED.put("npe.example/song/rain-on-canal-street.json", "none");
        // Pausing and resuming fetches the history again.
        mController.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared by reference: a new Bundle shows the refetch has replaced the row.
                return item(history, "Rain on Canal Street") != enhanced;
            }
        });
        // The song's document is not served again, so NpeDone on the new row came over from the
        // enhanced one.
        assertTrue(item(history, "Rain on Canal Street").getBoolean("NpeDone"));
    }

    /** A song starred on Now Playing is listed in Favorites; unstarring it asks, and Cancel restores it. */
    @Test
    public void favouriteSongIsListedAndItsRemovalCanBeUndone() {
        final MainActivity activity = launchOn(JAZZ);
        View nowPlaying = ((Fragment) activity.getMainWidget()).getView();
        waitFor(shows(nowPlaying, "Blue Quarter"));
        tap(nowPlaying.findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite));

        tapDrawerItem(activity, R.string.tritonApp_common_favorites);
        waitFor(mainWidget(activity, FavoritesWidget.class));
        FavoritesWidget favorites = (FavoritesWidget) activity.getMainWidget();
        final FavoriteMediaListWidget list = page(favorites, FavoriteMediaListWidget.class);
        waitFor(shows(list.getView(), "Blue Quarter"));
        // Taken before the removal, so the tap below lands on the row's old view.
        View share = list.getAbsListView().getChildAt(0).findViewById(R.id.tritonApp_mediaViewHolder_button_share);
        tap(findText(list.getView(), "Blue Quarter"));
        View song = page(favorites, MediaFragment.class).getView();
        waitFor(shows(song, "Blue Quarter"));
        tap(song.findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(list.getChildFragmentManager(), android.support.v4.app.DialogFragment.class) != null;
            }
        });
        // The list is already empty while the dialog asks.
        assertTrue(list.getItems().isEmpty());
        // A tap on the share button of the row just removed, before the list redraws, does nothing.
        tap(share);
        View dialog = find(list.getChildFragmentManager(), android.support.v4.app.DialogFragment.class).getDialog().findViewById(android.R.id.content);
        assertNotNull(findText(dialog, "Remove Blue Quarter by Clara Bell Trio from your favorites?"));
        // button1 is the dialog's positive button, and here it restores the song.
        tap(dialog.findViewById(android.R.id.button1));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getItems().size() == 1;
            }
        });
        FavoriteMediaDatabase database = new FavoriteMediaDatabase(activity);
        // The database holds the song again, not only the list.
        assertEquals(1, database.getAllFavorites().size());
        database.release();
    }

    /** Each player error detail has its message; an unknown one the generic message. */
    @Test
    public void eachPlayerErrorHasItsMessage() {
        MainActivity activity = launchOn(ROCK);
        waitFor(playing(ROCK));
        View button = activity.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
        // {platform what, platform extra, message}: the stand-in player maps them to the details 408, 217, 213, 216, 404, 453, 1.
        int[][] errors = {
                {1, android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT, R.string.stdApp_playerError_connectionTimeout},
                {1, android.media.MediaPlayer.MEDIA_ERROR_IO, R.string.stdApp_playerError_network},
                {1, android.media.MediaPlayer.MEDIA_ERROR_MALFORMED, R.string.stdApp_playerError_unexpectedEndOfFile},
                {1, android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED, R.string.stdApp_playerError_invalidUrl},
                {404, 0, R.string.stdApp_playerError_invalidUrl},
                {453, 0, R.string.stdApp_playerError_geoblocked},
                {1, 0, R.string.stdApp_playerError_connectionFailed}};
        tap(button);
        // The station is stopped first, so each tap in the loop starts the mount again.
        waitFor(state(205));
        for (int[] error : errors) {
            // Registered anew each round: 3600000 ms long, prepared after 10 ms, failing 100 ms in
            // with the row's what and extra.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 10);
            info.scheduleErrorAtOffset(100, error[0], error[1]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example/ROCKFM.mp3"), info);
            // Counted before the tap, so only a toast shown for this error ends the wait.
            final int toasts = ShadowToast.shownToastCount();
            tap(button);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.shownToastCount() > toasts;
                }
            });
            assertEquals(text(error[2]), ShadowToast.getTextOfLatestToast());
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the drawer, scrolls its list until the item with this label is listed and taps it. */
    static void tapDrawerItem(MainActivity activity, int labelId) {
        final View drawer = activity.findViewById(R.id.stdApp_main_drawer_menu);
        final android.widget.ListView list = (android.widget.ListView) drawer.findViewById(R.id.tritonApp_listWidget_listView);
        final String label = text(labelId);
        activity.openDrawer();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // findText sees only rows the ListView has laid out, so the list is scrolled until
                // the label's row exists.
                if (findText(drawer, label) != null) {
                    return true;
                }
                // Jumps to the last visible row to reveal the next ones, and back to 0 at the end,
                // so the search goes round until the label shows.
                list.setSelection(list.getLastVisiblePosition() < list.getCount() - 1 ? list.getLastVisiblePosition() : 0);
                return false;
            }
        });
        tap(findText(drawer, label));
    }

    /** Now Playing, once its artist is enhanced and all four pages are there. */
    private static NowPlayingWidget artistPages(MainActivity activity) {
        final NowPlayingWidget nowPlaying = (NowPlayingWidget) activity.getMainWidget();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // There are four pages only once the artist's pages have been added.
                return nowPlaying.getPageCount() == 4;
            }
        });
        return nowPlaying;
    }

    /** Swipes the pager to the page of the given class and returns that page. */
    private static <T extends Fragment> T page(com.brivalor.tritonapp.app.WidgetPagerWidget pager, final Class<T> pageClass) {
        final ViewPager viewPager = pager.getViewPager();
        for (int i = 0; i < pager.getPageCount(); i++) {
            // Pages are matched by the widget's Class entry, since a page's fragment may not exist
            // until it is selected.
            if (pageClass.getName().equals(pager.getNestedWidgetManager().getWidgetAtIdx(i).getString("Class"))) {
                // Set without smooth scrolling, so the page changes at once instead of over an
                // animation.
                viewPager.setCurrentItem(i, false);
                final FragmentManager fm = pager.getChildFragmentManager();
                waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        T page = find(fm, pageClass);
                        return page != null && page.getView() != null;
                    }
                });
                // Looked up again, because the fragment found inside the callable stays local to
                // it.
                return find(fm, pageClass);
            }
        }
        throw new AssertionError("no page " + pageClass.getSimpleName());
    }

    /** Opens the song history from the drawer and waits for its rows. */
    private static MediaHistoryListWidget songHistory(final MainActivity activity) {
        tapDrawerItem(activity, R.string.tritonApp_mediaHistory_label);
        waitFor(mainWidget(activity, MediaHistoryWidget.class));
        final MediaHistoryListWidget history = find(((Fragment) activity.getMainWidget()).getChildFragmentManager(), MediaHistoryListWidget.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for three rows and the last one laid out, so callers can both read the
                // items and find the row text.
                return history.getItems() != null && history.getItems().size() == 3 && findText(history.getView(), "Late Set") != null;
            }
        });
        return history;
    }

    private static Bundle item(com.brivalor.tritonapp.BundleListWidget list, String title) {
        for (Bundle bundle : list.getItems()) {
            if (title.equals(bundle.getString("Title"))) {
                return bundle;
            }
        }
        // Fails instead of returning null, so a missing title is named in the failure.
        throw new AssertionError("no row " + title);
    }

    /** Plays the first episode of the rock station's podcast, as its play button does. */
    private static void playPodcast(MainActivity activity) {
        Bundle episode = new Bundle();
        episode.putString("Title", "Episode 1");
        episode.putString("FeedTitle", "Rock podcast");
        episode.putString("MediaUrl", "http://stream.example/podcast/episode-1.mp3");
        episode.putString("MimeType", "audio/mpeg");
        episode.putString("Id", "episode-1");
        // Sent to the service as the episode's play button starts it, with auto-play on.
        activity.startService(new Intent(activity, PlayerService.class).setAction(PlayerService.ACTION_SET_SOURCE)
                .putExtra(PlayerService.EXTRA_PODCAST, episode).putExtra(PlayerService.EXTRA_AUTO_PLAY, true));
    }

    static PlayerService player() {
        return service(PlayerService.class);
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static Callable<Boolean> state(final int state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPlayerState() == state;
            }
        };
    }

    static Callable<Boolean> playing(final String stationId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bundle station = player().getStation();
                // Counts as playing only for the station with this id and in state 203.
                return station != null && stationId.equals(station.getString("Id")) && player().getPlayerState() == 203;
            }
        };
    }

    static Callable<Boolean> mainWidget(final MainActivity activity, final Class<?> widgetClass) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The main widget must be of the class and already have its view.
                return widgetClass.isInstance(activity.getMainWidget()) && ((Fragment) activity.getMainWidget()).getView() != null;
            }
        };
    }

    static Callable<Boolean> shows(final View root, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root, text) != null;
            }
        };
    }

    static Callable<Boolean> childCount(final ViewGroup group, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return group.getChildCount() == count;
            }
        };
    }
    /** A finger's tap: it lands on the view or the nearest clickable view around it. */
    static void tap(View view) {
        // Climbs to the nearest clickable ancestor, the area a finger on this view would hit.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs pending main-looper work, so the tap's effects are in place when tap returns.
        shadowIdle();
    }

    private static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first fragment of this class, searching the child fragments too. */
    static <T> T find(FragmentManager fm, Class<T> type) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (type.isInstance(fragment)) {
                    return type.cast(fragment);
                }
                // A fragment with no host is not attached, and asking it for its child manager
                // throws.
                if (fragment != null && fragment.getHost() != null) {
                    T found = find(fragment.getChildFragmentManager(), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
