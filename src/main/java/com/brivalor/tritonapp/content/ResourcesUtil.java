package com.brivalor.tritonapp.content;

import android.content.Context;
import android.content.res.Resources;

import com.brivalor.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Density conversions and reading text from raw resources and files.
 */
public abstract class ResourcesUtil
{
    private static final String TAG = Log.makeTag("ResourcesUtil");


    public static float getDensityPixelScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    /**
     * Rounds to the nearest pixel: 10 dp at scale 1.5 gives 15, and 3 dp at scale 1.5 gives 4.5,
     * rounded to 5.
     */
    public static int densityPixelsToPixels(float scale, int dp) {
        return Math.round(dp * scale);
    }


    /**
     * Converts "12", "12dp" or "12dip" to pixels with the scale; "12px" is already in pixels.
     */
    public static int densityPixelsStringToPixels(float scale, String value) {
        // The value must not be null; surrounding spaces are dropped before the suffix test.
        value = value.trim();
        if (value.endsWith("px")) {
            // For example, "12px" gives 12 with no scaling.
            return Math.round(Float.parseFloat(value.substring(0, value.length() - 2)));
        }
        // Only a trailing "dip" or "dp" is removed, so "12dp" at scale 2 gives 24; any other
        // suffix makes parseFloat throw NumberFormatException.
        return Math.round(scale * Float.parseFloat(value.replaceFirst("(dip|dp)$", "")));
    }


    /**
     * Returns the raw resource as UTF-8 text, or null for id 0 or a read error.
     */
    public static String readRawResourceContent(Context context, int rawResId) {
        // An id of 0 is never a valid resource id, so it means "no resource".
        if (rawResId == 0) {
            return null;
        }
        try {
            // An unknown id throws Resources.NotFoundException, which is caught too, so callers
            // only ever see null.
            return readContent(context.getResources().openRawResource(rawResId));
        } catch (IOException | Resources.NotFoundException e) {
            Log.w(TAG, e);
            return null;
        }
    }


    /**
     * Returns the file as UTF-8 text, or null for a read error.
     */
    public static String readFileContent(File file) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // yields null.
            return readContent(new FileInputStream(file));
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
    }


    /**
     * Reads the whole stream and closes it, whether the read succeeds or fails.
     */
    private static String readContent(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // 8192-byte reads is still whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
