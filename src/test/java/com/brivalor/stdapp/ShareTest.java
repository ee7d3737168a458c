/*
 * Checks sharing end to end. Before each test, a set of fake apps that accept ACTION_SEND
 * text/plain is installed. A share dialog is then opened, either from one of the app's own share
 * buttons or directly with a ShareFragment bundle, and the intent started after picking an app is
 * checked for its action, target, type and text. The helpers expect a fixed order: a
 * WidgetDialogFragment is shown, targetNames polls until its list has rows, and shareWith drains
 * older started activities, clicks the row with the app's label, runs the main looper and returns
 * the next started activity. findShareDialog searches depth-first through child fragment managers,
 * so it also finds dialogs opened inside nested fragments.
 */
package com.brivalor.stdapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.brivalor.stdapp.ContentTest.findTextRow;
import static com.brivalor.stdapp.ContentTest.findMainWidget;
import static com.brivalor.stdapp.ContentTest.openDrawerItem;
import static com.brivalor.stdapp.ContentTest.waitForMainWidget;
import static com.brivalor.stdapp.ContentTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing: the list of apps that take a shared text, and the message each kind of app gets for each kind of item.
 */
public class ShareTest extends AppTestBase
{
    /**
     * The store page is expected at the end of most messages, and on its own when an item has
     * nothing else to share.
     */
    private static final String STORE_URL = "http://play.google.com/store/apps/details?id=com.brivalor.stdapp";

    @Before
    public void installShareTargets() {
        // The apps are installed out of alphabetical order, while the expected list in the first
        // test is alphabetical. One of the installed apps is expected to be left out of that list.
        addShareTarget("com.example.notes", "Notes");
        addShareTarget("com.twitter.android", "Twitter");
        addShareTarget("com.facebook.katana", "Facebook");
        addShareTarget("com.google.android.gm", "Gmail");
        addShareTarget("com.example.mail.email", "Mail");
        addShareTarget("com.android.mms", "Messages");
        addShareTarget("com.dropbox.android", "Dropbox");
    }

