/*
 * Provides the shared HTTP machinery for background download tasks that subclasses turn into typed
 * results. A subclass's doInBackground sets mUrl, calls download to get the raw bytes and converts
 * them. AsyncTask then delivers the result on the main thread to onPostExecute, or calls
 * onCancelled instead when the task was cancelled. Both callbacks reach the listener only through
 * a weak reference, so a listener that has been garbage collected simply gets no callback.
 * download asks the installed HTTP response cache to serve responses up to the configured age,
 * follows 307 redirects recursively, and returns null on any failure.
 */
package com.brivalor.tritonapp.net;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

@SuppressLint("NewApi")
public abstract class HttpDownloader<Result> extends AsyncTask<String, Void, Result> {
    // Listener for download completion
    public static interface OnDownloadListener<Result> {
        void onDownloadCancelled(String url);

        void onDownloadCompleted(String url, Result result);

        void onDownloadFailed(String url);
    }

    /**
     * makeTag runs during superclass field initialization, before the subclass constructor body,
     * so implementations must not depend on subclass instance fields.
     */
    protected final String TAG = makeTag();
    /**
     * Held weakly so a running download does not keep its listener alive.
     */
    protected final WeakReference<OnDownloadListener<Result>> mListenerRef;

    // Disk cache
    protected final long mDiskCacheMaxAge;

    // Debug
    private static final boolean LOG_DISK_CACHE = Debug.isDebugMode();

    // Keep the current URL along the download completion
    protected String mUrl;

    // If there is less bytes than this value to download, the download will finish even if the download request has been canceled
    private static final long IGNORE_CANCEL_REMAINING_BYTES = (5 * 1024);


    /**
     * Before Honeycomb the executor is ignored and the platform's default execute is used.
     */
    public static void execute(HttpDownloader<?> task, Executor exec, String url) {
        // Execute the task
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(url);
        }
        else {
            task.executeOnExecutor(exec, url);
        }
    }


    // Return the tag use for logging
    protected abstract String makeTag();


    public HttpDownloader(OnDownloadListener<Result> listener, long diskCacheMaxAge) {
        mListenerRef = new WeakReference<OnDownloadListener<Result>>(listener);
        // The caller passes milliseconds while the Cache-Control max-age header needs seconds,
        // e.g. 86400000 becomes 86400.
        mDiskCacheMaxAge = diskCacheMaxAge / 1000;
    }


    public String getUrl() {
        return mUrl;
    }


    @Override
    protected void onCancelled() {
        // mUrl is only set once doInBackground has started, so a task cancelled before that point
        // notifies nobody.
        if (mUrl != null && mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null)
                listener.onDownloadCancelled(mUrl);
        }
    }

    protected void onPostExecute(Result result) {
        if (mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) {
                // A null result is how subclasses signal failure, so a download that legitimately
                // yields null is reported as failed.
                if (result == null)
                    listener.onDownloadFailed(mUrl);
                else
                    listener.onDownloadCompleted(mUrl, result);
            }
        }
    }


    /**
     * Download raw bytes from an URL. Follow the 307 redirections.
     */
    protected byte[] download(URL url) {
        if (url == null)
            return null;

        // Encode spaces in the URL
        String urlStr = url.toString();
        // Only spaces are escaped; other characters are left as they are.
        if (urlStr.contains(" ")) {
            urlStr = urlStr.replace(" ", "%20");

            try {
                url = new URL(urlStr);
            }
            catch (MalformedURLException e) {
                Log.w(TAG, e);
            }
        }

        // Connection
        HttpURLConnection con = null;

        // Read remote content
        InputStream in = null;

        try {
            Log.d(TAG, "HTTP download start: " + urlStr);

            // Configure the connection
            con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(true);
            // Lets the response cache answer from disk for up to mDiskCacheMaxAge seconds instead
            // of revalidating with the server.
            con.addRequestProperty("Cache-Control", "public, max-age=" + mDiskCacheMaxAge);
            con.setConnectTimeout(12000);
            con.setReadTimeout(15000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            // Checked right after connecting so a task cancelled during the connection returns
            // before it reads any data.
            if (isCancelled())
                return null;

            // Log cache usage
            if (LOG_DISK_CACHE) {
                int hits = 0, requests = 0;

                // From Ice Cream Sandwich the platform response cache is used; older releases read
                // the statistics from the backported library cache.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    HttpResponseCache cache = HttpResponseCache.getInstalled();
                    if (cache != null) {
                        hits = cache.getHitCount();
                        requests = cache.getRequestCount();
                    }
                }
                else {
                    com.integralblue.httpresponsecache.HttpResponseCache cache = com.integralblue.httpresponsecache.HttpResponseCache.getInstalled();
                    if (cache != null) {
                        hits = cache.getHitCount();
                        requests = cache.getRequestCount();
                    }
                }

                Log.v(TAG, "    Validation: " + DateFormat.getDateTimeInstance().format(new Date(con.getDate())));
                Log.v(TAG, "    Cache hits: " + hits + '/' + requests);
            }

            // Response
            int responseCode = con.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // File size
                    int fileLength = con.getContentLength();
                    // Bytes read so far; compared against fileLength to decide whether a
                    // cancellation should still stop the transfer.
                    long downloadedLength = 0;

                    // Data
                    byte data[] = new byte[1024];
                    int nbRead;

                    // Data stream
                    in = con.getInputStream();

                    // Data writer
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Copy data
                    while ((nbRead = in.read(data)) != -1) {
                        // Cancellation stops the read only while more than 5 KB remain, e.g. with
                        // fileLength 20000 and 16000 read it stops, while at 18000 read it
                        // finishes. When the server sends no length, getContentLength returns -1,
                        // the difference is negative, and reading goes on to the end.
                        if (isCancelled() && (fileLength - downloadedLength > IGNORE_CANCEL_REMAINING_BYTES)) {
                            Log.d(TAG, "HTTP download cancelled: " + urlStr);
                            return null;
                        }

                        downloadedLength += nbRead;
                        baos.write(data, 0, nbRead);
                    }

                    // Close the input stream
                    baos.close();
                    in.close();

                    // Convert the OutputStream to a byte array
                    byte[] resultData = baos.toByteArray();
                    Log.d(TAG, "HTTP download success: " + urlStr);
                    return resultData;

                // Temporary redirect
                case 307:
                    // The Location header becomes a new request through a recursive call, and that
                    // call's result is returned directly.
                    String newUrl = con.getHeaderField("Location");
                    URL newURL = new URL(newUrl);
                    Log.v(TAG, "HTTP download redirection: " + urlStr + " --> " + newUrl);
                    return download(newURL);

                default:
                    Log.w(TAG, "HTTP download error (" + responseCode + "): " + urlStr);
                    break;
            }

        }
        catch (Exception e) {
            Log.w(TAG, e, "Download exception for: " + urlStr);
        }
        finally {
            // Runs on every exit path, including the early returns and the recursive redirect, so
            // each connection is released.
            if (con != null)
                con.disconnect();

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    Assert.fail(e);
                }
            }
        }

        // Reached for non-OK, non-307 responses and after any exception.
        return null;
    }
}
