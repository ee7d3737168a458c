package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.parser.XmlParser;
import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Get informations about a RSS or Atom feed.
 */
public class FeedParser extends XmlParser {

    /**
     * Minimum pixel width an image must have to be kept; images with no width are treated as wide
     * enough. RSS image and media:thumbnail accept a width equal to this value, HTML img tags need
     * a width strictly greater.
     */
    private static final int IMAGE_MIN_WIDTH = 96;
    /**
     * Group 1 holds the src value of an img tag, quoted with either single or double quotes.
     */
    private static final Pattern HTML_IMG_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
    /**
     * Applied only to the text of a single matched img tag. Group 1 holds the raw width value, so
     * a width such as "100px" fails Integer.valueOf.
     */
    private static final Pattern HTML_IMG_WIDTH_PATTERN = Pattern.compile("width\\s*=\\s*['\"]([^'\"]+)");


    /**
     * Constructor
     *
     * @param context Context.
     */
    public FeedParser(Context context) {
        super(context);
    }


    @Override
    protected long getHttpCacheMaxAge() {
        // Feed responses are cached for 300000 ms, which is 5 minutes.
        return 300000L;
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        // In enhancer mode the task reads only the feed header and stops at the first item.
        return new FeedParserTask(this, getEnhancerMode());
    }


    /**
     * @return A bundle that contains a FeedBundle.
     */
    public Bundle getFeed() {
        return getDataBundle();
    }


    /**
     * Define the feed to load.
     *
     * @param dataBundle Bundle that contains the feed URL.
     */
    @Override
    public void setDataBundle(Bundle dataBundle) {
        super.setDataBundle(dataBundle);
        // The URL is read back from the bundle after it has been stored, so setUrl and
        // setDataBundle keep the URL and the data bundle in step. This calls super.setUrl, because
        // this class's own setUrl would call setDataBundle again and never return.
        super.setUrl((dataBundle == null) ? null : mDataBundle.getString("Url"));
    }


    @Override
    public void setUrl(String url) {
        // A URL is wrapped in a new bundle, so setting a URL discards any earlier feed data.
        Bundle feed = new Bundle();
        feed.putString("Url", url);
        setDataBundle(feed);
    }


    /**
     * AsyncTask used to execute the parsing on a thread other then UI.
     */
    static class FeedParserTask extends XmlParserTask {

        private static final String ATOM_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        private static final String RSS_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

        /**
         * Built from the feed header when the first item is reached, then used as the starting
         * values of every item.
         */
        private Bundle mDefaultFeedItem;
        /**
         * The feed image, given to items that end up without an image of their own.
         */
        private Bundle mDefaultImageBundle;
        private final boolean mHeaderOnly;


        FeedParserTask(Parser parser, boolean headerOnlyMode) {
            super(parser);
            mHeaderOnly = headerOnlyMode;
        }


        @Override
        protected String getTag() {
            return Log.makeTag("FeedParserTask");
        }


        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            Bundle feed;

            if (isAtom(parser)) {
                feed = readAtomFeed(parser);
            } else {
                feed = readRssFeed(parser);
            }

            // For RSS this can be null when the document has no channel element.
            FeedBundle.normalise(feed);
            return feed;
        }


        /**
         * The parser must be positioned on the root start tag. A root <feed> without an xmlns
         * containing "atom" (any case) is parsed as RSS.
         */
        private static boolean isAtom(XmlPullParser parser) {
            boolean isAtom = false;

            // Atom feeds have a root <feed> element with an Atom namespace
            if (parser.getName().equals("feed")) {
                String xmlns = parser.getAttributeValue(null, "xmlns");

                if (xmlns != null && xmlns.toLowerCase(Locale.ENGLISH).contains("atom")) {
                    isAtom = true;
                }
            }

            return isAtom;
        }


