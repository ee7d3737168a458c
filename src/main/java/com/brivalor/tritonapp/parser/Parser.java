/*
 * Drives one download-and-parse cycle and reports its outcome to a listener through a Handler.
 * parseAsync takes one of three paths: it reuses a data bundle that is already filled, runs a
 * ParserTask on a supplied string, or downloads mUrl with StringDownloader. The download callback
 * onDownloadCompleted may rewrite song or artist lookup responses into another JSON shape before
 * it starts the task. The paths finish in onParseCompleted, which the mParsing flag lets act once
 * per cycle: it logs the result, merges a successful task bundle into mDataBundle, drops the task
 * and posts the result code to ListenerHandler. The task and the handler reference the parser only
 * weakly.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brivalor.tritonapp.net.StringDownloader;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Base class for a parser, handle download + parsing
 */
public abstract class Parser implements StringDownloader.OnDownloadListener {

    /**
     * Result codes share one range: 4000 is success, 4001 is cancelled and 4002–4005 are errors.
     * ListenerHandler sends every code except the first two to onParseFailed.
     */
    public static final int ERROR_DOWNLOAD_FAILED = 4002;
    public static final int ERROR_PARSING_ERROR = 4003;
    public static final int ERROR_PARSING_IO_ERROR = 4004;
    public static final int ERROR_URL_NOT_SET = 4005;
    protected static final int RESULT_CANCELLED = 4001;
    protected static final int RESULT_SUCCESS = 4000;
    private final String TAG = Log.makeTag(getClass().getSimpleName());
    protected ParserTask mParserAsyncTask;
    private Context mContext;
    private ListenerHandler mListenerHandler;
    private StringDownloader mStringDownloader;
    private String mUrl;
    private String mStrToParse;
    /**
     * True from the start of parseAsync until onParseCompleted. It guards against starting a
     * second parse and against a second completion notice.
     */
    protected boolean mParsing;
    /**
     * Shared data bundle supplied by setDataBundle. Parse results are merged into it, and its
     * "NpeDone" flag makes later parses skip work.
     */
    protected Bundle mDataBundle;
    private boolean mEnhancerMode;

    /**
     * Creates a new parser instance
     */
    public Parser(Context context) {
        Assert.assertNotNull(getTag(), context);
        mContext = context;
    }

    /**
     * Release all resources used by this instance
     */
    public void release() {
        // Stop the download + parsing
        cancel();

        // Remove the parser task
        releaseAsyncTask();

        // Remove the listener & associated handler
        releaseListenerHandler();

        // Release the references to other objects
        mContext = null;
    }

    public final String getUrl() {
        return mUrl;
    }

    /**
     * Setting the same URL is a no-op. A different URL cancels any running work and clears the
     * string to parse, so the next parseAsync downloads again.
     */
    public void setUrl(String url) {
        if (!TextUtils.equals(mUrl, url)) {
            // Ensure that no download nor parsing is running
            cancel();

            mStrToParse = null;
            mUrl = url;
        }
    }

    public final String getStringToParse() {
        return mStrToParse;
    }

    public final Context getContext() {
        return mContext;
    }

    /**
     * Merges the task's results over the shared bundle but keeps the original "Id". It then sets
     * "NpeDone", which isAlreadyEnhanced reads.
     */
    protected void syncTaskData(Bundle taskDataBundle) {
        if (mDataBundle != null) {
            // Save the ID if present
            String id = mDataBundle.getString("Id");

            // Sync data bundles
            mDataBundle.putAll(taskDataBundle);
            mDataBundle.putBoolean("NpeDone", true);

            // Restore the ID
            if (!TextUtils.isEmpty(id)) {
                mDataBundle.putString("Id", id);
            }
        }
    }

    protected String getTag() {
        return TAG;
    }

    protected abstract ParserTask createParserAsyncTask();

    protected abstract long getHttpCacheMaxAge();

    /**
     * A new downloader is created for each download. Its result arrives through
     * onDownloadCompleted or onDownloadFailed.
     */
    private void download(String url) {
        // Create the downloader
        mStringDownloader = new StringDownloader(this, getHttpCacheMaxAge());
        StringDownloader.execute(mStringDownloader, url);
    }

    @Override
    public void onDownloadCancelled(String url) {
        // Nothing to do...
    }

