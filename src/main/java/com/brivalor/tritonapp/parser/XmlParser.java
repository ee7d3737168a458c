package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for XML streams parsing.
 */
public abstract class XmlParser extends Parser {
	protected static final String sXmlNamespace = null;


	/**
	 * Subclasses only read the document from the pull parser; opening the input, closing the file
	 * and mapping failures to a result bundle are done here.
	 */
	public abstract static class XmlParserTask extends ParserTask {
		public XmlParserTask(Parser parser) {
			super(parser);
		}


		protected abstract Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException;


		@Override
		protected Bundle doInBackgroundParse(Object... params) {
			Bundle dataBundle;
			FileInputStream fis = null;

			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				
				// A content file takes priority over a content string; with neither set the
				// assertion fires and the parser has no input, so nextTag throws and the failure
				// goes through onException.
				if (mContentFile == null) {
					if (mContentStr != null) {
						// Ignore the BOM (Byte Order Mark)
						mContentStr = mContentStr.trim();
						// The trim runs first so a byte order mark that follows leading whitespace
						// is still found and removed.
						if (mContentStr.startsWith("\uFEFF"))
							mContentStr = mContentStr.substring(1);
						
						parser.setInput(new StringReader(mContentStr));
					} else {
						Assert.fail(getTag());
					}
				} else {
					fis = new FileInputStream(mContentFile);
					// A null encoding lets the pull parser detect the encoding from the stream.
					parser.setInput(fis, null);
				}				
				// Moves the parser onto the root start tag, so doInBackgroundXmlParse always
				// begins at the first element.
				parser.nextTag();

				dataBundle = doInBackgroundXmlParse(parser);
				// The result code is set only after a successful parse; each catch block builds
				// its bundle through onException instead.
				dataBundle.putInt(KEY_INT_RESULT, RESULT_SUCCESS);

			} catch (XmlPullParserException e) {
				dataBundle = onException(e);

			} catch (IOException e) {
				dataBundle = onException(e);

			} catch (Exception e) {
				Assert.fail(getTag(), "Exception: " + e);
				dataBundle = onException(e);

			} finally {
				// Only the file stream is closed here; the StringReader holds no system resource.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Assert.fail(getTag(), e);
					}
				}
			}

			return dataBundle;
		}
	}


	public XmlParser(Context context) {
		super(context);
	}


	/**
	 * Update the bundle with the int value specified in the node
	 */
	public static void putIntInBundle(XmlPullParser parser, Bundle bundle, String key) throws XmlPullParserException, IOException {
		// Text that is not an integer, for example "12a", is logged and the key is left unset
		// instead of failing the whole parse.
		final String text = XmlPullParserUtil.readText(parser);
		try {
			final int value = Integer.parseInt(text);
			bundle.putInt(key, value);
		} catch (Exception e) {
			Log.w("XmlParser", e);
		}
	}


	/**
	 * Update the bundle with the String value specified in the node
	 */
	public static void putStringInBundle(XmlPullParser parser, Bundle bundle, String key) throws XmlPullParserException, IOException {
		final String text = XmlPullParserUtil.readText(parser);
		if (text != null) {
			bundle.putString(key, text);
		}
	}


	/**
	 * Update the bundle with the URL value specified in the node
	 */
	public static void putUrlStringInBundle(XmlPullParser parser, Bundle bundle, String key) throws XmlPullParserException, IOException {
		final String url = XmlPullParserUtil.readUrlText(parser);
		if (url != null) {
			bundle.putString(key, url);
		}
	}


	/**
	 * XML node to signed integer.
	 */
	public static int readInt(XmlPullParser parser) throws IOException, XmlPullParserException, NumberFormatException {
		// Unlike putIntInBundle, a bad value throws NumberFormatException to the caller.
		String text = XmlPullParserUtil.readText(parser);		
		return Integer.parseInt(text);
	}


	/**
	 * Return the attribute value as an int + the param value as default value if not found.
	 * @param name Attribute name
	 * @param defaultValue Default value
	 * @return Return the attribute value as an int + the param value as default value if not found
	 */
	public static int getIntAttribute(XmlPullParser parser, String name, int defaultValue) {
		// A missing attribute gives null, which Integer.parseInt rejects with
		// NumberFormatException, so the default is returned.
		String valStr = parser.getAttributeValue(null, name);
		try {
			defaultValue = Integer.parseInt(valStr);
		} catch (NumberFormatException ignore) {
		}
		return defaultValue;
	}
}