        /**
         * Read the entire atom feed.
         *
         * @param parser Parser
         * @return Bundle that contains a FeedBundle.
         * @throws org.xmlpull.v1.XmlPullParserException
         * @throws java.io.IOException
         */
        private Bundle readAtomFeed(XmlPullParser parser) throws XmlPullParserException, IOException {

            ArrayList<Bundle> items = new ArrayList<Bundle>();
            Bundle feed = new Bundle();
            feed.putString("TimeFormat", ATOM_TIME_FORMAT);
            feed.putParcelableArrayList("Items", items);

            // Stops at the first END_TAG the loop sees, which is the closing tag of the root
            // element, because every child start tag is fully consumed or skipped.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                if (elementName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (!elementName.equals("entry")) {

                    if (elementName.equals("title")) {
                        XmlParser.putStringInBundle(parser, feed, "Title");

                    } else if (elementName.equals("subtitle")) {
                        putStringInBundle(parser, feed, "Description", "DescriptionHtml");

                    } else if (elementName.equals("updated")) {
                        XmlParser.putStringInBundle(parser, feed, "RawTime");

                    } else if (elementName.equals("id")) {
                        XmlParser.putUrlStringInBundle(parser, feed, "Id");

                    } else {
                        XmlPullParserUtil.skip(parser);
                    }

                } else {
                    // If we just need the feed title and description, stop parsing
                    if (mHeaderOnly) {
                        // Header-only parsing stops at the first entry, so header elements placed
                        // after entries are never read.
                        break;
                    }

                    // If we need the feed items too
                    if (mDefaultFeedItem == null) {
                        // Create default feed item.
                        createDefaultFeedItem(feed);
                    }

                    Bundle item = readAtomEntry(parser, mDefaultFeedItem);
                    items.add(item);
                }
            }

            return feed;
        }


        private Bundle readAtomEntry(XmlPullParser parser, Bundle defaultValues) throws XmlPullParserException, IOException {

            // Copies the default values, so changes to this item do not reach the shared defaults.
            Bundle item = new Bundle(defaultValues);
            item.putString("TimeFormat", ATOM_TIME_FORMAT);
            parser.require(XmlPullParser.START_TAG, null, "entry");
            // The entry's own updated date wins over its published one; the feed's only fills in.
            boolean updated = false;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();

                    if (elementName == null) {
                        XmlPullParserUtil.skip(parser);

                    } else if (elementName.equals("title")) {
                        XmlParser.putStringInBundle(parser, item, "Title");

                    } else if (elementName.equals("content")) {
                        String type = parser.getAttributeValue(null, "type");

                        if (TextUtils.equals(type, "text") || TextUtils.equals(type, "plain")) {
                            XmlParser.putStringInBundle(parser, item, "Description");

                        } else {
                            putStringAndImgInBundle(parser, item, "DescriptionHtml", "Image");
                        }

                    } else if (elementName.equals("link")) {
                        putAtomLinkInBundle(parser, item, "LinkUrl");

                    } else if (elementName.equals("id")) {
                        XmlParser.putStringInBundle(parser, item, "Id");

                    } else if (elementName.equals("updated")) {
                        XmlParser.putStringInBundle(parser, item, "RawTime");
                        updated = true;

                    } else if (elementName.equals("published") && !updated) {
                        XmlParser.putStringInBundle(parser, item, "RawTime");

                    } else {
                        XmlPullParserUtil.skip(parser);
                    }
                }
            }

            // Applied after the loop, so an image found in the content always comes before the
            // feed image.
            if (mDefaultImageBundle != null && !item.containsKey("Image")) {
                item.putBundle("Image", mDefaultImageBundle);
            }

            FeedItemBundle.normalise(item);

            return item;
        }


        /**
         * Populate the bundle according to the rel attribute of the atom <link> XML Node.
         * An "alternate" link always wins; a link without rel is used only if none was set yet.
         *
         * @param parser     XmlPullParser
         * @param bundle     Bundle
         * @param bundleKey  Key
         */
        private static void putAtomLinkInBundle(XmlPullParser parser, Bundle bundle, String bundleKey) throws XmlPullParserException, IOException {

            String rel = parser.getAttributeValue(null, "rel");

            if (TextUtils.equals(rel, "alternate")) {
                XmlParser.putUrlStringInBundle(parser, bundle, bundleKey);

            } else if (rel == null && bundle.getString(bundleKey) == null) {
                XmlParser.putUrlStringInBundle(parser, bundle, bundleKey);

            } else {
                // Ignore
                XmlPullParserUtil.skip(parser);
            }
        }


        /**
         * Must run after the header elements are parsed, since it copies whatever the feed bundle
         * holds at that point. Header elements that come after the first item never reach the
         * items.
         */
        private void createDefaultFeedItem(Bundle feed) {
            FeedBundle.normalise(feed);
            mDefaultImageBundle = feed.getBundle("Image");

            // Keeps the keys that are shared with items, such as TimeFormat and RawTime, and
            // removes the keys that belong only to the feed.
            mDefaultFeedItem = new Bundle(feed);

            // Keep the Feed title
            String feedTitle = feed.getString("Title");
            mDefaultFeedItem.putString("FeedTitle", feedTitle);

            // Remove Feed specific properties that are duplicate in the FeedItemBundle
            mDefaultFeedItem.remove("Items");
            mDefaultFeedItem.remove("Image");
            mDefaultFeedItem.remove("IdHash");
            mDefaultFeedItem.remove("Id");
            mDefaultFeedItem.remove("Description");
            mDefaultFeedItem.remove("DescriptionHtml");
            mDefaultFeedItem.remove("Title");
        }


        /**
         * Parse the entire RSS feed.
         *
         * @param parser Parser
         * @return Bundle that contains a FeedBundle.
         * @throws org.xmlpull.v1.XmlPullParserException
         *
         * @throws java.io.IOException
         */
        private Bundle readRssFeed(XmlPullParser parser) throws XmlPullParserException, IOException {

            // Stays null if there is no channel element.
            Bundle channel = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                if (elementName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (elementName.equals("channel")) {
                    channel = readRssChannel(parser);

                    // If we just need the feed title and description, stop parsing
                    if (mHeaderOnly) {
                        break;
                    }

                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return channel;
        }


        private Bundle readRssChannel(XmlPullParser parser) throws XmlPullParserException, IOException {

            ArrayList<Bundle> items = new ArrayList<Bundle>();
            Bundle feed = new Bundle();
            feed.putParcelableArrayList("Items", items);
            feed.putString("TimeFormat", RSS_TIME_FORMAT);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                if (elementName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (!elementName.equals("item")) {
                    if (elementName.equals("title")) {
                        XmlParser.putStringInBundle(parser, feed, "Title");

                    } else if (elementName.equals("description")) {
                        putStringAndImgInBundle(parser, feed, "DescriptionHtml", "Image");

                    } else if (elementName.equals("pubDate") && !feed.containsKey("RawTime")) {
                        XmlParser.putStringInBundle(parser, feed, "RawTime");

                    } else if (elementName.equals("lastBuildDate")) {
                        // The last build date overrides the publish date
                        XmlParser.putStringInBundle(parser, feed, "RawTime");

                    } else if (elementName.equals("image") && !feed.containsKey("Image")) {
                        Bundle imageBundle = readRssImage(parser);

                        if (imageBundle != null) {
                            feed.putBundle("Image", imageBundle);
                        }

                    } else if (elementName.equals("itunes:image") && !feed.containsKey("Image")) {
                        putItunesImageInBundle(parser, feed, "Image");

                    } else {
                        XmlPullParserUtil.skip(parser);
                    }

                } else {
                    // If we just need the feed title and description, stop parsing
                    if (mHeaderOnly) {
                        break;
                    }

                    if (mDefaultFeedItem == null) {
                        // Create default feed item.
                        createDefaultFeedItem(feed);
                    }

                    Bundle item = readRssItem(parser, mDefaultFeedItem);
                    items.add(item);
                }
            }

            return feed;
        }


        /**
         * Parse a RSS item tag.
         *
         * @param parser XmlPullParser
         * @param defaultItemValues Values every item starts with.
         * @return Bundle that contains a FeedItemBundle.
         * @throws org.xmlpull.v1.XmlPullParserException
         * @throws java.io.IOException
         */
        private Bundle readRssItem(XmlPullParser parser, Bundle defaultItemValues) throws XmlPullParserException, IOException {

            Bundle item = new Bundle(defaultItemValues);
            item.putString("TimeFormat", RSS_TIME_FORMAT);

            parser.require(XmlPullParser.START_TAG, null, "item");

            int duration = -1;
            // Removes the Image key from the shared defaults, so later item copies do not start
            // with one and can find their own image. The feed image is still put back at the end
            // through mDefaultImageBundle.
            defaultItemValues.remove("Image"); // Allow an image per item

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                if (elementName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (elementName.equals("title")) {
                    XmlParser.putStringInBundle(parser, item, "Title");

                } else if (elementName.equals("description")) {
                    putStringAndImgInBundle(parser, item, "DescriptionHtml", "Image");

                } else if (elementName.equals("link")) {
                    XmlParser.putUrlStringInBundle(parser, item, "LinkUrl");

                } else if (elementName.equals("guid")) {
                    XmlParser.putStringInBundle(parser, item, "Id");

                } else if (elementName.equals("pubDate")) {
                    XmlParser.putStringInBundle(parser, item, "RawTime");

                } else if (elementName.equals("media:content")) {
                    // Media URL
                    String mediaUrl = parser.getAttributeValue(null, "url");
                    if (!TextUtils.isEmpty(mediaUrl)) {
                        item.putString("MediaUrl", mediaUrl);
                    }

                    // Media Mime-type
                    String mimeType = parser.getAttributeValue(null, "type");
                    if (!TextUtils.isEmpty(mimeType)) {
                        item.putString("MimeType", mimeType);
                    }

                    // File Size
                    String fileSizeStr = parser.getAttributeValue(null, "fileSize");
                    if (!TextUtils.isEmpty(fileSizeStr)) {
                        // A fileSize that is not an int (a decimal, above 2 GB) is dropped, not the
                        // feed.
                        try {
                            item.putInt("FileSize", Integer.valueOf(fileSizeStr));
                        } catch (NumberFormatException ignore) {
                        }
                    }

                    // Duration
                    String durationStr = parser.getAttributeValue(null, "duration");
                    if (!TextUtils.isEmpty(durationStr)) {
                        // Stored in duration, so a later itunes:duration is ignored when
                        // media:content already gave a valid value.
                        duration = durationStrToInt(durationStr);

                        if (duration != -1) {
                            item.putInt("Duration", duration);
                        }
                    }

                    // Skip the tag
                    XmlPullParserUtil.skip(parser);

                } else if (elementName.equals("enclosure") && !item.containsKey("MediaUrl")) {
                    // Media URL
                    String mediaUrl = parser.getAttributeValue(null, "url");
                    if (!TextUtils.isEmpty(mediaUrl)) {
                        item.putString("MediaUrl", mediaUrl);
                    }

                    // Media Mime-type
                    String mimeType = parser.getAttributeValue(null, "type");
                    if (!TextUtils.isEmpty(mimeType)) {
                        item.putString("MimeType", mimeType);
                    }

                    // File Size
                    String fileSizeStr = parser.getAttributeValue(null, "length");
                    if (!TextUtils.isEmpty(fileSizeStr)) {
                        try {
                            item.putInt("FileSize", Integer.valueOf(fileSizeStr));
                        } catch (NumberFormatException ignore) {
                        }
                    }

                    // Skip the tag
                    XmlPullParserUtil.skip(parser);

                } else if (elementName.equals("media:thumbnail") && !item.containsKey("Image")) {
                    String imageUrl = parser.getAttributeValue(null, "url");
                    // A thumbnail with no width attribute counts as wide enough.
                    int imageWidth = XmlParser.getIntAttribute(parser, "width", Integer.MAX_VALUE);

                    if (imageWidth >= IMAGE_MIN_WIDTH) {
                        Bundle imageBundle = createImageBundle(imageUrl);

                        if (imageBundle != null) {
                            item.putBundle("Image", imageBundle);
                        }
                    }

                    // Skip the tag
                    XmlPullParserUtil.skip(parser);

                } else if (elementName.equals("itunes:image") && !item.containsKey("Image")) {
                    putItunesImageInBundle(parser, item, "Image");

                } else if (duration == -1 && elementName.equals("itunes:duration")) {
                    String durationText = XmlPullParserUtil.readText(parser);

                    if (durationText != null) {
                        duration = durationStrToInt(durationText);

                        if (duration != -1) {
                            item.putInt("Duration", duration);
                        }
                    }

                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            // If there is a still not image, use the default image
            if (mDefaultImageBundle != null && !item.containsKey("Image")) {
                item.putBundle("Image", mDefaultImageBundle);
            }

            FeedItemBundle.normalise(item);

            return item;
        }


        /**
         * Convert textual duration to an integer representing milliseconds.
         *
         * @param durationStr Duration as text.
         * @return Duration in milliseconds or -1 if the string is invalid.
         */
        private static int durationStrToInt(String durationStr) {

            int durationMillisec;

            try {
                // String that represent a duration in seconds. Ex: "1221"
                durationMillisec = Integer.parseInt(durationStr) * 1000;

            } catch (NumberFormatException e) {
                try {
                    // String as an hour:minute:seconds. Ex: "01:22:41"
                    String hoursStr = "0";
                    // If there is one colon the value is minutes and seconds, for example "22:41"
                    // gives 1361000. With two colons "01:22:41" gives 3600000 + 1320000 + 41000 =
                    // 4961000. With no colon, substring(0, -1) throws and the result is -1.
                    int hIdx = durationStr.indexOf(':');
                    int sIdx = durationStr.lastIndexOf(':');

                    String minutesStr;
                    if (hIdx != sIdx) {
                        hoursStr = durationStr.substring(0, hIdx);
                        minutesStr = durationStr.substring(hIdx + 1, sIdx);
                    } else {
                        minutesStr = durationStr.substring(0, sIdx);
                    }
                    String secondsStr = durationStr.substring(sIdx + 1);

                    int hours = Integer.parseInt(hoursStr);
                    int minutes = Integer.parseInt(minutesStr);
                    int seconds = Integer.parseInt(secondsStr);

                    durationMillisec = (hours * 3600000) + (minutes * 60000) + (seconds * 1000);

                } catch (Exception ex) {
                    durationMillisec = -1; // Can't parse
                }
            }

            return durationMillisec;
        }


        /**
         * Parse a RSS image tag.
         *
         * @param parser XmlPullParser
         * @return image bundle or null.
         * @throws org.xmlpull.v1.XmlPullParserException
         * @throws java.io.IOException
         */
        private Bundle readRssImage(XmlPullParser parser) throws XmlPullParserException, IOException {

            String imageUrl = null;
            int imageWidth = Integer.MAX_VALUE;

            // Parse RSS tag
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                if (elementName == null) {
                    XmlPullParserUtil.skip(parser);

                } else if (elementName.equals("url")) {
                    imageUrl = XmlPullParserUtil.readUrlText(parser);

                } else if (elementName.equals("width")) {
                    // A width that cannot be read counts as wide enough.
                    imageWidth = XmlPullParserUtil.readInt(parser, Integer.MAX_VALUE);

                } else {
                    // Ignore.
                    XmlPullParserUtil.skip(parser);
                }
            }

            // Returns null when the image is narrower than the minimum or the URL does not start
            // with "http".
            return (imageWidth >= IMAGE_MIN_WIDTH) ? createImageBundle(imageUrl) : null;
        }


        /**
         * Read a string from the XML node and put it in the given bundle, under the text key
         * if the node type is "text" or "plain", otherwise under the HTML key.
         *
         * @param parser    XmlPullParser
         * @param bundle    Bundle to populate.
         * @param textKey    Key where to put the text.
         * @param htmlKey   Key where to put the HTML content.
         */
        private static void putStringInBundle(XmlPullParser parser, Bundle bundle, String textKey, String htmlKey) throws XmlPullParserException, IOException {
            String type = parser.getAttributeValue(null, "type");

            if (TextUtils.equals(type, "text") || TextUtils.equals(type, "plain")) {
                XmlParser.putStringInBundle(parser, bundle, textKey);

            } else {
                XmlParser.putStringInBundle(parser, bundle, htmlKey);
            }
        }


        /**
         * Put the image referenced by the href attribute of an itunes:image element in the bundle.
         *
         * @param parser     XmlPullParser
         * @param bundle     Bundle that will receive the parsed value.
         * @param bundleKey  Key used to store the parsed value in the bundle.
         */
        public static void putItunesImageInBundle(XmlPullParser parser, Bundle bundle, String bundleKey) throws XmlPullParserException, IOException {

            String imageUrl = parser.getAttributeValue(null, "href");
            Bundle imageBundle = createImageBundle(imageUrl);

            if (imageBundle != null) {
                bundle.putBundle(bundleKey, imageBundle);
            }
            XmlPullParserUtil.skip(parser);
        }


        /**
         * Read a string inside the XML bundle, put it in the bundle using the given bundle key value.
         * Try to extract an image from the string and put it in the bundle. All images are removed
         * from the stored string.
         *
         * @param parser     XmlPullParser
         * @param bundle     Bundle that will receive the parsed string and image bundle.
         * @param stringKey  Key used to store the parsed value in the bundle.
         * @param imageKey   Key used to store the parsed image bundle in the bundle.
         *
         * @throws org.xmlpull.v1.XmlPullParserException
         * @throws java.io.IOException
         */
        private static void putStringAndImgInBundle(XmlPullParser parser, Bundle bundle, String stringKey, String imageKey) throws XmlPullParserException, IOException {
            String html = XmlPullParserUtil.readText(parser);

            if (html != null) {
                // Search image in the HTML content
                Matcher imgMatcher = HTML_IMG_PATTERN.matcher(html);
                // Uses the first img wide enough and with a usable URL. Narrower images are
                // skipped but are still removed from the text.
                while (imgMatcher.find()) {
                    String imgUrl = imgMatcher.group(1);

                    // Check image width
                    int imgWidth = Integer.MAX_VALUE;
                    Matcher widthMatcher = HTML_IMG_WIDTH_PATTERN.matcher(imgMatcher.group(0));

                    if (widthMatcher.find()) {
                        try {
                            imgWidth = Integer.valueOf(widthMatcher.group(1));
                        } catch (NumberFormatException e) {
                            imgWidth = Integer.MAX_VALUE;
                        }
                    }

                    if (imgWidth > IMAGE_MIN_WIDTH) {
                        Bundle imgBundle = createImageBundle(imgUrl);
                        if (imgBundle != null) {
                            bundle.putBundle(imageKey, imgBundle);
                            break;
                        }
                    }
                }

                // Remove all images from the HTML content
                html = imgMatcher.replaceAll("");

                bundle.putString(stringKey, html);
            }
        }


        public static Bundle createImageBundle(String imageUrl) {
            Bundle imageBundle = null;

            // Only URLs starting with "http" are accepted, which covers both http and https.
            if (imageUrl != null && imageUrl.startsWith("http")) {
                Bundle imageVariation = new Bundle();
                imageVariation.putString("Url", imageUrl);

                ArrayList<Bundle> imageVariations = new ArrayList<Bundle>();
                imageVariations.add(imageVariation);

                imageBundle = new Bundle();
                // Image responses are cached for 1 hour.
                imageBundle.putLong("HttpCacheMaxAge", DateUtils.HOUR_IN_MILLIS);
                imageBundle.putParcelableArrayList("ImageVariants", imageVariations);
            }

            return imageBundle;
        }
    }
}