    /**
     * Ignored when the URL has been cleared. The rewrite is chosen from the request URL together
     * with a marker in the response, so other responses are parsed unchanged.
     */
    @Override
    public void onDownloadCompleted(String url, String response) {
        if (mUrl != null) {
            String strToParse = response;

            // Song lookup: rebuild the cover art data
            if (url.contains("entity=song") && strToParse.contains("artworkUrl100")) {
                strToParse = parseAndFixUpCoverArtJsonResult(response, url);
            }

            // Artist lookup: rebuild the artist data
            else if (url.contains("entity=musicArtist") && strToParse.contains("artistName")) {
                strToParse = parseAndFixUpArtistJsonResult(response, url);
            }

            // Parse the response
            mParserAsyncTask = createParserAsyncTask();
            mParserAsyncTask.execute(strToParse);
        }
    }

    /**
     * Builds the JSON text for a song, with one artist and one track. The track id is the raw text
     * after "title=" in the URL, the track title is that text URL-decoded, and the artist id is
     * the URL-encoded artist name.
     */
    private String parseAndFixUpArtistJsonResult(String result, String url) {

        // The track title is taken from the request URL
        String titleSearchString = "title=";
        int idPos = url.indexOf(titleSearchString);
        String title = url.substring(idPos + titleSearchString.length());

        String artistSearchString = "\"artistName\":\"";
        // Takes the first artistName value in the response and reads up to the next quote
        // character.
        idPos = result.indexOf(artistSearchString);
        String artist = result.substring(idPos + artistSearchString.length());
        artist = artist.substring(0, artist.indexOf("\""));

        String artistUrl = "";
        String fixedTitle;
        try {
            fixedTitle = URLDecoder.decode(title, "UTF-8");
            artistUrl = URLEncoder.encode(artist, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            fixedTitle = "";
        }

        return "{ \"song\" : { " +
                "\"artists\" : [ { \"id\" : \"" + artistUrl + "\", \"name\" : \"" + artist + "\" } ], " +
                "\"track\" : { " +
                "\"id\" : \"" + title + "\"," +
                "\"title\" : \"" + fixedTitle + "\" } } }";
    }

    /**
     * Rebuilds a picture object whose files list holds five URLs made from the 100x100 artwork
     * URL. For example, "a/100x100b.jpg" yields "a/256x256b.jpg", "a/128x128b.jpg" and so on. The
     * first entry reuses the 256 URL with a height and width of 0.
     */
    private String parseAndFixUpCoverArtJsonResult(String result, String url) {
        // Pick the image path out of the original data and build a picture bundle with several sizes
        String callbackSearchString = "xyz_";
        int idPos = result.indexOf(callbackSearchString);
        // The id runs from "xyz_" up to but not including the "(" of "_zyx(". For example,
        // "xyz_7_zyx({" gives "xyz_7_zyx".
        String callbackParamValue = result.substring(idPos, result.indexOf("_zyx(") + 4);

        // Artwork
        String searchString = "\"artworkUrl100\":\"";
        idPos = result.indexOf(searchString);
        String artworkUrl100 = result.substring(idPos + searchString.length());
        artworkUrl100 = artworkUrl100.substring(0, artworkUrl100.indexOf("\""));

        // 7 is the length of "100x100", so endPart starts right after the size token.
        int endPos100 = artworkUrl100.indexOf("100x100");
        String startPart = artworkUrl100.substring(0, endPos100);
        String endPart = artworkUrl100.substring(endPos100 + 7);

        String fixedResult = "{ \"picture\" : { \"files\" : [ ";
        fixedResult += "{ \"height\" : 0, \"url\" : \"" + startPart + "256x256" + endPart + "\", \"width\" : 0 }, ";
        fixedResult += "{ \"height\" : 128, \"url\" : \"" + startPart + "128x128" + endPart + "\", \"width\" : 128 }, ";
        fixedResult += "{ \"height\" : 256, \"url\" : \"" + startPart + "256x256" + endPart + "\", \"width\" : 256 }, ";
        fixedResult += "{ \"height\" : 512, \"url\" : \"" + startPart + "512x512" + endPart + "\", \"width\" : 512 }, ";
        fixedResult += "{ \"height\" : 1024, \"url\" : \"" + startPart + "1024x1024" + endPart + "\", \"width\" : 1024 } ";
        fixedResult += "], \"id\" : \"" + callbackParamValue + "\", \"staticURL\" : \"" + url + "\" } }";

        return fixedResult;
    }

    @Override
    public void onDownloadFailed(String url) {
        // As in onDownloadCompleted, a cleared URL suppresses the report.
        if (mUrl != null) {
            onParseCompleted(ERROR_DOWNLOAD_FAILED);
        }
    }

    /**
     * The early path sets mParsing first because onParseCompleted acts only while mParsing is
     * true. A call made while a parse is running does nothing.
     */
    public void parseAsync() {
        // If data has been passed to the Npe, another parsing is not needed
        if (isAlreadyEnhanced()) {
            mParsing = true;
            onParseCompleted(RESULT_SUCCESS);
        }

        // Parse is being executed
        else if (!mParsing) {
            mParsing = true;

            // Get the string to be parse
            String strToParse = getStringToParse();

            // Parsing an internal string
            if (strToParse != null) {
                Log.i(getTag(), "Start parsing the provided string.");

                // Parse the string
                mParserAsyncTask = createParserAsyncTask();
                mParserAsyncTask.execute(strToParse);
            }

            // Parsing an URL
            else {
                // The parser need an URI to parse the resulting string
                String uri = getUrl();
                if (uri == null) {
                    onParseCompleted(ERROR_URL_NOT_SET);
                }
                else {
                    // Download the resource
                    // Parsing will be done on the response if the download is successful
                    download(uri);
                }
            }
        }
    }

    public final ParserListener getParserListener() {
        return mListenerHandler == null ? null : mListenerHandler.getParserListener();
    }

    /**
     * Replacing the listener discards the old handler together with its queued results. Passing
     * null removes notification entirely.
     */
    public void setParserListener(ParserListener listener) {
        // Create the listener handler
        if (getParserListener() != listener) {
            releaseListenerHandler();

            if (listener != null) {
                mListenerHandler = new ListenerHandler(this, listener);
            }
        }
    }

    /**
     * Also serves as the completion path for a cancel. When no parse is running, the mParsing
     * guard in onParseCompleted makes it log and send nothing.
     */
    public void cancel() {
        if (mStringDownloader != null) {
            mStringDownloader.cancel(true);
        }

        onParseCompleted(RESULT_CANCELLED);
    }

    protected void onParseCompleted(int result) {
        onParseCompleted(result, null);
    }

    private static String createLogResultString(int result, String downloadUrl) {
        String logStr = "Parse result: " + resultToString(result);
        if (downloadUrl != null) {
            logStr += " - " + downloadUrl;
        }
        return logStr;
    }

    private static String resultToString(int result) {
        String resultStr;
        switch (result) {
            case RESULT_CANCELLED:
                resultStr = "Cancelled";
                break;

            case RESULT_SUCCESS:
                resultStr = "Success";
                break;

            case ERROR_DOWNLOAD_FAILED:
                resultStr = "ERROR, download failed";
                break;

            case ERROR_PARSING_ERROR:
                resultStr = "ERROR, parsing error";
                break;

            case ERROR_PARSING_IO_ERROR:
                resultStr = "ERROR, parsing IO error";
                break;

            case ERROR_URL_NOT_SET:
                resultStr = "ERROR, URL not set";
                break;

            default:
                Assert.failUnhandledValue("Parser", result);
                resultStr = "Unknown";
                break;
        }
        return resultStr;
    }

    /**
     * Messages already queued on the handler are removed before the new result is sent, so the
     * listener sees only the latest outcome. Success with a null bundle, as from the
     * already-enhanced path, skips the merge.
     */
    protected void onParseCompleted(int result, Bundle taskDataBundle) {
        if (mParsing) {
            mParsing = false;

            if (result == RESULT_SUCCESS || result == RESULT_CANCELLED) {
                Log.i(getTag(), createLogResultString(result, mUrl));
            }
            else {
                Log.w(getTag(), createLogResultString(result, mUrl));
            }

            // If data has been retrieved
            if (result == RESULT_SUCCESS && taskDataBundle != null) {
                // Save data into the Npe info
                syncTaskData(taskDataBundle);
            }

            // Remove the task
            releaseAsyncTask();

            // Notify the listener
            if (mListenerHandler != null) {
                // If parsing is done but the msg still in pending
                mListenerHandler.removeCallbacksAndMessages(null);

                Message msg = mListenerHandler.obtainMessage();
                msg.what = result;
                mListenerHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Cancels the task so that its onPostExecute does not report back, and drops the reference.
     */
    private void releaseAsyncTask() {
        if (mParserAsyncTask != null) {
            mParserAsyncTask.cancel(true);
            mParserAsyncTask = null;
        }
    }

    private void releaseListenerHandler() {
        if (mListenerHandler != null) {
            mListenerHandler.removeCallbacksAndMessages(null);
            mListenerHandler = null;
        }
    }

    /**
     * Returns true if this parser is used to enhance the NPE
     */
    public boolean getEnhancerMode() {
        return mEnhancerMode;
    }

    /**
     * Set whether this parser is used to enhance the NPE
     */
    public void setEnhancerMode(boolean enhancerMode) {
        mEnhancerMode = enhancerMode;
    }

    public final Bundle getDataBundle() {
        return mDataBundle;
    }

    public void setDataBundle(Bundle npeDataBundle) {
        mDataBundle = npeDataBundle;
    }

    /**
     * True only in enhancer mode when the shared bundle already carries "NpeDone" from an earlier
     * sync.
     */
    public final boolean isAlreadyEnhanced() {
        return mEnhancerMode && mDataBundle != null && mDataBundle.getBoolean("NpeDone");
    }



    /**
     * Notified when the parsing has succeeded, failed or been cancelled
     */
    public interface ParserListener {
        void onParseCancelled(Parser parser);

        void onParseFailed(Parser parser, int result);

        void onParseSuccess(Parser parser);
    }



    /**
     * Background task parsing a string or a file into a data bundle
     */
    public static abstract class ParserTask extends AsyncTask<Object, Void, Bundle> {
        /**
         * The key is the subclass tag plus "Result", so each task type uses its own result key in
         * the bundle.
         */
        protected final String KEY_INT_RESULT = getTag() + "Result";
        protected File mContentFile;
        protected String mContentStr;
        /**
         * A weak reference, so a running task does not keep a released parser alive. getParser
         * then returns null and the result is dropped.
         */
        private final WeakReference<Parser> mParserRef;

        public ParserTask(Parser parser) {
            mParserRef = new WeakReference<>(parser);
        }



        /**
         * args[0] must be a File or a String; anything else fails the assertion. The subclass must
         * return a non-null bundle that contains KEY_INT_RESULT.
         */
        @Override
        protected final Bundle doInBackground(Object... args) {
            // Assign the thread name
            Debug.renameThread(getTag());

            // Extract the args
            // -> it could *BE* a string OR a file path
            if (args[0] instanceof File) {
                mContentFile = (File) args[0];
            }
            else if (args[0] instanceof String) {
                mContentStr = (String) args[0];
            }
            else {
                Assert.fail(getTag(), "The parser arg is neither a file or a string.");
            }

            // Start the parsing
            Bundle dataBundle = doInBackgroundParse(args);
            Assert.assertNotNull(getTag(), dataBundle);
            Assert.assertTrue(getTag(), dataBundle.containsKey(KEY_INT_RESULT));

            // Check if the task has not been cancelled
            if (isCancelled()) {
                // A cancel that arrives during parsing overrides the subclass result, so
                // onPostExecute does not forward it.
                dataBundle.putInt(KEY_INT_RESULT, RESULT_CANCELLED);
            }

            return dataBundle;
        }

        abstract protected Bundle doInBackgroundParse(Object... args);

        /**
         * Runs on the thread that owns the AsyncTask. A cancelled result is not forwarded, because
         * the cancel() path has already completed the cycle.
         */
        @Override
        protected void onPostExecute(Bundle dataBundle) {
            Parser parser = getParser();
            if (parser != null && !isCancelled()) {
                int result = dataBundle.getInt(KEY_INT_RESULT);
                if (result != RESULT_CANCELLED) {
                    // Pass the parsed data along with the result
                    parser.onParseCompleted(result, dataBundle);
                }
            }
        }

        protected Bundle onException(IOException e) {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(ERROR_PARSING_IO_ERROR);
        }

        protected Bundle onException(Exception e) {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(ERROR_PARSING_ERROR);
        }

        protected Bundle createEmptyDataBundle(int result) {
            Bundle dataBundle = new Bundle();
            // The code is stored as a boxed Integer, which dataBundle.getInt in onPostExecute
            // reads back.
            dataBundle.putSerializable(KEY_INT_RESULT, result);
            return dataBundle;
        }

        protected abstract String getTag();

        protected Context getContext() {
            Parser parser = getParser();
            return parser == null ? null : parser.getContext();
        }

        private Parser getParser() {
            return mParserRef == null ? null : mParserRef.get();
        }
    }



    /**
     * Handler dispatching the parse result to the listener
     */
    private static class ListenerHandler extends Handler {
        /**
         * The handler delivers on the looper of the thread that created it, which is the thread
         * that called setParserListener.
         */
        final WeakReference<Parser> mParserRef;
        final ParserListener mListener;

        ListenerHandler(Parser parser, ParserListener listener) {
            Assert.assertNotNull(listener);
            mParserRef = new WeakReference<>(parser);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // A parser that has been garbage-collected gets no callback, even if a message is
            // still queued.
            Parser parser = mParserRef.get();
            if (parser != null && mListener != null) {
                switch (msg.what) {
                    case RESULT_SUCCESS:
                        mListener.onParseSuccess(parser);
                        break;
                    case RESULT_CANCELLED:
                        mListener.onParseCancelled(parser);
                        break;

                    default:
                        mListener.onParseFailed(parser, msg.what);
                }
            }
        }

        public ParserListener getParserListener() {
            return mListener;
        }
    }
}
