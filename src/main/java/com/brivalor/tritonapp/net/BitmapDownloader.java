/*
 * Downloads an image on a worker thread, decodes it down to a requested sample size and hands it
 * to a listener, with an optional in-memory cache in front of the network. Callers build a task
 * with a listener and a disk cache age, may set the cache and the target size, then start it
 * through execute, which runs it on a pool shared by all bitmap tasks. doInBackground first looks
 * in the cache under a key made from the URL and both sizes. On a miss it calls the inherited
 * download, decodes the bytes and stores the bitmap in the cache.
 */
package com.brivalor.tritonapp.net;

import android.graphics.Bitmap;

import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapUtil;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapDownloader extends HttpDownloader<Bitmap> {
    // Thread pool configuration
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(3);


    public static void execute(BitmapDownloader task, String url) {
        HttpDownloader.execute(task, EXECUTOR, url);
    }

    // Listener for download completion
    public static interface OnDownloadListener extends HttpDownloader.OnDownloadListener<Bitmap> {
        void onDownloadCancelled(String url);

        void onDownloadCompleted(String url, Bitmap bm);

        void onDownloadFailed(String url);
    }

    // Bitmap resize
    private int mSampledWidth;
    private int mSampledHeight;

    // In memory cache
    private BitmapCache mBitmapCache;


    public BitmapDownloader(OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("BitmapDownloader");
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }


    /**
     * doInBackground reads these on the worker thread, so set them before execute; the same URL at
     * another size gets its own cache key.
     */
    public void setSampledSize(int sampledWidth, int sampledHeight) {
        mSampledWidth = sampledWidth;
        mSampledHeight = sampledHeight;
    }

    /**
     * Download and resize the image.
     */
    protected Bitmap doInBackground(String... params) {
        Bitmap bm = null;
        Debug.renameThread(TAG);

        mUrl = params[0];
        String cacheKey = null;

        if (mBitmapCache != null) {
            // Check if the image is already in the cache
            cacheKey = BitmapCache.createKey(mUrl, mSampledWidth, mSampledHeight);
            bm = mBitmapCache.get(cacheKey);
            // A cache hit returns at once without opening a connection.
            if (bm != null)
                return bm;
        }

        try {
            URL imageUrl = new URL(mUrl);
            byte[] data = download(imageUrl);

            if (data == null || isCancelled()) {
                bm = null;
            }
            else {
                bm = BitmapUtil.decodeSampledBitmap(data, mSampledWidth, mSampledHeight);

                if (mBitmapCache != null)
                    mBitmapCache.put(cacheKey, bm);
            }
        }
        catch (MalformedURLException e) {
            Log.w(TAG, "Image download exception: " + e);
        }
        catch (OutOfMemoryError e) {
            // Remove cached images
            if (mBitmapCache != null)
                mBitmapCache.evictAll();

            // Release temporary memory
            System.gc();
        }

        // After an OutOfMemoryError, bm keeps whatever it held when the error struck, so a failed
        // decode returns null and onPostExecute reports a failure.
        return bm;
    }
}
