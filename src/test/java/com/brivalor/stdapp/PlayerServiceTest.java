/*
 * Drives the player service through Robolectric the way the app and the system reach it: start
 * intents carrying an action and extras, pending intents behind notification buttons, and taps on
 * a home-screen widget. After each step the test polls with waitFor until the player, the shadow
 * notification manager, the recorded broadcasts or the widget views show the expected result.
 * Steps depend on order, because each wait assumes the state reached by the one before it. Most
 * tests begin from the station opened by launchOn or from the podcast intent built by
 * podcastSource. The private helpers turn these observations into Callable conditions or plain
 * strings. The enhancement test runs MediaEnhancer on its own, without the service.
 */
package com.brivalor.stdapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.AppWidgetProvider;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.brivalor.stdapp.ListenTest.player;
import static com.brivalor.stdapp.ListenTest.playing;
import static com.brivalor.stdapp.ListenTest.state;
import static com.brivalor.stdapp.ListenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlayerService as the app and the system reach it: its commands, its notification and the actions
 * on it, the home-screen widget, and the rules they rest on (state mapping, enhancement merge).
 */
public class PlayerServiceTest extends AppTestBase
{
    /** The service's commands play, pause, toggle, switch to a podcast and seek in it. */
    @Test
    public void commandsDriveThePlayer() {
        launchOn(ListenTest.ROCK);
        waitFor(playing(ListenTest.ROCK));
        // Pausing the station is expected to reach 205, while pausing the podcast further down is
        // expected to reach 206, so the same command ends in a different state for each kind of
        // source.
        command(PlayerService.ACTION_PAUSE);
        waitFor(state(205));
        // Toggling from the paused station must restart it, reaching 203, the same value the
        // playing podcast reports below.
        command(PlayerService.ACTION_TOGGLE_PLAYBACK);
        waitFor(state(203));

        RuntimeEnvironment.getApplication().startService(podcastSource());
        // The condition also requires isSeekable, so the seek commands below are sent only after
        // the podcast reports that it can seek.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPodcast() != null && player().getPlayerState() == 203 && player().isSeekable();
            }
        });
        // Choosing a podcast source leaves the player with no station.
        assertNull(player().getStation());
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .setAction(PlayerService.ACTION_SEEK_TO).putExtra(PlayerService.EXTRA_POSITION, 120000));
        // position accepts anything from 120000 up to 125000 ms, which allows for playback running
        // on after the seek.
        waitFor(position(120000));
        // A forward seek is expected to land 60000 ms later, from 120000 to 180000, and the
        // backward seek returns by the same step.
        command(PlayerService.ACTION_SEEK_FORWARD);
        waitFor(position(180000));
        command(PlayerService.ACTION_SEEK_BACKWARD);
        waitFor(position(120000));
        command(PlayerService.ACTION_PAUSE);
        waitFor(state(206));
        command(PlayerService.ACTION_PLAY);
        waitFor(state(203));
    }

    /** The played track is announced to other apps (scrobblers) with the metadata broadcast. */
    @Test
    public void playedTrackIsAnnouncedToOtherApps() {
        launchOn(ListenTest.ROCK);
        // Several metadata broadcasts can come before the track is known, so the test waits until
        // the newest one names the track.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent last = lastMetadata();
                return last != null && "Midnight Drive".equals(last.getStringExtra("track"));
            }
        });
        Intent metadata = lastMetadata();
        assertEquals("Northern Lights", metadata.getStringExtra("artist"));
        assertEquals("Open Road", metadata.getStringExtra("album"));
        // The duration is read as a long with a default of 0, so a broadcast without it would fail
        // here rather than match.
        assertEquals(241000L, metadata.getLongExtra("duration", 0));
        assertTrue(metadata.getBooleanExtra("playing", false));

        // A podcast has no track: the station's track is no longer announced.
        RuntimeEnvironment.getApplication().startService(podcastSource());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPodcast() != null && player().getPlayerState() == 203;
            }
        });
        // Once the podcast plays, the newest broadcast is the one sent for it, and it carries
        // neither the track nor the duration.
        metadata = lastMetadata();
        assertNull(metadata.getStringExtra("track"));
        assertFalse(metadata.hasExtra("duration"));
    }

    /** The notification shows the track; its buttons stop and restart the station; a tap opens the app. */
    @Test
    public void notificationShowsTheTrackAndItsButtonsControlThePlayer() {
        launchOn(ListenTest.ROCK);
        waitFor(notification("Midnight Drive"));
        // This snapshot is used only for the first button. After the state changes, notification()
        // is called again to read what the service posted last.
        Notification notification = notification();
        assertEquals("Northern Lights", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[Stop]", actions(notification));
        // The tap target is checked through the intent saved inside the shadow PendingIntent,
        // which must name MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The notification has a single action here, so index 0 is the Stop button.
        send(notification.actions[0]);
        waitFor(state(205));
        // When the station is stopped, its name takes the track's place as the notification title.
        waitFor(notification("Rock 101.1"));
        assertEquals("[Play]", actions(notification()));
        send(notification().actions[0]);
        waitFor(state(203));
    }

    /** An episode played right after one with the same art shows that art, though the first one's download was dropped. */
    @Test
    public void episodeAfterOneWithTheSameArtShowsIt() throws InterruptedException {
        RuntimeEnvironment.getApplication().startService(podcastSource());
        // The first start is delivered right away, so the first episode is already being handled
        // when the main thread goes to sleep.
        deliverStartedServices();
        // The main thread is busy while the first art's download ends: the second episode comes before its answer.
        Thread.sleep(500);
        // The second episode keeps the first one's image URL and changes only its Id and MediaUrl,
        // so both episodes share the same art.
        Intent second = podcastSource();
        second.getBundleExtra(PlayerService.EXTRA_PODCAST).putString("Id", "episode-2");
        second.getBundleExtra(PlayerService.EXTRA_PODCAST).putString("MediaUrl", "http://stream.example/podcast/episode-2.mp3");
        RuntimeEnvironment.getApplication().startService(second);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The art (128 pixels wide) rather than the app's icon.
                Bitmap art = player().getDisplayedInfo().getParcelable("large_bitmap");
                return player().getPodcast().getString("Id").equals("episode-2") && art != null && art.getWidth() == 128;
            }
        });
    }

    /** The home-screen widget shows the app, then the playing track; its button stops the station. */
    @Test
    @Config(shadows = WidgetHost.class)
    public void homeScreenWidgetFollowsThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow creates a widget for the provider and gives back the view it inflated for it.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final View widget = widgets.getViewFor(widgets.createWidget(AppWidgetProvider.class, R.layout.tritonapp_appwidget));
        // Before anything plays, the first text line shows the app's name.
        assertEquals(app.getString(R.string.stdApp_appName), widgetText(widget, R.id.tritonApp_playerViewHolder_text0));

        launchOn(ListenTest.ROCK);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // widgetText gives null for a hidden line, so this condition stays false until the
                // line is both visible and showing the track.
                return "Midnight Drive".equals(widgetText(widget, R.id.tritonApp_playerViewHolder_text0));
            }
        });
        assertEquals("Northern Lights", widgetText(widget, R.id.tritonApp_playerViewHolder_text1));
        // The widget's button on a playing station ends in 205, the same state the pause command
        // reaches.
        tap(widget.findViewById(R.id.tritonApp_playerViewHolder_button_playback));
        waitFor(state(205));
    }

    /**
     * State mapping: the play button, the notification's actions and whether it can be swiped away
     * follow the player state and whether the source can be seeked.
     */
    @Test
    public void controlsFollowThePlayerState() {
        launchOn(ListenTest.ROCK);
        waitFor(playing(ListenTest.ROCK));
        waitFor(notificationActions("[Stop]"));
        // While the station plays, the notification is ongoing, so it cannot be swiped away.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.tritonapp_ic_media_stop, player().getDisplayedInfo().getInt("button_icon"));

        RuntimeEnvironment.getApplication().startService(podcastSource());
        // The podcast can seek, so Rewind and Fast forward sit on either side of Pause.
        waitFor(notificationActions("[Rewind, Pause, Fast forward]"));
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.tritonapp_ic_media_pause, player().getDisplayedInfo().getInt("button_icon"));

        command(PlayerService.ACTION_PAUSE);
        waitFor(notificationActions("[Rewind, Play, Fast forward]"));
        // Once paused, the notification is no longer ongoing, so it can be swiped away.
        assertFalse((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.tritonapp_ic_media_play, player().getDisplayedInfo().getInt("button_icon"));
    }

    /**
     * Enhancement merge: the NPE song document fills the track, its artist and album, yet the track
     * keeps its own id and document address; the album cover then gets its image files.
     */
    @Test
    public void enhancedTrackKeepsItsIdentity() {
        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_title", "Blue Quarter");
        cuePoint.putString("track_artist_name", "Clara Bell Trio");
        cuePoint.putString("track_album_name", "Canal Street");
        cuePoint.putString("track_nowplaying_url", "http://npe.example/song/blue-quarter.json");
        // The id is read before enhancement, so the assertions below can check that the merge kept
        // it.
        final Bundle media = PlayerService.createMedia(cuePoint);
        final String id = media.getString("Id");
        enhance(media);

        assertTrue(media.getBoolean("NpeDone"));
        assertEquals(id, media.getString("Id"));
        assertEquals("http://npe.example/song/blue-quarter.json", media.getString("NpeStaticUrl"));
        // The expected NpeId is the song document's name without its path or .json suffix.
        assertEquals("blue-quarter", media.getString("NpeId"));
        assertEquals(312000, media.getInt("Duration"));
        assertEquals("http://npe.example/artist/clara-bell-trio.json", media.getBundle("Artist").getString("NpeStaticUrl"));
        assertEquals("Clara Bell Trio", media.getBundle("Album").getBundle("Artist").getString("Name"));
        // The cover's document address carries the album as a rewrite_id query parameter.
        assertEquals("http://npe.example/picture/cover-canal-street.json?rewrite_id=canal-street",
                media.getBundle("Image").getString("NpeStaticUrl"));

        // An artist the search does not know leaves the track as the cue point gave it.
        cuePoint.putString("track_artist_name", "Nobody Known");
        // Without the now-playing URL, enhancement must rely on the artist name alone, and that
        // artist is unknown.
        cuePoint.remove("track_nowplaying_url");
        Bundle unknown = PlayerService.createMedia(cuePoint);
        enhance(unknown);
        // NpeDone is set even when nothing was found, and the album and artist keep the cue
        // point's values.
        assertTrue(unknown.getBoolean("NpeDone"));
        assertEquals("Canal Street", unknown.getBundle("Album").getString("Title"));
        assertEquals("Nobody Known", unknown.getBundle("Artist").getString("Name"));
    }

    /** Android's widget host: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager
    {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The update is passed on to the overload that takes widget ids, once for every id
            // bound to the provider, so the widget created in the test receives the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    // ---------------------------------------------------------------------------------------------


    private static void enhance(Bundle media) {
        // A one-element array lets the anonymous listener set the flag that the wait below reads.
        final boolean[] done = new boolean[1];
        MediaEnhancer enhancer = new MediaEnhancer(RuntimeEnvironment.getApplication());
        enhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                done[0] = true;
            }

            @Override
            public void onParseFailed(Parser parser, int errorCode) {
                // A failed parse becomes an AssertionError carrying the error code.
                throw new AssertionError("enhancement failed: " + errorCode);
            }

            // A cancelled parse is ignored and never sets the flag, so waitFor keeps polling.
            @Override
            public void onParseCancelled(Parser parser) {
            }
        });
        // The bundle is handed over before parseAsync starts. The enhancer fills this same bundle,
        // which the caller then asserts on.
        enhancer.setDataBundle(media);
        enhancer.parseAsync();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    private static void command(String action) {
        // A bare command intent with no extras, for actions that need no argument.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction(action));
    }

    private static Intent podcastSource() {
        Bundle episode = new Bundle();
        episode.putString("Title", "Episode 1");
        episode.putString("FeedTitle", "Rock podcast");
        episode.putString("MediaUrl", "http://stream.example/podcast/episode-1.mp3");
        episode.putString("Id", "episode-1");
        Bundle art = new Bundle();
        art.putString("Url", "http://images.example/episode.png");
        ArrayList<Bundle> variants = new ArrayList<>();
        variants.add(art);
        // The image holds a single variant whose Url is the art to download.
        episode.putBundle("Image", new Bundle());
        episode.getBundle("Image").putParcelableArrayList("ImageVariants", variants);
        // With auto-play set, the podcast starts on its own, which the tests confirm by waiting
        // for state 203.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction(PlayerService.ACTION_SET_SOURCE)
                .putExtra(PlayerService.EXTRA_PODCAST, episode).putExtra(PlayerService.EXTRA_AUTO_PLAY, true);
    }

    private static Callable<Boolean> position(final int positionMs) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int position = player().getPosition();
                // The window is half-open, covering positionMs up to positionMs + 5000 but not
                // including the upper end.
                return position >= positionMs && position < positionMs + 5000;
            }
        };
    }

    private static Intent lastMetadata() {
        Intent last = null;
        // Every broadcast recorded so far is scanned, and the last matching one wins. The result
        // is null if none was sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.music.metachanged".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until the service has posted its notification.
        return shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
    }

    private static Callable<Boolean> notification(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification notification = notification();
                // contentEquals compares the title by characters, since the extra is a
                // CharSequence and need not be a String.
                return notification != null && title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        };
    }

    private static Callable<Boolean> notificationActions(final String titles) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification() != null && titles.equals(actions(notification()));
            }
        };
    }

    private static String actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                titles.add(action.title.toString());
            }
        }
        // List.toString joins the titles, for example "[Rewind, Pause, Fast forward]", and gives
        // "[]" when the notification has no actions.
        return titles.toString();
    }

    private static void send(Notification.Action action) {
        try {
            // Fires the action as a button press would. A cancelled intent becomes an
            // AssertionError, so the test fails at this point.
            action.actionIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    private static String widgetText(View widget, int id) {
        TextView textView = (TextView) widget.findViewById(id);
        // A line that is not visible gives null rather than its stale text.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
    }
}
