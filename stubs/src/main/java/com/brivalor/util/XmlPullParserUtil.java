// Stand-in for the maker's com.brivalor.util.XmlPullParserUtil (outside library).
package com.brivalor.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads and skips elements with an XmlPullParser positioned on a START_TAG. Each method leaves the
 * parser on the matching END_TAG.
 */
public abstract class XmlPullParserUtil
{
    /**
     * Returns the element's trimmed text (text of nested elements included), or null if it has none.
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = null;
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.TEXT:
                    if (text == null) {
                        text = new StringBuilder();
                    }
                    text.append(parser.getText());
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return (text == null) ? null : text.toString().trim();
    }

    /**
     * Returns the element's text as a URL, or null if it is empty.
     */
    public static String readUrlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        final String url = readText(parser);
        return (url == null || url.isEmpty()) ? null : url;
    }

    /**
     * Returns the element's text as an int, or defaultValue if it is not one.
     */
    public static int readInt(XmlPullParser parser, int defaultValue) throws XmlPullParserException, IOException {
        try {
            return Integer.parseInt(readText(parser));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Skips the element and all its children.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        readText(parser);
    }
}
