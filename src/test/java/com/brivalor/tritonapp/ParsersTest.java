/*
 * Runs the app config, feed and current-weather parsers through their listener callbacks and
 * checks the Bundles they produce. StubServer is started before each test and serves the URLs the
 * parsers load. The parse helper installs a listener that stores a result code in mResult. It then
 * either starts the normal download-and-parse or hands the parser a body directly, and polls until
 * a callback has fired.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;

import com.brivalor.stdapp.AppTestBase;
import com.brivalor.stubs.StubServer;
import com.brivalor.tritonapp.app.AppConfigParser;
import com.brivalor.tritonapp.feed.FeedParser;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.weather.CurrentWeatherParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The app config and feed parsers, run as the app runs them, on the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest
{
    /**
     * Base of the config URLs; each test appends a file name.
     */
    private static final String CONFIG = "http://config.example/android/config/Company/StdApp/";

    /**
     * Null until a callback stores 0 for success, -1 for a cancel or the failure code. Reset at
     * the start of each parse.
     */
    private Integer mResult;

    @Before
    public void startServer() {
        StubServer.start();
    }

    @Test
    public void appConfigParserLoadsTheSampleConfig() {
        AppConfigParser parser = new AppConfigParser(RuntimeEnvironment.getApplication());
        // 0 from parse means onParseSuccess fired.
        assertEquals(0, parse(parser, CONFIG + "config.json"));
        Bundle config = parser.getAppConfig();
        assertEquals(1, config.getInt("MinVersionCode"));
        assertEquals("2024-01", config.getString("PrivacyPolicyVersion"));

        // The fourth station is "Enabled": false.
        ArrayList<Bundle> stations = config.getParcelableArrayList("Stations");
        // Only the three enabled stations are kept, in file order.
        assertEquals(3, stations.size());
        Bundle rock = stations.get(0);
        Bundle jazz = stations.get(1);
        Bundle news = stations.get(2);
        assertEquals(Arrays.asList("1001", "1002", "1003"), Arrays.asList(rock.getString("Id"), jazz.getString("Id"), news.getString("Id")));
        assertEquals("ROCKFM", rock.getString("Mount"));
        assertEquals(Arrays.asList("http://feeds.example/rockfm/podcast.xml"), rock.getStringArrayList("PodcastUrls"));
        assertEquals(0xFF1A237E, jazz.getInt("PrimaryColor"));

        // StationsDefaultValues fill what a station leaves out; the station's own value wins.
        assertEquals("Example Broadcasting", rock.getString("Broadcaster"));
        // This station's own Broadcaster overrides the default that the other stations take.
        assertEquals("Example News Network", news.getString("Broadcaster"));
        assertEquals(10, jazz.getInt("TapCsegid"));
        assertEquals("flv", jazz.getString("Transport"));
        // The default cover art is a set of image variants, and the variant for width 128 is
        // picked.
        assertEquals("http://images.example/cover-default.png", ImageBundle.getImageVariantFromWidth(news.getBundle("DefaultCoverArt"), 128).getString("Url"));

        // DefaultStation takes the shared defaults and its own display name, but no Mount or Id.
        Bundle defaultStation = config.getBundle("DefaultStation");
        assertEquals("All stations", defaultStation.getString("DisplayName"));
        assertEquals("Example Broadcasting", defaultStation.getString("Broadcaster"));
        assertFalse(defaultStation.containsKey("Mount"));
        assertFalse(defaultStation.containsKey("Id"));
    }

    @Test
    public void appConfigParserFailsForAConfigWithoutStationsAndForAMissingOne() {
        AppConfigParser parser = new AppConfigParser(RuntimeEnvironment.getApplication());
        // A config without stations fails as a parsing error and leaves getAppConfig null. The
        // same parser object then reports a missing file as a download error.
        assertEquals(Parser.ERROR_PARSING_ERROR, parse(parser, CONFIG + "config-no-stations.json"));
        assertNull(parser.getAppConfig());
        assertEquals(Parser.ERROR_DOWNLOAD_FAILED, parse(parser, CONFIG + "missing.json"));
    }

    @Test
    public void feedParserReadsThePodcastFeed() {
        FeedParser parser = new FeedParser(RuntimeEnvironment.getApplication());
        // The same URL the first station lists under PodcastUrls.
        assertEquals(0, parse(parser, "http://feeds.example/rockfm/podcast.xml"));
        Bundle feed = parser.getFeed();
        assertEquals("The Morning Show", feed.getString("Title"));
        assertEquals("Wed, 08 May 2024 06:00:00 +0000", feed.getString("RawTime"));
        ArrayList<Bundle> items = feed.getParcelableArrayList("Items");
        assertEquals(3, items.size());

        // An enclosure with an itunes:duration, then a media:content.
        Bundle episode3 = items.get(0);
        // Items keep feed order, newest episode first.
        assertEquals("Episode 3: Live in the studio", episode3.getString("Title"));
        assertEquals("http://stream.example/podcast/episode-3.mp3", episode3.getString("MediaUrl"));
        assertEquals(21790000, episode3.getInt("FileSize"));
        assertEquals(1361000, episode3.getInt("Duration"));
        assertEquals("http://images.example/episode.png", imageUrl(episode3));
        assertEquals("http://stream.example/podcast/episode-2.mp3", items.get(1).getString("MediaUrl"));
    }

    @Test
    public void feedParserReadsTheNewsFeed() {
        FeedParser parser = new FeedParser(RuntimeEnvironment.getApplication());
        assertEquals(0, parse(parser, "http://feeds.example/rockfm/news.xml"));
        Bundle feed = parser.getFeed();
        assertEquals("Newsroom", feed.getString("Title"));
        assertEquals("Local news, updated every hour", feed.getString("Description"));
        ArrayList<Bundle> items = feed.getParcelableArrayList("Items");
        assertEquals(3, items.size());

        Bundle bridge = items.get(0);
        assertEquals("New bridge opens downtown", bridge.getString("Title"));
        assertEquals("http://www.stations.example/news/bridge", bridge.getString("LinkUrl"));
        assertEquals("<p>The new bridge opened this morning. </p>", bridge.getString("DescriptionHtml"));
        // The image variant chosen for width 128, as with the podcast.
        assertEquals("http://images.example/news.png", imageUrl(bridge));
    }

    @Test
    public void weatherTimeInSecondsOrMillisecondsIsKeptInMilliseconds() {
        final String url = "http://api.openweathermap.org/data/2.5/weather?units=metric";
        // The same instant in seconds and in milliseconds must both come out in milliseconds:
        // 1715162400 × 1000 = 1715162400000.
        for (long dt : new long[] {1715162400L, 1715162400000L}) {
            CurrentWeatherParser parser = new CurrentWeatherParser(RuntimeEnvironment.getApplication()) {
                {
                    // As parseAsync leaves it while the answer downloads.
                    setUrl(url);
                    // The anonymous subclass sets mParsing directly. With the URL also set, the
                    // body passed below is taken as the answer to that URL.
                    mParsing = true;
                }
            };
            // The body holds only dt, and parsing still succeeds.
            assertEquals(0, parse(parser, url, "{\"dt\":" + dt + "}"));
            assertEquals(1715162400000L, parser.getWeather().getLong("Timestamp"));
        }
    }

    private static String imageUrl(Bundle bundle) {
        return ImageBundle.getImageVariantFromWidth(bundle.getBundle("Image"), 128).getString("Url");
    }

    /** Runs the parser on the URL as the app does; 0 when it succeeds, else its error code. */
    private int parse(Parser parser, String url) {
        return parse(parser, url, null);
    }

    /** As above; with a body, the parser (its URL set) reads it as the answer that URL just gave. */
    private int parse(Parser parser, String url, String body) {
        // Cleared first, so the wait below ends only on this parse's callback.
        mResult = null;
        parser.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseCancelled(Parser parser) {
                mResult = -1;
            }

            @Override
            public void onParseFailed(Parser parser, int result) {
                mResult = result;
            }

            @Override
            public void onParseSuccess(Parser parser) {
                mResult = 0;
            }
        });
        // Without a body the parser downloads from the URL as in the app. With one,
        // onDownloadCompleted skips the download and parses the body.
        if (body == null) {
            parser.setUrl(url);
            parser.parseAsync();
        } else {
            parser.onDownloadCompleted(url, body);
        }
        // Polls until one of the three callbacks has stored a result.
        AppTestBase.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult != null;
            }
        });
        return mResult;
    }
}
