/*
 * Keeps decoded bitmaps in a least-recently-used memory cache whose limit is counted in bytes, so
 * large images push out older entries sooner than small ones. Callers build keys with createKey
 * from a URL and an optional target size, so each scaled copy of an image is stored apart. Putting
 * a null bitmap removes the key instead of storing it.
 */
package com.brivalor.tritonapp.graphics;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.brivalor.util.Debug;
import com.brivalor.util.Log;

public final class BitmapCache {
    private static final boolean LOG_ENABLED = Debug.isDebugMode() && false;
    private static final String TAG = Log.makeTag(BitmapCache.class.getSimpleName());
    private final CacheImp mLruCache;


    /**
     * Constructor
     *
     * @param byteCount Maximum cache size, in bytes.
     */
    public BitmapCache(int byteCount) {
        mLruCache = new CacheImp(byteCount);
    }




    public void evictAll() {
        mLruCache.evictAll();
    }




    public Bitmap get(String url, int preferredWidth, int preferredHeight) {
        String key = createKey(url, preferredWidth, preferredHeight);
        return get(key);
    }




    public Bitmap get(String key) {
        Bitmap bitmap = mLruCache.get(key);

        if (LOG_ENABLED) {
            if (bitmap == null)
                Log.v(TAG, "NOT found: " + key);
            else
                Log.v(TAG, "Found: " + key);
        }

        return bitmap;
    }




    /**
     * Returns the bitmap previously stored under the key, or null. A null bitmap goes through
     * remove because LruCache rejects null values.
     */
    public Bitmap put(String key, Bitmap bitmap) {
        Bitmap replacedBitmap;

        if (bitmap == null) {
            replacedBitmap = remove(key);
        }
        else {
            if (LOG_ENABLED)
                Log.v(TAG, "Added: " + key);

            replacedBitmap = mLruCache.put(key, bitmap);
        }

        return replacedBitmap;
    }




    public Bitmap remove(String key) {
        Bitmap bitmap = mLruCache.remove(key);

        if (LOG_ENABLED && (bitmap != null))
            Log.v(TAG, "Removed: " + key);

        return bitmap;
    }




    @Override
    public String toString() {
        return mLruCache.toString();
    }




    /**
     * The size suffix is added only when both sides are positive. URL "a" with 100 and 50 gives
     * "a-100x50", while a zero or negative side gives plain "a".
     */
    public static String createKey(String url, int preferredWidth, int preferredHeight) {
        if ((preferredWidth > 0) && (preferredHeight > 0))
            return url + "-" + preferredWidth + "x" + preferredHeight;
        else
            return url;
    }


    private static class CacheImp extends LruCache<String, Bitmap> {
        public CacheImp(int byteCount) {
            super(byteCount);
        }


        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                return bitmap.getByteCount();
            else
                return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
