/*
 * Robolectric tests that launch MainActivity on a station id, move through the app from its drawer
 * as a user would, and then check FeedParser's rules on hand-written feed bodies. Each UI test
 * calls launchOn first, then openDrawerItem or openAbout, and waits with waitForMainWidget or
 * waitForText before it reads views, because screens and lists fill in over time. launchOn,
 * waitFor, findDialog, service, deliverStartedServices and mController come from AppTestBase.
 * findTextRow does the text searches behind waitForText and returns the whole row for list items,
 * so clicks land on the row. parseFeed hands a body straight to the parser's download callback and
 * blocks until the parser reports success.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stdapp.feed.PodcastPagerFragment;
import com.brivalor.stubs.StubServer;
import com.brivalor.tritonapp.about.PrivacyPolicyDialog;
import com.brivalor.tritonapp.feed.FeedParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.tracking.NielsenOptOutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Podcasts, news, the About page and what it opens, reached from the drawer as a user does; then the feed rules.
 */
public class ContentTest extends AppTestBase
{
    @Test
    public void podcastFeedsEpisodesPlaybackAndBackToLive() {
        // The Jazz station has two podcast feeds.
        MainActivity activity = launchOn("1002");
        // The drawer row is found by its label resource id, not by its position, so reordering the
        // menu does not break the test.
        openDrawerItem(activity, R.string.tritonApp_podcasts_label);
        PodcastPagerFragment pager = waitForMainWidget(activity, PodcastPagerFragment.class);
        // Two feeds: the list shows each under the title read from its header.
        waitForText(pager.getView(), "The Morning Show");
        // The test expects a click on a feed's title to show that feed's episodes; "Session 1" is
        // awaited to confirm the switch before it goes back to the first feed.
        waitForText(pager.getView(), "Late Night Jazz").performClick();
        waitForText(pager.getView(), "Session 1: Blue notes");
        waitForText(pager.getView(), "The Morning Show").performClick();
        waitForText(pager.getView(), "Episode 2: Listeners' requests").performClick();

        // getRootView climbs from the found text to the window root, so the link row and the play
        // button are searched even if they sit outside the pager's own view.
        View page = waitForText(pager.getView(), "1:00:00").getRootView();
        assertNotNull(findTextRow(page, "http://www.stations.example/podcast/episode-2"));
        // The button is clicked only once it is enabled; a click on a disabled button would do
        // nothing, and the wait on the player below would then time out.
        final View play = page.findViewById(R.id.tritonApp_feedItem_button_playback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.isEnabled();
            }
        });
        play.performClick();
        final PlayerService player = service(PlayerService.class);
        // Both conditions are checked in one wait, so the assertion below reads the podcast only
        // after the player has it set and reports state 203.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getPodcast() != null && player.getPlayerState() == 203;
            }
        });
        assertEquals("episode-2", player.getPodcast().getString("Id"));
        // While the page's episode plays, its button pauses it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric's drawable shadow records the resource the drawable was created
                // from, which tells which icon the button shows without comparing bitmaps.
                return shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId() == R.drawable.tritonapp_ic_media_pause;
            }
        });
        play.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the second click, either of these two states passes the wait.
                return player.getPlayerState() == 200 || player.getPlayerState() == 206;
            }
        });

        openDrawerItem(activity, R.string.tritonApp_nowPlaying_label);
        // The test waits for the button to become visible before it clicks, so a button that never
        // shows fails the wait instead of passing through performClick on a hidden view.
        final View backToLive = waitForMainWidget(activity, NowPlayingWidget.class).getView().findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backToLive.getVisibility() == View.VISIBLE;
            }
        });
        backToLive.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getPodcast() == null && player.getPlayerState() == 203;
            }
        });
        // Back to live clears the podcast, and the station is the one passed to launchOn.
        assertEquals("1002", player.getStation().getString("Id"));
    }

    @Test
    public void newsItemsAndArticlePage() {
        // Station 1001 is launched, and its news drawer entry leads to a single feed.
        MainActivity activity = launchOn("1001");
        openDrawerItem(activity, R.string.tritonApp_news_label);
        NewsPagerFragment pager = waitForMainWidget(activity, NewsPagerFragment.class);
        waitForText(pager.getView(), "Weekend festival schedule");
        // A single feed needs no feed list.
        assertEquals(1, pager.getPageCount());
        waitForText(pager.getView(), "Road works on the ring road");
        waitForText(pager.getView(), "New bridge opens downtown").performClick();

        // The article's link text identifies its page; the root view then gives access to the
        // description and the play button.
        View page = waitForText(pager.getView(), "http://www.stations.example/news/bridge").getRootView();
        // trim limits the comparison to the words and ignores leading or trailing whitespace in
        // the view.
        assertEquals("The new bridge opened this morning.", text(page, R.id.tritonApp_feedItemViewHolder_textView_description).trim());
        // An article has no media: its play button keeps its place but does not show.
        final View play = page.findViewById(R.id.tritonApp_feedItem_button_playback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.getVisibility() == View.INVISIBLE;
            }
        });
    }

    @Test
    public void aboutPageVersionRateCopyrightNpeAndSixTaps() {
        MainActivity activity = launchOn("1001");
        View about = openAbout(activity);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals("Version 1.0", text(about, R.id.tritonApp_about_textView_appVersion));
        assertEquals(View.VISIBLE, about.findViewById(R.id.tritonApp_about_viewGroup_npeCopyright).getVisibility());
        assertEquals("Artist data and images © " + year + " Last.fm", text(about, R.id.tritonApp_about_textView_npeCopyright));

        about.findViewById(R.id.tritonApp_about_button_rateApp).performClick();
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // recorded start in order; this one is the store link for the app's package.
        assertEquals("market://details?id=com.brivalor.stdapp", shadowOf(activity).getNextStartedActivity().getDataString());
        TextView copyright = (TextView) about.findViewById(R.id.tritonApp_about_textView_copyright);
        assertEquals("© " + year + " BrivaLor. All rights reserved.", copyright.getText().toString());
        copyright.performClick();
        assertEquals("http://www.vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // The same six-tap path that screenshotsOfEveryScreenThenBackToNowPlaying uses is checked
        // here only as far as the intent's target class.
        Intent screenshots = takeScreenshotsFromAbout(activity, about);
        assertEquals(MainActivity.class.getName(), screenshots.getComponent().getClassName());
    }

    @Test
    public void privacyPolicyFromAboutIsReadOnly() {
        final MainActivity activity = launchOn("1001");
        openAbout(activity).findViewById(R.id.tritonApp_about_button_privacyPolicy).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findDialog(activity) instanceof PrivacyPolicyDialog;
            }
        });
        // Both dialog buttons are GONE, so the policy can only be read and closed.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) findDialog(activity)).getDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        WebView webView = findView(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("http://privacy.example/privacy_policy/privacy_policy_en.html", shadowOf(webView).getLastLoadedUrl());
        // A link in the policy opens outside the dialog.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.stations.example/contact"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.stations.example/contact", view.getDataString());
    }

    @Test
    public void aboutLinksThatNoAppOpensLeaveTheAppAsItIs() {
        final MainActivity activity = launchOn("1001");
        // No store app and no mail app on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        View about = openAbout(activity);
        about.findViewById(R.id.tritonApp_about_button_rateApp).performClick();
        about.findViewById(R.id.tritonApp_about_button_privacyPolicy).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findDialog(activity) instanceof PrivacyPolicyDialog;
            }
        });
        Dialog dialog = ((DialogFragment) findDialog(activity)).getDialog();
        WebView webView = findView(dialog.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@stations.example"));
        // The dialog is still open after its mail link fails.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void licencesDialogListsEachLibraryWithItsText() {
        MainActivity activity = launchOn("1001");
        openAbout(activity).findViewById(R.id.tritonApp_about_button_openSourceLicenses).performClick();
        // The licences dialog is a child of the main widget fragment and uses the tag
        // "WidgetDialogFragment"; widgetDialogView waits until it shows.
        View dialog = widgetDialogView(activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer));
        for (String library : Arrays.asList("Android Support Library", "NumberPicker", "HttpResponseCache")) {
            View row = waitForText(dialog, library);
            // Each row's description starts with the library name and then " (", which ties the
            // text to its row.
            assertTrue(text(row, R.id.tritonApp_licenseViewHolder_textView_description).startsWith(library + " ("));
        }
    }

    @Test
    public void nielsenOptOutPageFollowsItsLinksAndItsAnswerReachesTheSdk() {
        MainActivity activity = launchOn("1001");
        final View nielsen = openAbout(activity).findViewById(R.id.tritonApp_about_button_nielsen);
        // The button is awaited until visible; the test never clicks it before that.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nielsen.getVisibility() == View.VISIBLE;
            }
        });
        nielsen.performClick();
        // The activity is started for a result, so the request is read from the for-result queue
        // and later passed back with the result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NielsenOptOutActivity.class.getName(), request.getComponent().getClassName());

        // The opt-out activity is built separately from the same intent; setup runs it through
        // create, start and resume.
        Activity optOut = Robolectric.buildActivity(NielsenOptOutActivity.class, request).setup().get();
        WebView webView = (WebView) shadowOf(optOut).getContentView();
        assertEquals("http://optout.example/optout.html", shadowOf(webView).getLastLoadedUrl());
        // A link to the page's next step loads in the page, with a loading dialog until that page has loaded.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://optout.example/choices.html"));
        // The latest dialog is the loading dialog opened by the in-page navigation just above.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // onPageFinished is called by hand because no real page loads under Robolectric; that call
        // alone must close the loading dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://optout.example/choices.html");
        assertFalse(loading.isShowing());
        assertFalse(optOut.isFinishing());
        // The page answers by navigating to a nielsen URL, which closes the page with that answer.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nielsenappsdk://1");
        assertTrue(optOut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(optOut).getResultCode());

        // The log is cleared so the check below sees only entries written while the result is
        // delivered.
        ShadowLog.clear();
        // receiveResult hands the result to MainActivity as onActivityResult for the same request,
        // and the AppSdk log is expected to hold the nielsenappsdk URL carried in it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(optOut).getResultIntent());
        assertTrue(ShadowLog.getLogsForTag("AppSdk").toString().contains("userOptOut: nielsenappsdk://1"));
    }

    @Test
    public void screenshotsOfEveryScreenThenBackToNowPlaying() {
        final MainActivity activity = launchOn("1001");
        Intent screenshots = takeScreenshotsFromAbout(activity, openAbout(activity));
        // Expected files are AppMenu.png plus one per widget, named from its label with spaces
        // removed; a label "Now Playing" would give "NowPlaying.png".
        ArrayList<String> expected = new ArrayList<>(Arrays.asList("AppMenu.png"));
        for (Bundle widget : activity.getWidgetManager().getWidgetList()) {
            expected.add(activity.getString(widget.getInt("Label")).replaceAll(" ", "") + ".png");
        }
        final File folder = new File(activity.getExternalCacheDir(), "Screenshots");
        // newIntent delivers the screenshots intent to the running activity instead of starting a
        // new one.
        mController.newIntent(screenshots);
        // Each screen is given its time to load; the whole round takes over a minute of the app's clock.
        for (int i = 0; i < 100 && (folder.list() == null || folder.list().length < expected.size()); i++) {
            deliverStartedServices();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Two more seconds let the round finish before the check that Now Playing is shown again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        ArrayList<String> taken = new ArrayList<>(Arrays.asList(folder.list()));
        // Both lists are sorted because File.list gives no set order.
        Collections.sort(taken);
        Collections.sort(expected);
        assertEquals(expected, taken);
        assertTrue(findMainWidget(activity) instanceof NowPlayingWidget);
    }

    @Test
    public void rssMediaDurationAndImageRules() {
        // This body tests several selection rules in one feed; item C only carries a duration that
        // is not a time.
        Bundle feed = parseFeed("<rss><channel><title>Talks</title>"
                + "<image><url>http://images.example/small.png</url><width>64</width></image>"
                + "<itunes:image href=\"http://images.example/podcast.png\"/>"
                + "<item><title>A</title>"
                + "<description>&lt;img src=\"http://images.example/icon.png\" width=\"32\"&gt;Text&lt;img src=\"http://images.example/big.png\"&gt;</description>"
                + "<media:content url=\"http://stream.example/a.mp3\" type=\"audio/mpeg\" fileSize=\"100\" duration=\"90\"/>"
                + "<enclosure url=\"http://stream.example/b.ogg\" type=\"audio/ogg\" length=\"5\"/>"
                + "<itunes:duration>10:00</itunes:duration></item>"
                + "<item><title>B</title><link>http://www.stations.example/b</link>"
                + "<media:thumbnail url=\"http://images.example/thumb.png\" width=\"64\"/>"
                + "<itunes:duration>01:22:41</itunes:duration></item>"
                + "<item><title>C</title><itunes:duration>soon</itunes:duration></item>"
                + "</channel></rss>");
        // A channel image narrower than 96 px is passed over for the iTunes one.
        assertEquals("http://images.example/podcast.png", imageUrl(feed));
        ArrayList<Bundle> items = feed.getParcelableArrayList("Items");
        Bundle a = items.get(0);
        // media:content wins over a later enclosure and over the iTunes duration.
        assertEquals("http://stream.example/a.mp3", a.getString("MediaUrl"));
        assertEquals("audio/mpeg", a.getString("MimeType"));
        assertEquals(100, a.getInt("FileSize"));
        // duration="90" is seconds, stored in milliseconds: 90 × 1000 = 90000; the iTunes 10:00 is
        // ignored.
        assertEquals(90000, a.getInt("Duration"));
        // The first picture wide enough (no width counts as wide) is the item's; no picture stays in the text.
        assertEquals("http://images.example/big.png", imageUrl(a));
        // Both img tags are stripped from the description, leaving only "Text".
        assertEquals("Text", a.getString("DescriptionHtml"));
        // Each item carries the channel title as FeedTitle.
        assertEquals("Talks", a.getString("FeedTitle"));
        Bundle b = items.get(1);
        // 01:22:41 is 1 × 3600 + 22 × 60 + 41 = 4961 seconds, stored as 4961000 milliseconds.
        assertEquals(4961000, b.getInt("Duration"));
        // B's only picture is a 64 px thumbnail, and B gets the feed's iTunes image instead.
        assertEquals("http://images.example/podcast.png", imageUrl(b));
        // With no other id in the item, B's link becomes its Id.
        assertEquals("http://www.stations.example/b", b.getString("Id"));
        // "soon" is not a duration, so the key is left out while the item stays in the list.
        assertFalse(items.get(2).containsKey("Duration"));
    }

    @Test
    public void atomLinkDateAndTextRules() {
        // The root carries the namespace written in this case; the last check below shows that a
        // root without it is read as RSS.
        Bundle feed = parseFeed("<feed xmlns=\"http://www.w3.org/2005/ATOM\"><title>Desk</title>"
                + "<subtitle type=\"html\">&lt;b&gt;Sub&lt;/b&gt;</subtitle>"
                + "<entry><title>A</title><link>http://www.stations.example/plain</link>"
                + "<link rel=\"alternate\">http://www.stations.example/a</link><link rel=\"enclosure\">http://stream.example/a.mp3</link>"
                + "<updated>2024-05-08T09:00:00.000+0000</updated><published>2024-05-01T09:00:00.000+0000</published>"
                + "<content type=\"text\">Plain</content></entry>"
                + "<entry><title>B</title><link rel=\"alternate\">http://www.stations.example/b</link><link>http://www.stations.example/other</link>"
                + "<published>2024-05-01T09:00:00.000+0000</published></entry>"
                + "</feed>");
        // An html-typed subtitle keeps its markup once the entities are decoded.
        assertEquals("<b>Sub</b>", feed.getString("DescriptionHtml"));
        ArrayList<Bundle> items = feed.getParcelableArrayList("Items");
        Bundle a = items.get(0);
        // The rel="alternate" link wins over a plain link whether the plain one comes before it
        // (A) or after it (B).
        assertEquals("http://www.stations.example/a", a.getString("LinkUrl"));
        // updated wins over published when both are present; B, with only published, uses that.
        assertEquals("2024-05-08T09:00:00.000+0000", a.getString("RawTime"));
        // Text-typed content is stored under Description.
        assertEquals("Plain", a.getString("Description"));
        Bundle b = items.get(1);
        assertEquals("http://www.stations.example/b", b.getString("LinkUrl"));
        assertEquals("http://www.stations.example/b", b.getString("Id"));
        assertEquals("2024-05-01T09:00:00.000+0000", b.getString("RawTime"));

        // A feed root without the Atom namespace is read as RSS.
        assertEquals("Late", parseFeed("<feed><channel><title>Late</title></channel></feed>").getString("Title"));
    }

    @Test
    public void rssSizeThatIsNoIntIsLeftOutAndTheItemKept() {
        // 12.5 is not an integer and 3000000000 exceeds Integer.MAX_VALUE (2147483647), so neither
        // size can be read as an int; the media URL is still kept.
        ArrayList<Bundle> items = parseFeed("<rss><channel><title>Talks</title>"
                + "<item><title>A</title><media:content url=\"http://stream.example/a.mp3\" fileSize=\"12.5\"/></item>"
                + "<item><title>B</title><enclosure url=\"http://stream.example/b.mp3\" length=\"3000000000\"/></item>"
                + "</channel></rss>").getParcelableArrayList("Items");
        assertEquals("http://stream.example/a.mp3", items.get(0).getString("MediaUrl"));
        assertFalse(items.get(0).containsKey("FileSize"));
        assertEquals("http://stream.example/b.mp3", items.get(1).getString("MediaUrl"));
        assertFalse(items.get(1).containsKey("FileSize"));
    }

    @Test
    public void newsRowScrolledAwayBeforeItsPictureCameShowsItWhenBack() {
        // Twelve stories, each with a picture of its own.
        StubServer.REPLACED.put("feeds.example/rockfm/news.xml", "feeds.example/rockfm/news-pictures.xml");
        MainActivity activity = launchOn("1001");
        openDrawerItem(activity, R.string.tritonApp_news_label);
        View first = waitForText(waitForMainWidget(activity, NewsPagerFragment.class).getView(), "Story 1");
        // findTextRow returns the whole row for list items, so the row's parent is the
        // RecyclerView.
        RecyclerView list = (RecyclerView) first.getParent();
        // One row down, then up and down again before the new row's picture has come.
        list.scrollBy(0, first.getHeight());
        // After scrolling one row height, the last child is taken as the row that has just come
        // into view.
        final View row = list.getChildAt(list.getChildCount() - 1);
        // The scrolls run back to back with no idling, so the row is rebound before its picture
        // can arrive; the wait then checks that the picture still lands on it.
        list.scrollBy(0, -first.getHeight());
        list.scrollBy(0, first.getHeight());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) row.findViewById(R.id.tritonApp_feedItemViewHolder_imageView)).getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    /** Parses a feed body as the app does once the feed has downloaded. */
    static Bundle parseFeed(String body) {
        // A one-element array lets the listener record success, because an anonymous class can
        // only capture effectively final locals.
        final boolean[] done = new boolean[1];
        // An anonymous subclass with an instance initializer sets the protected mParsing field
        // before any callback runs.
        FeedParser parser = new FeedParser(RuntimeEnvironment.getApplication()) {
            {
                setUrl("http://feeds.example/test.xml");
                // As parseAsync leaves it while the body downloads.
                mParsing = true;
            }
        };
        parser.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseCancelled(Parser parser) {
            }

            @Override
            public void onParseFailed(Parser parser, int result) {
                // Throwing here fails the test at once with the result code instead of letting the
                // wait below time out.
                throw new AssertionError("parse failed: " + result);
            }

            @Override
            public void onParseSuccess(Parser parser) {
                done[0] = true;
            }
        });
        // The body goes straight to the download callback under the same URL given to setUrl, with
        // no network involved.
        parser.onDownloadCompleted("http://feeds.example/test.xml", body);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return parser.getFeed();
    }

    static String imageUrl(Bundle bundle) {
        // Takes the first image variant's URL; a bundle without "Image" throws
        // NullPointerException here.
        return ((Bundle) bundle.getBundle("Image").getParcelableArrayList("ImageVariants").get(0)).getString("Url");
    }

    /** Opens About from the drawer and gives its view. */
    static View openAbout(MainActivity activity) {
        openDrawerItem(activity, R.string.tritonApp_about_label);
        // The About view is returned only once waitForMainWidget has seen the fragment with a
        // view.
        return waitForMainWidget(activity, AboutFragment.class).getView();
    }

    /** Taps the version six times, accepts the dialog that follows and gives the intent it starts. */
    static Intent takeScreenshotsFromAbout(MainActivity activity, View about) {
        View version = about.findViewById(R.id.tritonApp_about_textView_appVersion);
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        // The latest AlertDialog is taken as the one the taps opened; its message is checked to
        // make sure.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.tritonApp_about_screenshots_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handling run so the started intent is recorded before it is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_TAKE_SCREENSHOTS, intent.getAction());
        return intent;
    }

    private static android.os.Looper getMainLooper() {
        // Tests advance this looper's clock with idle and idleFor, which is how the waits in the
        // screenshot test pass app time.
        return android.os.Looper.getMainLooper();
    }

    /** Clicks the drawer row that shows the given label, as the user does. */
    static void openDrawerItem(MainActivity activity, int labelResId) {
        // The drawer menu is a fragment in the drawer container, and its rows come from a ListView
        // adapter of Bundles.
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_drawer_menu);
        ListView listView = (ListView) menu.getView().findViewById(R.id.tritonApp_listWidget_listView);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Bundle item = (Bundle) adapter.getItem(i);
            // Null rows and rows whose Label is not an Integer are skipped, so only labelled
            // entries can match.
            if (item != null && item.get("Label") instanceof Integer && item.getInt("Label") == labelResId) {
                // getView with no convertView builds a fresh row for the click, and the position
                // doubles as the id.
                listView.performItemClick(adapter.getView(i, null, listView), i, i);
                return;
            }
        }
        // A missing entry fails with its label text, not with a later null dereference.
        throw new AssertionError("no drawer item " + activity.getString(labelResId));
    }

    static Fragment findMainWidget(MainActivity activity) {
        // Returns whatever fragment fills the widget container, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer);
    }

    /** Waits until the main screen shows a widget of the given class. */
    static <F extends Fragment> F waitForMainWidget(final MainActivity activity, final Class<F> widgetClass) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = findMainWidget(activity);
                // A view is also required, so callers can use getView() on the result at once.
                return widgetClass.isInstance(f) && f.getView() != null;
            }
        });
        return widgetClass.cast(findMainWidget(activity));
    }

    /** Waits until the widget dialog that the fragment opened shows, and gives its view. */
    static View widgetDialogView(final Fragment parent) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment d = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag("WidgetDialogFragment");
                // The wait covers the fragment existing, its dialog being created, and that dialog
                // showing.
                return d != null && d.getDialog() != null && d.getDialog().isShowing();
            }
        });
        // The decor view covers the whole dialog window, so text searches reach its title and
        // list.
        return ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag("WidgetDialogFragment")).getDialog().getWindow().getDecorView();
    }

    /** Waits until a shown view under root has the text, and gives it (a list row: the row). */
    static View waitForText(final View root, final String text) {
        // The array carries the match out of the callable, for the same capture reason as in
        // parseFeed.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = findTextRow(root, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, or NullPointerException if it is
        // missing.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown text view under root holding exactly this text; for a list row, the row. */
    static View findTextRow(View view, String text) {
        // A hidden view ends the search of its whole subtree, since isShown is false for all views
        // under a hidden parent.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            // Climbs until the parent is a RecyclerView or is no longer a View; at the window
            // root, the text view itself is returned.
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return (row.getParent() instanceof RecyclerView) ? row : view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match found is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTextRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <V extends View> V findView(View view, Class<V> viewClass) {
        // The search starts with the given view itself, goes depth-first, and returns null when
        // nothing matches.
        if (viewClass.isInstance(view)) {
            return viewClass.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = findView(((ViewGroup) view).getChildAt(i), viewClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