    @Test
    public void newsItemSharedFromTheArticlePage() {
        MainActivity activity = launchOn("1001");
        openDrawerItem(activity, R.string.tritonApp_news_label);
        View pager = waitForMainWidget(activity, NewsPagerFragment.class).getView();
        waitForText(pager, "New bridge opens downtown").performClick();
        // The article page shows the item's link. The share button is looked up from the root view
        // that holds that link.
        waitForText(pager, "http://www.stations.example/news/bridge").getRootView()
                .findViewById(R.id.tritonApp_feedItemViewHolder_button_share).performClick();

        // The apps that take a shared text, by name, less the ones the app leaves out.
        assertEquals(Arrays.asList("Facebook", "Gmail", "Mail", "Messages", "Notes", "Twitter"), targetNames(activity));
        Intent sent = shareWith(activity, "Notes");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The component matches the one addShareTarget builds, the package name followed by
        // ".Share".
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Share"), sent.getComponent());
        assertEquals("New bridge opens downtown, from Rock 101.1: http://www.stations.example/news/bridge"
                + " (shared with the Std Radio app for Android: " + STORE_URL + ")", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Once an app is chosen, no share dialog is left showing.
        assertNull(findShareDialog(activity));
    }

    @Test
    public void eachKindOfAppGetsItsMessage() {
        MainActivity activity = launchOn("1001");
        Bundle news = new Bundle();
        news.putString("Title", "New bridge opens downtown");
        news.putString("LinkUrl", "http://www.stations.example/news/bridge");

        // Facebook takes a link only.
        assertEquals("http://www.stations.example/news/bridge", share(activity, ShareFragment.createShareNewsItem(news), "Facebook").getStringExtra(Intent.EXTRA_TEXT));
        // Mail apps take a subject and the HTML message.
        for (String mail : Arrays.asList("Gmail", "Mail")) {
            Intent sent = share(activity, ShareFragment.createShareNewsItem(news), mail);
            assertEquals("message/rfc822", sent.getType());
            assertEquals("New bridge opens downtown", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            // Only the start of the HTML message is checked, as a CharSequence turned into a
            // String.
            assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("New bridge opens downtown, from Rock 101.1."));
        }
        // Twitter and SMS take at most 140 characters: the short message.
        for (String shortText : Arrays.asList("Twitter", "Messages")) {
            // The short message is the title, a space and the link.
            assertEquals("New bridge opens downtown http://www.stations.example/news/bridge",
                    share(activity, ShareFragment.createShareNewsItem(news), shortText).getStringExtra(Intent.EXTRA_TEXT));
        }

        // With a title too long even for the short message, and no link: the store page.
        news.putString("Title", new String(new char[141]).replace('\0', 'x'));
        news.remove("LinkUrl");
        // With no link, the short-text app and the link-only app both receive only the store page.
        assertEquals(STORE_URL, share(activity, ShareFragment.createShareNewsItem(news), "Twitter").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(STORE_URL, share(activity, ShareFragment.createShareNewsItem(news), "Facebook").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void songAlbumPodcastAndAppMessages() {
        MainActivity activity = launchOn("1001");
        View nowPlaying = waitForMainWidget(activity, NowPlayingWidget.class).getView();
        waitForText(nowPlaying, "Midnight Drive");
        // The now-playing widget's share button opens the song message for the track shown.
        nowPlaying.findViewById(R.id.tritonApp_mediaViewHolder_button_share).performClick();
        assertEquals("I heard Midnight Drive by Northern Lights on Rock 101.1 with the Std Radio app for Android: " + STORE_URL,
                shareWith(activity, "Notes").getStringExtra(Intent.EXTRA_TEXT));

        Bundle artist = new Bundle();
        artist.putString("Name", "Northern Lights");
        Bundle album = new Bundle();
        album.putString("Title", "Open Road");
        album.putBundle("Artist", artist);
        assertEquals("Listen to the album Open Road by Northern Lights, heard on Rock 101.1 with the Std Radio app for Android: " + STORE_URL,
                share(activity, ShareFragment.createShareAlbumBundle(album), "Notes").getStringExtra(Intent.EXTRA_TEXT));

        Bundle episode = new Bundle();
        episode.putString("Title", "Episode 2");
        episode.putString("MediaUrl", "http://stream.example/podcast/episode-2.mp3");
        assertEquals("Listen to the podcast Episode 2 from Rock 101.1: http://stream.example/podcast/episode-2.mp3"
                + " (shared with the Std Radio app for Android: " + STORE_URL + ")",
                share(activity, ShareFragment.createSharePodcastItem(episode), "Notes").getStringExtra(Intent.EXTRA_TEXT));

        // The About screen's button shares the app itself.
        ContentTest.openAbout(activity).findViewById(R.id.tritonApp_about_button_shareApp).performClick();
        assertEquals("I listen to Rock 101.1 with the Std Radio app for Android. Get it here: " + STORE_URL,
                shareWith(activity, "Notes").getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the share dialog over the main screen, as a page's share button does, and shares with the app. */
    static Intent share(MainActivity activity, Bundle shareBundle, String name) {
        // The bundle is shown in a dialog on top of the main screen's widget, so shareWith finds
        // it like one opened by a button.
        FragmentUtil.showWidgetInDialog(findMainWidget(activity), shareBundle);
        return shareWith(activity, name);
    }

    /** Installs an app whose activity takes ACTION_SEND text/plain. */
    static void addShareTarget(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        // The activity is added only if not already present, and its info is then given the label.
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        // The label is set both on the activity and on its application info.
        info.applicationInfo.name = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType can throw a checked exception for a malformed MIME type, so it is
            // wrapped in a RuntimeException.
            filter.addDataType("text/plain");
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The open share dialog, wherever in the app it was opened. */
    static DialogFragment findShareDialog(MainActivity activity) {
        return findShareDialog(activity.getSupportFragmentManager());
    }

    private static DialogFragment findShareDialog(FragmentManager fm) {
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                // Any WidgetDialogFragment counts, but only if its dialog exists and is showing. A
                // dismissed dialog still in the manager is skipped.
                if (f instanceof WidgetDialogFragment && ((WidgetDialogFragment) f).getDialog() != null
                        && ((WidgetDialogFragment) f).getDialog().isShowing()) {
                    return (DialogFragment) f;
                }
                // Null entries in the fragment list are skipped. Otherwise the fragment's child
                // manager is searched before moving on to the next sibling.
                DialogFragment found = (f == null) ? null : findShareDialog(f.getChildFragmentManager());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the share dialog to list its apps, and gives their names in list order. */
    static ArrayList<String> targetNames(final MainActivity activity) {
        final ArrayList<String> names = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is cleared on each poll, so names from an earlier attempt do not pile
                // up.
                names.clear();
                DialogFragment dialog = findShareDialog(activity);
                RecyclerView list = (dialog == null) ? null : (RecyclerView) dialog.getDialog().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
                // Only the rows the RecyclerView has as children are read, each by its label text.
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    names.add(ContentTest.text(list.getChildAt(i), R.id.tritonApp_resolveInfoViewHolder_textView_label));
                }
                // The wait ends as soon as at least one row is present.
                return !names.isEmpty();
            }
        });
        return names;
    }

    /** Picks the app in the open share dialog and gives the intent it is sent. */
    static Intent shareWith(MainActivity activity, String name) {
        targetNames(activity);
        // Activities started before this share are drained, so the one returned below comes from
        // this click.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier intents are not this share's
        }
        findTextRow(findShareDialog(activity).getDialog().getWindow().getDecorView(), name).performClick();
        // Running the main looper lets the click finish and start the chosen app before the result
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
