/*
 * Decodes and scales bitmaps for display at a requested size. decodeSampledBitmap first reads only
 * the image bounds. It lets calculateInSampleSize pick a power-of-two reduction and then decodes
 * at that reduced size. scaleBitmap fits a bitmap inside a width and height, keeping its aspect
 * ratio. ScaleBitmapTask runs scaleBitmap off the UI thread and hands the result to a listener on
 * the UI thread.
 */
package com.brivalor.tritonapp.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.brivalor.util.Debug;

import java.lang.ref.WeakReference;

public abstract class BitmapUtil {

    /**
     * Returns null for a null source, and the source itself when it already has the exact size.
     * Otherwise it returns a new bitmap scaled by the smaller side ratio so it fits inside the
     * box. For example, 200x50 into 100x100 has ratios 0.5 and 2, so scale 0.5 gives 100x25.
     */
    public static Bitmap scaleBitmap(Bitmap src,
                                     final int preferredWidth,
                                     final int preferredHeight) {
        Bitmap bitmap = null;

        if (src != null) {
            final int srcWidth = src.getWidth();
            final int srcHeight = src.getHeight();
            final int dw = srcWidth - preferredWidth;
            final int dh = srcHeight - preferredHeight;


            if ((dw == 0) && (dh == 0)) {
                // No need to resize
                bitmap = src;
            }
            else {
                // Resize the image to fit centered at preferred size
                float scale;

                if ((dw > 0) || (dh > 0)) {
                    final float scaleW = ((float) preferredWidth / (float) srcWidth);
                    final float scaleH = ((float) preferredHeight / (float) srcHeight);
                    scale = Math.min(scaleH, scaleW);
                }
                else {
                    // When both sides are smaller, this ratio is at least 1, so the image is
                    // enlarged to fit: 50x25 into 100x100 gives scale 2, i.e. 100x50.
                    final float scaleW = ((float) preferredWidth / (float) srcWidth);
                    final float scaleH = ((float) preferredHeight / (float) srcHeight);
                    scale = Math.min(scaleH, scaleW);
                }

                // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating, so
                // 33.6 becomes 34.
                int w = (int) ((srcWidth * scale) + 0.5F);
                int h = (int) ((srcHeight * scale) + 0.5F);
                bitmap = Bitmap.createScaledBitmap(src, w, h, false);
            }
        }

        return bitmap;
    }


    /**
     * Example: a 2000x1500 image with a 500x500 request has halves 1000x750. The loop doubles to 2
     * because 750 and 1000 exceed 500, then stops since 375 does not, so the image decodes at
     * 1000x750. An image within the request gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger
            // than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }


    public static Bitmap decodeSampledBitmap(final byte[] buffer, final int reqWidth, final int reqHeight) {
        Bitmap bitmap;

        if (buffer == null) {
            bitmap = null;
        }
        else {
            BitmapFactory.Options opts = null;

            // With a non-positive width or height, opts stays null and the whole image decodes at
            // full size.
            if ((reqWidth > 0) && (reqHeight > 0)) {
                // Get the size without allocating the memory for it
                opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call fills only outWidth and outHeight and
                // allocates no pixels. The flag must be cleared before the real decode below.
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);

                // Calculate inSampleSize
                opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);

                // Now decode bitmap with inSampleSize set
                opts.inJustDecodeBounds = false;
            }

            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
        }

        return bitmap;
    }


    /******************************** ScaleBitmapTask ************************************/

    public static class ScaleBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final int mHeight;
        /**
         * Weak, so a pending task does not keep its listener alive. If the listener is collected
         * first, onPostExecute drops the result.
         */
        private final WeakReference<OnScaleBitmapListener> mListenerRef;
        private final int mWidth;


        public ScaleBitmapTask(OnScaleBitmapListener listener, int width, int height) {
            mListenerRef = new WeakReference<>(listener);
            mWidth = width;
            mHeight = height;
        }


        /************************************************************************************
         * Background task
         ***********************************************************************************/
        @Override
        protected Bitmap doInBackground(Bitmap... bmp) {
            Debug.renameThread("ScaleBitmap");
            Bitmap scaled = null;

            // Only the first argument is used. A null bitmap or a non-positive size yields null,
            // which the listener receives as is.
            if ((bmp[0] != null) && (mWidth > 0) && (mHeight > 0))
                scaled = scaleBitmap(bmp[0], mWidth, mHeight);

            return scaled;
        }


        /************************************************************************************
         * UI
         ***********************************************************************************/
        @Override
        protected void onPostExecute(Bitmap result) {
            OnScaleBitmapListener listener = mListenerRef.get();

            if (listener != null)
                listener.onBitmapScaled(this, result);
        }


        /*********************************** Listener ***************************************/
        public interface OnScaleBitmapListener {
            void onBitmapScaled(ScaleBitmapTask task, Bitmap scaledBmp);
        }
    }
}
