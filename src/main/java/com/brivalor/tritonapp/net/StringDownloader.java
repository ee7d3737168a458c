/*
 * Downloads the body of a URL as text on a pool shared by string tasks and passes it to the
 * listener. doInBackground takes its first argument as the URL, runs the inherited download and
 * converts the bytes with the platform default charset. A missing or malformed URL, a failed
 * download or a cancellation each leave the result null, which onPostExecute reports as a failure.
 */
package com.brivalor.tritonapp.net;

import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StringDownloader extends HttpDownloader<String> {
    // Thread pool configuration
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(3);


    public static void execute(StringDownloader task, String url) {
        HttpDownloader.execute(task, EXECUTOR, url);
    }


    // Listener for download completion
    public static interface OnDownloadListener extends HttpDownloader.OnDownloadListener<String> {
        void onDownloadCancelled(String url);

        void onDownloadCompleted(String url, String str);

        void onDownloadFailed(String url);
    }


    public StringDownloader(OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("StringDownloader");
    }

    /**
     * Download the string pointed by the URL
     */
    protected String doInBackground(String... urlArray) {
        String resultStr = null;
        Debug.renameThread(TAG);

        try {
            mUrl = urlArray[0];
            URL url = new URL(mUrl);
            byte[] data = download(url);

            // isCancelled is checked again because download may still return complete data after a
            // cancel near the end of the transfer.
            if (data == null || isCancelled())
                resultStr = null;
            else
                resultStr = new String(data);
        }

        catch (Exception e) {
            Log.w(TAG, "String download exception: " + e);
        }

        return resultStr;
    }
}
